/*
 * Shows figures for an app: device name, app name, component count, link count and an estimated
 * RAM total. Pressing Get Data runs a SwingWorker that rebuilds a scratch directory and reads the
 * device config and the binary app.sab, either from the unpacked backup zip or from the device. It
 * then extracts the kits, loads their manifests and compiles the binary into app.sax. Manifest
 * type elements are indexed by "kit::type" so that a recursive walk of the app's components can
 * look up each one's sizeof. Kit and manifest data sit in static fields passed to Fcn helpers and
 * are cleared after each run, and dataInit builds and shows the dialog.
 */
package com;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import com.Fcn.KitData;
import com.Fcn.Log;
import com.MainAppWindow.PlatVer;
import com.MainAppWindow.UnitStatus;

import rdom.Document;
import rdom.Element;

import rftp.Rftp;

public class SaxDataDialogBox extends JDialog {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Fixed amount added to the RAM figure for each link, on top of the component sizes.
	 */
	private static final int linkSize = 16;
	
	/**
	 * Background job behind Get Data; it must not overlap another run, so the button stays
	 * disabled from the start of doInBackground until cleanup.
	 */
	private class GetDataTask extends SwingWorker<Void, Void> {
		
		Log log;
		int result;
		String msg;

		@Override
		public Void doInBackground() {
			// Raised for the whole run and lowered only in done(), after the result dialog has
			// been dismissed.
			MainAppWindow.statusUpdateInhibit = true;
			BtnGetData.setEnabled(false);
			
			log = new Log("../BASbackup/logs/saxdata");
			// Points the shared progress message at this dialog's label and raises its update
			// flag; the same three fields are later pointed back at the main window's label.
			Fcn.messageData.message = "Unpacking files";
			Fcn.messageData.label = LblWorking;
			Fcn.messageData.update = true;	
			// Removing and recreating tmp/working gives every run an empty workspace, so files
			// left by an earlier run cannot be picked up.
			Fcn.rmdir(new File("../BASbackup/tmp"));
			Fcn.mkdir("../BASbackup/tmp"); 
			Fcn.mkdir("../BASbackup/tmp/working");
			try {
				result = getData(log);
			} catch (Exception e) {
				// Any exception thrown inside getData ends up here and counts as a failure, with
				// the same -1 result as an explicit error return.
				log.write("ERROR: " + e);
				result = -1;
			}
			
			log.close();
			Fcn.workingMessage = "Complete";
			try {
				// Holds the finished state for three seconds before the label is cleared.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Fcn.messageData.message = "";
			Fcn.messageData.label = MainAppWindow.LblWorking;
			Fcn.messageData.update = true;
			BtnGetData.setEnabled(true);
			Fcn.rmdir(new File("../BASbackup/tmp"));
			// Drops the static kit and manifest data so that the next run starts without it.
			cleanupData();
			return null;
		}

		@Override
		public void done() {
			// Shows a dialog only when the log recorded messages; a nonzero result picks the error
			// wording, and both cases use the ERROR title.
			if (log.msgQty != 0) {
				if (result != 0)
					msg = "Error messages generated." + "\nSee: " + log.file.getAbsolutePath()
							+ " for details";
				else
					msg = "Messages generated." + "\nSee: " + log.file.getAbsolutePath() + " for details";
				JOptionPane.showMessageDialog(null, msg, "ERROR", JOptionPane.ERROR_MESSAGE);
			}	
			MainAppWindow.statusUpdateInhibit = false;	
		}
	}
	
	private final JPanel contentPanel = new JPanel();
	private JTextField EbxComponents;
	private JTextField EbxLinks;
	private JTextField EbxRam;
	public JCheckBox CkbUseZip;
	public JCheckBox CkbUseBas;
	private JLabel lblAppName;
	private JTextField EbxAppName;
	private JLabel lblDeviceName;
	private JTextField EbxDeviceName;
	private JLabel LblSaxName;
	private JLabel LblIpAddress;
	private JLabel LblWorking;
	
	public JButton BtnGetData;
	
	//Local data objects
	public Element saxRoot; //root element of app.sax file
	public Document basCfg;
	public Document appSax;
	/**
	 * Manifest type elements keyed as "kit::type", for example "sys::Folder", the same form as the
	 * type attribute on comp elements in app.sax.
	 */
	public HashMap<String , Element> compMap;
	public int ramSize = 0;
	public int componentQty = 0;
	public int linkQty = 0;
	public int folderSize;
	public boolean localFile = false;
	public Log log;
	
	//Check box constants
	private final int CKB_ZIP = 0;
	/**
	 * Passed to checkBoxHandler to say which source box was clicked.
	 */
	private final int CKB_BAS = 1;

	//Static data objects
	public static Vector<KitData> appKitVector;
	public static KitData[] appKits;
	public static Vector<Document> manifestVector;
	public static Document[] manifestArray;
	
	/**
	 * Clears both vectors before nulling them, and nulls the array forms so that stale kits or
	 * manifests cannot reach a later run.
	 */
	public static void cleanupData() {
		if (appKitVector != null) {
			appKitVector.clear();
			appKitVector = null;
		}
		appKits = null;
		if (manifestVector != null) {
			manifestVector.clear();
			manifestVector = null;
		}
		manifestArray = null;
	}
	
	/**
	 * Depth-first recursion through nested comp children, so components inside folders are counted
	 * as well. Each comp adds 1 to componentQty; folders add folderSize, and other types add the
	 * sizeof from the manifest entry for their type.
	 */
	private void traverseComp(Element root) {
		Element comp, e;
		String type;
		LinkedList<Element> kids = root.getChildren("comp");
		// An element with no comp children ends that branch of the recursion.
		if (kids == null) return;
		Iterator<Element> it = kids.iterator();
		while (it.hasNext()) {
			e = it.next();
			type = e.getAttributeValue("type");
			
			if (type.equals("sys::Folder"))
				ramSize += folderSize;
			else {
				comp = compMap.get(type);
				ramSize += Integer.decode(comp.getAttributeValue("sizeof"));
			}
			
			componentQty++;
			traverseComp(e);
		}	
	}
	
	/**
	 * Example: App sizeof 100 and Folder sizeof 20, with two folders, three other components of
	 * sizeof 40 and five links, gives 100 + 2*20 + 3*40 + 5*16 = 340.
	 */
	private int calculateStats() {
		//Set init values
		componentQty = 0;
		Element e;
		
		//Get component overhead sizes
		e = compMap.get("sys::App");
		// Integer.decode accepts decimal as well as 0x-prefixed hex sizeof values.
		ramSize = Integer.decode(e.getAttributeValue("sizeof"));
		e = compMap.get("sys::Folder");
		folderSize = Integer.decode(e.getAttributeValue("sizeof"));
		
		e = saxRoot.getChild("app");
		traverseComp(e);
		
		//Get number of links
		e = saxRoot.getChild("links");
		// Every child of the links element counts as one link.
		linkQty = e.children.size();
		
		ramSize += linkQty * linkSize;
		
		return 0;
	}
	
	/**
	 * If two manifests give the same key, the later one replaces the earlier entry.
	 */
	private int createMap() {
		String key;		
		for (Document doc: manifestArray) {
			String docName = doc.root.getAttributeValue("name");		
			LinkedList<Element> elist = doc.root.getChildren("type");
			if (elist != null)
				for (Element e: elist) {
					String name = e.getAttributeValue("name");
					key = docName + "::" + name;
					compMap.put(key, e);
				}
		}
		return 0;
	}
	
	private int openSaxFile(Log log) {
		saxRoot = null;
		
		// The zip holds the binary as app.sab.target; renaming it lets the rest of the method use
		// one path whichever source was chosen.
		if (CkbUseZip.isSelected()) {
			File sabTarget = new File("../BASbackup/tmp/working/app.sab.target");
			if (!sabTarget.exists()) {
				log.write("ERROR: File app.sab.target not found in ZIP archive");
				return -1;
			}
			File newName = new File("../BASbackup/tmp/working/app.sab");
			sabTarget.renameTo(newName);
		}
		else if (CkbUseBas.isSelected()) {
			String fullName = Fcn.getTargetPath("app.sab");
			if (Rftp.get(MainAppWindow.ipAddressPort(), "../BASbackup/tmp/working/app.sab", fullName) != 0) {
				log.write("ERROR: Unable to download app.sab file from BAScontrol");
				return -1;
			}
		}
		
		// An empty kit list means the binary could not be parsed, so the run stops before
		// manifests are fetched or compilation is tried.
		appKitVector = BinToKits.sab("../BASbackup/tmp/working/app.sab");
		
		if (appKitVector.size() == 0) {
			log.write("ERROR: Unable to extract kits from app.sab");
			return -1;
		}
			
		appKits = appKitVector.toArray(new KitData[appKitVector.size()]);
		manifestVector = new Vector<Document>();
		Fcn.getKitManifests(appKits, manifestVector, log);
		
		// Compilation writes app.sax next to app.sab in the working directory, and the document is
		// opened from there.
		if (Fcn.doCompile("../BASbackup/tmp/working/app.sab", log) != 0) {
			log.write("ERROR: Unable to compile app.sax");
			return -1;
		}
		
		appSax = Document.open("../BASbackup/tmp/working/app.sax");
		saxRoot = appSax.root;		
		// saxRoot is assigned before the open check, so on failure it holds whatever root the
		// document reports.
		return (appSax.isOpen() ? 0 : -1);
	}
	
	/**
	 * Order matters: the device name comes first, then openSaxFile fills saxRoot, appKits and
	 * manifestVector, which the map and the stats need. Every step returns -1 at its first failure
	 * and leaves the remaining fields untouched.
	 */
	private int getData(Log log) {
		String name;
		if (CkbUseZip.isSelected()) {
			if (Fcn.unpackBackupFile(log) != 0) return -1;
			basCfg = Document.open("../BASbackup/tmp/working/bas_cfg.xml");
			name = basCfg.root.getAttributeValue("name");
		}
		else {
			// Device mode reads the config over the network; a null name is the only failure this
			// branch checks.
			Document bas = new Document("bas_cfg.xml", MainAppWindow.ipAddressPort());
			name = bas.getText(":name");
			if (name == null) return -1;
		}
		EbxDeviceName.setText(name);		
		if (openSaxFile(log) != 0) return -1;
		
		Element e = saxRoot.getChild("app");
		LinkedList<Element> list = e.getChildren("prop");
		// Takes the val of the first prop named appName and leaves the app-name field unchanged if
		// there is none.
		for (Element le: list) {
			if (le.getAttributeValue("name").equals("appName")) {
				EbxAppName.setText(le.getAttributeValue("val"));
				break;
			}			
		}
		
		//Get kit manifests
		Fcn.getKitManifests(appKits, manifestVector, log);
		// manifestArray is built only when manifests were found; createMap iterates over it.
		if (manifestVector.size() != 0)
			manifestArray = manifestVector.toArray(new Document[manifestVector.size()]);	
		Fcn.workingMessage = "Calculating";

		compMap = new HashMap<String, Element>();
		if (createMap() != 0) return -1;
		if (calculateStats() != 0) return -1;
		
		EbxComponents.setText(Integer.toString(componentQty));
		EbxLinks.setText(Integer.toString(linkQty));
		EbxRam.setText(Integer.toString(ramSize));
		
		return 0;
	}
	
	/**
	 * Makes the two boxes act like radio buttons: the clicked box ends up selected even when
	 * clicking it toggled it off.
	 */
	private void checkBoxHandler(int ckbNum) {
		localFile = false;
		switch (ckbNum) {
			case CKB_ZIP:
				CkbUseZip.setSelected(true);
				CkbUseBas.setSelected(false);
				break;
			case CKB_BAS:
				CkbUseZip.setSelected(false);
				CkbUseBas.setSelected(true);
				break;
		}
	}
	
	/**
	 * Display the zip file name and IP address labels
	 */
	private void initFormObjects() {

		LblSaxName.setText("(" + MainAppWindow.zipName() + ")");
		LblIpAddress.setText("(" + MainAppWindow.ipAddressPort() + ")");
	}

	/**
	 * Default constructor
	 */
	public SaxDataDialogBox() {
		// Clears the child-window flag whether the dialog is closed by the window frame or by the
		// Close button.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				MainAppWindow.setChildWindowFlag(false);
				dispose();
			}
		});
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("SAX File Statistics");
		setBounds(100, 100, 690, 310);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Null layout, so every component is placed by the absolute bounds that follow.
		contentPanel.setLayout(null);
		
		ImageIcon img = new ImageIcon(getClass().getClassLoader().getResource("basbackup_safe100x100.png"));
		setIconImage(img.getImage());
		
		CkbUseZip = new JCheckBox("Use SAX file from Zip");
		CkbUseZip.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				checkBoxHandler(CKB_ZIP);
			}
		});
		CkbUseZip.setSelected(true);
		CkbUseZip.setBounds(204, 15, 189, 23);
		contentPanel.add(CkbUseZip);
		
		CkbUseBas = new JCheckBox("Use SAX file on BAScontrol");
		CkbUseBas.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				checkBoxHandler(CKB_BAS);
			}
		});
		CkbUseBas.setBounds(398, 15, 246, 23);
		contentPanel.add(CkbUseBas);
		
		JLabel lblNumberOfComponents = new JLabel("Number of Components");
		lblNumberOfComponents.setHorizontalAlignment(SwingConstants.RIGHT);
		lblNumberOfComponents.setBounds(29, 137, 172, 15);
		contentPanel.add(lblNumberOfComponents);
		
		EbxComponents = new JTextField();
		EbxComponents.setEditable(false);
		EbxComponents.setBounds(204, 133, 115, 25);
		contentPanel.add(EbxComponents);
		EbxComponents.setColumns(10);
		
		JLabel lblNumberOfLinks = new JLabel("Number of Links");
		lblNumberOfLinks.setHorizontalAlignment(SwingConstants.RIGHT);
		lblNumberOfLinks.setBounds(29, 168, 172, 15);
		contentPanel.add(lblNumberOfLinks);
		
		EbxLinks = new JTextField();
		EbxLinks.setEditable(false);
		EbxLinks.setColumns(10);
		EbxLinks.setBounds(204, 164, 115, 25);
		contentPanel.add(EbxLinks);
		
		JLabel lblRamUsed = new JLabel("RAM Used");
		lblRamUsed.setHorizontalAlignment(SwingConstants.RIGHT);
		lblRamUsed.setBounds(29, 199, 172, 15);
		contentPanel.add(lblRamUsed);
		
		EbxRam = new JTextField();
		EbxRam.setEditable(false);
		EbxRam.setColumns(10);
		EbxRam.setBounds(204, 195, 115, 25);
		contentPanel.add(EbxRam);
		
		BtnGetData = new JButton("Get Data");
		BtnGetData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The device source is refused up front when the unit is offline; the zip source
				// has no such check.
				if (CkbUseBas.isSelected() && (MainAppWindow.unitStatus == UnitStatus.OFFLINE)) {
					JOptionPane.showMessageDialog(null, "Unable to connect with BAScontrol",
							"ERROR", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				GetDataTask task = new GetDataTask();
				task.execute();
				
			}
		});
		BtnGetData.setBounds(485, 72, 120, 25);
		contentPanel.add(BtnGetData);
		
		LblSaxName = new JLabel("SaxName");
		LblSaxName.setHorizontalAlignment(SwingConstants.CENTER);
		LblSaxName.setBounds(229, 35, 160, 15);
		contentPanel.add(LblSaxName);
		
		LblIpAddress = new JLabel("IpAddress");
		LblIpAddress.setHorizontalAlignment(SwingConstants.CENTER);
		LblIpAddress.setBounds(424, 35, 205, 15);
		contentPanel.add(LblIpAddress);
		
		lblAppName = new JLabel("App Name");
		lblAppName.setHorizontalAlignment(SwingConstants.RIGHT);
		lblAppName.setBounds(29, 104, 172, 15);
		contentPanel.add(lblAppName);
		
		EbxAppName = new JTextField();
		EbxAppName.setEditable(false);
		EbxAppName.setColumns(10);
		EbxAppName.setBounds(204, 100, 265, 25);
		contentPanel.add(EbxAppName);
		
		lblDeviceName = new JLabel("Device Name");
		lblDeviceName.setHorizontalAlignment(SwingConstants.RIGHT);
		lblDeviceName.setBounds(29, 73, 172, 15);
		contentPanel.add(lblDeviceName);
		
		EbxDeviceName = new JTextField();
		EbxDeviceName.setEditable(false);
		EbxDeviceName.setColumns(10);
		EbxDeviceName.setBounds(204, 69, 265, 25);
		contentPanel.add(EbxDeviceName);
		
		LblWorking = new JLabel("Working...");
		LblWorking.setFont(new Font("Dialog", Font.BOLD, 14));
		LblWorking.setForeground(Color.blue);
		LblWorking.setBounds(337, 199, 262, 15);
		contentPanel.add(LblWorking);
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MainAppWindow.setChildWindowFlag(false);
				dispose();
			}
		});
		btnClose.setActionCommand("Cancel");
		buttonPane.add(btnClose);
		
		//Populate GUI objects
		initFormObjects();	
	}
	
	/**
	 * Entry point that builds the dialog, sets the build path and shows it.
	 */
	public static void dataInit() {
		PlatVer target;
		SaxDataDialogBox box;
		
		target = new PlatVer();
		box = new SaxDataDialogBox();
		Fcn.setBuildPath(target);
		
		File f = new File(MainAppWindow.zipPath() + "/" + MainAppWindow.zipName());
		// With no backup zip on disk, the device source is forced and both boxes are disabled so
		// the choice cannot change.
		if (!f.isFile()) {
			box.CkbUseZip.setSelected(false);
			box.CkbUseZip.setEnabled(false);
			box.CkbUseBas.setSelected(true);
			box.CkbUseBas.setEnabled(false);
		}
		
		// Blanks the placeholder text until a run posts progress.
		box.LblWorking.setText("");	
		box.setVisible(true);	
	}
}
