/*
 * Each test gets a fresh controller and connection from open(), releases them in close(), and acts
 * only through the editor window's widgets and listeners. It then checks the outcome by reading
 * the app back over a separate session from device(). The helpers at the end turn user steps into
 * SWT events: synthetic mouse events on a sheet, an AWT robot for held right-clicks, drop
 * listeners called directly, and Properties cell editors started through the viewer. Components
 * are found by id on the sheet and by path in the read-back. Waits go through Editor.runFor and
 * runUntil because sheet and device changes arrive later.
 */
package com.renlenix.xcpt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlenix.draw.ComponentFigure;
import com.renlenix.draw.EditControl;
import com.renlenix.draw.LinkFromFigure;
import com.renlenix.draw.LinkToFigure;
import com.renlenix.draw.PathFigure;
import com.renlenix.draw.PropertyFigure;
import com.renlenix.model.PropertyModel;
import com.renlenix.model.SedonaDeviceConnection;

import sedona.Link;
import sedona.offline.OfflineApp;
import sedona.offline.OfflineComponent;
import sedona.sox.SoxClient;
import sedona.sox.SoxComponent;

/*
 * Editing the app on the wire sheet, one test per job, through the editor's menus,
 * context menus, sheet mouse events, Properties cell editors and dialogs. The seed app has
 * /logic (id 5) with add1 (6) -> lim1 (7) and sched1 (8) -> cnt1 (9). Every result is read back
 * from the controller through a new SOX session.
 */
class EditSheetTest {
	/**
	 * The controller started for this test alone; its dir holds app.sab, and its soxPort takes the
	 * read-back sessions.
	 */
	Editor.Device d;
	SedonaDeviceConnection sdc;
	/**
	 * The editor window, whose current sheet is app.ec.
	 */
	AppMain app;

	@BeforeEach
	void open() {
		d = Editor.controller();
		sdc = Editor.connect(d);
		app = Editor.app();
	}

	@AfterEach
	void close() {
		Editor.runFor(500); // the device's last events
		Editor.disconnect(sdc);
		d.stop();
	}

	@Test
	void addByDragAndDrop() throws Exception {
		EditControl root = app.ec;
		// Two Add2 are dropped on the root sheet and two Counters on /logic's sheet.
		drop(root, "control::Add2", 300, 100);
		drop(root, "control::Add2", 300, 300);
		EditControl logic = openLogic();
		drop(logic, "control::Counter", 400, 400);
		drop(logic, "control::Counter", 400, 600);
		// Root starts with two children and /logic with four, so both waits count the two drops.
		Editor.runUntil(() -> sdc.getRoot().children().length == 4 && sdc.getComponentFromId(5).children().length == 6, 5000);

		SoxClient c = device();
		// A drop at (300, 100) stores x 15 and y 5 in meta, which is 20 sheet pixels per unit;
		// (300, 300) gives 15, 15 and (400, 600) gives 20, 30.
		assertEquals((15 << 24) | (5 << 16) | 1, at(c, "/Add2").getInt("meta"));
		// A repeated name gets a 1 suffix while staying within seven characters: Add2 becomes
		// Add21 and Counter becomes Counte1.
		assertEquals((15 << 24) | (15 << 16) | 1, at(c, "/Add21").getInt("meta"));
		assertEquals("control::Counter", at(c, "/logic/Counter").type.qname);
		assertEquals((20 << 24) | (30 << 16) | 1, at(c, "/logic/Counte1").getInt("meta"));
		// The figures can lag behind the device, so the sheets are polled for the new ids.
		Editor.runUntil(() -> logic.getComponentFigure(at(c, "/logic/Counte1").id()) != null
				&& root.getComponentFigure(at(c, "/Add21").id()) != null, 3000);
		c.close();
	}

	@Test
	void moveOneAndSeveral() throws Exception {
		EditControl logic = openLogic();
		Rectangle a = bounds(logic.getComponentFigure(6));
		// add1 is dragged by its title row 200 px right and 300 px down.
		drag(logic, new Point(a.x + 20, a.y + 8), new Point(a.x + 220, a.y + 308), 0);
		// rubber band over lim1, sched1 and cnt1, then drag lim1: all three move
		Rectangle l = bounds(logic.getComponentFigure(7));
		drag(logic, new Point(700, 35), new Point(l.x + 10, l.y + 130), 0); // from a free spot on the visible sheet (818 px wide on a 1280 px screen)
		// Dragging lim1 carries the banded group 400 px right and 100 px down, so cnt1 ends at
		// (34, 13).
		drag(logic, new Point(l.x + 20, l.y + 8), new Point(l.x + 420, l.y + 108), 0);

		SoxClient c = device();
		assertEquals((12 << 24) | (17 << 16) | 1, at(c, "/logic/add1").getInt("meta"));
		assertEquals((30 << 24) | (7 << 16) | 1, at(c, "/logic/lim1").getInt("meta"));
		assertEquals((34 << 24) | (13 << 16) | 1, at(c, "/logic/cnt1").getInt("meta"));
		c.close();
		// the link add1.out -> lim1.in follows its ends
		PathFigure p = path(logic, 6, 7);
		// The first point must sit on add1's out anchor and the last must reach lim1's left edge,
		// once the background routing has caught up.
		Editor.runUntil(() -> p.getPoints().getFirstPoint().equals(p.getSourceAnchor().getLocation(null))
				&& p.getPoints().getLastPoint().x == bounds(logic.getComponentFigure(7)).x, 3000);
	}

	@Test
	void linkByDragAndByContextMenu() throws Exception {
		EditControl logic = openLogic();
		// Dragging from lim1's out row onto add1's in1 row links lim1.out to add1.in1.
		drag(logic, row(logic, 7, "out"), row(logic, 6, "in1"), 0);
		// a second link into lim1.in is refused by the controller
		String[] msg = new String[1];
		Editor.onShell("ERROR", s -> { msg[0] = Editor.labels(s); Editor.press(s, "OK"); });
		drag(logic, row(logic, 6, "out"), row(logic, 7, "in"), 0);
		Editor.flush();
		assertTrue(msg[0].contains("target slot has already be linked"), msg[0]);

		// Start Connection on cnt1, Complete Connection From cnt1 on a new Counter: dir (byte) -> preset (int)
		drop(logic, "control::Counter", 700, 300);
		Editor.runUntil(() -> sdc.getComponentFromId(5).children().length == 5, 5000);
		// The new Counter is the fifth child of /logic.
		int counter = sdc.getComponentFromId(5).children()[4].id();
		// The source is picked by clicking its title row, then Start Connection from the context
		// menu, then a click on the target; the completing menu entry names the source.
		click(logic, head(logic, 9), 0);
		contextMenu(logic, "Start Connection");
		click(logic, head(logic, counter), 0);
		String[] label = new String[1];
		Editor.onShell("Link", s -> {
			// The Link dialog has two trees, with source slots first and target slots second.
			Tree from = Editor.all(s, Tree.class).get(0), to = Editor.all(s, Tree.class).get(1);
			select(from, 0); // out (int): preset (int) is the only target left
			select(to, 4);
			select(from, 3); // dir (byte) may link to the int
			label[0] = Editor.labels(s);
			Editor.press(s, "OK");
		});
		contextMenu(logic, "Complete Connection From cnt1");
		assertTrue(label[0].contains("Link \"cnt1.dir\" --> \"Counter.preset\""), label[0]);
		// float -> int is greyed and refused
		click(logic, head(logic, 7), 0);
		contextMenu(logic, "Start Connection");
		click(logic, head(logic, counter), 0);
		Editor.onShell("Link", s -> {
			select(Editor.all(s, Tree.class).get(0), 0);
			select(Editor.all(s, Tree.class).get(1), 4);
			Editor.onShell("Error", e -> { msg[0] = Editor.labels(e); Editor.press(e, "OK"); });
			Editor.press(s, "OK");
		});
		contextMenu(logic, "Complete Connection From lim1");
		Editor.flush();
		assertTrue(msg[0].contains("The Two Slots Can't be Connected"), msg[0]);

		SoxClient c = device();
		// links() sorts its entries, and the two refused links are absent.
		assertEquals("[Counter.preset <- cnt1.dir, add1.in1 <- lim1.out, cnt1.in <- sched1.out, lim1.in <- add1.out]", links(c));
		c.close();
	}

	@Test
	void rightClickShowsTheClickedComponentsMenuAndLeavesNoDrag() throws Exception {
		EditControl logic = openLogic();
		// The right-clicks and the later drag go through an AWT Robot that moves the real pointer.
		java.awt.Robot hand = Editor.hand();
		// cnt1's meta is kept from before the menus, so any drag left over by them would show as a
		// changed meta.
		int cntMeta = sdc.getComponentFromId(9).getInt("meta");
		click(logic, head(logic, 9), 0);
		// sched1 right-clicked while cnt1 is selected: sched1's menu, without actions
		Menu menu = rightClick(hand, logic, head(logic, 8));
		assertNull(item(menu, "Actions"));
		escape(hand, menu);
		// cnt1 right-clicked while sched1 is selected: cnt1's actions, aimed at cnt1
		menu = rightClick(hand, logic, head(logic, 9));
		MenuItem set = item(item(menu, "Actions").getMenu(), "set");
		// ActionAction keeps its target in a private com field, which is read by reflection to
		// show the action aims at cnt1 (id 9).
		java.lang.reflect.Field com = ActionAction.class.getDeclaredField("com");
		com.setAccessible(true);
		assertEquals(9, ((SoxComponent) com.get(((ActionContributionItem) set.getData()).getAction())).id());
		escape(hand, menu);
		// the next drag from an output row to an input row makes a link and moves nothing
		Point from = row(logic, 7, "out"), to = row(logic, 6, "in1");
		// The pointer is pressed on lim1's out row, moved in five steps and released on add1's in1
		// row.
		realMouse(hand, logic, from, 1, true);
		for (int i = 1; i <= 5; i++) {
			realMouse(hand, logic, new Point(from.x + (to.x - from.x) * i / 5, from.y + (to.y - from.y) * i / 5), 0, true);
		}
		realMouse(hand, logic, to, 1, false);
		Editor.runFor(300);

		SoxClient c = device();
		assertTrue(links(c).contains("add1.in1 <- lim1.out"), links(c));
		// cnt1 stayed where it was.
		assertEquals(cntMeta, at(c, "/logic/cnt1").getInt("meta"));
		c.close();
	}

	@Test
	void deleteComponentsAndLinks() throws Exception {
		EditControl logic = openLogic();
		// the link add1 -> lim1 alone, picked on its path, Edit > Delete
		PathFigure p = path(logic, 6, 7);
		// The test waits until the path is routed with bends, so getMidpoint gives a point on the
		// drawn path.
		Editor.runUntil(() -> p.getPoints().size() > 2, 3000);
		Point m = p.getPoints().getMidpoint();
		click(logic, m, 0);
		Editor.menu("Edit", "Delete");
		Editor.flush();
		// sched1 and cnt1 with their link, context menu Delete
		click(logic, head(logic, 8), 0);
		// Ctrl-click adds cnt1 to the selection that already holds sched1.
		click(logic, head(logic, 9), SWT.CTRL);
		contextMenu(logic, "Delete");
		// Deleting the two components leaves /logic with add1 and lim1, and the cnt1 link goes
		// with them.
		Editor.runUntil(() -> sdc.getComponentFromId(5).children().length == 2, 3000);

		SoxClient c = device();
		assertEquals("[]", links(c));
		assertNotNull(at(c, "/logic/add1"));
		assertNull(at(c, "/logic/cnt1"));
		c.close();
		assertNull(logic.getComponentFigure(9));
	}

	@Test
	void copyAndPaste() throws Exception {
		EditControl logic = openLogic();
		// A rubber band from (330, 150) up to (30, 30) selects add1, lim1 and their link.
		drag(logic, new Point(330, 150), new Point(30, 30), 0); // add1, lim1 and their link (from a free spot)
		contextMenu(logic, "Copy");
		// This click sets where the paste lands: (600, 400) gives meta x 30 and y 20.
		click(logic, new Point(600, 400), 0);
		Editor.menu("Edit", "Paste"); // returns when the waiting dialog has closed
		assertTrue(Editor.otherShells().isEmpty());
		assertFalse(app.getPasteAction().isEnabled());
		Editor.runUntil(() -> logic.getPathList().size() == 3, 3000); // the worker links the copies after the dialog

		SoxClient c = device();
		assertEquals((30 << 24) | (20 << 16) | 1, at(c, "/logic/add11").getInt("meta"));
		// The copy keeps lim1's highLmt of 80.0, and the names get the 1 suffix: add11 and lim11.
		assertEquals("80.0", at(c, "/logic/lim11").get("highLmt").toString());
		assertTrue(links(c).contains("lim11.in <- add11.out"), links(c));
		c.close();
	}

	@Test
	void undoAndRedo() throws Exception {
		EditControl logic = openLogic();
		SoxClient c = device();
		// The app's state before any edit, read over its own session.
		String before = state(c);
		c.close();
		drop(logic, "control::Limiter", 700, 500); // add
		Editor.runUntil(() -> sdc.getComponentFromId(5).children().length == 5, 5000);
		drag(logic, row(logic, 7, "out"), row(logic, 6, "in1"), 0); // link
		Rectangle s = bounds(logic.getComponentFigure(8));
		drag(logic, new Point(s.x + 20, s.y + 8), new Point(s.x + 20, s.y + 408), 0); // move
		click(logic, head(logic, 6), 0);
		click(logic, head(logic, 7), SWT.CTRL);
		drag(logic, head(logic, 6), new Point(head(logic, 6).x + 600, head(logic, 6).y), 0); // move two
		click(logic, head(logic, 9), 0);
		Editor.menu("Edit", "Delete"); // delete cnt1 and its link
		Editor.runUntil(() -> sdc.getComponentFromId(5).children().length == 4, 3000);
		click(logic, head(logic, 6), 0);
		contextMenu(logic, "Copy");
		click(logic, new Point(100, 700), 0);
		Editor.menu("Edit", "Paste"); // paste
		c = device();
		String after = state(c);
		c.close();

		// The six edits were an add, a link, a move, a move of two, a delete and a paste, so six
		// Undo steps bring the device back to the start and leave Undo disabled.
		for (int i = 0; i < 6; i++) {
			Editor.menu("Edit", "Undo");
			Editor.runFor(300);
		}
		assertFalse(app.getUndoAction().isEnabled());
		c = device();
		assertEquals(before, state(c));
		c.close();
		for (int i = 0; i < 6; i++) {
			Editor.menu("Edit", "Redo");
			Editor.runFor(300);
		}
		Editor.runUntil(() -> sdc.getComponentFromId(5).children().length == 5, 5000); // a worker redoes the paste
		c = device();
		assertEquals(after, state(c));
		c.close();
	}

	@Test
	void editProperties() throws Exception {
		EditControl logic = openLogic();
		drop(logic, "control::StrConst", 700, 100);
		Editor.runUntil(() -> sdc.getComponentFromId(5).children().length == 5, 5000);
		SoxComponent str = sdc.getComponentFromId(5).children()[4];
		click(logic, head(logic, 9), 0);
		text(9, "name", "count1");
		// refused arms the error-dialog handler, runs the edit and returns the dialog's text; a
		// name must be new and under seven characters.
		assertTrue(refused("ERROR!", () -> text(9, "name", "lim1")).contains("The Name Exists Already!"));
		assertTrue(refused("ERROR!", () -> text(9, "name", "counter12")).contains("less than 7 English characters"));
		// Combo index 1 gives enable false and dir 1, as the read-back shows.
		combo(9, "enable", 1);
		combo(9, "dir", 1);
		// Values past a slot's limit are refused: preset above 9999 and highLmt above 1000.0.
		assertTrue(refused("ERROR", () -> text(9, "preset", "20000")).contains("The control::Counter.preset value > 9999"));
		text(9, "preset", "50");
		click(logic, head(logic, 7), 0);
		assertTrue(refused("ERROR", () -> text(7, "highLmt", "2000")).contains("The control::Limiter.highLmt value > 1000.0"));
		text(7, "lowLmt", "-5.5");
		click(logic, head(logic, str.id()), 0);
		text(str.id(), "val", "hello");
		click(logic, head(logic, 8), 0);
		// Time slots get their own editors, a DateTime and a SimpleTimeFormat, and each edit ends
		// when another row is clicked.
		DateTime start = (DateTime) edit(8, "start1");
		start.setHours(9);
		start.setMinutes(30);
		clickOtherRow();
		SimpleTimeFormat dur = (SimpleTimeFormat) edit(8, "dur1");
		dur.setHours(2);
		dur.setMinutes(15);
		clickOtherRow();

		SoxClient c = device();
		SoxComponent cnt = at(c, "/logic/count1");
		assertEquals("false 1 50", cnt.get("enable") + " " + cnt.get("dir") + " " + cnt.get("preset"));
		assertEquals("80.0 -5.5", at(c, "/logic/lim1").get("highLmt") + " " + at(c, "/logic/lim1").get("lowLmt"));
		assertEquals("hello", at(c, "/logic/" + str.name()).get("val").toString());
		// Times read back as minutes: 9:30 is 9 * 60 + 30 = 570, and 2:15 is 135.
		assertEquals("570 135", at(c, "/logic/sched1").get("start1") + " " + at(c, "/logic/sched1").get("dur1"));
		c.close();
	}

	@Test
	void invokeActions() throws Exception {
		EditControl logic = openLogic();
		click(logic, head(logic, 9), 0);
		// reset runs first, so the Set Value dialog of set comes prefilled with 0.
		contextMenu(logic, "Actions", "reset");
		String[] prefill = new String[1];
		Editor.onShell("Set Value", s -> {
			Combo v = Editor.find(s, Combo.class, null);
			prefill[0] = v.getText();
			v.setText("7");
			Editor.press(s, "OK");
		});
		contextMenu(logic, "Actions", "set");
		assertEquals("0", prefill[0]);
		// the app's save, the app picked in the device tree
		sdc.getC().rename(sdc.getComponentFromId(9), "count1");
		TreeViewer tree = (TreeViewer) app.sdcToDevicetree.get(sdc);
		tree.expandToLevel(2);
		tree.setSelection(new StructuredSelection(sdc.getRootProxy()));
		Editor.flush();
		contextMenu(app.ec, "Actions", "save");
		OfflineApp saved = OfflineApp.decodeAppBinary(new File(d.dir(), "app.sab"));
		assertEquals("count1", ((OfflineComponent) saved.lookup(9)).name());
	}

	@Test
	void followLinks() throws Exception {
		EditControl root = app.ec;
		// Add2 is dropped far off at (2400, 1600), and its slot 1 is linked to two slots of add1
		// in /logic, which puts two stubs on the root sheet.
		drop(root, "control::Add2", 2400, 1600);
		Editor.runUntil(() -> sdc.getRoot().children().length == 3, 5000);
		int a2 = sdc.getRoot().children()[2].id();
		sdc.addLink(a2, 1, 6, 2);
		sdc.addLink(a2, 1, 6, 3);
		EditControl logic = openLogic();
		select(root);
		// The view is scrolled near Add2, and the wait covers the stubs being made.
		root.getFlowchart().getViewport().setViewLocation(2000, 1300);
		Editor.runUntil(() -> root.getLinkFromList().size() >= 2, 3000);
		// two links from Add2.out: the To submenu
		click(root, center((LinkFromFigure) root.getLinkFromList().get(0)), 0);
		Link to = (Link) app.getCurrentSelectedComponentList().get(1);
		contextMenu(root, "To", to.toString());
		// To switches to /logic's sheet. From on the link end there returns to root, centred on
		// Add2: the view starts at Add2's place minus half the viewport size.
		assertSame(logic, app.ec);
		// From, on the link's end in the folder
		LinkToFigure end = null;
		for (Object o : logic.getLinkToList()) {
			if (((LinkToFigure) o).getLink().fromCompId == a2) {
				end = (LinkToFigure) o;
			}
		}
		click(logic, center(end), 0);
		contextMenu(logic, "From");
		assertSame(root, app.ec);
		assertEquals(new Point(2400 - root.getFlowchart().getViewport().getBounds().width / 2,
				1600 - root.getFlowchart().getViewport().getBounds().height / 2), root.getFlowchart().getViewport().getViewLocation());
		// one link left, folder tab closed: To opens the folder
		sdc.getC().unlink(new Link(a2, 1, 6, 3));
		tabOf(logic).dispose();
		Editor.runFor(300);
		LinkFromFigure start = null;
		// The loop leaves start at the last stub in the list.
		for (Object o : root.getLinkFromList()) {
			start = (LinkFromFigure) o;
		}
		click(root, center(start), 0);
		contextMenu(root, "To");
		assertEquals(5, app.ec.getRootId());
		assertEquals("logic(BASC22)", app.getEditorTabFolder().getSelection().getText());
	}

	@Test
	void search() throws Exception {
		EditControl root = app.ec;
		drop(root, "control::Counter", 2400, 300);
		drop(root, "control::Counter", 300, 1800);
		Editor.runUntil(() -> sdc.getRoot().children().length == 4, 5000);
		List<String> hits = new ArrayList<String>();
		String[] none = new String[1];
		Point[] view = new Point[1];
		Editor.onShell("Search", s -> {
			Text name = Editor.find(s, Text.class, null);
			name.setText("zzz");
			// zzz matches nothing, so the dialog's labels show Component Not Found.
			Editor.press(s, "Find");
			none[0] = Editor.labels(s);
			name.setText("counter");
			for (int i = 0; i < 4; i++) {
				Editor.press(s, "Find");
				// Each hit records the selected tab's title and the selected component's name; the
				// view location after the third Find is kept.
				hits.add(app.getEditorTabFolder().getSelection().getText() + " " + ((SoxComponent) app.getCurrentSelectedComponentList().get(0)).name());
				if (i == 2) {
					view[0] = app.ec.getFlowchart().getViewport().getViewLocation();
				}
			}
			// Switching to Backward walks back through the hits.
			Editor.find(s, org.eclipse.swt.widgets.Button.class, "Forward").setSelection(false);
			Editor.find(s, org.eclipse.swt.widgets.Button.class, "Backward").setSelection(true);
			for (int i = 0; i < 2; i++) {
				Editor.press(s, "Find");
				hits.add(((SoxComponent) app.getCurrentSelectedComponentList().get(0)).name());
			}
			Editor.press(s, "Close");
		});
		Editor.menu("Edit", "Search");
		assertTrue(none[0].contains("Component Not Found"), none[0]);
		assertEquals("[logic(BASC22) cnt1, app(BASC22) Counter, app(BASC22) Counte1, app(BASC22) Counte1, Counter, cnt1]", hits.toString());
		// Counte1 (at 300, 1800) was scrolled to the middle
		assertEquals(new Point(0, 1800 - root.getFlowchart().getViewport().getBounds().height / 2), view[0]);

		// the app itself has no box: alone it is not found; before another match it is passed over
		Editor.onShell("Search", s -> {
			Text name = Editor.find(s, Text.class, null);
			name.setText("app");
			Editor.press(s, "Find");
			none[0] = Editor.labels(s);
			try {
				// The component is renamed inside the handler, while the dialog is open, and
				// checked exceptions are rethrown unchecked because the lambda cannot throw them.
				sdc.getC().rename(sdc.getComponentFromId(9), "happy");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			name.setText("ap");
			Editor.press(s, "Find");
			hits.add(((SoxComponent) app.getCurrentSelectedComponentList().get(0)).name());
			Editor.press(s, "Close");
		});
		Editor.menu("Edit", "Search");
		assertTrue(none[0].contains("Component Not Found"), none[0]);
		assertEquals("happy", hits.get(hits.size() - 1));
	}

	// the Meta, Set Value and Link dialogs
	@Test
	void metaSetValueAndLinkDialogs() throws Exception {
		SoxComponent cnt = sdc.getComponentFromId(9);
		// The dialogs are opened without blocking, so the test fills them in and presses their
		// buttons itself.
		com.renlenix.dialog.MetaConfigDialog meta = new com.renlenix.dialog.MetaConfigDialog(app.getShell());
		meta.setCom(cnt);
		meta.setBlockOnOpen(false);
		meta.open();
		List<Text> xy = Editor.all(meta.getShell(), Text.class);
		xy.get(0).setText("12");
		xy.get(1).setText("7");
		Editor.press(meta.getShell(), "OK");
		// The dialog writes x and y into the top two bytes of meta, and the low bytes are masked
		// out.
		assertEquals((12 << 24) | (7 << 16), cnt.getInt("meta") & 0xffff0000);

		com.renlenix.dialog.SetValueDialog set = new com.renlenix.dialog.SetValueDialog(app.getShell());
		set.setValueStr("1");
		set.setBlockOnOpen(false);
		set.open();
		Editor.find(set.getShell(), Text.class, null).setText("42");
		Editor.press(set.getShell(), "OK");
		assertEquals("42", set.getValueStr());
		assertEquals(org.eclipse.jface.window.Window.OK, set.getReturnCode());

		// OK with no slots picked makes no link; with both picked it links them
		com.renlenix.dialog.LinkFromToDialog link = new com.renlenix.dialog.LinkFromToDialog(app.getShell());
		link.setFrom(sdc.getComponentFromId(7));
		link.setTo(sdc.getComponentFromId(6));
		link.setBlockOnOpen(false);
		link.open();
		// OK is pressed with nothing picked; the same dialog is then opened again.
		Editor.press(link.getShell(), "OK");
		link.open();
		List<org.eclipse.swt.widgets.List> slots = Editor.all(link.getShell(), org.eclipse.swt.widgets.List.class);
		for (int i = 0; i < 2; i++) {
			// Picks out in the first list and in1 in the second, each followed by the Selection
			// event the dialog listens for.
			slots.get(i).setSelection(new String[] { i == 0 ? "out" : "in1" });
			slots.get(i).notifyListeners(SWT.Selection, new Event());
		}
		Editor.press(link.getShell(), "OK");
		SoxClient c = device();
		assertTrue(links(c).contains("add1.in1 <- lim1.out"), links(c));
		c.close();
	}

	// ---------------------------------------------------------------- the user's hand

	/** a fresh SOX session on the controller, its app loaded */
	SoxClient device() throws Exception {
		// A second session on the controller's SOX port over loopback; loadApp fills the client's
		// cache with the whole app.
		SoxClient c = new SoxClient(sedona.dasp.DaspSocket.open(-1, null, 14), InetAddress.getLoopbackAddress(), d.soxPort, "admin", "admin");
		c.connect();
		c.loadApp();
		return c;
	}

	static SoxComponent at(SoxClient c, String path) {
		// cache(0) is the app root, and substring(1) drops the leading slash. A missing name
		// returns null so callers can assertNull, and for duplicate names the last child wins.
		SoxComponent x = c.cache(0);
		for (String n : path.substring(1).split("/")) {
			SoxComponent next = null;
			for (SoxComponent k : x.children()) {
				if (k.name().equals(n)) {
					next = k;
				}
			}
			if (next == null) {
				return null;
			}
			x = next;
		}
		return x;
	}

	/** links of the app as "to.slot <- from.slot", sorted */
	static String links(SoxClient c) {
		// The TreeSet sorts and removes duplicates, so the string is stable across sessions; an
		// entry reads like lim1.in <- add1.out.
		TreeSet<String> set = new TreeSet<String>();
		for (SoxComponent x : all(c.cache(0), new ArrayList<SoxComponent>())) {
			for (Link l : x.links()) {
				SoxComponent f = c.cache(l.fromCompId), t = c.cache(l.toCompId);
				set.add(t.name() + "." + t.type.slot(l.toSlotId).name + " <- " + f.name() + "." + f.type.slot(l.fromSlotId).name);
			}
		}
		return set.toString();
	}

	/** names, places and links of the whole app */
	static String state(SoxClient c) {
		TreeSet<String> set = new TreeSet<String>();
		for (SoxComponent x : all(c.cache(0), new ArrayList<SoxComponent>())) {
			// The root, which has no parent, adds an empty string; any other component gives
			// parent/name@hexmeta, where (15 << 24) | (5 << 16) | 1 prints as f050001.
			set.add(x.parent() == null ? "" : x.parent().name() + "/" + x.name() + "@" + Integer.toHexString(x.getInt("meta")));
		}
		return set + " " + links(c);
	}

	static List<SoxComponent> all(SoxComponent x, List<SoxComponent> list) {
		// Adds in preorder, each component before its children.
		list.add(x);
		for (SoxComponent k : x.children()) {
			all(k, list);
		}
		return list;
	}

	/** opens /logic's sheet by a double click on its box on the root sheet; waits for its two links */
	EditControl openLogic() {
		EditControl root = app.ec;
		// A down, an up with BUTTON1 in the state mask, then a double click on /logic's title row;
		// the wait needs app.ec to differ from the root sheet.
		Point p = head(root, 5);
		mouse(root, SWT.MouseDown, p, 1, 0);
		mouse(root, SWT.MouseUp, p, 1, SWT.BUTTON1);
		mouse(root, SWT.MouseDoubleClick, p, 1, 0);
		Editor.runUntil(() -> app.ec != root && app.ec.getPathList().size() == 2, 5000);
		return app.ec;
	}

	/** the drop listeners of a sheet, called as SWT calls them when a kit type is dropped at x, y */
	static void drop(EditControl ec, String qname, int x, int y) throws Exception {
		DropTarget target = (DropTarget) ec.getData(DND.DROP_TARGET_KEY);
		// DNDEvent is not public, so both it and DropTargetEvent's constructor are reached by
		// reflection.
		Class<?> dnd = Class.forName("org.eclipse.swt.dnd.DNDEvent");
		java.lang.reflect.Constructor<?> k = dnd.getDeclaredConstructor();
		k.setAccessible(true);
		Event e = (Event) k.newInstance();
		e.widget = target;
		e.display = ec.getDisplay();
		java.lang.reflect.Constructor<DropTargetEvent> kk = DropTargetEvent.class.getDeclaredConstructor(dnd);
		kk.setAccessible(true);
		DropTargetEvent event = kk.newInstance(e);
		// Drop events carry display coordinates, so the sheet point is converted.
		org.eclipse.swt.graphics.Point p = ec.toDisplay(x, y);
		event.x = p.x;
		event.y = p.y;
		event.data = qname;
		event.detail = DND.DROP_COPY;
		// Every drop listener of the target gets the same event, marked as a copy.
		for (DropTargetListener l : target.getDropListeners()) {
			l.drop(event);
		}
		Editor.runFor(300);
	}

	static void mouse(EditControl ec, int type, Point p, int button, int state) {
		Event e = new Event();
		e.x = p.x;
		e.y = p.y;
		e.button = button;
		e.stateMask = state;
		// A count of 2 marks a double click, and 1 marks any other event.
		e.count = type == SWT.MouseDoubleClick ? 2 : 1;
		ec.notifyListeners(type, e);
		Editor.flush();
	}

	static void drag(EditControl ec, Point from, Point to, int state) {
		mouse(ec, SWT.MouseMove, from, 0, state);
		mouse(ec, SWT.MouseDown, from, 1, state);
		// Five moves with button 1 held; from (0, 0) to (100, 50) they land at (20, 10), (40, 20)
		// and so on to (100, 50), using integer division.
		for (int i = 1; i <= 5; i++) {
			mouse(ec, SWT.MouseMove, new Point(from.x + (to.x - from.x) * i / 5, from.y + (to.y - from.y) * i / 5), 0, state | SWT.BUTTON1);
		}
		mouse(ec, SWT.MouseUp, to, 1, state | SWT.BUTTON1);
		Editor.runFor(300);
	}

	static void click(EditControl ec, Point p, int state) {
		mouse(ec, SWT.MouseMove, p, 0, state);
		mouse(ec, SWT.MouseDown, p, 1, state);
		mouse(ec, SWT.MouseUp, p, 1, state | SWT.BUTTON1);
	}

	static Rectangle bounds(IFigure f) {
		return f.getBounds().getCopy();
	}

	static Point center(IFigure f) {
		return f.getBounds().getCenter();
	}

	static PathFigure path(EditControl ec, int from, int to) {
		for (Object o : ec.getPathList()) {
			PathFigure p = (PathFigure) o;
			if (p.getFromComId() == from && p.getToComId() == to) {
				return p;
			}
		}
		throw new AssertionError("no path " + from + " -> " + to);
	}

	/** the title row of a component's box */
	static Point head(EditControl ec, int id) {
		// 20 px in and 8 px down from the box's corner lands on its title row.
		Rectangle r = bounds(ec.getComponentFigure(id));
		return new Point(r.x + 20, r.y + 8);
	}

	/** the middle of a slot's row in a component's box */
	static Point row(EditControl ec, int id, String slot) {
		for (Object o : ec.getComponentFigure(id).getChildren()) {
			if (o instanceof PropertyFigure && ((PropertyFigure) o).getProperty().equals(slot)) {
				return center((PropertyFigure) o);
			}
		}
		throw new AssertionError("no row " + slot);
	}

	/** a mouse button pressed (down) or released at p on the sheet, or the mouse moved there (button 0) */
	static void realMouse(java.awt.Robot hand, EditControl ec, Point p, int button, boolean down) {
		// The robot works in screen coordinates, so the sheet point goes through toDisplay first.
		org.eclipse.swt.graphics.Point d = ec.toDisplay(p.x, p.y);
		hand.mouseMove(d.x, d.y);
		if (button != 0) {
			// getMaskForButton gives AWT's mask for button 1 or 3.
			int mask = java.awt.event.InputEvent.getMaskForButton(button);
			if (down) {
				hand.mousePress(mask);
			} else {
				hand.mouseRelease(mask);
			}
		}
		Editor.runFor(100);
	}

	/** a right-click held as a hand holds it; returns the context menu that shows */
	static Menu rightClick(java.awt.Robot hand, EditControl ec, Point p) {
		// The menu may be replaced while it opens, so both the menu held before and the current
		// one are checked.
		Menu before = ec.getMenu();
		realMouse(hand, ec, p, 3, true);
		Editor.runFor(200);
		realMouse(hand, ec, p, 3, false);
		Editor.runUntil(() -> before.isVisible() || ec.getMenu().isVisible(), 3000);
		return before.isVisible() ? before : ec.getMenu();
	}

	/** closes the shown menu with the Escape key */
	static void escape(java.awt.Robot hand, Menu m) {
		hand.keyPress(java.awt.event.KeyEvent.VK_ESCAPE);
		hand.keyRelease(java.awt.event.KeyEvent.VK_ESCAPE);
		Editor.runUntil(() -> !m.isVisible(), 3000);
	}

	/** the entry of a menu with that text, or null */
	static MenuItem item(Menu m, String text) {
		// Show is sent first so menus built when shown have their entries; the text after a tab
		// and the & markers are stripped before comparing.
		m.notifyListeners(SWT.Show, new Event());
		for (MenuItem it : m.getItems()) {
			if (it.getText().split("\t")[0].replace("&", "").equals(text)) {
				return it;
			}
		}
		return null;
	}

	/** picks an entry of the sheet's context menu */
	static void contextMenu(EditControl ec, String... path) {
		// Each path entry but the last opens a submenu; the last entry must be enabled and is
		// selected.
		Menu m = ec.getMenu();
		for (int i = 0; i < path.length; i++) {
			MenuItem hit = item(m, path[i]);
			assertNotNull(hit, path[i]);
			if (i < path.length - 1) {
				m = hit.getMenu();
			} else {
				assertTrue(hit.isEnabled(), path[i]);
				hit.notifyListeners(SWT.Selection, new Event());
			}
		}
		Editor.runFor(300);
	}

	static void select(Tree t, int index) {
		// No flush here, so it can run inside a dialog handler.
		TreeItem it = t.getItem(index);
		t.setSelection(it);
		Event e = new Event();
		e.item = it;
		t.notifyListeners(SWT.Selection, e);
	}

	void select(EditControl ec) {
		CTabItem tab = tabOf(ec);
		app.getEditorTabFolder().setSelection(tab);
		// The tab and app.ec are set together, so later clicks and menus act on ec.
		app.setEc(ec);
	}

	CTabItem tabOf(EditControl ec) {
		for (CTabItem it : app.getEditorTabFolder().getItems()) {
			if (it.getControl() == ec) {
				return it;
			}
		}
		return null;
	}

	/** starts the Properties cell editor of a slot of a selected component */
	Control edit(int id, String slot) {
		// Searches every component row for the slot whose parent id matches; editElement starts
		// column 1's editor, which must then be active.
		for (TreeItem c : app.propertyTTV.getTree().getItems()) {
			for (TreeItem r : c.getItems()) {
				PropertyModel pm = (PropertyModel) r.getData();
				if (pm.getParent().id() == id && pm.getSlot().equals(slot)) {
					app.propertyTTV.editElement(pm, 1);
					CellEditor ce = app.propertyTTV.getCellEditors()[1];
					assertTrue(ce.isActivated(), slot);
					return ce.getControl();
				}
			}
		}
		throw new AssertionError("no property row " + slot);
	}

	void text(int id, String slot, String value) {
		// DefaultSelection is the Enter key that commits the Text editor; combo commits its CCombo
		// the same way.
		Text t = (Text) edit(id, slot);
		t.setText(value);
		t.notifyListeners(SWT.DefaultSelection, new Event());
		Editor.flush();
	}

	void combo(int id, String slot, int index) {
		CCombo c = (CCombo) edit(id, slot);
		c.select(index);
		c.notifyListeners(SWT.DefaultSelection, new Event());
		Editor.flush();
	}

	/** ends an edit as the user does, by clicking another row of the Properties tree */
	void clickOtherRow() {
		Tree t = app.propertyTTV.getTree();
		// Row 1 under the first component row is clicked 5 px in and 3 px down in column 0.
		org.eclipse.swt.graphics.Rectangle r = t.getItem(0).getItem(1).getBounds(0);
		Event e = new Event();
		e.x = r.x + 5;
		e.y = r.y + 3;
		e.button = 1;
		t.notifyListeners(SWT.MouseDown, e);
		t.notifyListeners(SWT.MouseUp, e);
		Editor.flush();
	}

	/** the text of the error dialog the step opens (closed with OK) */
	static String refused(String title, Runnable step) {
		// The handler is armed before the step because the dialog opens during it.
		String[] msg = new String[1];
		Editor.onShell(title, s -> { msg[0] = Editor.labels(s); Editor.press(s, "OK"); });
		step.run();
		Editor.flush();
		return msg[0];
	}
}
