/*
 * Tests, without opening a window, three steps the restore relies on: merging a backup's
 * configuration into a default one, checking a zip before restoring it, and fitting a backed-up
 * app to the kits on the controller. The last test fills the static state of MainAppWindow and
 * Rfcn by hand, in the order the restore reads it. It works in the program's temporary folders and
 * removes them at the end.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rdom.Document;
import rdom.Element;
import rdom.XmlRequest;
import sedona.util.Version;

/*
 * Rules the backup and restore jobs rest on.
 */
public class RulesTest {

	/**
	 * Parses through the same parser the requests use; single-quoted attributes are valid XML.
	 */
	static Element xml(String s) throws Exception {
		return XmlRequest.parseXml(new ByteArrayInputStream(s.getBytes()));
	}

	// restore writes the default configuration with the backup's values put in by path
	@Test
	void configMerge() throws Exception {
		// dst stands for the default configuration and src for the backup. Values in src overwrite
		// the same path in dst, e.g. unit[1]/addr becomes 8. Nodes only dst has, like instance and
		// ntp_refresh, stay, while old_opt, found only in src, is not added.
		Element dst = xml("<bas_cfg name='default' instance='2749'><ip_addr>0.0.0.0</ip_addr><ntp_refresh>1</ntp_refresh>"
				+ "<unit><addr>1</addr></unit><unit><addr>2</addr></unit></bas_cfg>");
		Element src = xml("<bas_cfg name='site'><ip_addr>127.0.0.9</ip_addr><old_opt>x</old_opt>"
				+ "<unit><addr>7</addr></unit><unit><addr>8</addr></unit></bas_cfg>");
		Rfcn.mergeElements(src, dst);
		assertEquals("site", dst.getAttributeValue("name"));
		assertEquals("2749", dst.getAttributeValue("instance"));
		assertEquals("127.0.0.9", dst.getChildText("ip_addr"));
		assertEquals("1", dst.getChildText("ntp_refresh"));
		assertNull(dst.getChild("old_opt"));
		assertEquals("8", dst.getChildArray("unit")[1].getChildText("addr"));
	}

	// a zip can be restored only with both bas_cfg.xml and platform.xml in it, and not when it can't be read
	@Test
	void zipCheck(@TempDir Path dir) throws Exception {
		File full = zip(dir.resolve("full.zip"), "bas_cfg.xml", "platform.xml", "app.sax");
		File part = zip(dir.resolve("part.zip"), "bas_cfg.xml", "app.sax");
		File bad = Files.write(dir.resolve("bad.zip"), "not a zip".getBytes()).toFile();
		// checkZip returns false only for the zip that has both files; a missing platform.xml or
		// bytes that are not a zip give true.
		assertFalse(Fcn.checkZip(full));
		assertTrue(Fcn.checkZip(part));
		assertTrue(Fcn.checkZip(bad));
	}

	static File zip(Path path, String... names) throws Exception {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(path.toFile()))) {
			for (String n : names) {
				zos.putNextEntry(new ZipEntry(n));
				// Each entry gets the same small XML body; the tests vary only the entry names.
				zos.write("<x/>".getBytes());
				zos.closeEntry();
			}
		}
		return path.toFile();
	}

	// restoring an app to the controller: a kit the app uses and the controller lacks joins the
	// new kits.scode; a component whose type no kit has is dropped with its link
	@Test
	void kitReconciliation() throws Exception {
		// The kit folder and the platform list are pointed at the bundle before any restore code
		// reads them.
		System.setProperty("sedona.home", Gui.BUNDLE);
		MainAppWindow.KITS_FOLDER = Gui.BUNDLE + "/kits";
		MainAppWindow.platforms = new Platforms();
		// The temporary folder is emptied first, so staged files from an earlier run can't satisfy
		// the asserts below.
		Fcn.rmdir(new File(MainAppWindow.TMP_FOLDER));
		Fcn.mkdir(MainAppWindow.WORKING_FOLDER);
		Fcn.mkdir(MainAppWindow.LOG_FOLDER);
		Files.copy(Paths.get("../stubs/controller/kits.scode"), Paths.get(MainAppWindow.PATH_KITS_SCODE));
		// The app uses three kits, including hvac, which the controller's kit list lacks.
		// Component x1 has type control::Nope, which no kit has, so x1 and its link to t1.sp are
		// expected to go.
		Files.write(Paths.get(MainAppWindow.PATH_APP_SAX), ("<sedonaApp><schema><kit name='sys' checksum='6b9e8d36'/>"
				+ "<kit name='control' checksum='2a7f31c0'/><kit name='hvac' checksum='1e2d3c4b'/></schema>"
				+ "<app><prop name='appName' val='Hvac App'/><comp name='t1' type='hvac::Tstat' id='1'/>"
				+ "<comp name='a1' type='control::Add2' id='2'/><comp name='x1' type='control::Nope' id='3'/></app>"
				+ "<links><link from='/a1.out' to='/t1.temp'/><link from='/x1.out' to='/t1.sp'/></links></sedonaApp>").getBytes());

		// Backup and target are the same platform and version, so only the kits and the component
		// types differ.
		Rfcn.target = new MainAppWindow.PlatVer();
		Rfcn.target.platform = MainAppWindow.platforms.getFromName("BASC22");
		Rfcn.target.version = new Version("3.1.2");
		Rfcn.backup = Rfcn.target;
		Rfcn.restoreFiles = new PlatformFiles(Rfcn.target.platform, true);
		Rfcn.restoreFiles.Sax.doc = Document.open(MainAppWindow.PATH_APP_SAX);
		Fcn.Log log = new Fcn.Log(MainAppWindow.LOG_FOLDER + "/test");
		// The app document set above is read as backup data before the target's kits are loaded
		// from the controller's kits.scode and their manifests are fetched.
		Rfcn.getBackupData(log);
		Rfcn.targetKitVector = BinToKits.scode("../stubs/controller/kits.scode");
		Rfcn.targetKits = Rfcn.targetKitVector.toArray(new Fcn.KitData[0]);
		Fcn.getKitManifests(Rfcn.targetKits, new Vector<Document>(), log);

		// 0 means the restore succeeded; the staged app and the staged kit list are checked next.
		assertEquals(0, Rfcn.doAppRestore(log));
		log.close();
		assertTrue(new File(MainAppWindow.PATH_APP_SAB_STAGE).exists());
		String kits = "";
		for (Fcn.KitData k : BinToKits.scode(MainAppWindow.PATH_KITS_SCODE_STAGE)) {
			kits += k.name + " " + k.version + ",";
		}
		// The staged kit list must gain hvac and keep the platform kit.
		assertTrue(kits.contains("hvac 1.0.2,") && kits.contains("RenleNix_BASC22_Platform 3.1.2,"), kits);
		String sax = new String(Files.readAllBytes(Paths.get(MainAppWindow.PATH_APP_SAX)));
		// The component with the unknown type and its link are gone, while the link from a1 stays.
		assertFalse(sax.contains("control::Nope") || sax.contains("/x1.out"), sax);
		assertTrue(sax.contains("/a1.out"));
		Fcn.rmdir(new File(MainAppWindow.TMP_FOLDER));
	}
}
