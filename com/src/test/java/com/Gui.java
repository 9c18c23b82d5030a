package com;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/*
 * Test helper: starts the stand-in controller and BASbackup once per test JVM
 * and drives BASbackup's windows the way a user does.
 */
public class Gui {
	/**
	 * Relative to the test's working folder; set as sedona.home before the window starts.
	 */
	public static final String BUNDLE = "../renlenix data folder/Component_Bundle_BASC_3.1.2/sedona";
	public static File run;
	public static controller.Controller controller;
	public static JFrame frame;

	// starts the controller (fresh run folder) and the main window with the given command line,
	// from the default config.xml; the user's config.xml is put back when the test JVM ends
	public static synchronized JFrame start(String... args) throws Exception {
		if (frame == null) {
			Path cfg = Paths.get(MainAppWindow.BACKUP_CFG_NAME);
			// Read before the delete below, so the shutdown hook can put it back.
			byte[] saved = Files.exists(cfg) ? Files.readAllBytes(cfg) : null;
			// Registered before anything can fail, so even a failed start restores the user's
			// file.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					if (saved == null) {
						Files.deleteIfExists(cfg);
					} else {
						Files.write(cfg, saved);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}));
			// Without a config.xml the window starts from its defaults.
			Files.deleteIfExists(cfg);
			System.setProperty("sedona.home", BUNDLE);
			startController(true);
			MainAppWindow.main(args);
			// main returns before the window exists, hence the wait.
			waitFor(() -> MainAppWindow.appWindow != null, 10000);
			frame = find(null, JFrame.class, f -> f.isShowing());
		}
		return frame;
	}

	public static void startController(boolean fresh) throws Exception {
		if (fresh) {
			// With fresh false the run folder is reused, so the files written by earlier tests
			// stay.
			run = Files.createTempDirectory("controller").toFile();
		}
		controller = new controller.Controller(new File("../stubs/controller"), run);
		// 5001 is the port the tests give on the command line.
		controller.start(5001, 1876);
	}

	public static void stopController() {
		controller.stop();
	}

	/**
	 * Polls every 50 ms on the calling thread and fails the test with an AssertionError after ms.
	 */
	public static void waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	// first component of the type that passes the test, in a container or (null) in any showing window
	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container in, Class<T> type, Predicate<T> test) {
		// Depth first; a container is tested before its children. The predicate only gets
		// instances of the type, so the casts hold.
		if (in == null) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing()) {
					T t = find(w, type, test);
					if (t != null) {
						return t;
					}
				}
			}
			return null;
		}
		if (type.isInstance(in) && test.test((T) in)) {
			return (T) in;
		}
		for (Component c : in.getComponents()) {
			if (c instanceof Container) {
				T t = find((Container) c, type, test);
				if (t != null) {
					return t;
				}
			} else if (type.isInstance(c) && test.test((T) c)) {
				return (T) c;
			}
		}
		return null;
	}

	public static <T extends AbstractButton> T button(Container in, Class<T> type, String text) {
		return find(in, type, b -> text.equals(b.getText()));
	}

	// waits for a showing dialog with the given title (null: any message dialog)
	public static JDialog dialog(String title) throws InterruptedException {
		JDialog[] d = new JDialog[1];
		// The array lets the lambda hand back what it found.
		waitFor(() -> (d[0] = find(null, JDialog.class, x -> x.isShowing()
				&& (title == null ? find(x, JOptionPane.class, p -> true) != null : title.equals(x.getTitle())))) != null, 30000);
		return d[0];
	}

	public static String message(JDialog d) {
		return String.valueOf(find(d, JOptionPane.class, p -> true).getMessage());
	}

	// answers an option dialog with the button of the given text; returns its message
	public static String answer(String title, String buttonText) throws Exception {
		JDialog d = dialog(title);
		String msg = message(d);
		AbstractButton b = button(d, AbstractButton.class, buttonText);
		// Later, not waiting, as the click may open another modal dialog and block.
		EventQueue.invokeLater(b::doClick);
		waitFor(() -> !d.isShowing(), 5000);
		return msg;
	}

	// a mouse click, for the program's mouse listeners; later, as the handler may open a modal dialog
	public static void click(Component c) {
		EventQueue.invokeLater(() -> c.dispatchEvent(
				new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
	}

	public static void doClick(AbstractButton b) {
		EventQueue.invokeLater(b::doClick);
	}

	// a private field of one of the program's windows
	@SuppressWarnings("unchecked")
	public static <T> T field(Class<?> c, Object obj, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		// For a static field obj may be null.
		f.setAccessible(true);
		return (T) f.get(obj);
	}

	public static void edt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}
}
