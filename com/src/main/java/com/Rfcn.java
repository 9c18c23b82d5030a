/*
 * Restores a controller from a backup ZIP. restoreInit unpacks the archive, reads kit data from
 * the backup, works out which platform the backup came from and opens the dialog. RestoreTask then
 * runs doRestore on a SwingWorker thread. doRestore fetches the target's kits and manifests and
 * rebuilds the wire-sheet application, using doAppRestore when the platform names match and
 * doAppReplace when they differ; it then merges the configuration, adjusts web component
 * attributes and uploads each file that is ready. All steps share static state (target and backup
 * platform/version, the file set, kit arrays with their vectors, and the name maps), so
 * restoreInit must run before the task, and cleanupData releases most of that state afterwards.
 */
package com;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;

import rdom.Document;
import rdom.Element;
import sedona.util.Version;

public class Rfcn {
  /**
   * Dialog created at the end of restoreInit. The task disables its restore button while it works,
   * and doRestore reads its saveRestoreFile, restorePath and restoreName fields.
   */
  public static CloneDialogBox restoreWindow;
  /**
   * Log opened by restoreInit and written by every step. doInBackground closes it after doRestore,
   * and early error paths close it before returning -1.
   */
  public static Fcn.Log restoreLog;
  /**
   * Target platform and version. The platform supplies the default config file name, the scode
   * size limit and the FRAM/RTC choice in done().
   */
  public static MainAppWindow.PlatVer target;
  /**
   * Platform and version of the backup, set in restoreInit. The version stays "0" unless
   * platform.xml in the backup supplies a revision.
   */
  public static MainAppWindow.PlatVer backup;
  /**
   * File set built for the target platform. Each entry carries inBackup, selected and canUpload
   * flags, and many also hold an opened doc.
   */
  public static PlatformFiles restoreFiles;

  /**
   * Keys have the form "kitName::typeName" and map to the manifest type element; createManifestMap
   * fills it from appKits.
   */
  public static HashMap<String, Element> manifestMap;
  /**
   * Keys are slash-joined component paths such as "/a/b", each mapped to the manifest type element
   * of that component.
   */
  public static HashMap<String, Element> componentMap;

  /**
   * Each array is a snapshot of the vector above it, so it must be rebuilt with toArray after the
   * vector changes. targetKits is read by several methods and rebuilt near the end of the app
   * methods.
   */
  public static Vector<Fcn.KitData>         targetKitVector;
  public static Fcn.KitData[]               targetKits;
  /**
   * Kits used by the backup application. They are first read from the backup and later replaced
   * with the kits found in the rewritten app.sax.
   */
  public static Vector<Fcn.KitData>         appKitVector;
  public static Fcn.KitData[]               appKits;
  /**
   * Working kit list read from app.sax inside doAppRestore and doAppReplace; it becomes appKits
   * once reconciled.
   */
  public static Vector<Fcn.KitData>         tmpKitVector;
  public static Fcn.KitData[]               tmpKits;
  /**
   * Manifest documents filled by Fcn.getKitManifests. manifestArray is only a copy made for
   * diagnostics in doRestore.
   */
  public static Vector<Document>            manifestVector;
  public static Document[]                  manifestArray;
  /**
   * Kits read from kits.scode in the backup, or null when that file yields none. getBackupData
   * uses them to overwrite app kit versions, and restoreInit uses them to detect the platform.
   */
  public static Fcn.KitData[]               scodeKits;
  
  /**
   * Runs doRestore off the event thread, then cleans up. done() shows the follow-up prompts on the
   * event thread.
   */
  public static class RestoreTask extends SwingWorker<Void, Void> {
    /**
     * Stays -1 until doRestore returns. done() treats 0 as success and any other value as failure.
     */
    int     result = -1;
    JLabel  workingLabel;

    RestoreTask(JLabel lbl) {
      workingLabel = lbl;
    }

    @Override
    public Void doInBackground() {

      // The sequence is: show progress, block status polling and the restore button, restore,
      // close the log, show "Complete" for three seconds, then delete the temporary tree and the
      // shared data.
      Fcn.workingMessage = "Working";

      // Stays true until done() clears it, so status updates remain paused through the prompts as
      // well.
      MainAppWindow.statusUpdateInhibit = true;
      restoreWindow.BtnRestore.setEnabled(false);
      // This blocks until every selected upload in doRestore has finished or a step has returned
      // -1.
      result = doRestore();
      restoreLog.close();
      Fcn.workingMessage = "Complete";
      try {
        // The pause only keeps the "Complete" text visible before it is blanked; an interrupt just
        // skips the rest of the wait.
        Thread.sleep(3000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      Fcn.workingMessage = "";
      // Deletes the working tree that restoreInit created, including compile scratch files and
      // staged images. This happens after the uploads, so staged files are no longer needed.
      Fcn.rmdir(new File("../BASbackup/tmp"));
      // The dialog and log objects are not cleared here, so done() can still read
      // restoreLog.msgQty and restoreWindow.
      cleanupData();
      restoreWindow.BtnRestore.setEnabled(true);
      MainAppWindow.authenticated = false;
      return null;
    }

    @Override
    public void done() {
      // Post-restore prompts appear only after a successful doRestore. A platform that reports
      // FRAM is offered a FRAM clear and never the RTC prompt, even if its rtc flag is also set.
      if (result == 0) {
        if (target.platform.hasFram()) {
          int confirmF = JOptionPane.showConfirmDialog(null, "Option to clear FRAM values \nand use default value for Virtual Points.\nClear FRAM?",
              "Clear FRAM", JOptionPane.OK_CANCEL_OPTION);
          if (confirmF == JOptionPane.OK_OPTION) {
            Fcn.clearFRAM();
          }
        } else if (target.platform.rtc) {
          int confirmF = JOptionPane.showConfirmDialog(null, "Option to clear RTC values \nand use default value for Virtual Points.\nClear RTC memory?",
              "Clear RTC Memory", JOptionPane.OK_CANCEL_OPTION);
          if (confirmF == JOptionPane.OK_OPTION) {
            Fcn.clearRTC();
          }
        }
  
        // The restart prompt appears on every success, whether or not a memory clear was chosen.
        int confirm = JOptionPane.showConfirmDialog(null,
            "Controller must be restarted\nfor changes to take effect.\nRestart controller?", 
            "Restart Required", JOptionPane.OK_CANCEL_OPTION);
        if (confirm == JOptionPane.OK_OPTION) {
          Fcn.restartController();
        }
      }

      // Any logged message produces a dialog naming the log file. The result picks the wording:
      // any nonzero result gives the ERROR dialog, and 0 gives the NOTICE dialog.
      if (restoreLog.msgQty != 0) {
        String msg;
        if (result != 0) {
          msg  = "Error messages generated.\n";
          msg += "See: " + restoreLog.file.getName() + " for details";
          JOptionPane.showMessageDialog(null, msg, "ERROR", JOptionPane.ERROR_MESSAGE);
        } else {
          msg  = "Messages generated.\n";
          msg += "See: " + restoreLog.file.getName() + " for details";
          JOptionPane.showMessageDialog(null, msg, "NOTICE", JOptionPane.INFORMATION_MESSAGE);
        }
      }
      
      // These resets run on every outcome and return the main window to idle.
      MainAppWindow.statusUpdateInhibit = false;
      restoreWindow.restoring = false;
      MainAppWindow.activity = MainAppWindow.Activity.IDLE;
    }
  }

  /**
   * Each collection is emptied before its reference is dropped, and each null check lets this run
   * twice or before data exists. tmpKitVector, tmpKits, target, backup and restoreFiles are left
   * as they are.
   */
  public static void cleanupData() {
    if (manifestMap != null) {
      manifestMap.clear();
      manifestMap = null;
    }
    if (componentMap != null) {
      componentMap.clear();
      componentMap = null;
    }
    if (targetKitVector != null) {
      targetKitVector.clear();
      targetKitVector = null;
    }
    targetKits = null;
    if (appKitVector != null) {
      appKitVector.clear();
      appKitVector = null;
    }
    appKits = null;

    if (manifestVector != null) {
      manifestVector.clear();
      manifestVector = null;
    }
    manifestArray = null;

    scodeKits = null;
  }

  /**
   * Expects a link end of the form "componentPath.slotName". For example, "/app/Add1.out" splits
   * on '.' into "/app/Add1" and "out". It returns true when the component's manifest type, or any
   * type up its "base" chain, declares a slot with that name. The base value is looked up in
   * manifestMap as written, so it resolves only when it uses the same "kit::type" key form.
   */
  private static boolean isValidSlot(String link, Fcn.Log log) {
    String[] parts = link.split("\\.");
    String name = parts[0];
    String slot = parts[1];

    Element compEle = componentMap.get(name);
    if (compEle == null) {
      return false;
    }

    // Walks from the component type to its ancestors, and stops when a type has no base or its
    // base is not in manifestMap.
    while (compEle != null) {
      LinkedList<Element> slots = compEle.getChildren("slot");
      if (slots != null) {
        for (Element s : slots) {
          if (s.getAttributeValue("name").equals(slot)) {
            return true;
          }
        }
      }
      String baseName = compEle.getAttributeValue("base");
      if (baseName != null) {
        compEle = manifestMap.get(baseName);
      } else {
        compEle = null;
      }
    }

    return false;
  }

  /**
   * Keeps only links whose "from" and "to" both resolve through isValidSlot, and logs a notice for
   * each dropped link. componentMap and manifestMap must already be built. The children list is
   * swapped only when at least one link was dropped, and the return value says whether that
   * happened.
   */
  private static boolean checkLinks(Fcn.Log log) {
    boolean listChanged = false;
    LinkedList<Element> newLinks = new LinkedList<Element>();

    Element links = restoreFiles.Sax.doc.root.getChild("links");

    for (Element e : links.children) {
      String from = e.getAttributeValue("from");
      boolean fromOk = isValidSlot(from, log);

      String to = e.getAttributeValue("to");
      boolean toOk = isValidSlot(to, log);

      // A link is dropped when either end fails. For example, a valid "from" with a "to" whose
      // slot is not declared still removes the link.
      if ((fromOk && toOk) == false) {
        log.write("NOTICE: Deleting link from " + from + " to " + to + ": missing component or slot");
        listChanged = true;
      } else {
        newLinks.add(e);
      }
    }
    
    if (listChanged) {
      links.children = newLinks;
    }
    return listChanged;
  }

  /**
   * Recurses through nested "comp" elements and builds each key from the parent prefix plus "/"
   * plus the name. Starting from "" with comp "a" containing "b", the keys are "/a" and "/a/b".
   * The type attribute must be in "kit::type" form to match manifestMap.
   */
  private static void createComponentMap(Element root, String prefix, Fcn.Log log) {
    LinkedList<Element> comps = root.getChildren("comp");
    if (comps == null) return;

    Iterator<Element> iter = comps.iterator();
    while (iter.hasNext()) {
      Element e = iter.next();
      String name = e.getAttributeValue("name");
      String type = e.getAttributeValue("type");

      String nextPrefix = prefix + "/" + name;
      Element keyValue = manifestMap.get(type);
      if (keyValue != null) {
        componentMap.put(nextPrefix, keyValue);
        createComponentMap(e, nextPrefix, log);
      } else {
        log.write("NOTICE: Deleting component " + type + " from wire sheet: not in kit");
        e.parent.removeContent(e);
      }
    }
  }

  /**
   * Indexes every "type" element in the manifest of each kit in appKits under
   * "manifestName::typeName", so it must run after the final appKits and their mfsElement values
   * are set. If two kits produce the same key, the later one wins. The return value is 0 on every
   * path.
   */
  private static int createManifestMap() {
    manifestMap = new HashMap<String, Element>();
    for (Fcn.KitData targetKit: appKits) {
      String manifestName = targetKit.mfsElement.getAttributeValue("name");
      LinkedList<Element> elist = targetKit.mfsElement.getChildren("type");
      if (elist != null) {
        for (Element e: elist) {
          String compName = e.getAttributeValue("name");
          String key = manifestName + "::" + compName;
          manifestMap.put(key, e);
        }
      }
    }
    return 0;
  }
  
  private static int syncPlatformAcronymsUsingRegex(Fcn.Log log) {
    
    // Rewrites app.sax as raw text before it is parsed again. The backup model and name become the
    // target's, and the VT slot prefix is renamed when exactly one of the two platforms is the one
    // named in the test below. Model and name are compiled as regular expressions, so any regex
    // metacharacters in them act as operators.
    File file = new File(restoreFiles.Sax.filePath());

    try {
      // read file content to a string using apache commons-io
      String sax = FileUtils.readFileToString(file, "UTF-8");

      // replace model name
      String REGEX = backup.platform.model;
      String REPLACE = target.platform.model;
      Pattern p = Pattern.compile(REGEX);
      Matcher m = p.matcher(sax);
      sax = m.replaceAll(REPLACE);

      // replace name
      REGEX = backup.platform.name;
      REPLACE = target.platform.name;
      p = Pattern.compile(REGEX);
      m = p.matcher(sax);
      sax = m.replaceAll(REPLACE);

      // replace slot names, replace VT with VT0 for BASC-20/30 backup files on another platform
      if (backup.platform.name.equals("BASC20_30") && !target.platform.name.equals("BASC20_30")) {
        REGEX = "IO::VT";
        REPLACE = "IO::VT0";
        p = Pattern.compile(REGEX);
        m = p.matcher(sax);
        sax = m.replaceAll(REPLACE);
      }
      // replace slot names, replace VT0 with VT for BASC-20/30 targets of another platform
      else if (target.platform.name.equals("BASC20_30") && !backup.platform.name.equals("BASC20_30")) {
        REGEX = "IO::VT0";
        REPLACE = "IO::VT";
        p = Pattern.compile(REGEX);
        m = p.matcher(sax);
        sax = m.replaceAll(REPLACE);
      }

      // Reopening the document after the write keeps the in-memory tree equal to the edited text,
      // because later steps read and save restoreFiles.Sax.doc rather than the file.
      FileUtils.writeStringToFile(file, sax);
      
      restoreFiles.Sax.doc = Document.open(restoreFiles.Sax.filePath()); // update sax doc to match disk
      
    } catch (IOException e) {
      e.printStackTrace();
      // Any read or write failure returns -1 and leaves the document object as it was.
      return -1;
    }
    
    return 0;
  }

  /**
   * Returns true only when every given kit has an exactMatch in targetKits. An empty array returns
   * true, and the first unmatched kit returns false immediately.
   */
  private static boolean kitsMatchTarget(Fcn.KitData[] kits) {
    boolean retval = true;
    for (Fcn.KitData kit: kits) {
      boolean kitsMatch = false;
      for (Fcn.KitData targetKit: targetKits) {
        if (kit.exactMatch(targetKit)) {
          kitsMatch = true;
          break;
        }
      }
      if (kitsMatch == false) {
        return false;
      }
    }
    return retval;
  }

  /**
   * Builds an scode description with fixed layout attributes and one "depend" element per target
   * kit, in the form "name version", using the version formatted by Version.toString(5). The file
   * is written to the ScodeXml path, compiled by the app methods, then deleted.
   */
  private static void createScodeXml() {
    Element root = new Element("sedonaCode");
    Document doc = new Document();
    doc.docPath = restoreFiles.ScodeXml.filePath();
    doc.docname = restoreFiles.ScodeXml.name;
    root.setAttribute("endian", "little");
    root.setAttribute("blockSize", "4");
    root.setAttribute("refSize", "4");
    root.setAttribute("main", "sys::Sys.main");
    root.setAttribute("debug", "false");
    root.setAttribute("test", "false");
    for (Fcn.KitData kit: targetKits) {
      String name = kit.name;
      String version = kit.version.toString(5);
      Element newKit = new Element("depend");
      newKit.setAttribute("on", name + " " + version);
      root.addContent(newKit);
    }
    doc.root = root;
    doc.save();
  }
  
  /**
   * Gathers the backup's kit lists. Application kits come from app.sab.target, or from app.sax
   * when that gives none; scode kits come from kits.scode. Missing sources are logged and leave
   * the arrays null. When both lists exist, each app kit takes the version of the same-named scode
   * kit.
   */
  public static void getBackupData(Fcn.Log log) {
    Vector<Fcn.KitData> kits;
    
    if (restoreFiles.BasCfg.inBackup == false) {
      log.write("WARNING:Backup document missing (bas_cfg.xml)");
    }

    if (restoreFiles.Sax.inBackup == false) {
      log.write("WARNING:Backup document missing (app.sax)");
    }

    // Try to get app kits from "app.sab.Target"
    kits = BinToKits.sab(restoreFiles.SabTarget.filePath());
    if (kits.size() != 0) {
      appKits = kits.toArray(new Fcn.KitData[kits.size()]);
    } else {
      log.write("WARNING:Backup document missing (app.sab.target)");
      appKits = null;
    }
    
    // Try to get scode kits from "kits.scode"
    kits = BinToKits.scode(restoreFiles.Scode.filePath());
    if (kits.size() != 0) {
      scodeKits = kits.toArray(new Fcn.KitData[kits.size()]);
    } else {
      // A missing kits.scode is logged only when the target firmware is newer than version30;
      // older targets are treated as not expecting it.
      if (target.version.compareTo(MainAppWindow.version30) > 0) {
        log.write("WARNING:Backup document missing (kits.scode)");
      }
      scodeKits = null;
    }
    
    if ((appKits == null) && restoreFiles.Sax.doc.isOpen()) {
      kits = Fcn.getAppKitsFromSax(restoreFiles.Sax.doc);
      if (kits.size() != 0) {
        appKits = kits.toArray(new Fcn.KitData[kits.size()]);
      } else {
        log.write("ERROR:Unable to get application kits from app.sax");
        appKits = null;
      }
    }
    
    // Only the first scode kit with a matching name is used for each app kit, and app kits with no
    // scode counterpart keep their versions.
    if ((scodeKits != null) && (appKits != null)) {
      for (Fcn.KitData kda: appKits) {
        for (Fcn.KitData kds: scodeKits) {
          if (kda.name.equals(kds.name)) {
            kda.version = kds.version;
            kda.hasVersion = true;
            break;
          }
        }
      }
    }
  }

  // Restore the app.sab.Target portion of a backup archive file.
  // If the kit set changes, a new scode.xml is created from the kits used
  // in the compile and the resulting scode image is staged for upload.
  public static int doAppRestore(Fcn.Log log) {
    // If the target file set does not provide app.sax, create it from new sab
    if ((restoreFiles.Sax.doc.isOpen()) == false) {
      // With no readable app.sax, the backup sab is copied to the working sab path and compiled
      // with a scratch output directory, which is emptied before and after the compile. app.sax is
      // reopened only if that compile returns 0.
      if (Fcn.copyFile(restoreFiles.SabTarget.filePath(), restoreFiles.Sab.filePath(), log) == 0) {
        rmdir("../BASbackup/tmp/compile"); // clean %SEDONA_HOME%
        Fcn.mkdir("../BASbackup/tmp/compile");
        Fcn.mkdir("../BASbackup/tmp/compile/sedona");
        if (Fcn.doCompile(restoreFiles.Sab.filePath(), "../BASbackup/tmp/compile/sedona", log) == 0) {
          restoreFiles.Sax.doc = Document.open(restoreFiles.Sax.filePath());
        }
        rmdir("../BASbackup/tmp/compile"); // clean %SEDONA_HOME%
      } // copy file
    } // doc is open

    // Fix acronyms that were not synced in kit version sync compile
    syncPlatformAcronymsUsingRegex(log);

    // Get kits from app.sax for comparison with the backup kits.
    tmpKitVector = appKitVector;
    tmpKits = appKits;
    // tmpKits now lists the kits named in app.sax after the text rewrite, while appKits still
    // holds the backup's kit data for comparison.
    tmpKitVector = Fcn.getAppKitsFromSax(restoreFiles.Sax.doc);
    tmpKits = tmpKitVector.toArray(new Fcn.KitData[tmpKitVector.size()]);
    // For each backup kit with a same-named sax kit, one leading '0' is removed from both
    // checksums and written back into the sax element. For example, "0a1b2c" becomes "a1b2c". Both
    // checksums must be non-empty for charAt(0).
    for (Fcn.KitData appKit: appKits) {
      for (Fcn.KitData kdt: tmpKits) {
        if (appKit.name.equals(kdt.name)) {
          // Strip a leading zero from the checksums
          if (kdt.checksum.charAt(0) == '0') {
            kdt.checksum = kdt.checksum.substring(1, kdt.checksum.length());
            kdt.appElement.setAttribute("checksum", kdt.checksum);
          }
          if (appKit.checksum.charAt(0) == '0') {
            appKit.checksum = appKit.checksum.substring(1, appKit.checksum.length());
            appKit.appElement.setAttribute("checksum", appKit.checksum);
          }
          break;
        }
      }
    }

    // Reconciles each sax kit with the same-named target kit and backup kit. If the checksums
    // match, a newer backup version keeps the backup data, a newer target version takes the target
    // data, and equal versions keep the backup data. If the checksums differ, the backup data
    // wins. The switch only acts on compareTo results of exactly 1, -1 or 0.
    boolean allKitsMatch = true;
    for (Fcn.KitData tmpKit: tmpKits) {
      boolean kitMatches = false;
      for (Fcn.KitData kdt: targetKits) {
        if (tmpKit.name.contentEquals(kdt.name)) {
          kitMatches = true;
          for (Fcn.KitData appKit: appKits) {
            if (appKit.name.contentEquals(kdt.name)) {
              if (appKit.checksum.equals(kdt.checksum)) {
                switch (appKit.version.compareTo(kdt.version)) {
                  case 1:
                    tmpKit.checksum = appKit.checksum;
                    tmpKit.appElement.setAttribute("checksum", appKit.checksum);
                    tmpKit.version = appKit.version;
                    tmpKit.hasVersion = appKit.hasVersion;
                    tmpKit.mfsElement = appKit.mfsElement;
                    allKitsMatch = false;
                    break;

                  case -1:
                    tmpKit.checksum = kdt.checksum;
                    tmpKit.appElement.setAttribute("checksum", kdt.checksum);
                    tmpKit.version = kdt.version;
                    tmpKit.hasVersion = kdt.hasVersion;
                    tmpKit.mfsElement = kdt.mfsElement;
                    allKitsMatch = false;
                    break;

                  case 0:
                    tmpKit.checksum = appKit.checksum;
                    tmpKit.appElement.setAttribute("checksum", appKit.checksum);
                    tmpKit.version = appKit.version;
                    tmpKit.hasVersion = appKit.hasVersion;
                    tmpKit.mfsElement = appKit.mfsElement;
                }
              } else {
                tmpKit.checksum = appKit.checksum;
                tmpKit.appElement.setAttribute("checksum", appKit.checksum);
                tmpKit.version = appKit.version;
                tmpKit.hasVersion = appKit.hasVersion;
                tmpKit.mfsElement = appKit.mfsElement;
                allKitsMatch = false;
              }
            }
          } // appKit search
          break;
        }
      } // kdt search
      // A sax kit with no target kit of the same name leaves its sax data unchanged.
      if (!kitMatches) {
        allKitsMatch = false;
      }
    } // tmpKit compare

    // Update backup data from new information.
    appKitVector = tmpKitVector;
    // From here on appKits means the reconciled sax kits, and their manifests are loaded into a
    // fresh vector.
    appKits = tmpKits;

    manifestVector = new Vector<Document>();
    Fcn.getKitManifests(appKits, manifestVector, log);

    boolean appKitsChanged = false;
    Element schema = restoreFiles.Sax.doc.root.getChild("schema");

    // Check whether every app kit matches a target kit by name and version.
    for (Fcn.KitData appKit: appKits) {
      // A single app kit whose name and version are not both found among the target kits triggers
      // the save-and-prune pass below.
      boolean kitMatches = false;
      for (Fcn.KitData kdt: targetKits) {
        if (appKit.name.equals(kdt.name) && appKit.version.equals(kdt.version)) {
          kitMatches = true;
          break;
        }
      }
      if (!kitMatches) {
        appKitsChanged = true;
      }
    }

    if (appKitsChanged) {
      appKitsChanged = false;
      // Saving and reopening pushes the checksum edits to disk. The kits and manifests are then
      // reread, so the dependency check uses the manifest versions now named in the file.
      restoreFiles.Sax.doc.save();

      restoreFiles.Sax.doc = Document.open(restoreFiles.Sax.filePath());
      appKitVector = Fcn.getAppKitsFromSax(restoreFiles.Sax.doc); // updated to match doc on disk
      appKits = appKitVector.toArray(new Fcn.KitData[appKitVector.size()]);
      manifestVector = new Vector<Document>(); // want to include correct manifest versions from fixed doc
      Fcn.getKitManifests(appKits, manifestVector, log);
      schema = restoreFiles.Sax.doc.root.getChild("schema");

      // Remove kits from the sax schema whose dependencies are missing.
      for (Fcn.KitData appKit: appKits) {
        // Each manifest must have a "depends" child. Only the kit name before the first space of
        // "on" is compared; for example, "sys 1.0" is checked as "sys".
        LinkedList<Element> dependList = appKit.mfsElement.getChild("depends").getChildren();
        for (int i=0; i < dependList.size(); i++) {
          Element depend = dependList.get(i);
          String dependName = depend.getAttributeValue("on");
          String[] parts = dependName.split(" ");
          dependName = parts[0];

          boolean dependFound = false;
          for (Fcn.KitData kd: appKits) {
            if (kd.appElement != null &&
                kd.name.equals(dependName)) {
              dependFound = true;
              break;
            }
          }
          // A kit whose dependency is absent is removed from the schema and its appElement is
          // nulled. Kits checked later then treat it as missing, so removals can cascade forward
          // through the array order.
          if (dependFound == false) {
            log.write("NOTICE: Deleting " + appKit.fileName() + " from sax file: missing dependency");
            schema.removeContent(appKit.appElement);
            appKit.appElement = null;
            appKitsChanged = true;
          }
        }
      }
    }

    if (appKitsChanged) {
      // Runs only if pruning removed something, so appKits and manifests reflect the saved, pruned
      // schema.
      restoreFiles.Sax.doc.save();

      restoreFiles.Sax.doc = Document.open(restoreFiles.Sax.filePath());
      appKitVector = Fcn.getAppKitsFromSax(restoreFiles.Sax.doc); // updated to match doc on disk
      appKits = appKitVector.toArray(new Fcn.KitData[appKitVector.size()]);
      manifestVector = new Vector<Document>(); // want to include correct manifest versions from fixed doc
      Fcn.getKitManifests(appKits, manifestVector, log);
    }

    // Need to update targetKits, kits in app.sax may add new kits
    // or alter version strings for targetKits already in the vector.
    boolean targetKitsChanged = false;
    // Brings targetKitVector in line with app.sax. A same-named target entry gets the app version
    // when the checksums match but versions differ, and gets both checksum and version when the
    // checksums differ. App kits with no target entry are appended. Any of these marks the target
    // kit set as changed.
    for (Fcn.KitData appKit: appKits) {
      boolean kitMatches = false;
      for (Fcn.KitData targetKit: targetKits) {
        if (appKit.name.equals(targetKit.name)) {
          for (Fcn.KitData vecTemp: targetKitVector) {
            if (vecTemp.name.equals(targetKit.name)) {
              if (appKit.checksum.equals(targetKit.checksum)) { // Checksums match
                if (!appKit.version.equals(targetKit.version)) { // Replace old with new
                  targetKit = appKit;
                  vecTemp.version = appKit.version; // Restore version
                  targetKitsChanged = true;
                }
              } else {
                vecTemp.checksum = appKit.checksum;
                vecTemp.version = appKit.version;
                targetKit = appKit;
                targetKitsChanged = true;
              }
              kitMatches = true;
              break;
            }
          }
        }
      }

      if (!kitMatches) {
        targetKitVector.add(appKit);
        targetKitsChanged = true;
      }
    }

    // Update targetKits array from vectors.
    if (targetKitsChanged) { // Update targetKits array after modifying targetKitVector
      // The array is rebuilt from the vector because the loop above edited vector entries and may
      // have added new ones.
      targetKits = targetKitVector.toArray(new Fcn.KitData[targetKitVector.size()]);
    }

    // manifestMap maps "kit::type" names to manifest type elements.
    // componentMap maps the path of each wire sheet component to its manifest type;
    // components without a known type are removed, and links to missing
    // components or slots are dropped.
    createManifestMap();
    // The order matters: types must be indexed before components can be resolved, and components
    // before links can be checked. The save writes any removed components and links before
    // compiling.
    componentMap = new HashMap<String, Element>();
    createComponentMap(restoreFiles.Sax.doc.root.getChild("app"), "", log);
    checkLinks(log);
    restoreFiles.Sax.doc.save();

    // A successful compile leaves a sab at the Sab path, which is moved to the staging path and
    // marked uploadable. A failed compile leaves SabStage not uploadable, and doRestore then asks
    // whether to continue.
    if (Fcn.doCompile(restoreFiles.Sax.filePath(), log) == 0) {
      // Make staging version of new compiled sab file
      File src = new File(restoreFiles.Sab.filePath());
      File dst = new File(restoreFiles.SabStage.filePath());
      src.renameTo(dst);
      restoreFiles.SabStage.canUpload = true;
      
      // A new scode image is built only when the target kit set changed. An image larger than the
      // platform's scode_max is deselected and returns -1. Otherwise it is staged and selected,
      // and the temporary scode.xml is deleted afterwards.
      if (targetKitsChanged) {
        createScodeXml();
        if (Fcn.doCompile(restoreFiles.ScodeXml.filePath(), log) == 0) {
          src = new File(restoreFiles.Scode.filePath());
          long size = src.length();
          if (size > target.platform.scode_max) {
            String msg = "ERROR: Generated scode image too large for target: size=" + size +
                         " limit=" + target.platform.scode_max;
            log.write(msg);
            JOptionPane.showMessageDialog(null, msg, "ERROR", JOptionPane.ERROR_MESSAGE);
            restoreFiles.ScodeStage.canUpload = false;
            restoreFiles.ScodeStage.selected = false;
            return -1;
          }
          dst = new File(restoreFiles.ScodeStage.filePath());
          src.renameTo(dst);
          restoreFiles.ScodeStage.canUpload = true;
          restoreFiles.ScodeStage.selected = true; // Select regardless of initial state.
        } else {
          restoreFiles.ScodeStage.canUpload = false;
        }
        File vestige = new File(restoreFiles.ScodeXml.filePath());
        vestige.delete();
      }
    } // compile success

    // Returns 0 even when the sax compile failed; that outcome is signalled through SabStage's
    // upload state instead.
    return 0;
  }

  // Restore the application when the backup comes from a different platform.
  // Kits found in the backup are used; platform-specific kits come from the target.
  public static int doAppReplace(Fcn.Log log) {
    // If the target file set does not provide app.sax, create it from new sab
    if ((restoreFiles.Sax.doc.isOpen()) == false) {
      // Same bootstrap as doAppRestore: app.sax is regenerated from the backup sab when it could
      // not be opened.
      if (Fcn.copyFile(restoreFiles.SabTarget.filePath(), restoreFiles.Sab.filePath(), log) == 0) {
        rmdir("../BASbackup/tmp/compile"); // clean %SEDONA_HOME%
        Fcn.mkdir("../BASbackup/tmp/compile");
        Fcn.mkdir("../BASbackup/tmp/compile/sedona");
        if (Fcn.doCompile(restoreFiles.Sab.filePath(), "../BASbackup/tmp/compile/sedona", log) == 0) {
          restoreFiles.Sax.doc = Document.open(restoreFiles.Sax.filePath());
        }
        rmdir("../BASbackup/tmp/compile"); // clean %SEDONA_HOME%
      } // copy file
    } // doc is open

    // Fix acronyms that were not synced in kit version sync compile
    syncPlatformAcronymsUsingRegex(log);

    // Get kits from app.sax for comparison with the backup kits.
    tmpKitVector = appKitVector;
    tmpKits = appKits;
    tmpKitVector = Fcn.getAppKitsFromSax(restoreFiles.Sax.doc);
    tmpKits = tmpKitVector.toArray(new Fcn.KitData[tmpKitVector.size()]);
    // Strips one leading '0' from the checksums of same-named backup and sax kits, as in
    // doAppRestore; both checksums must be non-empty.
    for (Fcn.KitData appKit: appKits) {
      for (Fcn.KitData kdt: tmpKits) {
        if (appKit.name.equals(kdt.name)) {
          // Strip a leading zero from the checksums
          if (kdt.checksum.charAt(0) == '0') {
            kdt.checksum = kdt.checksum.substring(1, kdt.checksum.length());
            kdt.appElement.setAttribute("checksum", kdt.checksum);
          }
          if (appKit.checksum.charAt(0) == '0') {
            appKit.checksum = appKit.checksum.substring(1, appKit.checksum.length());
            appKit.appElement.setAttribute("checksum", appKit.checksum);
          }
          break;
        }
      }
    }

    // For each sax kit present on the target, a backup kit with the same name supplies checksum,
    // version and manifest, and the search stops. Before such a match, every other backup kit
    // whose name has the tested prefix and an _IO, _Web or _Platform part makes the sax kit take
    // the target kit's data. So a name match wins whenever it exists, the target data is used only
    // when there is no name match, and with neither the sax data stays.
    boolean allKitsMatch = true;
    for (Fcn.KitData tmpKit: tmpKits) {
      boolean kitMatches = false;
      for (Fcn.KitData kdt: targetKits) {
        if (tmpKit.name.contentEquals(kdt.name)) {
          kitMatches = true;
          for (Fcn.KitData appKit: appKits) {
            if (appKit.name.contentEquals(kdt.name)) {
              // Kit exists in backup
              tmpKit.checksum = appKit.checksum;
              tmpKit.appElement.setAttribute("checksum", appKit.checksum);
              tmpKit.version = appKit.version;
              tmpKit.hasVersion = appKit.hasVersion;
              tmpKit.mfsElement = appKit.mfsElement;
              allKitsMatch = false;
              break;
            } else
              if (appKit.name.contains("RenleNix") &&
                  (appKit.name.contains("_IO") || appKit.name.contains("_Web") ||
                   appKit.name.contains("_Platform"))) {
                // Platform-specific kit in backup: use the target kit data
                tmpKit.checksum = kdt.checksum;
                tmpKit.appElement.setAttribute("checksum", kdt.checksum);
                tmpKit.version = kdt.version;
                tmpKit.hasVersion = kdt.hasVersion;
                tmpKit.mfsElement = kdt.mfsElement;
                allKitsMatch = false;
              }
          }// appKit search
          break;
        }
      }// kdt search
      if (!kitMatches) {
        allKitsMatch = false;
      }
    }// tmpKit compare

    // Update backup data from new information.
    appKitVector = tmpKitVector;
    // The reconciled sax kits become appKits, and their manifests are reloaded before the version
    // check.
    appKits = tmpKits;

    manifestVector = new Vector<Document>();
    Fcn.getKitManifests(appKits, manifestVector, log);

    boolean appKitsChanged = false;
    Element schema = restoreFiles.Sax.doc.root.getChild("schema");

    // Check whether every app kit matches a target kit by name and version.
    for (Fcn.KitData appKit: appKits) {
      // Same version check and dependency pruning as doAppRestore, applied to the replaced kit
      // set.
      boolean kitMatches = false;
      for (Fcn.KitData kdt: targetKits) {
        if (appKit.name.equals(kdt.name) && appKit.version.equals(kdt.version)) {
          kitMatches = true;
          break;
        }
      }
      if (!kitMatches) {
        appKitsChanged = true;
      }
    }

    if (appKitsChanged) {
      appKitsChanged = false;
      restoreFiles.Sax.doc.save();

      restoreFiles.Sax.doc = Document.open(restoreFiles.Sax.filePath());
      appKitVector = Fcn.getAppKitsFromSax(restoreFiles.Sax.doc); // updated to match doc on disk
      appKits = appKitVector.toArray(new Fcn.KitData[appKitVector.size()]);
      manifestVector = new Vector<Document>(); // want to include correct manifest versions from fixed doc
      Fcn.getKitManifests(appKits, manifestVector, log);
      schema = restoreFiles.Sax.doc.root.getChild("schema");

      // Remove kits from the sax schema whose dependencies are missing.
      for (Fcn.KitData appKit: appKits) {
        LinkedList<Element> dependList = appKit.mfsElement.getChild("depends").getChildren();
        for (int i=0; i < dependList.size(); i++) {
          Element depend = dependList.get(i);
          String dependName = depend.getAttributeValue("on");
          String[] parts = dependName.split(" ");
          dependName = parts[0];

          boolean dependFound = false;
          for (Fcn.KitData kd: appKits) {
            if (kd.appElement != null &&
                kd.name.equals(dependName)) {
              dependFound = true;
              break;
            }
          }
          if (dependFound == false) {
            log.write("NOTICE: Deleting " + appKit.fileName() + " from sax file: missing dependency");
            schema.removeContent(appKit.appElement);
            appKit.appElement = null;
            appKitsChanged = true;
          }
        }
      }
    }

    if (appKitsChanged) {
      // Reloads kits and manifests only if pruning removed a kit from the schema.
      restoreFiles.Sax.doc.save();

      restoreFiles.Sax.doc = Document.open(restoreFiles.Sax.filePath());
      appKitVector = Fcn.getAppKitsFromSax(restoreFiles.Sax.doc); // updated to match doc on disk
      appKits = appKitVector.toArray(new Fcn.KitData[appKitVector.size()]);
      manifestVector = new Vector<Document>(); // want to include correct manifest versions from fixed doc
      Fcn.getKitManifests(appKits, manifestVector, log);
    }

    // Need to update targetKits, kits in app.sab may add new kits or kits with new versions.
    boolean targetKitsChanged = true;
    // targetKitsChanged starts true on this path, so targetKits is rebuilt every time and, after a
    // successful sax compile, scode.xml is generated and compiled even if no kit entry differs.
    for (Fcn.KitData appKit: appKits) {
      boolean kitMatches = false;
      for (Fcn.KitData targetKit: targetKits) {
        if (appKit.name.equals(targetKit.name)) {
          for (Fcn.KitData vecTemp: targetKitVector) {
            if (vecTemp.name.equals(targetKit.name)) {
              if (appKit.checksum.equals(targetKit.checksum)) { // Checksums match
                if (!appKit.version.equals(targetKit.version)) { // Replace old with new
                  targetKit = appKit;
                  vecTemp.version = appKit.version; // Restore version
                  targetKitsChanged = true;
                }
              } else {
                vecTemp.checksum = appKit.checksum;
                vecTemp.version = appKit.version;
                targetKit = appKit;
                targetKitsChanged = true;
              }
              kitMatches = true;
              break;
            }
          }
        }
      }

      if (!kitMatches) {
        targetKitVector.add(appKit);
        targetKitsChanged = true;
      }
    }

    // Update targetKits array from vectors.
    if (targetKitsChanged) { // Update targetKits array after modifying targetKitVector
      targetKits = targetKitVector.toArray(new Fcn.KitData[targetKitVector.size()]);
    }

    // manifestMap maps "kit::type" names to manifest type elements.
    // componentMap maps the path of each wire sheet component to its manifest type;
    // components without a known type are removed, and links to missing
    // components or slots are dropped.
    createManifestMap();
    // Same map-building order as doAppRestore: types first, then the component tree, then the link
    // check, then the save.
    componentMap = new HashMap<String, Element>();
    createComponentMap(restoreFiles.Sax.doc.root.getChild("app"), "", log);
    checkLinks(log);
    restoreFiles.Sax.doc.save();

    // Staging follows doAppRestore: a moved sab, an scode image checked against scode_max, and -1
    // when that image is too large.
    if (Fcn.doCompile(restoreFiles.Sax.filePath(), log) == 0) {
      // Make staging version of new compiled sab file
      File src = new File(restoreFiles.Sab.filePath());
      File dst = new File(restoreFiles.SabStage.filePath());
      src.renameTo(dst);
      restoreFiles.SabStage.canUpload = true;
      
      if (targetKitsChanged) {
        createScodeXml();
        if (Fcn.doCompile(restoreFiles.ScodeXml.filePath(), log) == 0) {
          src = new File(restoreFiles.Scode.filePath());
          long size = src.length();
          if (size > target.platform.scode_max) {
            String msg = "ERROR: Generated scode image too large for target: size=" + size +
                         " limit=" + target.platform.scode_max;
            log.write(msg);
            JOptionPane.showMessageDialog(null, msg, "ERROR", JOptionPane.ERROR_MESSAGE);
            restoreFiles.ScodeStage.canUpload = false;
            restoreFiles.ScodeStage.selected = false;
            return -1;
          }
          dst = new File(restoreFiles.ScodeStage.filePath());
          src.renameTo(dst);
          restoreFiles.ScodeStage.canUpload = true;
          restoreFiles.ScodeStage.selected = true; // Select regardless of initial state.
        } else {
          restoreFiles.ScodeStage.canUpload = false;
        }
        File vestige = new File(restoreFiles.ScodeXml.filePath());
        vestige.delete();
      }
    } // compile success

    return 0;
  }

  /**
   * Convenience wrapper that accepts a path string for Fcn.rmdir.
   */
  private static void rmdir(String path) {
    Fcn.rmdir(new File(path));
  }

  /**
   * Uses dst's path to find the element at the same position in src. It copies src's text only
   * when that element exists and has non-null text, so otherwise dst keeps its default text.
   */
  private static void mergeElement(Element src, Element dst) {
    String path = dst.getPath();
    Element srcEle = src.getElementByPath(path);
    if (srcEle != null) {
      if (srcEle.text != null) {
        dst.text = srcEle.text;
      }
    }
  }

  // Traverse the dst tree, and if a corresponding element is in the src tree,
  // copy the element text into the dst tree.
  public static void mergeElements(Element src, Element dst) {
    // Attributes are stored as Elements, so they merge by path like leaves. The target's structure
    // decides what is visited, so backup elements with no counterpart in dst are never added.
    for (Element attribute: dst.attributes) {
      mergeElement(src, attribute);
    }
    if (dst.children.size() != 0) {
      for (Element c: dst.children) {
        mergeElements(src, c);
      }
    } else {
      mergeElement(src, dst);
    }   
  }

  public static int doCfgRestore(Fcn.Log log) {
    // Starts from the platform's default config in the Config folder and overlays the backup
    // values. The result is saved under the restore file's path and reopened as its document. If
    // the default cannot be opened, nothing changes and -1 is returned.
    Document targetCfg = Document.open("../BASbackup/Config/" + target.platform.cfgFile());
    if (targetCfg.isOpen()) {
      mergeElements(restoreFiles.BasCfg.doc.root, targetCfg.root);
      targetCfg.save(restoreFiles.BasCfg.filePath());
      restoreFiles.BasCfg.doc = Document.open(restoreFiles.BasCfg.filePath());
      restoreFiles.BasCfg.canUpload = true;
    } else {
      return -1;
    }
    return 0;
  }
  
  // Add or remove web component attributes to match the target firmware version.
  public static boolean doWebcRestore(Document web_doc, Fcn.Log log) {
    // The first child's "min" attribute is the only test of which format the file is in, so the
    // root must have at least one child. For example, an older non-pi target whose file lacks
    // "min" gets ws_out=0, min=0 and max=100 on every child. Newer targets, and pi targets, have
    // all three attributes removed when they are present.
    boolean isChanged = false;
    if ((target.version.compareTo(MainAppWindow.version31) < 0) && !target.platform.isBaspi()) {
      if (web_doc.root.children.get(0).getAttribute("min") == null) {
        isChanged = true;
        log.write("Adding missing attributes to version 3.0 web component file");
        for (Element e: web_doc.root.children) {
          e.setAttribute("ws_out", "0");
          e.setAttribute("min", "0");
          e.setAttribute("max", "100");
        }
      }
    } else {
      if (web_doc.root.children.get(0).getAttribute("min") != null) {
        isChanged = true;
        log.write("Removing extra attributes from version 3.1 web component file");
        for (Element e: web_doc.root.children) {
          e.removeAttribute("ws_out");
          e.removeAttribute("min");
          e.removeAttribute("max");
        }
      }
    }
    
    // The document is saved only when attributes were added or removed, and the return value
    // reports that.
    if (isChanged) web_doc.save();
    return isChanged;
  }
  
  public static int doRestore() {

    // Clearing the upload flags first means only files prepared in this run can pass okToUpload in
    // the upload loop.
    restoreFiles.resetCanUpload();
    restoreFiles.resetUploaded();
    
    // The wire-sheet steps run only when the sab is selected. They need the target's kit list and
    // manifests; a failure in either is logged, closes the window and returns -1 before anything
    // is uploaded.
    if (restoreFiles.SabStage.selected) {
      Fcn.workingMessage = "Getting target kits";
      targetKitVector = Fcn.getTargetKits(null, null, restoreLog);
      if (targetKitVector.size() == 0) {
        String msg = "Unable to get target kits; cannot restore\n";
        msg += "Platform=" + target.platform.model +
               " Firmware revision=" + target.version.toString() +
               " Unit status=" + MainAppWindow.unitStatus.name();
        restoreLog.write(msg);
        restoreLog.close();
        JOptionPane.showMessageDialog(null, msg, "ERROR", JOptionPane.ERROR_MESSAGE);
        restoreWindow.dispose();
        return -1;
      } else {
        targetKits = targetKitVector.toArray(new Fcn.KitData[targetKitVector.size()]);

        manifestVector = new Vector<Document>();
        Fcn.workingMessage = "Getting kit manifest data";
        int ret = Fcn.getKitManifests(targetKits, manifestVector, restoreLog);
        if (ret != 0) {
          String msg = "Unable to read manifest(s) for target kit(s); cannot restore";
          restoreLog.write(msg);
          restoreLog.close();
          JOptionPane.showMessageDialog(null, msg, "ERROR", JOptionPane.ERROR_MESSAGE);
          restoreWindow.dispose();
          return -1;
        }
        manifestArray = manifestVector.toArray(new Document[manifestVector.size()]); // for diagnostic value
      }

      // restoreInit lets platform names differ only when the target name minus its last character
      // equals the backup name; that case takes the replace path.
      if (target.platform.name.equals(backup.platform.name) == false) {
        if (doAppReplace(restoreLog) != 0) {
          return -1;
        }
      } else if (doAppRestore(restoreLog) != 0) {
        return -1;
      }
    } // SabStage selected

    // The config merge result is not checked, so a missing default file just leaves BasCfg not
    // uploadable.
    if (restoreFiles.BasCfg.selected) {
      doCfgRestore(restoreLog);
    }

    // The web component file is marked uploadable whether or not doWebcRestore changed it.
    if (restoreFiles.Webc.selected) {
      doWebcRestore(restoreFiles.Webc.doc, restoreLog);
      restoreFiles.Webc.canUpload = true;
    }

    // These files need no conversion; each decides its own upload state from its flags and
    // contents.
    restoreFiles.BacServers.checkCanUpload();
    restoreFiles.Mstp.checkCanUpload();
    restoreFiles.Schedule.checkCanUpload();
    restoreFiles.Modbus.checkCanUpload();
    restoreFiles.Cloud.checkCanUpload();
    restoreFiles.Email.checkCanUpload();
    restoreFiles.Weather.checkCanUpload();
    restoreFiles.Haystack.checkCanUpload();
    restoreFiles.Dashboard.checkCanUpload();
    restoreFiles.Hostapd.checkCanUpload();
    restoreFiles.Dnsmasq.checkCanUpload();
    
    // A selected sab that did not reach an uploadable state stops everything unless the user picks
    // Yes, and then the remaining files still upload.
    if (!restoreFiles.SabStage.okToUpload() && restoreFiles.SabStage.selected) {
      String msg = "Unable to compile wire sheet\n";
      msg += "Proceed with partial restore?";
      int result = JOptionPane.showConfirmDialog(null, msg, "Alert", JOptionPane.YES_NO_OPTION);
      if (result != JOptionPane.YES_OPTION) {
        return -1;
      }
    }

    if (restoreWindow.saveRestoreFile) {
      // Optionally writes the prepared file set to a new ZIP before any upload.
      Fcn.createNewZip(restoreWindow.restorePath, restoreWindow.restoreName, restoreLog);
    }
    
    // Uploads run in list order, and only for entries whose okToUpload passes. The progress text
    // names each one.
    for (PlatformFiles.Base b: restoreFiles.list) {
      if (b.okToUpload()) {
        Fcn.workingMessage = "Uploading " + b.name;
        b.upload();
      }
    }

    return 0;
  }

  /**
   * Checks the ZIP and the connection, builds a fresh working tree and log, unpacks the backup,
   * and reads kit data. It then identifies the backup platform, rejects incompatible targets and
   * opens the dialog. Each failure shows an error and returns -1 before the dialog exists.
   */
  public static int restoreInit() {
    String msg = MainAppWindow.zipPath() + "/" + MainAppWindow.zipName();
    File f = new File(msg);
    if (f.isFile() == false) {
      JOptionPane.showMessageDialog(null, "ZIP file not found", "ERROR", JOptionPane.ERROR_MESSAGE);
      return -1;
    }
    if (MainAppWindow.unitStatus == MainAppWindow.UnitStatus.OFFLINE) {
      JOptionPane.showMessageDialog(null, "Unable to connect with BAScontrol", "ERROR", JOptionPane.ERROR_MESSAGE);
      return -1;
    }
    // checkZip returning true is treated as a problem with the archive contents.
    if (Fcn.checkZip(f)) {
      JOptionPane.showMessageDialog(null, "Please verify select ZIP file contents", "ERROR", JOptionPane.ERROR_MESSAGE);
      return -1;
    }
    
    // The temporary tree is deleted and recreated, so files left by an earlier run cannot be
    // mistaken for this backup's.
    rmdir("../BASbackup/tmp");
    Fcn.mkdir("../BASbackup/tmp");    
    Fcn.mkdir("../BASbackup/tmp/working");
    restoreLog = new Fcn.Log("../BASbackup/logs/restore");
    target = new MainAppWindow.PlatVer();
    backup = new MainAppWindow.PlatVer();
    Fcn.setBuildPath(target);

    restoreFiles = new PlatformFiles(target.platform, true);
    if (Fcn.unpackBackupFile(restoreLog) != 0) {
      msg = "Unable to unzip backup file";
      restoreLog.write(msg);
      restoreLog.close();
      JOptionPane.showMessageDialog(null, msg, "ERROR", JOptionPane.ERROR_MESSAGE);
      return -1;
    }
    // inBackup must be set for every entry before getBackupData and the platform tests below read
    // those flags.
    for (PlatformFiles.Base r : restoreFiles.list) {
      r.checkInBackup();
    }
    getBackupData(restoreLog);

    // Determine the backup platform from platform.xml, the manifest,
    // or the kit names in the backup.
    backup.platform = null;
    backup.version = new Version("0");
    // Platform detection uses the first source present: platform.xml, then the manifest, then kit
    // names. One model string is mapped to a different model lookup, and that case also deselects
    // the schedule and email restore.
    if (restoreFiles.Platform.inBackup) {
      String model = restoreFiles.Platform.doc.root.getChildText("model");
      if (model.equals("BAScontrolPI")) {
        model = "BASCPI";
        backup.platform = MainAppWindow.platforms.getFromModel("BASpi 6U/6R");
        // If backup is from BAScontrolPI, don't restore a schedule.
        restoreFiles.Schedule.selected = false;
        restoreFiles.Email.selected     = false;	// And no Email either
      } else {
        backup.platform = MainAppWindow.platforms.getFromModel(model);
      }
      backup.version = new Version(restoreFiles.Platform.doc.root.getChildText("revision"));
    } else if (restoreFiles.Manifest.inBackup) {
      // The platform attribute is split on '-', and the second part is the platform name; for
      // example, "x-NAME-y" gives "NAME". The value must contain at least one '-'.
      String platform = restoreFiles.Manifest.doc.root.getAttributeValue("platform");
      String[] parts = platform.split("-");
      String name = parts[1];
      backup.platform = MainAppWindow.platforms.getFromName(name);
    } else {
      Fcn.KitData[] kits = null;
      // Kits from kits.scode are preferred over app.sab.target. The first kit whose name has the
      // tested prefix and "IO" decides. With no scode kits and the fixed checksum, the first fixed
      // name is used. With scode kits at version3104 or earlier, the name containing "20" picks
      // one of two fixed names. Every other case uses the second '_' segment, as in "P_NAME_IO"
      // giving "NAME".
      if (restoreFiles.Scode.inBackup) {
        kits = scodeKits;
      } else if (restoreFiles.SabTarget.inBackup) {
        kits = appKits;
      }
      if (kits != null) {
        for (Fcn.KitData kd: kits) {
          if (kd.name.contains("RenleNix_") && kd.name.contains("IO")) {
            if ((scodeKits == null) && kd.checksum.equals("71eea5c5")) {
              backup.platform = MainAppWindow.platforms.getFromName("BASC20_30");
              break;
            } else if ((scodeKits != null) && (kd.version.compareTo(MainAppWindow.version3104) <= 0)) {
              // Kit version 3.1.04 or earlier: pick the 3.1 platform by model number
              if (kd.name.contains("20")) {
                backup.platform = MainAppWindow.platforms.getFromName("BASC20_31");
              } else {
                backup.platform = MainAppWindow.platforms.getFromName("BASC22_31");
              }
              break;
            } else {
              String[] parts = kd.name.split("_");
              backup.platform = MainAppWindow.platforms.getFromName(parts[1]);
              break;
            }
          }
        }
      }
    }
    // No source, or an unknown model or name from the lookup, leaves the platform null and ends
    // initialisation.
    if (backup.platform == null) {
      msg = "ERROR: Unable to determine backup platform";
      restoreLog.write(msg);
      restoreLog.close();
      JOptionPane.showMessageDialog(null, msg, "ERROR", JOptionPane.ERROR_MESSAGE);
      return -1;
    }
    // A target name equal to the backup name plus one trailing character, such as "ABCx" against
    // "ABC", is restored after a notice. Any other difference is refused, while equal names pass
    // silently.
    if (target.platform.name.substring(0, target.platform.name.length() - 1).contentEquals(backup.platform.name)) {
      msg = "Restoring " + backup.platform.model + " to " + target.platform.model;
      restoreLog.write(msg);
      JOptionPane.showMessageDialog(null, msg, "Different Platforms", JOptionPane.INFORMATION_MESSAGE);
    } else if (!target.platform.name.equals(backup.platform.name)) {
      msg = "Cannot restore " + backup.platform.model + " to " + target.platform.model;
      restoreLog.write(msg);
      restoreLog.close();
      JOptionPane.showMessageDialog(null, msg, "ERROR", JOptionPane.ERROR_MESSAGE);
      return -1;
    }

    // When the target's default config is absent, config restore is disabled by marking it not in
    // the backup and dropping its document root.
    if (restoreFiles.BasCfg.inBackup) {
      File defCfg = new File("../BASbackup/Config/" + target.platform.cfgFile());
      if (defCfg.exists() == false) {
        msg = "ERROR: Default target configuration file not found: " + target.platform.cfgFile() + "; cannot restore configuration";
        restoreLog.write(msg);

        restoreFiles.BasCfg.inBackup = false;
        restoreFiles.BasCfg.doc.root = null;
      }
    }

    // The dialog opens only after every check has passed, and the shared progress message is
    // pointed at its working label.
    restoreWindow = new CloneDialogBox();
    restoreWindow.setVisible(true);
    Fcn.messageData.message = "";
    Fcn.messageData.label = restoreWindow.LblWorking;
    Fcn.messageData.update = true;

    return 0;
  }
}
