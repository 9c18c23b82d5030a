/*
 * Drives the editor end to end against a controller started with the plant app. It covers
 * connecting, the device and kit trees, the wire sheet and its routed links, folder tabs, the
 * Properties, Links and Slots views, zoom and tools, live changes, and the save prompts on Close
 * and Exit. Most tests start with plant(), which stores the device and its connection in the two
 * fields so tearDown can disconnect and stop them. A test whose own steps already close the
 * connection sets sdc to null. The private helpers at the end stand in for the user, mostly by
 * firing SWT events straight on widgets and flushing the event queue before the next assertion
 * reads the UI.
 */
package com.renlenix.xcpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.renlenix.draw.BackgroudFigure;
import com.renlenix.draw.ComponentFigure;
import com.renlenix.draw.EditControl;
import com.renlenix.draw.LinkFromFigure;
import com.renlenix.draw.PathFigure;
import com.renlenix.draw.PropertyFigure;
import com.renlenix.model.SedonaDeviceConnection;

import sedona.sox.SoxComponent;

/* Connect to a controller, show its app, close and exit (on the plant.sax app). */
class ConnectionJobsTest {
	/**
	 * The controller the current test started, set by plant() or by the test itself; tearDown
	 * stops it.
	 */
	private Editor.Device dev;
	/**
	 * The test's connection to dev. It is null when the test never connected, or when the test's
	 * own File > Close or exit already removed the connection, so that tearDown skips it.
	 */
	private SedonaDeviceConnection sdc;

	@AfterEach
	void tearDown() {
		if (sdc != null) {
			Editor.disconnect(sdc);
		}
		if (dev != null) {
			dev.stop();
		}
	}

	/**
	 * Starts a controller running /plant.sax, connects to it and keeps both in the fields for
	 * tearDown before handing back the editor.
	 */
	private AppMain plant() {
		dev = Editor.controllerWithApp("/plant.sax");
		sdc = Editor.connect(dev);
		return Editor.app();
	}

	@Test
	void openConnectionFillsTreeKitsAndSheetWithRoutedLinks() {
		// Two seconds of slack before the start let a file system that keeps modification times in
		// coarse steps still pass the preferences check at the end.
		long start = System.currentTimeMillis() - 2000;
		AppMain app = plant();
		// The device tree's first node is the device itself; item("app") walks down from it.
		assertEquals("RenleNix-BASC22-3.1.2(Plant)", tree().getItem(0).getText());
		assertEquals(List.of("service", "add1", "lim1", "add2", "lim2", "sched1", "cnt1", "str1", "zone"),
				texts(item("app").getItems()));
		assertEquals(List.of("RenleNix_BASC22_Platform", "basicSchedule", "control", "sys"),
				texts(app.kitTree.getTree().getItems()));
		app.kitTree.expandAll();
		// Going by the order asserted above, index 2 is the control kit; each type shows its size
		// in brackets, as in Add2 [32B].
		assertEquals(List.of("Add2 [32B]", "Counter [40B]", "Limiter [36B]", "StrConst [44B]"), texts(app.kitTree.getTree().getItem(2).getItems()));
		// a repaint of the rows shows the icons made the first time
		org.eclipse.swt.graphics.Image icon = app.kitTree.getTree().getItem(2).getItem(0).getImage();
		app.kitTree.refresh();
		assertSame(icon, app.kitTree.getTree().getItem(2).getItem(0).getImage());
		// Every direct child of the app root must have a box on the root sheet, looked up by
		// component id.
		for (SoxComponent c : sdc.getRoot().children()) {
			assertNotNull(app.ec.getComponentFigure(c.id()), c.name());
		}
		assertEquals("75.0", value(comp("lim1"), "highLmt"));
		// six links between root components, routed clear of the boxes; two stubs for links into zone
		Editor.runUntil(() -> app.ec.getPathList().size() == 6 && routed(app.ec), 10000);
		assertEquals(1, app.ec.getLinkFromList().size());
		assertEquals(1, app.ec.getLinkToList().size());
		// config/config.properties is resolved against the working directory of the test run.
		assertTrue(new File("config/config.properties").lastModified() >= start, "preferences saved");
	}

	@Test
	void wrongPasswordShowsTheErrorAndTheEditorStaysUsable() {
		AppMain app = plant();
		// A second Open Connection is made to the same running controller with a bad password, and
		// failedConnect hands back the dialog's text.
		String msg = failedConnect(dev.soxPort, "wrong");
		assertTrue(msg.contains("Connection denied"), msg);
		// The failed attempt adds nothing: the list still holds only the first connection, whose
		// views keep working below.
		assertEquals(List.of(sdc), app.sedonaDeviceList);
		select(item("app", "lim1"));
		assertEquals("lim1", app.propertyTTV.getTree().getItem(0).getText());
		Editor.menu("File", "Close");
		assertTrue(app.sedonaDeviceList.isEmpty());
		// File > Close already dropped the connection, so tearDown skips it.
		sdc = null;
	}

	@Test
	void cancelMakesNoConnection() {
		AppMain app = Editor.app();
		// The last data folder is blanked for this test and put back in finally, so later tests
		// keep the stored value.
		String folder = app.getDataFolderLastInput();
		app.setDataFolderLastInput("");
		try {
			// The handler is armed before the menu pick that opens the Open Sedona dialog, and it
			// presses Cancel there.
			Editor.onShell("Open Sedona", s -> Editor.press(s, "Cancel"));
			Editor.menu("File", "Open Connection");
			Editor.flush();
			// After Cancel no dialog may be left open and no connection may be current; the shell
			// list is printed on failure.
			assertTrue(Editor.otherShells().isEmpty(), Editor.otherShells().toString());
			assertNull(app.sdc);
		} finally {
			app.setDataFolderLastInput(folder);
		}
	}

	@Test
	void stoppedControllerShowsTheError() {
		// The controller is stopped before any connect, so its port has nothing answering and Open
		// Connection fails.
		dev = Editor.controller();
		dev.stop();
		String msg = failedConnect(dev.soxPort, "admin");
		assertTrue(msg.contains("Can't connect to the Sedona device!"), msg);
		assertTrue(Editor.app().sedonaDeviceList.isEmpty());
		assertNull(Editor.app().sdc);
	}

	@Test
	void folderOpensInATabAndClosingItUnsubscribes() throws Exception {
		AppMain app = plant();
		// Double-clicking the zone folder in the device tree opens its sheet in a new editor tab,
		// which becomes the selection.
		doubleClick(item("app", "zone"));
		CTabItem tab = app.editorTabFolder.getSelection();
		assertEquals("zone(AHU1)", tab.getText());
		EditControl ec = (EditControl) tab.getControl();
		SoxComponent[] kids = comp("zone").children();
		for (SoxComponent c : kids) {
			assertNotNull(ec.getComponentFigure(c.id()), c.name());
			// While the sheet is open, each child holds subscription value 15; after the tab
			// closes, each is back to 0.
			assertEquals(15, c.subscription());
		}
		// Only one link lies wholly inside zone; the wait covers the background routing.
		Editor.runUntil(() -> ec.getPathList().size() == 1, 5000);
		// stubs for the links with the root sheet
		assertFalse(ec.getLinkFromList().isEmpty());
		assertFalse(ec.getLinkToList().isEmpty());
		// Clicking the tab's close button disposes the tab and drops the subscriptions that are
		// checked below.
		closeBox(tab);
		assertTrue(tab.isDisposed());
		for (SoxComponent c : kids) {
			assertEquals(0, c.subscription());
		}
	}

	// with a second device selected, the first one's sheets still follow their device
	@Test
	void aSecondDeviceLeavesTheFirstOnesSheetsWorking() throws Exception {
		AppMain app = plant();
		// The root sheet is kept before zone's tab replaces app.ec.
		EditControl root = app.ec;
		doubleClick(item("app", "zone"));
		CTabItem tab = app.editorTabFolder.getSelection();
		EditControl zone = (EditControl) tab.getControl();
		SoxComponent[] kids = comp("zone").children();
		Editor.Device dev2 = Editor.controller();
		SedonaDeviceConnection sdc2 = Editor.connect(dev2);
		try {
			// Connecting the second device makes it the current connection, while the checks below
			// still use the first device's sdc and sheets.
			assertSame(sdc2, app.sdc);
			int paths = root.getPathList().size();
			// A link added on the first device, from cnt1 slot 1 to lim2 slot 3, must still reach
			// that device's root sheet as a new path.
			sdc.addLink(comp("cnt1").id(), 1, comp("lim2").id(), 3);
			Editor.runUntil(() -> root.getPathList().size() == paths + 1, 5000);
			closeBox(tab);
			for (SoxComponent c : kids) {
				assertEquals(0, c.subscription());
			}
			// the closed sheet's routing threads end
			List<Thread> threads = new ArrayList<Thread>();
			for (String f : new String[] { "thread", "thread2", "thread3", "thread4", "thread5" }) {
				// The five routing threads are private fields of EditControl, read by reflection
				// from the closed zone sheet.
				java.lang.reflect.Field t = EditControl.class.getDeclaredField(f);
				t.setAccessible(true);
				threads.add((Thread) t.get(zone));
			}
			Editor.runUntil(() -> threads.stream().noneMatch(Thread::isAlive), 5000);
		} finally {
			Editor.disconnect(sdc2);
			dev2.stop();
		}
	}

	@Test
	void selectionFillsPropertiesLinksAndSlots() {
		AppMain app = plant();
		select(item("app", "add2"));
		// The Properties tree's first row is the selected component, with one child row per shown
		// slot; column 1 holds the value.
		TreeItem props = app.propertyTTV.getTree().getItem(0);
		assertEquals("add2", props.getText());
		assertEquals(List.of("Name", "Meta", "Out", "In1", "In2"), texts(props.getItems()));
		assertEquals("add2", props.getItem(0).getText(1));
		app.linksTTV.expandAll();
		List<String> links = new ArrayList<String>();
		// Rows under the first Links node are read as "from -> to" from columns 0 and 1.
		for (TreeItem t : app.linksTTV.getTree().getItem(0).getItems()) {
			links.add(t.getText(0) + " -> " + t.getText(1));
		}
		assertTrue(links.contains("/lim1/highLmt -> /add2/in2"), links.toString());
		assertTrue(links.contains("/add2/out -> /lim2/in"), links.toString());
		app.slotsTTV.expandAll();
		TreeItem slots = app.slotsTTV.getTree().getItem(0);
		assertEquals(List.of("meta", "out", "in1", "in2"), texts(slots.getItems()));
		// Slot rows give the type in column 1; out is a float.
		assertEquals("float", slots.getItem(1).getText(1));
		// the device node selected: nothing to inspect
		select(tree().getItem(0));
		assertEquals(0, app.propertyTTV.getTree().getItemCount());
	}

	@Test
	void zoomScrollGridAndPerspective() {
		AppMain app = plant();
		EditControl ec = app.ec;
		ComponentFigure lim2 = (ComponentFigure) ec.getComponentFigure(comp("lim2").id());
		Rectangle before = lim2.getBounds().getCopy();
		Event ctrl = new Event();
		// A Ctrl key down before the wheel and a key up after it make the notch zoom: one notch
		// takes the zoom to 6 and scales the box width by 1.2, truncated to an int.
		ctrl.keyCode = SWT.CTRL;
		ec.notifyListeners(SWT.KeyDown, ctrl);
		wheel(ec, 1);
		ec.notifyListeners(SWT.KeyUp, ctrl);
		assertEquals(6, ec.getZoom());
		assertEquals((int) (before.width * 1.2f), lim2.getBounds().width);
		// The box's x is measured from the background figure, so scrolling cancels out; after the
		// zoom the offset is 38 * 24 = 912 px.
		assertEquals(38 * 24, lim2.getBounds().x - ec.getBack().getBounds().x);
		assertEquals(20, ((PropertyFigure) lim2.getChildren().get(0)).getBounds().height);
		// the stub of the link from sched1.out into zone stays at its row
		LinkFromFigure stub = (LinkFromFigure) ec.getLinkFromList().get(0);
		// The stub sits 20 px above its anchor, which is one row height at this zoom, as the row
		// check above shows.
		assertEquals(stub.getFromAnchor().getLocation(null).getTranslated(0, -20), stub.getBounds().getLocation());
		Editor.runUntil(() -> routed(ec), 10000);
		int y = lim2.getBounds().y;
		// Without Ctrl, a notch of -1 scrolls instead of zooming, and the box moves 30 px up on
		// the sheet.
		wheel(ec, -1);
		assertEquals(y - 30, lim2.getBounds().y);

		// gridOn is a static flag, so the tool is pressed twice to leave it on for later tests.
		toolItem("Turn on/off Grid").notifyListeners(SWT.Selection, new Event());
		assertFalse(BackgroudFigure.gridOn);
		toolItem("Turn on/off Grid").notifyListeners(SWT.Selection, new Event());
		assertTrue(BackgroudFigure.gridOn);

		ToolItem persp = toolItem("perspective window hide or open");
		// The perspective tool is a drop-down whose menu comes from its action's menu creator;
		// entry 0 toggles deviceTabFolder.
		MenuItem navigation = ((ActionContributionItem) persp.getData()).getAction().getMenuCreator()
				.getMenu(persp.getParent()).getItem(0);
		assertEquals("Navigation", navigation.getText());
		navigation.notifyListeners(SWT.Selection, new Event());
		assertFalse(app.deviceTabFolder.getVisible());
		navigation.notifyListeners(SWT.Selection, new Event());
		assertTrue(app.deviceTabFolder.getVisible());
	}

	@Test
	void changesReachSheetTreeAndProperties() {
		AppMain app = plant();
		SoxComponent lim1 = comp("lim1");
		select(item("app", "lim1"));
		// modify goes through the Properties cell modifier, and the wait needs both the box's row
		// and the Properties row to show 66.5.
		modify("highLmt", "66.5");
		Editor.runUntil(() -> "66.5".equals(value(lim1, "highLmt")) && "66.5".equals(row("highLmt").getText(1)), 5000);
		// A rename must reach the box title, the device tree and the Properties name row.
		modify("name", "lim9");
		ComponentFigure f = (ComponentFigure) app.ec.getComponentFigure(lim1.id());
		Editor.runUntil(() -> f.getName().equals("lim9") && texts(item("app").getItems()).contains("lim9")
				&& row("name").getText(1).equals("lim9"), 5000);

		// A Counter added on the device at (700, 400) under the root gets the name Counter and a
		// box of its own.
		sdc.addComponent("control::Counter", sdc.getRoot(), 700, 400);
		Editor.runUntil(() -> texts(item("app").getItems()).contains("Counter"), 5000);
		SoxComponent added = comp("Counter");
		assertNotNull(app.ec.getComponentFigure(added.id()));
		int paths = app.ec.getPathList().size();
		// A link from cnt1 slot 1 into the new Counter's slot 5 adds one path; removing the
		// Counter must take away its box, that path and its tree item.
		sdc.addLink(comp("cnt1").id(), 1, added.id(), 5);
		Editor.runUntil(() -> app.ec.getPathList().size() == paths + 1, 5000);
		sdc.removeComponent(added);
		Editor.runUntil(() -> app.ec.getComponentFigure(added.id()) == null && app.ec.getPathList().size() == paths
				&& !texts(item("app").getItems()).contains("Counter"), 5000);
	}

	@Test
	void closeAsksToSaveWhenDirty() throws Exception {
		AppMain app = plant();
		// Moving lim1 to x 20 marks the device dirty, so Close asks to save.
		move("lim1", 20);
		// Yes to Save App and OK to the Success note close the device; then only the Welcome tab
		// remains and app.sab holds lim1's new meta.
		Editor.onShell("Save App", s -> Editor.press(s, "Yes"));
		Editor.onShell("Success", s -> Editor.press(s, "OK"));
		Editor.menu("File", "Close");
		assertTrue(app.sedonaDeviceList.isEmpty());
		assertEquals(1, app.editorTabFolder.getItemCount(), "only the Welcome tab left");
		// meta(20) is written as text: (20 << 24) | (8 << 16) | 1 = 336068609.
		assertTrue(savedApp().contains("<prop name=\"meta\" val=\"" + meta(20) + "\"/>"));

		// The device is reconnected and dirtied again at x 22; No closes without saving, so
		// app.sab lacks meta(22).
		sdc = Editor.connect(dev);
		move("lim1", 22);
		Editor.onShell("Save App", s -> Editor.press(s, "No"));
		Editor.menu("File", "Close");
		assertTrue(app.sedonaDeviceList.isEmpty());
		assertFalse(savedApp().contains("val=\"" + meta(22) + "\""));

		sdc = Editor.connect(dev);
		move("lim1", 22);
		// Closing the device tab asks through an App Save dialog, and Cancel keeps both the tab
		// and the connection.
		CTabItem deviceTab = app.deviceTabFolder.getItem(0);
		Editor.onShell("App Save", s -> Editor.press(s, "Cancel"));
		closeBox(deviceTab);
		assertFalse(deviceTab.isDisposed());
		assertEquals(List.of(sdc), app.sedonaDeviceList);
	}

	@Test
	void exitAsksToSaveEveryDirtyDevice() throws Exception {
		AppMain app = plant();
		move("lim1", 20);
		// Cancel in App Save stops the exit, and the shell stays.
		Editor.onShell("App Save", s -> Editor.press(s, "Cancel"));
		Editor.menu("File", "Exit");
		assertFalse(app.getShell().isDisposed());
		// the device's save fails: the error shows and the editor stays open
		File sab = new File(dev.dir(), "app.sab");
		File kept = new File(dev.dir(), "app.sab.kept");
		// app.sab is moved aside and a folder takes its name, so the device's save fails; the file
		// is put back after the check.
		assertTrue(sab.renameTo(kept) && sab.mkdir());
		Editor.onShell("App Save", s -> Editor.press(s, "Yes"));
		Editor.onShell("Failed", s -> Editor.press(s, "OK"));
		Editor.menu("File", "Exit");
		assertFalse(app.getShell().isDisposed());
		assertTrue(sab.delete() && kept.renameTo(sab));
		// the window's close box
		Editor.onShell("App Save", s -> Editor.press(s, "Yes"));
		app.getShell().close();
		Editor.flush();
		// After the close box the shell is gone and getShell returns null; the Yes saved lim1's
		// meta(20).
		assertNull(app.getShell());
		assertTrue(app.sedonaDeviceList.isEmpty());
		assertTrue(savedApp().contains("<prop name=\"meta\" val=\"" + meta(20) + "\"/>"));
		// The exit closed the connection, so tearDown skips it.
		sdc = null;
	}

	// ---- the user's part

	// Open Connection that fails; returns the error dialog's text
	private static String failedConnect(int port, String pass) {
		// A one-element array lets the dialog handler hand the text back; the default text shows
		// in the assertion message when no error dialog opened.
		String[] msg = { "no error dialog" };
		Editor.onShell("Connection Failed!", s -> {
			msg[0] = Editor.labels(s);
			Editor.press(s, "OK");
		});
		Editor.connect(port, "admin", pass);
		return msg[0];
	}

	private TreeViewer viewer() {
		// Each connection has its own device tree, looked up in sdcToDevicetree by this test's
		// sdc.
		return (TreeViewer) Editor.app().sdcToDevicetree.get(sdc);
	}

	private Tree tree() {
		return viewer().getTree();
	}

	// device tree item at the path of names under the device node
	private TreeItem item(String... path) {
		// Every node is expanded first so deep items exist, then the walk goes down from the
		// device node by name, ignoring asterisks. If two children share a name the last one wins,
		// and a missing name fails the test with that name.
		viewer().expandAll();
		TreeItem it = tree().getItem(0);
		for (String name : path) {
			TreeItem next = null;
			for (TreeItem k : it.getItems()) {
				if (k.getText().replace("*", "").equals(name)) {
					next = k;
				}
			}
			assertNotNull(next, name);
			it = next;
		}
		return it;
	}

	private static void select(TreeItem it) {
		// In SWT, setSelection alone sends no event, so the Selection event is sent by hand with
		// the item, as a click would send it.
		it.getParent().setSelection(it);
		Event e = new Event();
		e.item = it;
		it.getParent().notifyListeners(SWT.Selection, e);
		Editor.flush();
	}

	private static void doubleClick(TreeItem it) {
		select(it);
		Event e = new Event();
		e.item = it;
		// DefaultSelection is SWT's event for a double click or Enter on a tree item.
		it.getParent().notifyListeners(SWT.DefaultSelection, e);
		Editor.flush();
	}

	// clicks the close box of a tab
	private static void closeBox(CTabItem tab) throws Exception {
		// CTabItem keeps its close button's area in the private closeRect; a button-1 down and up
		// at its centre act as a click on it.
		java.lang.reflect.Field f = CTabItem.class.getDeclaredField("closeRect");
		f.setAccessible(true);
		org.eclipse.swt.graphics.Rectangle r = (org.eclipse.swt.graphics.Rectangle) f.get(tab);
		Event e = new Event();
		e.button = 1;
		e.x = r.x + r.width / 2;
		e.y = r.y + r.height / 2;
		tab.getParent().notifyListeners(SWT.MouseDown, e);
		tab.getParent().notifyListeners(SWT.MouseUp, e);
		Editor.flush();
	}

	private static void wheel(EditControl ec, int count) {
		Event e = new Event();
		e.count = count;
		e.x = 100;
		e.y = 100;
		ec.notifyListeners(SWT.MouseWheel, e);
		Editor.flush();
	}

	private static ToolItem toolItem(String tip) {
		// The helper searches every tool bar of the shell for the tool with that tooltip and fails
		// the test when none matches.
		for (ToolItem t : Editor.all(Editor.app().getShell(), org.eclipse.swt.widgets.ToolBar.class).stream()
				.flatMap(b -> java.util.Arrays.stream(b.getItems())).toList()) {
			if (tip.equals(t.getToolTipText())) {
				return t;
			}
		}
		throw new AssertionError("no tool " + tip);
	}

	// the Properties row of the slot, as the user edits it
	private static TreeItem row(String slot) {
		for (TreeItem t : Editor.app().propertyTTV.getTree().getItem(0).getItems()) {
			// The row is matched by the slot name of its PropertyModel, under the first component
			// row.
			if (((com.renlenix.model.PropertyModel) t.getData()).getSlot().equals(slot)) {
				return t;
			}
		}
		throw new AssertionError("no row " + slot);
	}

	private static void modify(String slot, String text) {
		// The cell modifier is called with the value column, as the cell editor does when the user
		// commits text.
		Editor.app().propertyTTV.getCellModifier().modify(row(slot), "value", text);
		Editor.flush();
	}

	// moves a component on the device as a drag on the sheet does; the device gets dirty
	private void move(String name, int x) {
		// moveComponent gets the packed meta from meta(x), and the connection must then report
		// itself dirty.
		sdc.moveComponent(comp(name), meta(x));
		Editor.flush();
		assertTrue(sdc.isDirty());
	}

	private static int meta(int x) {
		// Packs x into the top byte, 8 into the next byte and 1 into the low bits; for example,
		// meta(22) = 369098752 + 524288 + 1 = 369623041.
		return (x << 24) | (8 << 16) | 1;
	}

	private String savedApp() throws Exception {
		// ISO-8859-1 maps every byte to one char, so the binary file can be searched as text for a
		// prop entry.
		return new String(Files.readAllBytes(new File(dev.dir(), "app.sab").toPath()), StandardCharsets.ISO_8859_1);
	}

	private SoxComponent comp(String name) {
		// Returns the first component with that name in the connection's id list, and fails the
		// test when there is none.
		for (SoxComponent c : sdc.getIdList()) {
			if (c.name().equals(name)) {
				return c;
			}
		}
		throw new AssertionError("no component " + name);
	}

	// the value a slot row of the component's box shows
	private String value(SoxComponent c, String slot) {
		// Reads the private value text of the box row whose property matches the slot; returns
		// null when the box has no such row.
		ComponentFigure f = (ComponentFigure) Editor.app().ec.getComponentFigure(c.id());
		for (Object o : f.getChildren()) {
			if (o instanceof PropertyFigure && ((PropertyFigure) o).getProperty().equals(slot)) {
				try {
					java.lang.reflect.Field v = PropertyFigure.class.getDeclaredField("value");
					v.setAccessible(true);
					return (String) v.get(o);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return null;
	}

	// every link has a route and no segment of it crosses a component box
	private static boolean routed(EditControl ec) {
		// Each path must be visible with at least two points. Each box is shrunk by 2 px so a
		// segment along its edge does not count. A draw2d Rectangle built from two points adds 1
		// to width and height, so a vertical segment has width 1. That segment crosses when its x
		// lies in the box and its y span overlaps the box, and other segments are tested the same
		// way on y. For example, (50,10)-(50,90) crosses a box spanning x 40..80 and y 30..60.
		for (Object o : ec.getPathList()) {
			PathFigure p = (PathFigure) o;
			PointList pl = p.getPoints();
			if (!p.isVisible() || pl.size() < 2) {
				return false;
			}
			for (Object k : ec.getBack().getChildren()) {
				if (k instanceof ComponentFigure) {
					Rectangle r = ((ComponentFigure) k).getBounds().getCopy().shrink(2, 2);
					for (int i = 0; i + 1 < pl.size(); i++) {
						Rectangle seg = new Rectangle(pl.getPoint(i), pl.getPoint(i + 1));
						if (seg.width <= 1 ? r.contains(seg.x, r.y) && seg.y < r.bottom() && seg.bottom() > r.y
								: r.contains(r.x, seg.y) && seg.x < r.right() && seg.right() > r.x) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	private static List<String> texts(Item[] items) {
		List<String> list = new ArrayList<String>();
		for (Item i : items) {
			// Drops every asterisk from the label before it is compared.
			list.add(i.getText().replace("*", ""));
		}
		return list;
	}
}
