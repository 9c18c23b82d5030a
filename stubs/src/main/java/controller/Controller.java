/*
 * Stand-in for the BAScontrol22 controller: one program that serves, on 127.0.0.1 only,
 * the rdom web service (RdomServer) and the Sedona device's SOX service (SoxServer). It works
 * on a run folder holding the device's files: app.sab (the Sedona app), kits.scode (the
 * installed kits), platformManifest.xml (the Sedona platform id) and the rdom documents.
 * The Sedona kits' manifests come from the Sedona home in force (sedona.home).
 */
package controller;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import sedona.Env;
import sedona.KitPart;
import sedona.offline.OfflineApp;
import sedona.xml.XParser;

public class Controller {
	public final File dir;

	private RdomServer rdom;
	private SoxServer sox;

	// the running device, set by load(); app is null when the app could not be loaded
	OfflineApp app;
	String platformId;
	KitPart[] kits = new KitPart[0];

	public Controller(File seedDir, File runDir) {
		this.dir = runDir;
		if (!new File(runDir, "app.sab").isFile()) {
			try {
				copy(seedDir, runDir);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	private static void copy(File from, File to) throws IOException {
		to.mkdirs();
		File[] files = from.listFiles();
		if (files == null) {
			throw new IOException("No seed folder " + from);
		}
		for (File f : files) {
			if (f.isDirectory()) {
				copy(f, new File(to, f.getName()));
			} else {
				Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public void start(int httpPort, int soxPort) throws IOException {
		load();
		rdom = new RdomServer(dir, httpPort, this::restart);
		sox = new SoxServer(this, soxPort);
		System.out.println("controller: " + dir + " on 127.0.0.1, rdom port " + httpPort + ", sox port " + soxPort);
	}

	// makes the staged app and kits the running ones, loads them again and forgets every SOX session
	public synchronized void restart() {
		promote("app.sab");
		promote("kits.scode");
		load();
		if (sox != null) {
			sox.dropSessions();
		}
		System.out.println("controller: restarted" + (app == null ? ", no app running" : ""));
	}

	private void promote(String name) {
		File stage = new File(dir, name + ".stage");
		if (stage.isFile()) {
			try {
				Files.move(stage.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				System.out.println("controller: cannot promote " + stage + ": " + e);
			}
		}
	}

	private synchronized void load() {
		try {
			platformId = XParser.parse(new File(dir, "platformManifest.xml")).getAttribute("platform");
			kits = sedonac.Main.readKitsScode(new File(dir, "kits.scode"));
			app = OfflineApp.decodeAppBinary(new File(dir, "app.sab"));
		} catch (Exception e) {
			app = null;
			System.out.println("controller: cannot load the app: " + e);
		}
	}

	public void stop() {
		if (rdom != null) {
			rdom.stop();
		}
		if (sox != null) {
			sox.stop();
		}
	}

	// args: [seed folder [run folder [rdom port [sox port]]]]
	public static void main(String[] args) {
		if (System.getProperty("sedona.home") == null) {
			System.setProperty("sedona.home", "renlenix data folder/Component_Bundle_BASC_3.1.2/sedona");
			Env.initEnv();
		}
		File seed = new File(args.length > 0 ? args[0] : "stubs/controller");
		File run = new File(args.length > 1 ? args[1] : "stubs/run");
		int http = args.length > 2 ? Integer.parseInt(args[2]) : 5001;
		int soxPort = args.length > 3 ? Integer.parseInt(args[3]) : 1876;
		try {
			new Controller(seed, run).start(http, soxPort);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
