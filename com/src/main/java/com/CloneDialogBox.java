/*
 * Shows a dialog for restoring a loaded backup. It lets the user choose which backup files to
 * restore, edit the network and BACnet values of the main configuration first, and optionally name
 * a zip file for the recovery data. The constructor places every component at a fixed position,
 * records the positions of the optional checkboxes, then calls initialize, which fills the fields
 * from the backup and shows only the options that apply. Pressing Restore runs restore, which
 * validates and saves edited values, asks for confirmations, copies each checkbox state into the
 * matching Rfcn.restoreFiles entry and starts an Rfcn.RestoreTask. Closing resets the main
 * window's activity to IDLE and calls Rfcn.cleanupData.
 */
package com;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;

import org.apache.commons.net.util.SubnetUtils;

import rdom.Document;
import rdom.Element;

public class CloneDialogBox extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JLabel lblIpAddress;
	public JTextField EbxIpAddress;
	private JLabel lblGateway;
	private JTextField EbxGateway;
	private JLabel lblNetmask;
	private JTextField EbxNetmask;
	private JLabel lblDns1;
	private JTextField EbxDns1;
	private JLabel lblDns2;
	private JTextField EbxDns2;
	private JLabel lblDeviceInstance;
	private JTextField EbxInstance;
	private JLabel lblBacnetPort;
	public JTextField EbxBacnetPort;
	private JLabel lblDeviceName;
	private JTextField EbxDeviceName;
	private JLabel lblRecoveryFileName;
	public JTextField EbxNewBackupFile;
	private JTextPane txpInstructions;
	public JCheckBox CkbWireSheet;
	public JCheckBox CkbMainCfg;
	public JCheckBox CkbWebCfg;
	private JLabel lblRestoreOptions;
	private JSeparator separator;
	public JLabel LblWorking;
	public JButton BtnCancel;
	public JCheckBox CkbBacServers;
	public JCheckBox CkbMstp;
	public JCheckBox CkbSchedule;
	public JCheckBox CkbModbus;
	public JCheckBox CkbCloud;
	private JCheckBox CkbEmail;
	private JCheckBox CkbWeather;
	private JCheckBox CkbHaystack;
	private JCheckBox CkbDashboard;
	private JCheckBox CkbHostapd;
	private JCheckBox CkbDnsmasq;
	public JButton BtnRestore;
	private JButton BtnChoose;
	public String restorePath;
	public String restoreName;
	public boolean saveRestoreFile = false;
	/**
	 * Both button handlers return at once while this is true; the Restore handler sets it back to
	 * false whenever restore returns nonzero.
	 */
	public boolean restoring = false;
	
	/**
	 * Free checkbox positions, filled by the constructor in the order BacServers, Mstp, Schedule,
	 * Weather, Modbus, Cloud, Email, Haystack, Dashboard, Hostapd, Dnsmasq. initialize hands them
	 * out in order to the optional boxes it shows, so visible boxes pack without gaps. For
	 * example, if only Mstp and Cloud apply, Mstp takes slot 0 (281,481) and Cloud takes slot 1
	 * (281,507).
	 */
	private Vector<Rectangle> ckbBounds = new Vector<Rectangle>();
	
	/**
	 * Static snapshot of the values read from the backup's main configuration, used by dataChanged
	 * as the baseline. These are assigned only when that document is in the backup, so they stay
	 * null otherwise.
	 */
	private static String restoreIpAddress = null;
	private static String restoreNetmask = null;
	private static String restoreGateway = null;
	private static String restoreDns1 = null;
	private static String restoreDns2 = null;
	private static String restoreDeviceInstance = null;
	private static String restoreBacnetPort = null;
	private static String restoreDeviceName = null;
	
	/**
	 * Returns true as soon as any edit box differs from its snapshot. It checks whether CkbMainCfg
	 * is enabled, not whether it is selected, so edits count even with the box unchecked. The
	 * early false for a disabled box keeps the null snapshots from being compared, because
	 * initialize disables it exactly when the document is missing.
	 */
	private boolean dataChanged() {
		if (!CkbMainCfg.isEnabled()) return false;
		
		if (!restoreIpAddress.equals(EbxIpAddress.getText())) return true;
		if (!restoreNetmask.equals(EbxNetmask.getText())) return true;
		if (!restoreGateway.equals(EbxGateway.getText())) return true;
		if (!restoreDns1.equals(EbxDns1.getText())) return true;
		if (!restoreDns2.equals(EbxDns2.getText())) return true;
		if (!restoreDeviceInstance.equals(EbxInstance.getText())) return true;
		if (!restoreDeviceName.equals(EbxDeviceName.getText())) return true;
		if (!restoreBacnetPort.equals(EbxBacnetPort.getText())) return true;
		
		return false;
	}
	
	/**
	 * Returns -1 on any invalid field, declined confirmation or failed authentication, and 0 once
	 * the restore task has been started. Network enumeration exceptions propagate to the Restore
	 * button handler.
	 */
	public int restore() throws SocketException, UnknownHostException {
		boolean data_changed = dataChanged();
		
		boolean emulated = false;
		boolean ipInRange = false;
		
		String ip = EbxIpAddress.getText();
		String netmask = EbxNetmask.getText();
		String gateway = EbxGateway.getText();
		String dns1 = EbxDns1.getText();
		String dns2 = EbxDns2.getText();
		String instance = EbxInstance.getText();
		String bacnetPort = EbxBacnetPort.getText();
		String deviceName = EbxDeviceName.getText();
		
		/*
		 * If configuration data have changed, verify the data and save the updated values
		 */
		if (data_changed) {
			// Each value is written into the in-memory document right after it passes. A later
			// invalid field returns -1 with earlier fields already written but not saved, because
			// save runs only after every check has passed.
			if (!MainAppWindow.isValidIpAddress(ip)) {
				JOptionPane.showMessageDialog(null, "Invalid IP address", "ERROR", JOptionPane.ERROR_MESSAGE);
				return -1;
			}
			Rfcn.restoreFiles.BasCfg.doc.root.setChildText("ip_addr", ip);

			if (!MainAppWindow.isValidIpAddress(netmask)) {
				JOptionPane.showMessageDialog(null, "Invalid Netmask", "ERROR", JOptionPane.ERROR_MESSAGE);
				return -1;
			}
			Rfcn.restoreFiles.BasCfg.doc.root.setChildText("netmask", netmask);


			if (!MainAppWindow.isValidIpAddress(gateway)) {
				JOptionPane.showMessageDialog(null, "Invalid Gateway", "ERROR", JOptionPane.ERROR_MESSAGE);
				return -1;
			}
			Rfcn.restoreFiles.BasCfg.doc.root.setChildText("gateway", gateway);

			if (!MainAppWindow.isValidIpAddress(dns1)) {
				JOptionPane.showMessageDialog(null, "Invalid DNS1 address", "ERROR", JOptionPane.ERROR_MESSAGE);
				return -1;
			}
			Rfcn.restoreFiles.BasCfg.doc.root.setChildText("dns1", dns1);

			if (!MainAppWindow.isValidIpAddress(dns2)) {
				JOptionPane.showMessageDialog(null, "Invalid DNS2 address", "ERROR", JOptionPane.ERROR_MESSAGE);
				return -1;
			}
			Rfcn.restoreFiles.BasCfg.doc.root.setChildText("dns2", dns2);

			try {
				// Integer.decode is used only as a check and its result is discarded, so the text
				// is stored exactly as typed. Decimal, hex with a 0x, 0X or # prefix, octal with a
				// leading 0, and negative numbers all pass. For example, "0x10" passes and is
				// stored as "0x10".
				Integer.decode(instance);
				Rfcn.restoreFiles.BasCfg.doc.root.setAttribute("instance",  instance);
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(null, "Invalid Device Instance", "ERROR", JOptionPane.ERROR_MESSAGE);
				return -1;
			}

			try {
				Integer.decode(bacnetPort);
				Rfcn.restoreFiles.BasCfg.doc.root.setChildText("bac_udp_port",  bacnetPort);
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(null, "Invalid BACnet Port", "ERROR", JOptionPane.ERROR_MESSAGE);
				return -1;
			}

			// The device name is stored without any validation.
			Rfcn.restoreFiles.BasCfg.doc.root.setAttribute("name", deviceName);
			Rfcn.restoreFiles.BasCfg.doc.save();
		}
			
		
		// Emulation is on only when the emulator_mode text starts with '1'. Any other first
		// character, or no text at all, leaves it off. Emulation skips both IP confirmations
		// below.
		Document doc = new Document("sys", MainAppWindow.ipAddressPort());
		String text = doc.getText("emulator_mode");
		if (text != null) {
			if (text.charAt(0) == '1') emulated = true;
		} else emulated = false;

		/*
		 * Check whether any active local interface is on the subnet of the restored configuration
		 */
		if (CkbMainCfg.isSelected()) {
			// Looks for a local address that can reach the new IP directly. ipInRange becomes true
			// if any address of any interface that is up falls inside the restored subnet.
			ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			SubnetUtils utils = new SubnetUtils(ip, netmask);
			SubnetUtils.SubnetInfo info = utils.getInfo();
			for (NetworkInterface iface : interfaces) {
				if (iface.isUp()) {
					List<InterfaceAddress> addresses = iface.getInterfaceAddresses();
					for (InterfaceAddress addr: addresses.subList(0, addresses.size())) {
						// The InetAddress string has the form host/literal, and substring(1) drops
						// the leading slash when the host part is empty. IPv6 literals make
						// isInRange throw IllegalArgumentException, which is caught so those
						// addresses are skipped.
						text = addr.getAddress().toString().substring(1);
						try {
							if (info.isInRange(text)) ipInRange = true;
						} catch (IllegalArgumentException ex) {}
					}
				}
			}
		}

		// Asks before restoring a main configuration whose IP differs from the address the main
		// window currently targets.
		if (CkbMainCfg.isSelected()) {
			if (!ip.equals(MainAppWindow.ipAddress()) && !emulated) {
				String msg = "Restore will change the target IP address; proceed?";
				int result = JOptionPane.showConfirmDialog(null, msg, "Alert", JOptionPane.YES_NO_OPTION);
				if (result != JOptionPane.YES_OPTION) return -1;
			}
		}

		// This second confirmation is separate, so the user can be asked both questions in turn.
		// It appears when no local interface shares the new subnet.
		if (CkbMainCfg.isSelected() && !ipInRange && !emulated) {
			String msg = "Current IP settings will not reach the target IP address; proceed?";
			int result = JOptionPane.showConfirmDialog(null, msg, "Alert", JOptionPane.YES_NO_OPTION);
			if (result != JOptionPane.YES_OPTION) return -1;
		}

		/*
		 * Save selection data
		 */
		Rfcn.restoreFiles.SabStage.selected = CkbWireSheet.isSelected();
		Rfcn.restoreFiles.BasCfg.selected = CkbMainCfg.isSelected();
		Rfcn.restoreFiles.Webc.selected = CkbWebCfg.isSelected();
		Rfcn.restoreFiles.BacServers.selected = CkbBacServers.isSelected();
		Rfcn.restoreFiles.Mstp.selected = CkbMstp.isSelected();
		Rfcn.restoreFiles.Schedule.selected = CkbSchedule.isSelected();
		Rfcn.restoreFiles.Modbus.selected = CkbModbus.isSelected();
		Rfcn.restoreFiles.Cloud.selected = CkbCloud.isSelected();
		Rfcn.restoreFiles.Email.selected = CkbEmail.isSelected();
		Rfcn.restoreFiles.Weather.selected = CkbWeather.isSelected();
		Rfcn.restoreFiles.Haystack.selected = CkbHaystack.isSelected();
		Rfcn.restoreFiles.Dashboard.selected = CkbDashboard.isSelected();
		Rfcn.restoreFiles.Dnsmasq.selected = CkbDnsmasq.isSelected();
		Rfcn.restoreFiles.Hostapd.selected = CkbHostapd.isSelected();
		
		/*
		 * Authenticate user
		 */
		if (!MainAppWindow.isAuthenticated()) return -1;
		
		/*
		 * Create the restore task
		 */
		Rfcn.RestoreTask task = new Rfcn.RestoreTask(LblWorking);
		task.execute();

		return 0;
	}

	/**
	 * Must run after every component exists and after Rfcn has loaded the backup, because it reads
	 * Rfcn.restoreFiles and Rfcn.backup.platform. The constructor calls it as its last step.
	 */
	public void initialize() {
		int ckbIdx = 0;
		
		// Fills the edit boxes and stores the same strings as the snapshot that dataChanged
		// compares against.
		if (Rfcn.restoreFiles.BasCfg.inBackup) {
			Element basCfg = Rfcn.restoreFiles.BasCfg.doc.root;

			restoreIpAddress = basCfg.getChildText("ip_addr");
			EbxIpAddress.setText(restoreIpAddress);
			restoreNetmask = basCfg.getChildText("netmask");
			EbxNetmask.setText(restoreNetmask);
			restoreGateway = basCfg.getChildText("gateway");
			EbxGateway.setText(restoreGateway);
			restoreDns1 = basCfg.getChildText("dns1");
			EbxDns1.setText(restoreDns1);
			restoreDns2 = basCfg.getChildText("dns2");
			EbxDns2.setText(restoreDns2);
			restoreDeviceInstance = basCfg.getAttributeValue("instance");
			EbxInstance.setText(restoreDeviceInstance);
			restoreBacnetPort = basCfg.getChildText("bac_udp_port");
			EbxBacnetPort.setText(restoreBacnetPort);
			restoreDeviceName = basCfg.getAttributeValue("name");
			EbxDeviceName.setText(restoreDeviceName);
		} else {
			// Without the main configuration, its checkbox and all edit boxes are disabled. This
			// also makes dataChanged return false.
			Rfcn.restoreLog.write("WARNING: bas_cfg.xml document not in backup");
			CkbMainCfg.setEnabled(false);
			EbxIpAddress.setEnabled(false);
			EbxNetmask.setEnabled(false);
			EbxGateway.setEnabled(false);
			EbxDns1.setEnabled(false);
			EbxDns2.setEnabled(false);
			EbxInstance.setEnabled(false);
			EbxBacnetPort.setEnabled(false);
			EbxDeviceName.setEnabled(false);
		}
		
		EbxNewBackupFile.setText("");
		
		// Wire Sheet is disabled and cleared when neither SabTarget nor Sax is in the backup. If
		// only SabTarget is present, the box stays enabled but unchecked; it is preselected only
		// when Sax is present.
		if (!(Rfcn.restoreFiles.SabTarget.inBackup || Rfcn.restoreFiles.Sax.inBackup)) {
			CkbWireSheet.setSelected(false);
			CkbWireSheet.setEnabled(false);
		}
		else CkbWireSheet.setSelected(Rfcn.restoreFiles.Sax.inBackup);

		// The Main and Web configuration boxes start checked exactly when their file is in the
		// backup.
		CkbMainCfg.setSelected(Rfcn.restoreFiles.BasCfg.inBackup);
		CkbWebCfg.setSelected(Rfcn.restoreFiles.Webc.inBackup);

		// Each optional box is shown and checked only when the platform supports the feature and
		// the backup holds its file; it then takes the next free slot. There are eleven optional
		// boxes and eleven slots, so ckbBounds.get stays in range even when all are shown. This
		// allocation order differs from the slot order: Dnsmasq, Hostapd and Dashboard are handed
		// slots in that sequence.
		if (Rfcn.backup.platform.client && Rfcn.restoreFiles.BacServers.inBackup) {
			CkbBacServers.setVisible(true);
			CkbBacServers.setSelected(true);
			CkbBacServers.setBounds(ckbBounds.get(ckbIdx++));
		} else  CkbBacServers.setVisible(false);
		
		if (Rfcn.backup.platform.mstp && Rfcn.restoreFiles.Mstp.inBackup) {
			CkbMstp.setVisible(true);
			CkbMstp.setSelected(true);
			CkbMstp.setBounds(ckbBounds.get(ckbIdx++));
		} else  CkbMstp.setVisible(false);
		
		// The schedule capability is an integer here, and any nonzero value counts as supported.
		if ((Rfcn.backup.platform.schedule != 0) && Rfcn.restoreFiles.Schedule.inBackup) {
			CkbSchedule.setVisible(true);
			CkbSchedule.setSelected(true);
			CkbSchedule.setBounds(ckbBounds.get(ckbIdx++));
		} else CkbSchedule.setVisible(false);
		
		if (Rfcn.backup.platform.weather && Rfcn.restoreFiles.Weather.inBackup) {
			CkbWeather.setVisible(true);
			CkbWeather.setSelected(true);
			CkbWeather.setBounds(ckbBounds.get(ckbIdx++));
		} else CkbWeather.setVisible(false);

		if (Rfcn.backup.platform.modbus && Rfcn.restoreFiles.Modbus.inBackup) {
			CkbModbus.setVisible(true);
			CkbModbus.setSelected(true);
			CkbModbus.setBounds(ckbBounds.get(ckbIdx++));
		} else CkbModbus.setVisible(false);
		
		if (Rfcn.backup.platform.cloud && Rfcn.restoreFiles.Cloud.inBackup) {
			CkbCloud.setVisible(true);
			CkbCloud.setSelected(true);
			CkbCloud.setBounds(ckbBounds.get(ckbIdx++));
		} else CkbCloud.setVisible(false);

		if (Rfcn.backup.platform.email && Rfcn.restoreFiles.Email.inBackup) {
			CkbEmail.setVisible(true);
			CkbEmail.setSelected(true);
			CkbEmail.setBounds(ckbBounds.get(ckbIdx++));
		} else CkbEmail.setVisible(false);
		
		if (Rfcn.backup.platform.haystack && Rfcn.restoreFiles.Haystack.inBackup) {
			CkbHaystack.setVisible(true);
			CkbHaystack.setSelected(true);
			CkbHaystack.setBounds(ckbBounds.get(ckbIdx++));
		} else CkbHaystack.setVisible(false);

		if (Rfcn.backup.platform.dnsmasq && Rfcn.restoreFiles.Dnsmasq.inBackup) {
			CkbDnsmasq.setVisible(true);
			CkbDnsmasq.setSelected(true);
			CkbDnsmasq.setBounds(ckbBounds.get(ckbIdx++));
		} else CkbDnsmasq.setVisible(false);
		
		if (Rfcn.backup.platform.hostapd && Rfcn.restoreFiles.Hostapd.inBackup) {
			CkbHostapd.setVisible(true);
			CkbHostapd.setSelected(true);
			CkbHostapd.setBounds(ckbBounds.get(ckbIdx++));
		} else CkbHostapd.setVisible(false);
		
		if (Rfcn.backup.platform.dashboard && Rfcn.restoreFiles.Dashboard.inBackup) {
			CkbDashboard.setVisible(true);
			CkbDashboard.setSelected(true);
			CkbDashboard.setBounds(ckbBounds.get(ckbIdx++));
		} else CkbDashboard.setVisible(false);
	}
	
	/**
	 * Create the dialog.
	 */
	public CloneDialogBox() {
		// Handles closing through the window frame. With DISPOSE_ON_CLOSE, this runs the same
		// reset as the Close button.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				MainAppWindow.activity = MainAppWindow.Activity.IDLE;
				Rfcn.cleanupData();
				MainAppWindow.setChildWindowFlag(false);
				dispose();
			}
		});
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Restore Setup");
		setBounds(100, 100, 745, 670);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// A null layout means every component relies on its setBounds values, which is why
		// initialize can move checkboxes just by giving them new bounds.
		contentPanel.setLayout(null);
		
		{
			// The icon image is looked up at the classpath root through this class's loader.
			ImageIcon img = new ImageIcon(this.getClass().getClassLoader().getResource("basbackup_safe100x100.png"));
			setIconImage(img.getImage());
		}

		{
			EbxIpAddress = new JTextField();
			EbxIpAddress.setText(null);
			EbxIpAddress.setColumns(10);
			EbxIpAddress.setBounds(12, 30, 175, 25);
			contentPanel.add(EbxIpAddress);
		}
		{
			lblIpAddress = new JLabel("IP Address");
			lblIpAddress.setBounds(12, 15, 218, 15);
			contentPanel.add(lblIpAddress);
		}
		{
			lblGateway = new JLabel("Gateway");
			lblGateway.setBounds(12, 125, 180, 15);
			contentPanel.add(lblGateway);
		}
		{
			EbxGateway = new JTextField();
			EbxGateway.setText(null);
			EbxGateway.setColumns(10);
			EbxGateway.setBounds(12, 140, 175, 25);
			contentPanel.add(EbxGateway);
		}
		{
			lblNetmask = new JLabel("Netmask");
			lblNetmask.setBounds(12, 70, 180, 15);
			contentPanel.add(lblNetmask);
		}
		{
			EbxNetmask = new JTextField();
			EbxNetmask.setText(null);
			EbxNetmask.setColumns(10);
			EbxNetmask.setBounds(12, 85, 175, 25);
			contentPanel.add(EbxNetmask);
		}
		{
			lblDeviceInstance = new JLabel("BACnet Device Instance");
			lblDeviceInstance.setBounds(12, 281, 180, 15);
			contentPanel.add(lblDeviceInstance);
		}
		{
			EbxInstance = new JTextField();
			EbxInstance.setText(null);
			EbxInstance.setColumns(10);
			EbxInstance.setBounds(12, 296, 175, 25);
			contentPanel.add(EbxInstance);
		}
		{
			EbxBacnetPort = new JTextField();
			EbxBacnetPort.setText(null);
			EbxBacnetPort.setColumns(10);
			EbxBacnetPort.setBounds(218, 296, 175, 25);
			contentPanel.add(EbxBacnetPort);
		}
		{
			lblBacnetPort = new JLabel("BACnet Port");
			lblBacnetPort.setBounds(218, 281, 218, 15);
			contentPanel.add(lblBacnetPort);
		}
		{
			lblDeviceName = new JLabel("BACnet Device Name");
			lblDeviceName.setBounds(12, 336, 180, 15);
			contentPanel.add(lblDeviceName);
		}
		{
			EbxDeviceName = new JTextField();
			EbxDeviceName.setText(null);
			EbxDeviceName.setColumns(10);
			EbxDeviceName.setBounds(12, 351, 380, 25);
			contentPanel.add(EbxDeviceName);
		}
		{
			txpInstructions = new JTextPane();
			txpInstructions.setText("\nConfiguration values in the text boxes will replace values in the Main Configuration file when a recovery operation is performed.\n\nThe recovery process generates new files to be uploaded to the controller. If you want to save a backup of the recovery data, choose a file; when the recovery process is complete, a new zip file will be created.");
			txpInstructions.setForeground(Color.blue);
			txpInstructions.setEditable(false);
			txpInstructions.setBorder(new SoftBevelBorder(BevelBorder.LOWERED, null, null, null, null));
			txpInstructions.setBounds(424, 15, 286, 180);
			contentPanel.add(txpInstructions);
		}
		{
			CkbWireSheet = new JCheckBox("Wire Sheet");
			CkbWireSheet.setToolTipText("app.sab");
			CkbWireSheet.setBounds(12, 480, 129, 23);
			contentPanel.add(CkbWireSheet);
		}
		{
			CkbMainCfg = new JCheckBox("Main Configuration");
			CkbMainCfg.setToolTipText("bas_cfg.xml");
			CkbMainCfg.setBounds(12, 507, 209, 23);
			contentPanel.add(CkbMainCfg);
		}
		{
			CkbWebCfg = new JCheckBox("Web Component Configuration");
			CkbWebCfg.setToolTipText("webc.xml");
			CkbWebCfg.setBounds(12, 534, 254, 23);
			contentPanel.add(CkbWebCfg);
		}
		{
			lblRecoveryFileName = new JLabel("Recovery File Name");
			lblRecoveryFileName.setToolTipText("Location of backup zip file");
			lblRecoveryFileName.setBounds(12, 391, 208, 15);
			contentPanel.add(lblRecoveryFileName);
		}
		{
			EbxNewBackupFile = new JTextField();
			// Not editable; it only shows the file name picked with Choose File.
			EbxNewBackupFile.setEditable(false);
			EbxNewBackupFile.setToolTipText("To save the recovery data, choose a recovery file name, then click the Save File button");
			EbxNewBackupFile.setColumns(10);
			EbxNewBackupFile.setBounds(12, 406, 378, 25);
			contentPanel.add(EbxNewBackupFile);
		}
		{
			BtnChoose = new JButton("Choose File");
			BtnChoose.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Ignored while a restore is in progress. A chosen name without ".zip" gets it
					// appended; for example, "site1" becomes "site1.zip". If that file already
					// exists under the chosen folder, the user must confirm overwriting it. On
					// success, the path and name are stored and saveRestoreFile is set, and
					// nothing in this dialog clears it again.
					if (restoring) return;
					MainAppWindow.ChooseFileData fileData = MainAppWindow.getZipFile();
					if (fileData != null) {
						/*
						 * If no suffix was added, add .zip
						 */
						if (!fileData.fileName.endsWith(".zip")) {
							fileData.fileName = fileData.fileName + ".zip";
						}
						// The existence check joins the folder and name with a forward slash.
						File file = new File(fileData.initialPath + "/" + fileData.fileName);
						if (file.exists()) {
							String msg = "Zip file exists; overwrite?";
							int result = JOptionPane.showConfirmDialog(null, msg, "Alert", JOptionPane.YES_NO_OPTION);
							if (result != JOptionPane.YES_OPTION) return;
						}
						EbxNewBackupFile.setText(fileData.fileName);
						restorePath = fileData.initialPath;
						restoreName = fileData.fileName;
						saveRestoreFile = true;
					}
				}
			});
			BtnChoose.setToolTipText("Choose Backup Zip File");
			BtnChoose.setBounds(424, 406, 136, 25);
			contentPanel.add(BtnChoose);
		}
		{
			lblRestoreOptions = new JLabel("Restore Options");
			lblRestoreOptions.setFont(new Font("Dialog", Font.BOLD, 14));
			lblRestoreOptions.setBounds(12, 443, 180, 15);
			contentPanel.add(lblRestoreOptions);
		}
		{
			separator = new JSeparator();
			separator.setBounds(12, 465, 550, 10);
			contentPanel.add(separator);
		}
		{
			BtnRestore = new JButton("Restore");
			BtnRestore.setBounds(12, 592, 136, 25);
			contentPanel.add(BtnRestore);
			BtnRestore.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A nonzero result from restore (refusal, invalid input or failed login)
					// resets restoring and sets the main window's activity back to IDLE. Network
					// exceptions are only printed, so the dialog stays open either way.
					if (restoring) return;
					try {
						if (restore() != 0) { 
							restoring = false;
							MainAppWindow.activity = MainAppWindow.Activity.IDLE;
						}
					} catch (SocketException e1) {
						e1.printStackTrace();
					} catch (UnknownHostException e1) {
						e1.printStackTrace();
					}
				}
			});
			BtnRestore.setActionCommand("OK");
			
			// Labelled Close but held in BtnCancel with action command "Cancel". It runs the same
			// reset as windowClosed, then disposes the dialog.
			BtnCancel = new JButton("Close");
			BtnCancel.setBounds(574, 592, 136, 25);
			contentPanel.add(BtnCancel);
			BtnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					MainAppWindow.activity = MainAppWindow.Activity.IDLE;
					Rfcn.cleanupData();
					MainAppWindow.setChildWindowFlag(false);
					dispose();
				}
			});
			BtnCancel.setActionCommand("Cancel");
			
			// Passed to the restore task when a restore starts.
			LblWorking = new JLabel("Working...");
			LblWorking.setForeground(Color.blue);
			LblWorking.setFont(new Font("Dialog", Font.BOLD, 14));
			LblWorking.setBounds(166, 597, 396, 15);
			contentPanel.add(LblWorking);
		}
		{
			CkbBacServers = new JCheckBox("BACnet Server Data");
			// The BACnet server, MS/TP and schedule options all carry webc.xml as their tooltip.
			CkbBacServers.setToolTipText("webc.xml");
			CkbBacServers.setBounds(281, 481, 224, 23);
			contentPanel.add(CkbBacServers);
		}
		{
			CkbMstp = new JCheckBox("MS/TP Configuration");
			CkbMstp.setToolTipText("webc.xml");
			CkbMstp.setBounds(281, 507, 224, 23);
			contentPanel.add(CkbMstp);
		}
		{
			CkbSchedule = new JCheckBox("Schedule Configuration");
			CkbSchedule.setToolTipText("webc.xml");
			CkbSchedule.setBounds(281, 534, 224, 23);
			contentPanel.add(CkbSchedule);
		}
		{
			lblDns1 = new JLabel("DNS1");
			lblDns1.setBounds(12, 177, 180, 15);
			contentPanel.add(lblDns1);
		}
		{
			EbxDns1 = new JTextField();
			EbxDns1.setText(null);
			EbxDns1.setColumns(10);
			EbxDns1.setBounds(12, 192, 175, 25);
			contentPanel.add(EbxDns1);
		}
		{
			lblDns2 = new JLabel("DNS2");
			lblDns2.setBounds(12, 229, 180, 15);
			contentPanel.add(lblDns2);
		}
		{
			EbxDns2 = new JTextField();
			EbxDns2.setText(null);
			EbxDns2.setColumns(10);
			EbxDns2.setBounds(12, 244, 175, 25);
			contentPanel.add(EbxDns2);
		}
		{
			CkbModbus = new JCheckBox("Modbus Configuration");
			CkbModbus.setToolTipText("mod_cfg.xml");
			CkbModbus.setBounds(509, 480, 201, 23);
			contentPanel.add(CkbModbus);
		}
		{
			CkbCloud = new JCheckBox("Cloud Configuration");
			CkbCloud.setToolTipText("cloud_cfg.xml");
			CkbCloud.setBounds(509, 507, 201, 23);
			contentPanel.add(CkbCloud);
		}
		{
			CkbEmail = new JCheckBox("Email Configuration");
			CkbEmail.setToolTipText("email_cfg.xml");
			CkbEmail.setBounds(509, 534, 201, 23);
			contentPanel.add(CkbEmail);
		}
		{
			CkbWeather = new JCheckBox("Weather Configuration");
			CkbWeather.setToolTipText("weather_cfg.xml");
			CkbWeather.setBounds(281, 561, 201, 23);
			contentPanel.add(CkbWeather);
		}
		{
			CkbHaystack = new JCheckBox("Haystack Configuration");
			CkbHaystack.setToolTipText("haystack_cfg.xml");
			CkbHaystack.setBounds(509, 561, 201, 23);
			contentPanel.add(CkbHaystack);
		}
		{
			CkbDashboard = new JCheckBox("Dashboard JSON");
			CkbDashboard.setToolTipText("dashboard.json");
			// Dashboard, Hostapd and Dnsmasq are all placed at the same position. Their final
			// place comes from the slots handed out in initialize.
			CkbDashboard.setBounds(12, 561, 201, 23);
			contentPanel.add(CkbDashboard);
		}
		{
			CkbHostapd = new JCheckBox("Hostapd Conf");
			CkbHostapd.setToolTipText("hostapd.conf");
			CkbHostapd.setBounds(12, 561, 201, 23);
			contentPanel.add(CkbHostapd);
		}
		{
			CkbDnsmasq = new JCheckBox("Dnsmasq Conf");
			CkbDnsmasq.setToolTipText("dnsmasq.conf");
			CkbDnsmasq.setBounds(12, 561, 201, 23);
			contentPanel.add(CkbDnsmasq);
		}
		{
			// Must run after every optional box has its design position and before initialize
			// moves any of them. The order of these add calls defines the slot order.
			ckbBounds.add(CkbBacServers.getBounds());
			ckbBounds.add(CkbMstp.getBounds());
			ckbBounds.add(CkbSchedule.getBounds());
			ckbBounds.add(CkbWeather.getBounds());
			ckbBounds.add(CkbModbus.getBounds());
			ckbBounds.add(CkbCloud.getBounds());
			ckbBounds.add(CkbEmail.getBounds());
			ckbBounds.add(CkbHaystack.getBounds());
			ckbBounds.add(CkbDashboard.getBounds());
			ckbBounds.add(CkbHostapd.getBounds());
			ckbBounds.add(CkbDnsmasq.getBounds());
		}

		// Called last, so that every field, checkbox and slot exists before it reads the backup
		// state.
		initialize();
	}
}
