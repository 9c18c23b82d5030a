package com.renlenix.xcpt;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import com.renlenix.dialog.OpenConnectionDialog;
import com.renlenix.model.SedonaDeviceConnection;

import controller.Controller;

/*
 * Test fixture: the editor window (one AppMain at a time in the test JVM, opened without
 * blocking), controller stand-ins on free loopback ports with their own run folders, and the
 * user's part: menus, the Open Connection dialog, other dialogs, and the SWT event loop.
 * Every call runs on the test thread, which is the SWT UI thread.
 */
public class Editor {
	/**
	 * Both paths are relative to the working directory of the test JVM.
	 */
	public static final String DATA = "../renlenix data folder/Component_Bundle_BASC_3.1.2/sedona";
	public static final File SEED = new File("../stubs/controller");
	private static final File CONFIG = new File("config/config.properties");
	/**
	 * Bytes of config.properties from before the first editor of this JVM opened. They are read
	 * once and written back at shutdown.
	 */
	private static byte[] config;
	/**
	 * Failures raised inside timer runnables, where a throw would only reach the dialog's event
	 * loop. check() throws the first of them on the test thread at the next flush.
	 */
	private static final List<Throwable> errors = new ArrayList<Throwable>();

	/** A controller stand-in started on free loopback ports. */
	public static class Device {
		public final Controller ctl;
		public final int soxPort, httpPort;

		Device(Controller ctl, int soxPort, int httpPort) {
			this.ctl = ctl;
			this.soxPort = soxPort;
			this.httpPort = httpPort;
		}

		public File dir() {
			return ctl.dir;
		}

		public void stop() {
			ctl.stop();
		}
	}

	/** The editor window; a new one when there is none or the last one was closed. */
	public static AppMain app() {
		AppMain a = AppMain.getApp();
		// A closed window is disposed and cannot be reused, so a new AppMain is made.
		if (a != null && a.getShell() != null && !a.getShell().isDisposed()) {
			return a;
		}
		// Read only once, so a later window cannot make an earlier test's saved preferences look
		// like the original ones.
		if (config == null) {
			try {
				config = Files.readAllBytes(CONFIG.toPath());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// the editor saves its preferences; leave config/config.properties as it was
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					Files.write(CONFIG.toPath(), config);
				} catch (IOException e) {
				}
			}));
		}
		// Both flags are set back for every new window, not only the first in the JVM.
		OpenAction.first = true;
		AppMain.firstOpenDialog = true;
		a = new AppMain();
		// open() then returns at once instead of running its own event loop. The test drives the
		// loop through flush and runUntil.
		a.setBlockOnOpen(false);
		a.open();
		// Runs at most once per JVM. Later windows reuse the same timer chain.
		watchdog();
		final AppMain w = a;
		runUntil(() -> w.getShell().isVisible(), 10000);
		return a;
	}

	/** Starts a controller stand-in with a fresh copy of the seed app. */
	public static Device controller() {
		return controller(SEED);
	}

	/** Starts a controller stand-in on a fresh run folder holding a copy of the files in seed. */
	public static Device controller(File seed) {
		try {
			System.setProperty("sedona.home", DATA);
			sedona.Env.initEnv();
			// A new temp folder has no app.sab, so Controller copies the seed into it. Devices
			// never share a run folder.
			Controller ctl = new Controller(seed, Files.createTempDirectory("controller").toFile());
			int sox = freePort(), http = freePort();
			// start takes the rdom port first and the SOX port second, the reverse of Device's
			// constructor.
			ctl.start(http, sox);
			return new Device(ctl, sox, http);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Starts a controller stand-in running the app of a .sax file (a test resource such as
	 * "/plant.sax", or a file path), compiled to app.sab with sedonac; the other device files
	 * are the seed's.
	 */
	public static Device controllerWithApp(String sax) {
		try {
			File seed = Files.createTempDirectory("seed").toFile();
			// Only the seed's own entries are copied here. This copy gets the compiled app.sab,
			// and SEED is left as it was.
			for (File f : SEED.listFiles()) {
				Files.copy(f.toPath(), new File(seed, f.getName()).toPath());
			}
			File work = Files.createTempDirectory("sax").toFile();
			File app = new File(work, "app.sax");
			// A classpath resource is tried first. A name that is not a resource is opened as a
			// file path.
			java.io.InputStream in = Editor.class.getResourceAsStream(sax);
			Files.copy(in != null ? in : new java.io.FileInputStream(sax), app.toPath());
			System.setProperty("sedona.home", DATA);
			sedona.Env.initEnv();
			// A nonzero result means sedonac failed. On success it leaves app.sab beside app.sax
			// in work, where the next copy reads it.
			if (sedonac.Main.doMain(new String[] { app.getPath() }) != 0) {
				throw new AssertionError("sedonac failed on " + sax);
			}
			Files.copy(new File(work, "app.sab").toPath(), new File(seed, "app.sab").toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return controller(seed);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system choose. The socket is closed before returning, so the controller
		// can bind the same port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/**
	 * File > Open Connection with the dialog's defaults, the given port and credentials; runs
	 * the event loop until the connection has ended (opened or failed) and only the main window
	 * is left. Returns the connection the editor made.
	 */
	public static SedonaDeviceConnection connect(int port, String user, String pass) {
		AppMain a = app();
		SedonaDeviceConnection before = a.sdc;
		// Registered before the menu call, because the dialog opens modally inside that call,
		// which returns only after OK.
		onShell("Open Sedona", s -> {
			// A JFace window stores itself as its shell's data.
			OpenConnectionDialog d = (OpenConnectionDialog) s.getData();
			d.getPort().setText(String.valueOf(port));
			d.getUserName().setText(user);
			d.getPassword().setText(pass);
			press(s, "OK");
		});
		menu("File", "Open Connection");
		SedonaDeviceConnection sdc = a.sdc;
		// The same object as before means the editor made no new connection.
		if (sdc == before) {
			throw new AssertionError("no connection made");
		}
		// Other windows, such as messages about the connection, must also close within the 20 s.
		runUntil(() -> sdc.finished && otherShells().isEmpty(), 20000);
		return sdc;
	}

	/** Connects as admin/admin to the device; fails unless the device is then shown. */
	public static SedonaDeviceConnection connect(Device d) {
		SedonaDeviceConnection sdc = connect(d.soxPort, "admin", "admin");
		if (!app().sedonaDeviceList.contains(sdc)) {
			throw new AssertionError("not connected");
		}
		return sdc;
	}

	/** Closes the device's tabs and its session without saving. */
	public static void disconnect(SedonaDeviceConnection sdc) {
		AppMain a = app();
		if (a.sedonaDeviceList.contains(sdc)) {
			// Cleared so that removing the device does not stop to ask about saving.
			sdc.setDirty(false);
			a.removeSedonaDevice(sdc);
		}
		flush();
	}

	/** Selects the menu item at the path of item texts (without mnemonic and accelerator). */
	public static void menu(String... path) {
		Menu m = app().getShell().getMenuBar();
		for (int i = 0; i < path.length; i++) {
			// Sent so that menus filling their items when shown have them before the search.
			m.notifyListeners(SWT.Show, new Event());
			MenuItem item = null;
			// There is no break, so when texts repeat the last matching item wins.
			for (MenuItem mi : m.getItems()) {
				// Compared without mnemonic and accelerator: "&Open Connection\tCtrl+O" matches
				// "Open Connection".
				if (text(mi.getText()).equals(path[i])) {
					item = mi;
				}
			}
			if (item == null) {
				throw new AssertionError("no menu item " + path[i]);
			}
			if (i == path.length - 1) {
				// notifyListeners would fire the item even when it is disabled, so that case fails
				// here instead.
				if (!item.isEnabled()) {
					throw new AssertionError("menu item disabled: " + path[i]);
				}
				item.notifyListeners(SWT.Selection, new Event());
			} else {
				// A middle path entry that is not a cascade gives null here and a
				// NullPointerException on the next pass.
				m = item.getMenu();
			}
		}
	}

	private static String text(String t) {
		int tab = t.indexOf('\t');
		// Every '&' is dropped, so "A && B" becomes "A  B".
		return (tab < 0 ? t : t.substring(0, tab)).replace("&", "");
	}

	/**
	 * Runs the action on the first visible shell with that title as soon as it shows (for
	 * dialogs that a following call opens modally). Failures are reported by runUntil.
	 */
	public static void onShell(String title, Consumer<Shell> action) {
		final Display d = Display.getDefault();
		// The shell is polled every 20 ms for up to 20 s.
		final long end = System.currentTimeMillis() + 20000;
		d.timerExec(20, new Runnable() {
			public void run() {
				for (Shell s : d.getShells()) {
					if (!s.isDisposed() && s.isVisible() && title.equals(s.getText())) {
						try {
							// Acts once, on the first match, and then stops polling.
							action.accept(s);
						} catch (Throwable t) {
							errors.add(t);
						}
						return;
					}
				}
				if (System.currentTimeMillis() < end) {
					d.timerExec(20, this);
				} else {
					// The timeout surfaces only at the next flush, through check().
					errors.add(new AssertionError("no window " + title));
				}
			}
		});
	}

	/**
	 * Time at which each other visible shell was first seen.
	 */
	private static final java.util.Map<Shell, Long> seen = new java.util.HashMap<Shell, Long>();
	private static boolean watching;

	// closes a dialog that stays open for 15 s without a test answering it, and reports it, so
	// that a test fails instead of hanging
	private static void watchdog() {
		if (watching) {
			return;
		}
		watching = true;
		final Display d = Display.getDefault();
		d.timerExec(500, new Runnable() {
			public void run() {
				long now = System.currentTimeMillis();
				// A shell that closed or was hidden starts a new 15 s if it shows again.
				seen.keySet().removeIf(s -> s.isDisposed() || !s.isVisible());
				for (Shell s : otherShells()) {
					// The first sighting returns null and starts the clock. With a 500 ms period a
					// shell is closed after 15 to 15.5 s.
					Long t = seen.putIfAbsent(s, now);
					if (t != null && now - t > 15000) {
						// Labels are read before close, while the shell still exists.
						errors.add(new AssertionError("unanswered window " + s.getText() + ": " + labels(s)));
						s.close();
					}
				}
				d.timerExec(500, this);
			}
		});
	}

	/** The user's hand: mouse and keys through the X server (SWT's post gives mouse buttons no place on GTK). */
	public static java.awt.Robot hand() {
		try {
			java.awt.Robot r = new java.awt.Robot();
			// Waits 20 ms after each generated event.
			r.setAutoDelay(20);
			return r;
		} catch (java.awt.AWTException e) {
			throw new RuntimeException(e);
		}
	}

	/** Clicks the button with that text in the shell. */
	public static void press(Shell s, String label) {
		Button b = find(s, Button.class, label);
		if (b == null) {
			throw new AssertionError("no button " + label + " in " + s.getText());
		}
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** Texts of the labels in the shell, one string. */
	public static String labels(Shell s) {
		StringBuilder sb = new StringBuilder();
		for (Label l : all(s, Label.class)) {
			sb.append(l.getText()).append('\n');
		}
		return sb.toString();
	}

	/** First control of the class (with that text when text is not null) in the composite. */
	public static <T extends Control> T find(Composite parent, Class<T> cls, String text) {
		// Buttons match on text without mnemonic and accelerator, and labels on exact text. Other
		// classes match only when text is null.
		for (T c : all(parent, cls)) {
			if (text == null || (c instanceof Button && text(((Button) c).getText()).equals(text))
					|| (c instanceof Label && ((Label) c).getText().equals(text))) {
				return c;
			}
		}
		return null;
	}

	/** All controls of the class in the composite, depth first. */
	public static <T extends Control> List<T> all(Composite parent, Class<T> cls) {
		List<T> list = new ArrayList<T>();
		collect(parent, cls, list);
		return list;
	}

	private static <T extends Control> void collect(Control c, Class<T> cls, List<T> list) {
		// The parent itself counts too, and comes before its children.
		if (cls.isInstance(c)) {
			list.add(cls.cast(c));
		}
		if (c instanceof Composite) {
			for (Control k : ((Composite) c).getChildren()) {
				collect(k, cls, list);
			}
		}
	}

	/** Visible shells other than the main window. */
	public static List<Shell> otherShells() {
		List<Shell> list = new ArrayList<Shell>();
		for (Shell s : Display.getDefault().getShells()) {
			if (!s.isDisposed() && s.isVisible() && s != AppMain.getApp().getShell()) {
				list.add(s);
			}
		}
		return list;
	}

	/** Runs the pending events. */
	public static void flush() {
		Display d = Display.getDefault();
		while (true) {
			try {
				// false means the queue is empty. The loop returns without sleeping.
				if (!d.readAndDispatch()) {
					break;
				}
			} catch (RuntimeException e) {
				// after the window closed the program has ended: leftover runnables do not count
				if (AppMain.getApp() != null && AppMain.getApp().getShell() != null) {
					throw e;
				}
			}
		}
		// Checked after every flush, so a dialog's failure fails the test at the next event pass.
		check();
	}

	/** Runs the event loop until the condition holds; fails after ms milliseconds. */
	public static void runUntil(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Flushed before the test, so the condition sees the effect of pending events. It is
			// tested at least once, even for ms 0.
			flush();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// Keeps the loop from spinning while no events are waiting.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the event loop for ms milliseconds. */
	public static void runFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		// The extra second keeps runUntil from timing out before this deadline passes.
		runUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
	}

	private static void check() {
		if (!errors.isEmpty()) {
			// Only the first failure is reported; the rest are dropped.
			Throwable t = errors.remove(0);
			errors.clear();
			throw new AssertionError("in a dialog: " + t, t);
		}
	}
}
