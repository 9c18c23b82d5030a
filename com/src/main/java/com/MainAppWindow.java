/*
 * Desktop window for backing up and restoring a networked controller through a Sedona component
 * bundle, and for fetching SAX data from it. main reads command-line options into static fields
 * and then builds the window on the Swing event thread. The constructor finds the newest bundle
 * folder, builds the widgets, loads or repairs an XML configuration of target addresses and zip
 * location, and starts a thread that polls unit status every two seconds. Nearly all state is
 * static and shared between the button handlers, the polling thread and other classes.
 * childWindowFlag and activity gate every action so only one operation runs at a time.
 */
package com;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

import rdom.Document;
import rdom.Element;
import sedona.util.Version;

/**
 * Holds the single application window. Its widgets and settings are static, so other classes reach
 * them without a reference; appWindow is only set once the frame is visible.
 */
public class MainAppWindow {

	final String appName = "BASbackup ";

	private static JFrame FrmBASbackup;
	private static JComboBox<String> CbxIpAddress;
	private static JButton BtnDeleteIP;
	private static JTextField EbxBundleFolder;
	private static JTextField EbxBackupFile;
	private static JButton BtnChooseFile;
	private static JButton BtnBackup;
	private static JButton BtnRestore;
	private static JButton BtnGetSaxData;
	private static JButton BtnRecoverDef;
	private static JButton BtnRestartBascontrol;
	private static JTextField EbxStatus;
	private static JLabel lblUnitStatus;

	public static JLabel LblWorking;

	public enum Activity {
		IDLE,
		BACKUP,
		RESTORE,
		SAX_DATA
	}

	public static MainAppWindow appWindow;

	/**
	 * These folders are relative, so they resolve against the process's current directory rather
	 * than the jar location.
	 */
	public static final String TMP_FOLDER = "../BASbackup/tmp";			// temporary folder
	public static final String COMPILE_BASE = TMP_FOLDER + "/compile";
	public static final String COMPILE_FOLDER = COMPILE_BASE + "/sedona";
	public static final String HOME_BASE = "../renlenix data folder";
	public static final String DEFCFGS_FOLDER = "../BASbackup/Config";
	public static final String WORKING_FOLDER = TMP_FOLDER + "/working";	// current working folder
	public static final String LOG_FOLDER = "../BASbackup/logs";

	// common filenames
	public static final String TMP_FILE = "tmp.file";
	public static final String APP_SAX = "app.sax";
	public static final String APP_SAB = "app.sab";
	public static final String APP_SAB_TARGET = "app.sab.target";
	public static final String APP_SAB_STAGE = "app.sab.stage";
	public static final String KITS_SCODE = "kits.scode";
	public static final String KITS_SCODE_TARGET = "kits.scode.target";
	public static final String KITS_SCODE_STAGE = "kits.scode.stage";
	public static final String BAS_CFG_ELE_BIN = "bas_cfg_ele.bin";
	public static final String BAS_CFG_STR_BIN = "bas_cfg_str.bin";
	public static final String BAS_CFG_XML = "bas_cfg.xml";
	public static final String WEBC_XML = "webc.xml";
	public static final String PLATFORM_XML = "platform.xml";
	public static final String PLATFORM_MFST_XML = "platformManifest.xml";
	public static final String SCODE_XML = "scode.xml";
	public static final String BAC_SERVERS_XML = "bac_servers.xml";
	public static final String MSTP_CFG_XML = "mstp_cfg.xml";
	public static final String SCHEDULE_XML = "schedule.xml";

	// common file paths
	public static final String PATH_TMP_FILE = WORKING_FOLDER + "/" + TMP_FILE;
	public static final String PATH_APP_SAX = WORKING_FOLDER + "/" + APP_SAX;
	public static final String PATH_APP_SAB = WORKING_FOLDER + "/" + APP_SAB;
	public static final String PATH_APP_SAB_TARGET = WORKING_FOLDER + "/" + APP_SAB_TARGET;
	public static final String PATH_APP_SAB_STAGE = WORKING_FOLDER + "/" + APP_SAB_STAGE;
	public static final String PATH_KITS_SCODE = WORKING_FOLDER + "/" + KITS_SCODE;
	public static final String PATH_KITS_SCODE_TARGET = WORKING_FOLDER + "/" + KITS_SCODE_TARGET;
	public static final String PATH_KITS_SCODE_STAGE = WORKING_FOLDER + "/" + KITS_SCODE_STAGE;
	public static final String PATH_BAS_CFG_XML = WORKING_FOLDER + "/" + BAS_CFG_XML;
	public static final String PATH_WEBC_XML = WORKING_FOLDER + "/" + WEBC_XML;
	public static final String PATH_PLATFORM_XML = WORKING_FOLDER + "/" + PLATFORM_XML;
	public static final String PATH_PLATFORM_MFST_XML = WORKING_FOLDER + "/" + PLATFORM_MFST_XML;
	public static final String PATH_SCODE_XML = WORKING_FOLDER + "/" + SCODE_XML;
	public static final String PATH_BAC_SERVERS_XML = WORKING_FOLDER + "/" + BAC_SERVERS_XML;
	public static final String PATH_MSTP_CFG_XML = WORKING_FOLDER + "/" + MSTP_CFG_XML;
	public static final String PATH_SCHEDULE_XML = WORKING_FOLDER + "/" + SCHEDULE_XML;

	public static final String TARGETS = "targets";
	public static final String IP_ADDRESS = "ip_address";
	public static final String ZIP_PATH = "zip_path";
	public static final String ZIP_NAME = "zip_name";
	/**
	 * Default target, used whenever the target list in the configuration is missing or becomes
	 * empty.
	 */
	public static String LOCALHOST = "127.0.0.1:5001";
	public static final String BACKUP_CFG_NAME = "../BASbackup/config.xml";
	public static final String BACKUP_LOG_NAME = "backup";
	public static final String RESTORE_LOG_NAME = "restore";
	public static final String DATA_LOG_NAME = "saxdata";

	public static final String BUNDLE_PREFIX = "Component_Bundle_BASC_";
	public static String HOME_FOLDER;
	public static String KITS_FOLDER;

	public static String bundleName = null;
	public static boolean authenticated = false;
	public static String authUser = "admin";
	public static String authPassword = "admin";
	/**
	 * Written by the polling thread and read by isAuthenticated.
	 */
	public static UnitStatus unitStatus = UnitStatus.OFFLINE;

	public static Version versionNull = new Version("0");
	public static Version version30 = new Version("3.0");
	public static Version version31 = new Version("3.1");
	public static Version versionHasScode = new Version("3.1.0.10");
	public static Version versionHasManifest = new Version("3.1.22");
	public static Version version3104 = new Version("3.1.0.4");

	/**
	 * The configuration document. Its root holds zip_path, zip_name and a targets element whose
	 * ip_address children form the combo list; the first child is the most recently used address.
	 */
	private static rdom.Document backupCfg = null;
	public static boolean backupOnly = false;
	/**
	 * Host part and optional web port of the current target, kept apart by setIpAndPort; an empty
	 * port means none was given.
	 */
	public static String targetIpAddr = "";
	public static String targetWebPort = "";
	public static boolean nextGen = false;
	public static String buildPath = "";
	/**
	 * While true, the polling thread skips status updates; it logs each change of this flag.
	 */
	public static boolean statusUpdateInhibit = false;
	/**
	 * Polling period in milliseconds.
	 */
	public static int onlineCheckPeriod = 2000;
	/**
	 * Cleared while the combo box is being refilled, so the listener ignores the events that the
	 * refill fires.
	 */
	public static boolean ipListEnabled = false;
	/**
	 * True while an operation or child dialog owns the UI; every action handler returns at once
	 * while it is set.
	 */
	public static boolean childWindowFlag = false;

	public static Platforms platforms;
	/**
	 * Any value other than IDLE blocks the buttons that start new work.
	 */
	public static Activity activity = Activity.IDLE;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {

		platforms = new Platforms();

		if (args.length != 0){
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("backupOnly")) {
					backupOnly = true;
				} else if (args[i].startsWith("ip=")) {
					 if (args[i].substring(3).startsWith("ccsibasbackup:")) {
						 setIpAndPort(args[i].substring(17));
					 } else {
						 setIpAndPort(args[i].substring(3));
					 }
				}
			}
		}

		// Frame construction runs on the Swing event thread, after the arguments have set the
		// target fields the constructor reads.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					MainAppWindow window = new MainAppWindow();
					FrmBASbackup.setVisible(true);
					appWindow = window;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Enables or disables the action controls together. The read-only bundle and status fields are
	 * left alone. The handlers check the flag as well, so it still blocks work for a control whose
	 * enabled state does not matter.
	 */
	public static void setChildWindowFlag(boolean isOpen) {
		childWindowFlag = isOpen;
		CbxIpAddress.setEnabled(!isOpen);
		BtnDeleteIP.setEnabled(!isOpen);
		EbxBackupFile.setEnabled(!isOpen);
		BtnChooseFile.setEnabled(!isOpen);
		BtnBackup.setEnabled(!isOpen);
		BtnRestore.setEnabled(!isOpen);
		BtnGetSaxData.setEnabled(!isOpen);
		BtnRecoverDef.setEnabled(!isOpen);
		BtnRestartBascontrol.setEnabled(!isOpen);

	}

	/**
	 * Order matters here. HOME_FOLDER and the sedona.home property must be set before any Sedona
	 * code runs. initialize must run before LblWorking is passed to Fcn. The configuration must be
	 * loaded before addIpAddress touches it.
	 */
	public MainAppWindow() {
		boolean cfgChanged = false;

		// find the Sedona bundle
		File cwd = new File("");
		File bundleDir = new File(HOME_BASE);
		String dirPath = bundleDir.getAbsolutePath().toString();
		FileFilter fileFilter = new WildcardFileFilter(BUNDLE_PREFIX + "*");
		File[] files = bundleDir.listFiles(fileFilter);
		// listFiles returns null when the base folder is missing or unreadable, so that case exits
		// along with an empty match.
		if ((files == null) || (files.length == 0)) {
			JOptionPane.showMessageDialog(null, "Sedona bundle not found: exiting", "ERROR",
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		// find the latest version of the bundle
		bundleName = "";
		// Keeps the highest version. compareBundleVersion returns -2 for a name with a bad version
		// part, so such folders are never chosen. If every candidate is bad, bundleName stays
		// empty and the check below exits.
		for (File f : files) {
			if (compareBundleVersion(f.getName(), bundleName) > 0) {
				bundleName = f.getName();
			}
		}
		if (bundleName.length() == 0) {
			JOptionPane.showMessageDialog(null, "Valid component bundle zip file not found: exiting", "ERROR",
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		// Locate the sedona bundle and its kits folder
		HOME_FOLDER = HOME_BASE + "/" + bundleName + "/sedona";
		KITS_FOLDER =  HOME_FOLDER + "/kits";
		System.setProperty("sedona.home", HOME_FOLDER);

		initialize();
		EbxBundleFolder.setText(bundleName);

		Fcn.workingLabel = LblWorking;
		Fcn.workingMessage = "";
		Fcn.messageTask = new Fcn.MessageTask();
		Fcn.messageTask.execute();

		// Open Backup Zip configuration file
		backupCfg = Document.open(BACKUP_CFG_NAME);
		// A missing or unreadable file is replaced by a default holding the backups folder,
		// backup.zip and the localhost target; the program exits if that cannot be written.
		if (!backupCfg.isOpen()) {
			// Create a default config file
			backupCfg.root = new Element("config");
			backupCfg.root.addContent(ZIP_PATH, "../backups");
			backupCfg.root.addContent(ZIP_NAME, "backup.zip");
			Element targets = new Element(TARGETS);
			backupCfg.root.addContent(targets);
			targets.addContent(IP_ADDRESS, LOCALHOST);
			if (backupCfg.save(BACKUP_CFG_NAME) != 0) {
				JOptionPane.showMessageDialog(null, "Unable to create default configuration file", "ERROR",
						JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
		}

		// Make sure the Zip Data is in the Backup Zip configuration file
		Element e = backupCfg.root.getChild(ZIP_PATH);
		if (e == null) {
			backupCfg.root.addContent(ZIP_PATH, "../backups");
			cfgChanged = true;
		}
		e = backupCfg.root.getChild(ZIP_NAME);
		if (e == null) {
			backupCfg.root.addContent(ZIP_NAME, "backup.zip");
			cfgChanged = true;
		}
		e = backupCfg.root.getChild(TARGETS);
		if (e == null) {
			Element targets = new Element(TARGETS);
			backupCfg.root.addContent(targets);
			targets.addContent(IP_ADDRESS, LOCALHOST);
			cfgChanged = true;
		} else {
			LinkedList<Element> targetIpList = e.getChildren();
			if (targetIpList.size() == 0) {
				e.addContent(IP_ADDRESS, LOCALHOST);
				cfgChanged = true;
			}
		}
		if (cfgChanged) {
			if (backupCfg.save(BACKUP_CFG_NAME) != 0) {
				JOptionPane.showMessageDialog(null, "Unable to fix configuration file", "ERROR",
						JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
		}
		// Load the ipaddr combo box
		e = backupCfg.root.getChild(TARGETS);
		LinkedList<Element> targetIpList = e.getChildren();
		String ipAddr;
		// An address from the command line takes priority over the first stored entry and has its
		// port put back on. addIpAddress then moves or adds it to the front of the list.
		if (targetIpAddr.length() == 0) {
			ipAddr = targetIpList.get(0).getText();
		} else {
			ipAddr = targetIpAddr;
			if (targetWebPort.length() != 0) {
				ipAddr += ":" + targetWebPort;
			}
		}
		addIpAddress(ipAddr);
		setIpAndPort(ipAddr);
		// Load the backup filename
		EbxBackupFile.setText(backupCfg.root.getChildText(ZIP_NAME));
		// - create /backups folder if required
		File backFolder = new File("../backups");
		if (!backFolder.exists()) {
			backFolder.mkdir();
		}
		// - create /logs folder if required
		File log = new File(LOG_FOLDER);
		if (!log.exists()) {
			log.mkdir();
		}

		// start status polling
		new onlineCheckThread().start();
	}

	static void setIpAndPort(String ip) {
		if (ip.contains(":")){
			String[] parts = ip.split(":", -1);
			targetIpAddr = parts[0];
			targetWebPort = parts[1];
		} else {
			targetIpAddr = ip;
			targetWebPort = "";
		}
	}

	/**
	 * Parses the dotted version after the bundle prefix into integers.
	 * "Component_Bundle_BASC_3.1.22" gives {3, 1, 22}. It returns null if any piece fails
	 * Integer.decode, including an empty piece; decode also accepts hex such as "0x1F". The caller
	 * must pass a name that starts with the prefix.
	 */
	static int[] validBundleName(String name) {
		String version;
		int[] retval;
		String[] versionStrings;

		version = name.substring(BUNDLE_PREFIX.length());
		versionStrings = version.split("\\.");
		if (versionStrings.length == 0) {
			return null;
		}
		retval = new int[versionStrings.length];
		for (int i = 0; i < versionStrings.length; i++) {
			try {
				retval[i] = Integer.decode(versionStrings[i]);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return retval;
	}

	/**
	 * Returns 1 if b1 is newer, -1 if older, 0 if equal, and -2 if b1 cannot be parsed. An empty
	 * b2 counts as older than any valid b1. Parts are compared left to right: 3.1.22 against 3.1.9
	 * gives 1 at the third part. A longer b1 wins when all shared parts match, but 1.2 against
	 * 1.2.3 gives 0. The caller only passes a b2 that has already parsed.
	 */
	public static int compareBundleVersion(String b1, String b2) {
		int result = 0;
		int[] pv1;
		int[] pv2;

		pv1 = validBundleName(b1);
		if (pv1 == null) {
			result = -2;
		} else if (b2.length() == 0) {
			result = 1;
		} else {
			pv2 = validBundleName(b2);
			for (int i = 0; i < pv1.length; i++) {
				if (i >= pv2.length) {
					result = 1;
					break; // pv2 is shorter than pv1
				}
				if (pv1[i] < pv2[i]) {
					result = -1;
					break;
				} else if (pv1[i] > pv2[i]) {
					result = 1;
					break;
				}
			}
		}
		return result;
	}

	public static boolean ipIsOnline(String ip_string) {
		String output;
		boolean isOnline;

		ProcessBuilder pb;
		// Linux ping runs forever unless given a count, so it is limited to one echo; other
		// systems use their default.
		if (System.getProperty("os.name").equals("Linux")) {
			pb = new ProcessBuilder("ping", "-c", "1", ip_string);
		} else {
			pb = new ProcessBuilder("ping", ip_string);
		}
		try {
			Process ping = pb.start();
			// All output is read before waitFor, so a full output pipe cannot leave the child
			// blocked. A zero exit code alone does not count, because a ping can exit 0 while its
			// output reports the host unreachable.
			output = IOUtils.toString(ping.getInputStream());
			isOnline = (ping.waitFor() == 0) && (!output.contains("Unreachable")) && (!output.contains("unreachable"));
		} catch (IOException | InterruptedException ioex) {
			isOnline = false;
		}
		return isOnline;
	}

	/**
	 * Gets the status from Fcn and shows it coloured: green for ONLINE, red for OFFLINE, black for
	 * RECOVERY and FTP_ONLY.
	 */
	public static void checkUnitStatus() {
		Color txtColor;

		unitStatus = Fcn.getUnitStatus();
		EbxStatus.setText(unitStatus.toString());
		switch (unitStatus) {
		case ONLINE:
			txtColor = Color.GREEN;
			break;
		case OFFLINE:
			txtColor = Color.RED;
			break;
		case RECOVERY:
		default:
			txtColor = Color.BLACK;
			break;
		}
		EbxStatus.setForeground(txtColor);
	}

	/**
	 * Once authenticated is true, it stays true for the rest of the run. For an online unit it
	 * opens a modal password dialog and returns whatever the flag holds after the dialog closes.
	 * RECOVERY and FTP_ONLY units are accepted without a prompt; offline units are refused.
	 */
	public static boolean isAuthenticated() {
		if (!authenticated) {
			if (unitStatus == UnitStatus.ONLINE) {
				PasswordDialogBox dialog = new PasswordDialogBox();
				dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
				dialog.setVisible(true);
			} else if ((unitStatus == UnitStatus.RECOVERY) || (unitStatus == UnitStatus.FTP_ONLY)) {
				authenticated = true;
			} else {
				authenticated = false;
			}
		}
		return authenticated;
	}

	/**
	 * Request and result of chooseFile. On approval the same object comes back with initialPath
	 * and fileName replaced by the chosen file's parent folder and name.
	 */
	public static class ChooseFileData {
		String title = null; // title to be displayed at top of dialog window
		String description = null; // description of files selected (must be set for choosing files)
		String initialPath = null; // initial path
		String fileName = ""; // initial file name
		String extension = null; // file extension (must be set for choosing files)
		boolean isDir = false; // true for choosing directories
		boolean isFixed = false; // true for setting fixed directories
	}

	public static class PlatVer {
		Platforms.Def platform;
		Version version;
	}

	/**
	 * In fixed mode the chooser is held inside a single root built from initialPath plus fileName,
	 * and the title is not applied. Otherwise it opens at that path with the title. When an
	 * extension is given, only that filter is offered. Returns null on cancel or when no file is
	 * selected.
	 */
	public static ChooseFileData chooseFile(ChooseFileData fileData) {
		File initialPath;
		File file;
		JFileChooser fc;

		if (fileData.isFixed) {
			initialPath = new File(fileData.initialPath + "/" + fileData.fileName);
			FileSystemView fsv = new SingleRootFileSystemView(initialPath);
			fc = new JFileChooser(fsv);
		} else {
			fc = new JFileChooser(fileData.initialPath + "/" + fileData.fileName);
			fc.setDialogTitle(fileData.title);
		}
		if (fileData.isDir) {
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		} else {
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (fileData.extension != null) {
				FileNameExtensionFilter fef = new FileNameExtensionFilter(fileData.description, fileData.extension);
				fc.addChoosableFileFilter(fef);
				fc.setAcceptAllFileFilterUsed(false);
				fc.setFileFilter(fef);
			}
		}
		int returnVal = fc.showOpenDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			file = fc.getSelectedFile();
			if (file != null) {
				fileData.initialPath = file.getParent();
				fileData.fileName = file.getName();
				return fileData;
			}
		}
		return null;
	}

	public static boolean isValidIpAddress(String ip) {
		String octet[] = null;
		String[] parts;
		int octetVal;
		int port;

		if (ip.contains(":")) {
			parts = ip.split(":", -1);
		} else {
			parts = new String[2];
			parts[0] = ip;
			parts[1] = "";
		}
		octet = parts[0].split("\\.");
		if (octet.length != 4) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			if (octet[i].length() == 0) {
				return false;
			}
			if (octet[i].length() != octet[i].trim().length()) {
				return false;
			}
			try {
				octetVal = Integer.valueOf(octet[i]);
			} catch (NumberFormatException nfex) {
				return false;
			}
			if ((octetVal < 0) || (octetVal > 255)) {
				return false;
			}
		}
		if (parts[1].length() != 0) {
			try {
				port = Integer.decode(parts[1]);
				return (port >= 0) && (port <= 65535);
			} catch (NumberFormatException nfex1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Refills the combo from the stored targets and selects index. The listener is muted
	 * meanwhile, because removeAllItems, addItem and setSelectedIndex each fire action events that
	 * would otherwise call addIpAddress again.
	 */
	public static void updateCbxIpAddress(int index) {
		Element targets = backupCfg.root.getChild(TARGETS);
		LinkedList<Element> ipList = targets.getChildren();

		ipListEnabled = false;
		CbxIpAddress.removeAllItems();
		for (Element e : ipList) {
			CbxIpAddress.addItem(e.getText());
		}
		CbxIpAddress.setSelectedIndex(index);
		ipListEnabled = true;
	}

	/**
	 * Keeps the list in most-recently-used order. An address already first only refreshes the
	 * combo, without saving. An existing entry is moved to the front: [A, B, C] plus C gives [C,
	 * A, B]. A new one is put in front: plus D gives [D, A, B, C]. Both of these save the file.
	 */
	public static void addIpAddress(String ip_addr) {
		int index = -1;
		String new_ip_addr = ip_addr;

		Element targets = backupCfg.root.getChild(TARGETS);
		LinkedList<Element> ipList = targets.getChildren();
		for (Element e : ipList) {
			if (e.getText().equals(ip_addr)) {
				index = ipList.indexOf(e);
				if (index == 0) {
					updateCbxIpAddress(0);
					return;
				}
				new_ip_addr = e.getText();
				targets.removeContent(e);
				break;
			}
		}

		Element new_ip = new Element(IP_ADDRESS, new_ip_addr);
		targets.addContent(0, new_ip);
		backupCfg.save(BACKUP_CFG_NAME);
		updateCbxIpAddress(0);
	}

	/**
	 * Sets one root child and saves at once; a failed save only shows a message, and the in-memory
	 * change stays.
	 */
	public static void updateConfigFile(String childName, String text) {
		backupCfg.root.setChildText(childName, text);
		if (backupCfg.save(BACKUP_CFG_NAME) != 0) {
			JOptionPane.showMessageDialog(null, "System error updating configuration file", "ERROR",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public static String ipAddress() {
		return targetIpAddr;
	}

	/**
	 * Rebuilds "host:port", or just the host when no port is set.
	 */
	public static String ipAddressPort() {
		String retval = targetIpAddr;
		if (targetWebPort.length() != 0) {
			retval += ":";
			retval += targetWebPort;
		}
		return retval;
	}

	public static String zipPath() {
		return backupCfg.root.getChildText(ZIP_PATH);
	}

	public static void zipPath(String path) {
		updateConfigFile(ZIP_PATH, path);
	}

	public static String zipName() {
		return backupCfg.root.getChildText(ZIP_NAME);
	}

	public static void zipName(String name) {
		updateConfigFile(ZIP_NAME, name);
	}

	/**
	 * Opens the chooser at the stored zip folder. The stored name is prefilled only if that file
	 * exists, which avoids pointing the dialog at a missing file.
	 */
	public static ChooseFileData getZipFile() {

		ChooseFileData fileData = new ChooseFileData();
		fileData.title = "Choose Zip File";
		fileData.description = "Zip Files";
		fileData.initialPath = zipPath();

		File tmpFile = new File(zipPath() + "/" + zipName());
		if (tmpFile.exists()) {
			fileData.fileName = zipName();
		} else {
			fileData.fileName = "";
		}
		fileData.extension = "zip";
		fileData.isDir = false;
		fileData.isFixed = false;

		return MainAppWindow.chooseFile(fileData);
	}

	public static enum UnitStatus {
		ONLINE, RECOVERY, FTP_ONLY, OFFLINE
	};

	static class onlineCheckThread extends Thread {
		long start;
		long finish;
		long duration;
		/**
		 * Starts equal to the flag so the first pass logs nothing.
		 */
		boolean lastInhibit = statusUpdateInhibit;

		public void run() {
			while (true) {
				start = System.currentTimeMillis();
				// Reports only changes of the inhibit flag, not its value on every pass.
				if (lastInhibit != statusUpdateInhibit) {
					if (statusUpdateInhibit) {
						System.out.println("Update disabled");
					} else {
						System.out.println("Update enabled");
					}
					lastInhibit = statusUpdateInhibit;
				}

				if (!statusUpdateInhibit) {
					// With no model from Fcn, the unit is shown as offline without querying it.
					if (Fcn.getModel() != null) {
						checkUnitStatus();
					} else {
						unitStatus = UnitStatus.OFFLINE;
						EbxStatus.setText(unitStatus.toString());
						EbxStatus.setForeground(Color.red);
					}
				}
				finish = System.currentTimeMillis();
				duration = finish - start;
				// Sleeps only for the rest of the period, so passes start about every
				// onlineCheckPeriod ms. A 500 ms check with a 2000 ms period sleeps 1500 ms. A
				// check slower than the period starts the next one at once.
				if (duration < onlineCheckPeriod) {
					try {
						Thread.sleep(onlineCheckPeriod - duration);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		ImageIcon img = new ImageIcon(getClass().getClassLoader().getResource("basbackup_safe100x100.png"));

		FrmBASbackup = new JFrame();
		FrmBASbackup.setIconImage(img.getImage());
		FrmBASbackup.setTitle("BASbackup ");
		FrmBASbackup.setBounds(100, 100, 640, 361);
		FrmBASbackup.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// A null layout means every widget is placed by its setBounds call.
		FrmBASbackup.getContentPane().setLayout(null);

		JLabel lblBascontrolIpAddress = new JLabel("BAScontrol IP Address");
		lblBascontrolIpAddress.setBounds(35, 12, 180, 15);
		FrmBASbackup.getContentPane().add(lblBascontrolIpAddress);

		CbxIpAddress = new JComboBox<String>();
		CbxIpAddress.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (childWindowFlag) {
					return;
				}
				if (!ipListEnabled) {
					return;
				}
				String ip = CbxIpAddress.getSelectedItem().toString();
				// "comboBoxEdited" comes from Enter in the editable field. Typed text that is not
				// in the list (index -1) is validated and added. Other events come from picking an
				// entry, which is moved to the front only if it is valid; invalid picks are
				// ignored silently.
				if (event.getActionCommand().equals("comboBoxEdited")) {
					if (isValidIpAddress(ip)) {
						if (CbxIpAddress.getSelectedIndex() == -1) {
							addIpAddress(ip);
						}
						setIpAndPort(ip);
					} else {
						JOptionPane.showMessageDialog(null, "Invalid IP Address", "ERROR", JOptionPane.ERROR_MESSAGE);
					}
				}else if (isValidIpAddress(ip)) {
					addIpAddress(ip);
					setIpAndPort(ip);
				}
			}
		});
		CbxIpAddress.setEditable(true);
		CbxIpAddress.setBounds(35, 32, 225, 24);
		FrmBASbackup.getContentPane().add(CbxIpAddress);

		BtnDeleteIP = new JButton("Delete IP");
		BtnDeleteIP.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				String ipAddr;

				if (childWindowFlag) {
					return;
				}
				if (activity != Activity.IDLE) {
					return;
				}
				// Deleting the last entry puts the localhost default back, so the list is never
				// empty. The index is then clamped: deleting the third of three entries leaves
				// two, so index 2 becomes 1. The target then follows the new selection.
				Element targets = backupCfg.root.getChild(TARGETS);
				if (targets.children.size() == 0) {
					return;
				}
				int index = CbxIpAddress.getSelectedIndex();
				ipAddr = CbxIpAddress.getSelectedItem().toString();
				targets.removeContent(ipAddr);
				if (targets.children.size() == 0) {
					targets.addContent(IP_ADDRESS, LOCALHOST);
					index = 0;
				}
				backupCfg.save(BACKUP_CFG_NAME);
				if (index >= targets.children.size()) {
					index = targets.children.size() - 1;
				}
				updateCbxIpAddress(index);
				setIpAndPort(targets.children.get(index).text);
			}
		});
		BtnDeleteIP.setBounds(276, 31, 124, 25);
		FrmBASbackup.getContentPane().add(BtnDeleteIP);

		JLabel lblSedonaBundleFolder = new JLabel("Sedona Bundle");
		lblSedonaBundleFolder.setToolTipText("Location of sedona bundle");
		lblSedonaBundleFolder.setBounds(35, 68, 200, 15);
		FrmBASbackup.getContentPane().add(lblSedonaBundleFolder);

		EbxBundleFolder = new JTextField();
		EbxBundleFolder.setEditable(false);
		EbxBundleFolder.setText(null);
		EbxBundleFolder.setColumns(10);
		EbxBundleFolder.setBounds(35, 86, 225, 25);
		FrmBASbackup.getContentPane().add(EbxBundleFolder);

		EbxBackupFile = new JTextField();
		EbxBackupFile.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				String filename;
				switch (e.getKeyCode()) {
				// Enter appends ".zip" unless the text already ends in "zip", so "site1" becomes
				// "site1.zip", and saves the name. Escape puts back the saved name.
				case KeyEvent.VK_ENTER:
					filename = EbxBackupFile.getText();
					if (!filename.endsWith("zip") && !filename.equals("")) {
						filename = filename + ".zip";
						EbxBackupFile.setText(filename);
					}
					zipName(filename);
					break;
				case KeyEvent.VK_ESCAPE:
					EbxBackupFile.setText(backupCfg.root.getChildText(ZIP_NAME));
					break;
				}
			}
		});
		EbxBackupFile.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				String filename;
				filename = EbxBackupFile.getText();
				// Leaving the field empty keeps the saved name; Enter, by contrast, saves an empty
				// text.
				if (filename.equals("")) {
					return;
				}
				if (!filename.endsWith("zip")) {
					filename = filename + ".zip";
					EbxBackupFile.setText(filename);
				}
				zipName(filename);
			}
		});
		EbxBackupFile.setColumns(10);
		EbxBackupFile.setBounds(35, 143, 365, 25);
		FrmBASbackup.getContentPane().add(EbxBackupFile);

		JLabel lblBackupFile = new JLabel("Backup/Recovery File");
		lblBackupFile.setToolTipText("Location of backup zip file");
		lblBackupFile.setBounds(35, 124, 180, 15);
		FrmBASbackup.getContentPane().add(lblBackupFile);

		BtnChooseFile = new JButton("Choose File");
		BtnChooseFile.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (childWindowFlag) {
					return;
				}
				if (activity != Activity.IDLE) {
					return;
				}
				// The chosen folder and file name are saved as separate keys, and the extension is
				// forced onto the name.
				ChooseFileData fileData = getZipFile();
				if (fileData != null) {
					if (!fileData.fileName.endsWith(".zip")) {
						fileData.fileName = fileData.fileName + ".zip";
					}
					EbxBackupFile.setText(fileData.fileName);
					zipPath(fileData.initialPath);
					zipName(fileData.fileName);

				}
			}
		});
		BtnChooseFile.setToolTipText("Choose Backup Zip File");
		BtnChooseFile.setBounds(415, 143, 175, 25);
		FrmBASbackup.getContentPane().add(BtnChooseFile);

		BtnBackup = new JButton("Backup");
		BtnBackup.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (childWindowFlag) {
					return;
				}
				if (activity != Activity.IDLE) {
					return;
				}
				// The activity and UI lock are set only when backup setup reports 0; on any other
				// result the window stays idle.
				if (Bfcn.backupInit(LblWorking) == 0) {
					activity = Activity.BACKUP;
					setChildWindowFlag(true);
				}
			}
		});
		BtnBackup.setToolTipText("Create Backup File From BAScontrol");
		BtnBackup.setBounds(35, 210, 175, 25);
		FrmBASbackup.getContentPane().add(BtnBackup);

		BtnRestore = new JButton("Restore");
		BtnRestore.setToolTipText("Restore Backup File to BAScontrol");
		BtnRestore.setBounds(415, 210, 175, 25);
		FrmBASbackup.getContentPane().add(BtnRestore);
		// In backup-only mode no handler is attached and the button is hidden.
		if (!backupOnly) {
			BtnRestore.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (childWindowFlag) {
						return;
					}
					if (activity != Activity.IDLE) {
						return;
					}
					if (Rfcn.restoreInit() == 0) {
						activity = Activity.RESTORE;
						setChildWindowFlag(true);
					}
				}
			});
		} else {
			BtnRestore.setEnabled(false);
			BtnRestore.setVisible(false);
		}

		JButton btnClose = new JButton("Close");
		btnClose.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Exits at once, whatever activity is in progress.
				System.exit(0);
			}
		});
		btnClose.setBounds(415, 274, 175, 25);
		FrmBASbackup.getContentPane().add(btnClose);

		BtnGetSaxData = new JButton("Get SAX Data");
		BtnGetSaxData.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (childWindowFlag) {
					return;
				}
				if (activity != Activity.IDLE) {
					return;
				}
				// The UI is locked but activity stays IDLE.
				SaxDataDialogBox.dataInit();
				setChildWindowFlag(true);
			}
		});
		BtnGetSaxData.setBounds(35, 274, 175, 25);
		FrmBASbackup.getContentPane().add(BtnGetSaxData);

		// not added to the frame; only its enabled state is managed
		BtnRecoverDef = new JButton("Recover Default");
		BtnRecoverDef.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (childWindowFlag) {
					return;
				}
				if (activity != Activity.IDLE) {
					return;
				}
			}
		});
		BtnRecoverDef.setBounds(225, 210, 175, 25);

		BtnRestartBascontrol = new JButton("Restart BAScontrol");
		BtnRestartBascontrol.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (childWindowFlag) {
					return;
				}
				if (activity != Activity.IDLE) {
					return;
				}
				// Restart BAScontrol
				Fcn.restartController();
			}
		});
		BtnRestartBascontrol.setBounds(225, 274, 175, 25);
		FrmBASbackup.getContentPane().add(BtnRestartBascontrol);

		LblWorking = new JLabel("Working...");
		LblWorking.setFont(new Font("Dialog", Font.BOLD, 14));
		LblWorking.setForeground(Color.blue);
		LblWorking.setBounds(35, 180, 357, 15);
		FrmBASbackup.getContentPane().add(LblWorking);

		EbxStatus = new JTextField();
		EbxStatus.setHorizontalAlignment(SwingConstants.CENTER);
		EbxStatus.setText("UNKNOWN");
		EbxStatus.setBounds(276, 86, 124, 25);
		FrmBASbackup.getContentPane().add(EbxStatus);
		EbxStatus.setColumns(10);

		lblUnitStatus = new JLabel("Unit Status");
		lblUnitStatus.setBounds(276, 68, 115, 15);
		FrmBASbackup.getContentPane().add(lblUnitStatus);

		JLabel LblAppName = new JLabel("");
		LblAppName.setToolTipText("About");
        LblAppName.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        LblAppName.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
            	String msg = "Backup and Restore Utility for BAScontrol Series\n";
            	msg += "Version 2.0.34.6.2\n";
            	msg += "Copyright \u00a9 Example Automation Works 2022";
            	JOptionPane.showMessageDialog(null, msg, null, JOptionPane.INFORMATION_MESSAGE);
            }
        });
        LblAppName.setBounds(415, 19, 175, 46);
        FrmBASbackup.getContentPane().add(LblAppName);
		URL url = this.getClass().getClassLoader().getResource("BASbackup.png");

        ImageIcon icon = new ImageIcon(url);
        Image image = icon.getImage();
        // Scales the logo to the label's size, so setBounds must come first; until then its width
        // and height are zero.
        Image newimg = image.getScaledInstance(LblAppName.getWidth(), LblAppName.getHeight(),
                java.awt.Image.SCALE_SMOOTH); // scale it the smooth way
        ImageIcon basEmuImg = new ImageIcon(newimg);
        LblAppName.setIcon(basEmuImg);
	}
}
