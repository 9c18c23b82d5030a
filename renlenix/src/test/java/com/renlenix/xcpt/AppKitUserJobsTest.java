/*
 * Drives the editor's menus and dialogs against a controller started for each test, then checks
 * the result through a separate Sox session or the files written. Each test calls connect() and
 * registers an Editor.onShell handler for every dialog it expects before the menu item or button
 * that opens it; handlers for nested dialogs are registered inside the outer handler. Native file
 * dialogs are answered by fileDialog, which must also be called before the menu item.
 */
package com.renlenix.xcpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.renlenix.model.SedonaDeviceConnection;

import controller.Controller;
import sedona.KitPart;
import sedona.Str;
import sedona.dasp.DaspSocket;
import sedona.offline.OfflineApp;
import sedona.sox.SoxClient;
import sedona.sox.SoxComponent;

/* Save to the controller, app configuration, users, save/load apps on the PC, kit manager, about. */
class AppKitUserJobsTest {
	/**
	 * Set by connect(); the restart test replaces dev with the restarted controller, so tearDown
	 * stops that one.
	 */
	private Editor.Device dev;
	private SedonaDeviceConnection sdc;

	@AfterEach
	void tearDown() {
		Editor.runFor(300); // the device's last change events reach the editor before it closes
		// After a load or kit change the editor holds a new connection, so both it and the test's
		// original one are disconnected.
		if (Editor.app().sdc != null) {
			Editor.disconnect(Editor.app().sdc);
		}
		if (sdc != null) {
			Editor.disconnect(sdc);
		}
		if (dev != null) {
			dev.stop();
		}
	}

	private void connect() {
		dev = Editor.controller();
		sdc = Editor.connect(dev);
	}

	@Test
	void saveToControllerKeepsTheEditedAppOverARestart() throws Exception {
		connect();
		// appName is changed straight on the device and the connection marked dirty, giving Save
		// to Controller a change; isDirty being false afterwards shows the save completed.
		sdc.getC().write(sdc.getRoot(), sdc.getRoot().slot("appName"), Str.make("Saved"));
		sdc.setDirty(true);
		Editor.onShell("Success", s -> Editor.press(s, "OK"));
		Editor.menu("File", "Save to Controller");
		assertFalse(sdc.isDirty());
		Editor.disconnect(sdc);
		dev.stop();
		// Restarts the controller on the same directory and ports; the appName then read through a
		// new session must come from what was saved.
		Controller again = new Controller(Editor.SEED, dev.dir());
		again.start(dev.httpPort, dev.soxPort);
		dev = new Editor.Device(again, dev.soxPort, dev.httpPort);
		assertEquals("Saved", fresh("admin", "admin").getStr("appName"));
	}

	@Test
	void appConfigurationWritesTheNamesAndRenamesTheTab() throws Exception {
		connect();
		Editor.onShell("App Configuration", s -> {
			// The fields are in dialog order: device name, app name and scan period, as the checks
			// below read them back.
			List<Text> t = Editor.all(s, Text.class);
			t.get(0).setText("AHU7");
			t.get(1).setText("Cooling");
			t.get(2).setText("250");
			Editor.press(s, "Apply");
		});
		Editor.menu("Tools", "App Configuration");
		assertEquals("app(AHU7)", Editor.app().editorTabFolder.getItem(1).getText());
		SoxComponent root = fresh("admin", "admin");
		assertEquals("AHU7", root.getStr("deviceName"));
		assertEquals("Cooling", root.getStr("appName"));
		assertEquals(250, root.getInt("scanPeriod"));
	}

	@Test
	void usersAreAddedChangedAndDeleted() throws Exception {
		connect();
		Editor.onShell("User Manager", um -> {
			// bob: group 1 rwi, group 3 Admin Read, provisioning app
			addUser(um, "bob", "pw1", "pw1", new int[][] { { 0, 1 }, { 0, 2 }, { 0, 3 }, { 2, 4 } }, 1);
			// amy: group 2 r, group 4 u; provisioning app and kits, kits unchecked on a second visit
			addUser(um, "amy", "pw2", "pw2", new int[][] { { 1, 1 }, { 3, 7 } }, 3, 1);
			// a confirmation that does not match adds nobody
			Editor.onShell("ERROR!!!", s -> Editor.press(s, "OK"));
			// eve's confirmation differs, so the ERROR box shows and the table still has three
			// rows.
			addUser(um, "eve", "x1", "x2", new int[0][]);
			assertEquals(3, Editor.find(um, Table.class, null).getItemCount());
			// fresh throws a checked Exception, which is rethrown here as an AssertionError from
			// inside the handler.
			try {
				// Column c of group g sets bit c-1 of byte g: bob's columns 1 to 3 of group 0 give
				// 0x07, and column 4 of group 2 gives 0x08 << 16.
				assertEquals(0x07 | 0x08 << 16, find(fresh("bob", "pw1"), "bob").getInt("perm"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			select(um, "amy");
			Editor.onShell("Change Password", cp -> {
				List<Text> t = Editor.all(cp, Text.class);
				t.get(1).setText("new1");
				t.get(2).setText("new2");
				Editor.onShell("Password Mismatch", s -> Editor.press(s, "OK"));
				// The mismatching pair must bring up Password Mismatch and keep the dialog open,
				// as its fields are filled again below.
				Editor.press(cp, "OK");
				t.get(1).setText("newpw");
				t.get(2).setText("newpw");
				Editor.press(cp, "OK");
			});
			Editor.press(um, "Change Password");
			select(um, "bob");
			Editor.press(um, "Delete");
			Editor.press(um, "Close");
		});
		Editor.menu("Tools", "Users");
		SoxComponent amy = find(fresh("amy", "newpw"), "amy");
		// amy: group 1 column 1 gives 0x01 << 8, and group 3 column 7 gives 0x40 << 24.
		assertEquals(0x01 << 8 | 0x40 << 24, amy.getInt("perm"));
		// Her second provisioning visit with mask 1 replaced the first with mask 3, leaving app
		// only.
		assertEquals(1, amy.getInt("prov"));
		// Her old password, the deleted bob and the never added eve must all be refused.
		assertFalse(login("amy", "pw2"));
		assertFalse(login("bob", "pw1"));
		assertFalse(login("eve", "x1"));
	}

	@Test
	void saveToPcWritesTheLiveAppAsSax() throws Exception {
		connect();
		File dir = Files.createTempDirectory("apps").toFile();
		Editor.onShell("Success", s -> Editor.press(s, "OK"));
		// Started before the menu so its delayed keystrokes reach the file dialog the menu opens.
		fileDialog(new File(dir, "live").getPath());
		Editor.menu("Tools", "Save to PC");
		OfflineApp app = OfflineApp.decodeAppXml(new File(dir, "live.sax"));
		assertEquals("BASC22 App", app.get("appName").toString());
		// count includes the root, so every component the connection knows must be in the file,
		// along with both links.
		assertEquals(sdc.getIdList().size(), count(app));
		assertEquals(2, app.links.size());

		// a place that can't be written: the error shows, not a success
		String[] msg = { "no error" };
		Editor.onShell("Error", s -> {
			msg[0] = Editor.labels(s);
			Editor.press(s, "OK");
		});
		// A read-only sysfs file on Linux, so the save must fail with the Error box.
		fileDialog("/sys/kernel/uevent_seqnum");
		Editor.menu("Tools", "Save to PC");
		assertTrue(msg[0].contains("Can't Save The App To The PC."), msg[0]);
	}

	@Test
	void loadFromPcRunsTheAppAfterARestart() throws Exception {
		connect();
		File sax = sax("/plant.sax");
		fileDialog(sax.getPath());
		Editor.menu("Tools", "Load from PC");
		reconnected();
		assertEquals("Plant", Editor.app().sdc.getRoot().getStr("appName"));
		assertEquals("Plant", fresh("admin", "admin").getStr("appName"));
		assertEquals(List.of("plant.sax"), List.of(sax.getParentFile().list()));
	}

	@Test
	void loadFromPcRefusesAnAppOfAnotherPlatform() throws Exception {
		connect();
		File sax = sax("/plant.sax");
		// Only the platform string in the file changes, so the refusal comes from the platform
		// check; the controller's app must stay as it was.
		Files.write(sax.toPath(), new String(Files.readAllBytes(sax.toPath())).replace("RenleNix-BASC22-3.1.2", "RenleNix-BASC20-3.1.2").getBytes());
		String[] msg = new String[1];
		Editor.onShell("Error", s -> {
			msg[0] = Editor.labels(s);
			Editor.press(s, "OK");
		});
		fileDialog(sax.getPath());
		Editor.menu("Tools", "Load from PC");
		assertTrue(msg[0].contains("Incompatible app for this platform"), msg[0]);
		assertEquals("BASC22 App", fresh("admin", "admin").getStr("appName"));
	}

	@Test
	void kitManagerInstallsAKitAndRefusesToRemoveOneInUse() throws Exception {
		connect();
		String[] msg = new String[1];
		Editor.onShell("Kit Management", km -> {
			Tree tree = Editor.find(km, Tree.class, null);
			Editor.onShell("Error", s -> {
				msg[0] = Editor.labels(s);
				Editor.press(s, "OK");
			});
			// control is in use, so unchecking it must raise the Error box and leave it checked.
			check(tree, "control", false);
			assertTrue(item(tree, "control").getChecked());
			check(tree, "hvac", true);
			assertSame(item(tree, "control").getImage(0), item(tree, "sys").getImage(0));
			// while the device is busy the dialog shows how far Apply has got
			Thread busy = new Thread(() -> {
				// Holds the device's ctl monitor for 3 s from 200 ms before Apply; the progress
				// label must show within 2.5 s while this thread still holds it.
				synchronized (dev.ctl) {
					sleep(3000);
				}
			});
			busy.start();
			sleep(200);
			Editor.press(km, "Apply");
			Editor.runUntil(() -> Editor.labels(km).contains("Generating kits.xml"), 2500);
			assertTrue(busy.isAlive());
		});
		Editor.onShell("Connection Restart", s -> Editor.press(s, "OK"));
		Editor.menu("Advanced", "Kit Manager");
		reconnected();
		assertTrue(msg[0].contains("control cannot be removed because it is in use!"), msg[0]);
		assertTrue(Editor.app().sdc.getSchema().kit("hvac") != null);
		java.util.Set<String> kits = new java.util.TreeSet<String>();
		for (KitPart k : sedonac.Main.readKitsScode(new File(dev.dir(), "kits.scode"))) {
			kits.add(k.name);
		}
		assertEquals("[RenleNix_BASC22_Platform, basicSchedule, control, hvac, sys]", kits.toString());
		// Files written in the working directory while applying must be gone afterwards.
		assertFalse(new File("kits.xml").exists() || new File("appTemp.sax").exists());
	}

	@Test
	void aboutShowsNameAndVersion() {
		String[] labels = new String[1];
		Editor.onShell("About Sedona Application Editor", s -> {
			labels[0] = Editor.labels(s);
			Editor.press(s, "OK");
		});
		Editor.menu("Help", "About");
		assertTrue(labels[0].contains("Tool to edit Sedona applications") && labels[0].contains("Version 2.0.2"), labels[0]);
	}

	// fills the Add User dialog; group permission cells {group, column}; provisioning boxes per visit (bit mask)
	private static void addUser(Shell um, String name, String pw, String conf, int[][] perms, int... provVisits) {
		Editor.onShell("Add User", a -> {
			List<Text> t = Editor.all(a, Text.class);
			t.get(0).setText(pw);
			t.get(1).setText(conf);
			t.get(2).setText(name);
			List<Button> arrows = new java.util.ArrayList<Button>();
			// Arrow buttons, in order: the first opens Group Permissions, the second Provisioning
			// Permissions.
			for (Button b : Editor.all(a, Button.class)) {
				if ((b.getStyle() & SWT.ARROW) != 0) {
					arrows.add(b);
				}
			}
			if (perms.length > 0) {
				boolean[] groups = new boolean[1];
				Editor.onShell("Group Permissions", g -> {
					Table table = Editor.find(g, Table.class, null);
					// Waits until the table is laid out, so the cell bounds used for the clicks
					// are real.
					Editor.runUntil(() -> table.getItem(0).getBounds(1).width > 0, 5000);
					for (int[] p : perms) {
						// a click selects the row and toggles the box under the mouse
						table.setSelection(p[0]);
						Rectangle r = table.getItem(p[0]).getBounds(p[1]);
						Event e = new Event();
						e.x = r.x + r.width / 2;
						e.y = r.y + r.height / 2;
						e.button = 1;
						table.notifyListeners(SWT.MouseDown, e);
					}
					Editor.press(g, "OK");
					groups[0] = true;
				});
				// the group button clicked where it shows
				Rectangle b = arrows.get(0).getBounds();
				org.eclipse.swt.graphics.Point p = arrows.get(0).getParent().toDisplay(b.x + b.width / 2, b.y + b.height / 2);
				// That button gets a real mouse click through java.awt.Robot; the code then waits
				// up to 5 s for the Group Permissions handler to finish.
				java.awt.Robot hand = Editor.hand();
				hand.mouseMove(p.x, p.y);
				hand.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
				hand.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
				Editor.runUntil(() -> groups[0], 5000);
			}
			for (int v : provVisits) {
				Editor.onShell("Provisioning Permissions", p -> {
					Editor.find(p, Button.class, "Can Provision App").setSelection((v & 1) != 0);
					Editor.find(p, Button.class, "Can Provision Kits").setSelection((v & 2) != 0);
					Editor.find(p, Button.class, "Can Provision Svm").setSelection((v & 4) != 0);
					Editor.press(p, "OK");
				});
				// A Selection event on the second arrow opens the provisioning dialog once per
				// visit.
				arrows.get(1).notifyListeners(SWT.Selection, new Event());
			}
			Editor.press(a, "Add");
			// A refused Add (eve) leaves the dialog open, so it is cancelled.
			if (!a.isDisposed()) {
				Editor.press(a, "Cancel");
			}
		});
		Editor.press(um, "Add");
	}

	private static void select(Shell um, String name) {
		Table t = Editor.find(um, Table.class, null);
		for (int i = 0; i < t.getItemCount(); i++) {
			// The last row with that name wins; no match leaves the selection unchanged.
			if (t.getItem(i).getText(0).equals(name)) {
				t.setSelection(i);
			}
		}
	}

	private static TreeItem item(Tree tree, String kit) {
		for (TreeItem i : tree.getItems()) {
			if (i.getText(0).equals(kit)) {
				return i;
			}
		}
		throw new AssertionError("no kit " + kit);
	}

	// checks or unchecks the kit's box as a click on it does
	private static void check(Tree tree, String kit, boolean on) {
		TreeItem i = item(tree, kit);
		// setChecked sends no event, so the Selection event with CHECK detail that a click would
		// bring is sent by hand.
		i.setChecked(on);
		Event e = new Event();
		e.item = i;
		e.detail = SWT.CHECK;
		tree.notifyListeners(SWT.Selection, e);
	}

	// the native file dialog the next step opens gets this path pasted into its location and accepted
	private static void fileDialog(String path) {
		Display d = Display.getDefault();
		new Clipboard(d).setContents(new Object[] { path }, new Transfer[] { TextTransfer.getInstance() });
		Thread t = new Thread(() -> {
			sleep(2000);
			// Ctrl+L, Ctrl+V, then Enter, with pauses for the dialog to open and react: focus the
			// location entry, paste, accept.
			keys(d, SWT.CTRL, 'l');
			sleep(500);
			keys(d, SWT.CTRL, 'v');
			sleep(700);
			keys(d, 0, SWT.CR);
		});
		// A daemon, so a dialog that never opens does not keep the JVM running.
		t.setDaemon(true);
		t.start();
	}

	private static void keys(Display d, int modifier, int key) {
		if (modifier != 0) {
			post(d, SWT.KeyDown, modifier);
		}
		post(d, SWT.KeyDown, key);
		post(d, SWT.KeyUp, key);
		if (modifier != 0) {
			post(d, SWT.KeyUp, modifier);
		}
	}

	private static void post(Display d, int type, int key) {
		Event e = new Event();
		e.type = type;
		e.keyCode = key;
		// Enter gives '\r', keys below 128 are their own character (l gives 'l'), and others such
		// as SWT.CTRL give 0.
		e.character = key == SWT.CR ? '\r' : key < 128 ? (char) key : 0;
		d.post(e);
		sleep(30);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// waits until the editor has reconnected after the controller's restart
	private void reconnected() {
		// Waits up to 20 s for a new, finished connection with no other shell still open, then
		// checks it is in the device list.
		Editor.runUntil(() -> Editor.app().sdc != sdc && Editor.app().sdc.finished && Editor.otherShells().isEmpty(), 20000);
		assertNotSame(sdc, Editor.app().sdc);
		assertTrue(Editor.app().sedonaDeviceList.contains(Editor.app().sdc));
	}

	private static File sax(String resource) throws Exception {
		// Copies the resource into a new temp directory under its own name, so /plant.sax becomes
		// <temp>/plant.sax.
		File f = new File(Files.createTempDirectory("apps").toFile(), resource.substring(1));
		Files.copy(AppKitUserJobsTest.class.getResourceAsStream(resource), f.toPath());
		return f;
	}

	private static int count(sedona.Component c) {
		// Starts at 1 for c itself, so a root with two childless children counts 3.
		int n = 1;
		for (sedona.Component k : c.getChildren()) {
			n += count(k);
		}
		return n;
	}

	private boolean login(String user, String pass) {
		try {
			fresh(user, pass);
			return true;
		} catch (Exception e) {
			// Any failure to connect or load counts as a refused login.
			return false;
		}
	}

	// the controller's app seen through a new session
	private SoxComponent fresh(String user, String pass) throws Exception {
		// A new session to the device's Sox port on loopback, closed in finally even when loading
		// fails.
		SoxClient c = new SoxClient(DaspSocket.open(-1, null, 14), InetAddress.getLoopbackAddress(), dev.soxPort, user, pass);
		c.connect();
		try {
			return c.loadApp();
		} finally {
			c.close();
		}
	}

	/**
	 * Depth first, parent before children; returns the first component with that name, or null.
	 */
	private static SoxComponent find(SoxComponent c, String name) {
		if (c.name().equals(name)) {
			return c;
		}
		for (SoxComponent k : c.children()) {
			SoxComponent f = find(k, name);
			if (f != null) {
				return f;
			}
		}
		return null;
	}
}
