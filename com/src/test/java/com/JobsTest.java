/*
 * Runs the main window's jobs one after another against the controller that Gui starts, ordered by
 * @Order because each test builds on what earlier ones left. The backup made in test 7 is read in
 * tests 9 and 10, and the app changed in test 8 is what test 9 finds on the device. Window fields
 * are read by reflection and user actions are posted to the event thread. Waits poll the static
 * state of MainAppWindow and the files in the controller's run folder. The one main window is
 * opened once before all tests, and the controller is stopped after them.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import rdom.Document;

/*
 * The jobs of BASbackup's main window and dialogs, run in order against the stand-in
 * controller, as a user does: the backup made here is the one later restored.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class JobsTest {
	static JFrame frame;
	@TempDir
	static Path zips;

	@BeforeAll
	static void start() throws Exception {
		frame = Gui.start("ip=127.0.0.1:5001");
	}

	@AfterAll
	static void stop() {
		Gui.stopController();
	}

	/**
	 * Reads a static field of MainAppWindow by name, hence the null instance.
	 */
	static <T> T main(String name) throws Exception {
		return Gui.field(MainAppWindow.class, null, name);
	}

	/**
	 * The saved settings file is read afresh on each call, so asserts see what the window last
	 * wrote.
	 */
	static String config() throws Exception {
		return new String(Files.readAllBytes(Paths.get(MainAppWindow.BACKUP_CFG_NAME)));
	}

	static void login(String user, String password) throws Exception {
		JDialog d = Gui.dialog("Authentication");
		// The user field is picked as the text field that is not a password field, since
		// JPasswordField extends JTextField.
		JTextField u = Gui.find(d, JTextField.class, t -> !(t instanceof JPasswordField));
		JPasswordField p = Gui.find(d, JPasswordField.class, t -> true);
		// The fields are filled on the event thread and waited for. The OK click is posted
		// instead, so a modal dialog it opens does not block the test.
		Gui.edt(() -> {
			u.setText(user);
			p.setText(password);
		});
		Gui.doClick(Gui.button(d, JButton.class, "OK"));
	}

	// a backup or restore task runs with the status polling held
	static void waitForTask() throws Exception {
		// The first wait sees the task set the inhibit flag; without it, the second wait could
		// pass at once, before the task has begun.
		Gui.waitFor(() -> MainAppWindow.statusUpdateInhibit, 10000);
		Gui.waitFor(() -> !MainAppWindow.statusUpdateInhibit && MainAppWindow.activity == MainAppWindow.Activity.IDLE, 30000);
	}

	static String sabText() throws Exception {
		return new String(Files.readAllBytes(new File(Gui.run, "app.sab").toPath()));
	}

	@Test
	@Order(1)
	void startShowsBundleAndTarget() throws Exception {
		// The ip= argument passed in start is the target selected at startup.
		assertEquals("Component_Bundle_BASC_3.1.2", ((JTextField) main("EbxBundleFolder")).getText());
		assertEquals("127.0.0.1:5001", ((JComboBox<?>) main("CbxIpAddress")).getSelectedItem());
	}

	@Test
	@Order(2)
	void statusFollowsController() throws Exception {
		JTextField status = main("EbxStatus");
		// Status polling must see the controller go offline and come back; startController(false)
		// reuses the same run folder, so the controller keeps its files.
		Gui.waitFor(() -> status.getText().equals("ONLINE"), 10000);
		Gui.stopController();
		Gui.waitFor(() -> status.getText().equals("OFFLINE"), 10000);
		Gui.startController(false);
		Gui.waitFor(() -> status.getText().equals("ONLINE"), 10000);
	}

	@Test
	@Order(3)
	void targetListAddInvalidDelete() throws Exception {
		JComboBox<?> cbx = main("CbxIpAddress");
		JTextField editor = (JTextField) cbx.getEditor().getEditorComponent();
		Gui.edt(() -> {
			// A new target entered in the editor goes first in the list and ahead of the earlier
			// one in the saved config.
			editor.setText("127.0.0.1:5002");
			editor.postActionEvent();
		});
		assertEquals("127.0.0.1:5002", cbx.getItemAt(0));
		assertEquals("127.0.0.1:5002", MainAppWindow.ipAddressPort());
		assertTrue(config().indexOf("127.0.0.1:5002") < config().indexOf("127.0.0.1:5001"));

		// Posted instead of run with invokeAndWait, since the invalid address opens a modal error
		// dialog that would hold the event call until answered.
		EventQueue.invokeLater(() -> {
			editor.setText("300.1.1.1");
			editor.postActionEvent();
		});
		assertEquals("Invalid IP Address", Gui.answer("ERROR", "OK"));

		// Deleting the selected first entry falls back to the next one and drops the deleted one
		// from the saved config.
		Gui.edt(() -> cbx.setSelectedIndex(0));
		int count = cbx.getItemCount();
		Gui.click(Gui.button(frame, JButton.class, "Delete IP"));
		Gui.waitFor(() -> MainAppWindow.ipAddressPort().equals("127.0.0.1:5001"), 5000);
		assertEquals(count - 1, cbx.getItemCount());
		assertFalse(config().contains("127.0.0.1:5002"));
	}

	@Test
	@Order(4)
	void backupFileName() throws Exception {
		JTextField name = main("EbxBackupFile");
		Gui.edt(() -> {
			name.setText("first");
			// Enter and focus loss both commit the name, and ".zip" is added when it is missing,
			// so "first" becomes "first.zip".
			name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
		assertEquals("first.zip", name.getText());
		assertTrue(config().contains("<zip_name>first.zip</zip_name>"));

		Gui.edt(() -> {
			name.setText("second");
			for (FocusListener l : name.getFocusListeners()) {
				l.focusLost(new FocusEvent(name, FocusEvent.FOCUS_LOST));
			}
		});
		assertTrue(config().contains("<zip_name>second.zip</zip_name>"));

		Gui.click(Gui.button(frame, JButton.class, "Choose File"));
		JFileChooser fc = Gui.find(Gui.dialog("Choose Zip File"), JFileChooser.class, c -> true);
		Gui.edt(() -> {
			// Approving the chooser stores the folder and the name with ".zip" added, checked
			// through zipPath and zipName.
			fc.setSelectedFile(zips.resolve("backup").toFile());
			fc.approveSelection();
		});
		Gui.waitFor(() -> "backup.zip".equals(MainAppWindow.zipName()), 5000);
		assertEquals(zips.toString(), MainAppWindow.zipPath());
		assertEquals("backup.zip", name.getText());
	}

	@Test
	@Order(5)
	void about() throws Exception {
		// The About label answers mouse clicks, so it is clicked through a dispatched mouse event.
		Gui.click(Gui.find(frame, JLabel.class, l -> "About".equals(l.getToolTipText())));
		String msg = Gui.message(Gui.dialog(null));
		assertTrue(msg.contains("Version 2.0.34.6.2"), msg);
		Gui.doClick(Gui.button(Gui.dialog(null), JButton.class, "OK"));
	}

	@Test
	@Order(6)
	void authenticate() throws Exception {
		// zipPath and zipName are set directly, so the backup lands in the temporary folder.
		MainAppWindow.zipPath(zips.toString());
		MainAppWindow.zipName("auth.zip");
		Gui.click(Gui.button(frame, JButton.class, "Backup"));
		// Wrong and empty credentials each show the same error, and the login prompt comes back;
		// only the right pair lets the task run.
		login("admin", "wrong");
		assertEquals("Invalid Sedona user name or password", Gui.answer("ERROR", "OK"));
		login("", "");
		assertEquals("Invalid Sedona user name or password", Gui.answer("ERROR", "OK"));
		login("admin", "admin");
		waitForTask();
		assertTrue(zips.resolve("auth.zip").toFile().exists());
	}

	@Test
	@Order(7)
	void backup() throws Exception {
		MainAppWindow.zipName("backup.zip");
		Gui.click(Gui.button(frame, JButton.class, "Backup"));
		login("admin", "admin");
		waitForTask();
		// The backup zip must hold the app in binary and XML form, the kit list, and each
		// configuration file.
		try (ZipFile zip = new ZipFile(zips.resolve("backup.zip").toFile())) {
			for (String n : new String[] {"app.sab.target", "app.sax", "kits.scode", "bas_cfg.xml", "webc.xml",
					"platform.xml", "platformManifest.xml", "bac_servers.xml", "mod_cfg.xml"}) {
				assertTrue(zip.getEntry(n) != null, n);
			}
			assertTrue(new String(zip.getInputStream(zip.getEntry("app.sax")).readAllBytes()).contains("val=\"BASC22 App\""));
		}
		// A second backup to the same name asks first; No leaves the existing zip as it was.
		Gui.click(Gui.button(frame, JButton.class, "Backup"));
		assertEquals("Zip file exists, overwrite?", Gui.answer("Alert", "No"));
	}

	// the changed app (new name, one component and its link less) is staged; the restart makes it run
	@Test
	@Order(8)
	void restart() throws Exception {
		// The running app binary is turned into XML with sedonac, edited, compiled back, and put
		// in the run folder under a .stage name.
		Path tmp = Files.createTempDirectory("app");
		Files.copy(new File(Gui.run, "app.sab").toPath(), tmp.resolve("app.sab"));
		sedonac.Main.doMain(new String[] {tmp.resolve("app.sab").toString()});
		String sax = new String(Files.readAllBytes(tmp.resolve("app.sax")));
		// (?s) lets .*? span lines, so the whole cnt1 comp element goes; the link pattern drops
		// each link that names cnt1.
		sax = sax.replace("BASC22 App", "Changed App").replaceAll("(?s)<comp name=\"cnt1\".*?</comp>", "")
				.replaceAll("<link [^>]*cnt1[^>]*/>", "");
		Files.write(tmp.resolve("app.sax"), sax.getBytes());
		sedonac.Main.doMain(new String[] {tmp.resolve("app.sax").toString()});
		Files.copy(tmp.resolve("app.sab"), new File(Gui.run, "app.sab.stage").toPath());

		Gui.click(Gui.button(frame, JButton.class, "Restart BAScontrol"));
		// Once the stage file is gone after the restart, the running app must carry the new name.
		Gui.waitFor(() -> !new File(Gui.run, "app.sab.stage").exists(), 10000);
		assertTrue(sabText().contains("Changed App"));
	}

	@Test
	@Order(9)
	void getSaxData() throws Exception {
		Gui.doClick(Gui.button(frame, JButton.class, "Get SAX Data"));
		JDialog d = Gui.dialog("SAX File Statistics");
		JButton get = Gui.button(d, JButton.class, "Get Data");
		String[] fields = {"EbxDeviceName", "EbxAppName", "EbxComponents", "EbxLinks", "EbxRam"};
		StringBuilder zip = new StringBuilder();
		StringBuilder device = new StringBuilder();
		// Data is read first from the zip and then, after ticking the device checkbox, from the
		// controller. Get Data is disabled while it works, so both waits are needed to know that a
		// run has ended.
		for (StringBuilder sb : new StringBuilder[] {zip, device}) {
			if (sb == device) {
				Gui.click(Gui.find(d, JCheckBox.class, c -> c.getText().equals("Use SAX file on BAScontrol")));
			}
			Gui.doClick(get);
			Gui.waitFor(() -> !get.isEnabled(), 5000);
			Gui.waitFor(() -> get.isEnabled(), 30000);
			for (String f : fields) {
				sb.append(((JTextField) Gui.field(SaxDataDialogBox.class, d, f)).getText()).append('|');
			}
		}
		// RAM: sys::App 64 + components' sizeof + 16 per link
		assertEquals("BASC22 Stand-in|BASC22 App|9|2|396|", zip.toString());
		// The device has the app edited in restart, so it shows one component and one link fewer
		// than the zip.
		assertEquals("BASC22 Stand-in|Changed App|8|1|340|", device.toString());

		// a zip without bas_cfg.xml: the error is shown and Get Data can be used again
		try (ZipFile src = new ZipFile(zips.resolve("backup.zip").toFile());
				ZipOutputStream dst = new ZipOutputStream(new FileOutputStream(zips.resolve("nocfg.zip").toFile()))) {
			// Entries are copied one by one under the same names, leaving out bas_cfg.xml.
			for (ZipEntry e : java.util.Collections.list(src.entries())) {
				if (!e.getName().equals("bas_cfg.xml")) {
					dst.putNextEntry(new ZipEntry(e.getName()));
					dst.write(src.getInputStream(e).readAllBytes());
				}
			}
		}
		MainAppWindow.zipName("nocfg.zip");
		Gui.click(Gui.find(d, JCheckBox.class, c -> c.getText().equals("Use SAX file from Zip")));
		Gui.doClick(get);
		Gui.waitFor(() -> !get.isEnabled(), 5000);
		String msg = Gui.answer("ERROR", "OK");
		assertTrue(msg.startsWith("Error messages generated."), msg);
		Gui.waitFor(() -> get.isEnabled(), 10000);
		// The name is set back so later tests use the full backup.
		MainAppWindow.zipName("backup.zip");
		Gui.doClick(Gui.button(d, JButton.class, "Close"));
	}

	@Test
	@Order(10)
	void restore() throws Exception {
		// A missing zip is refused before the setup window opens.
		MainAppWindow.zipName("missing.zip");
		Gui.click(Gui.button(frame, JButton.class, "Restore"));
		assertEquals("ZIP file not found", Gui.answer("ERROR", "OK"));

		MainAppWindow.zipName("backup.zip");
		Gui.click(Gui.button(frame, JButton.class, "Restore"));
		Gui.dialog("Restore Setup");
		// The setup window is reached through Rfcn's static field; its address field shows the
		// target without the port.
		CloneDialogBox box = Rfcn.restoreWindow;
		assertEquals("127.0.0.1", box.EbxIpAddress.getText());
		assertTrue(box.CkbWireSheet.isSelected() && box.CkbModbus.isVisible() && box.CkbModbus.isSelected());
		// An out-of-range octet is rejected when Restore is pressed, before any login.
		Gui.edt(() -> box.EbxIpAddress.setText("127.0.0.300"));
		Gui.doClick(box.BtnRestore);
		assertEquals("Invalid IP address", Gui.answer("ERROR", "OK"));

		JTextField deviceName = Gui.field(CloneDialogBox.class, box, "EbxDeviceName");
		Gui.edt(() -> {
			box.EbxIpAddress.setText("127.0.0.1");
			deviceName.setText("Restored Unit");
		});
		// mod_cfg.xml is deleted on the controller so that the asserts below show the restore
		// writing it again.
		Files.delete(new File(Gui.run, "mod_cfg.xml").toPath());
		Gui.doClick(box.BtnRestore);
		login("admin", "admin");
		// The restore asks these two questions in this order, and both must be answered for it to
		// finish.
		Gui.answer("Clear RTC Memory", "OK");
		Gui.answer("Restart Required", "OK");
		Gui.waitFor(() -> !new File(Gui.run, "app.sab.stage").exists(), 10000);

		assertTrue(sabText().contains("BASC22 App") && sabText().contains("cnt1"));
		Document cfg = Document.open(new File(Gui.run, "bas_cfg.xml").getPath());
		assertEquals("Restored Unit", cfg.root.getAttributeValue("name"));
		assertEquals("1", cfg.root.getChildText("ntp_refresh"));		// from Config/bas_cfg_22.xml
		assertTrue(new File(Gui.run, "mod_cfg.xml").exists());
		Gui.doClick(box.BtnCancel);

		// no default configuration for the target: the restore goes on without the main configuration
		Gui.waitFor(() -> !MainAppWindow.statusUpdateInhibit && !MainAppWindow.authenticated, 10000);
		// The default file for this target is moved aside and moved back in finally, so a failing
		// assert still leaves it in place.
		Path def = Paths.get("../BASbackup/Config/bas_cfg_22.xml");
		Path aside = Paths.get("../BASbackup/Config/bas_cfg_22.aside");
		Files.move(def, aside);
		try {
			Gui.click(Gui.button(frame, JButton.class, "Restore"));
			// Waits for a new setup window, not the one left from the first restore.
			Gui.waitFor(() -> Rfcn.restoreWindow != box && Rfcn.restoreWindow.isShowing(), 30000);
			Gui.doClick(Rfcn.restoreWindow.BtnRestore);
			// The login is cancelled, so this part checks only that the restore reaches the login
			// without its default configuration.
			Gui.doClick(Gui.button(Gui.dialog("Authentication"), JButton.class, "Cancel"));
			Gui.doClick(Rfcn.restoreWindow.BtnCancel);
		} finally {
			Files.move(aside, def);
		}
	}

	@Test
	@Order(11)
	void commandLine() throws Exception {
		// A second main window opens with backupOnly, which hides Restore, and with an ip= value
		// that has a prefix before host and port. The static fields now follow this newer window,
		// and they hold the host and port without the prefix.
		MainAppWindow.main(new String[] {"backupOnly", "ip=ccsibasbackup:127.0.0.1:5003"});
		Gui.waitFor(() -> Gui.find(null, JFrame.class, f -> f.isShowing() && f != frame) != null, 10000);
		JFrame second = Gui.find(null, JFrame.class, f -> f.isShowing() && f != frame);
		assertFalse(Gui.button(second, JButton.class, "Restore").isVisible());
		assertEquals("127.0.0.1:5003", ((JComboBox<?>) main("CbxIpAddress")).getSelectedItem());
		assertEquals("127.0.0.1:5003", MainAppWindow.ipAddressPort());
	}
}
