/*
 * Backs up a controller's files into a zip archive. backupInit runs on the Swing thread and checks
 * that the unit is online, that a zip name is set, that overwriting is confirmed and that the user
 * is authenticated; it then starts BackupTask. BackupTask prepares a temporary folder, calls
 * doBackup and cleans up afterwards. doBackup downloads the platform files, logs a warning for
 * each expected file that did not arrive, writes platform.xml when it was not downloaded, compiles
 * app.sab when every kit it needs exists, and zips the result. The static fields carry state
 * between these steps, and cleanupData resets them after each run.
 */
package com;

import java.io.File;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import rdom.Document;
import rdom.Element;
import sedona.util.Version;

public class Bfcn
{
/**
 * Stays null when neither kits.scode nor app.sab yielded any kits.
 */
public static Fcn.KitData[] targetKits;		//list of kits from controller
/**
 * Set only when app.sab was downloaded; kits parsed from it have no version.
 */
public static Fcn.KitData[] appKits;		//list of kits from app.sab
/**
 * Filled by Fcn.getKitManifests, and only when target kits were found.
 */
public static Vector<Document> manifestVector;	//list of all kits' manifest contents from target

/**
 * Built afresh by each backupInit; doBackup reads its platform feature flags and version.
 */
public static MainAppWindow.PlatVer targetPlatVer;

public enum FileType {BIN, XML, XML_BIN, XML_RAW};


	/**
	 * Empties the manifest vector before dropping it so the next backup starts with no kit data.
	 */
	private static void cleanupData()
	{
		
		targetKits = null;
		appKits = null;
		if (manifestVector != null)
		{
			manifestVector.clear();
			manifestVector = null;
		}
	}
	

	/**
	 * A missing file is only logged as a warning and does not stop the backup. The value returned
	 * is the result of Fcn.createNewZip. The feature checks read targetPlatVer rather than the
	 * parameters, so backupInit must have set it first.
	 */
	public static int doBackup(Platforms.Def platform, Version platVersion, Fcn.Log log) 
	{
		String msg;
		PlatformFiles backupFiles = new PlatformFiles(platform, false);
		
		for (PlatformFiles.Base f: backupFiles.list)
		{
			// Only files marked as present on this platform are fetched; each file's inBackup flag
			// later tells whether its download landed.
			if (!f.onPlatform)
				continue;
			
			Fcn.workingMessage = "Downloading " + f.name + " from controller";
			f.download();
		}
		
		//validate if critical files exist
		if (!backupFiles.Sab.inBackup)
		{
			msg = "WARNING: Unable to download app.sab from target";
			log.write(msg);
		}
		
		if (!backupFiles.BasCfg.inBackup)
		{
			msg = "WARNING: Unable to download bas_cfg.xml from target";
			log.write(msg);
		}
		
		if (!backupFiles.Webc.inBackup)
		{
			msg = "WARNING: Unable to download webc.xml from target";
			log.write(msg);
		}
		
		//validate if files downloaded in as appropriate
		//check scode
		if (!backupFiles.Scode.inBackup && (platVersion.compareTo(MainAppWindow.versionHasScode)) >= 0)
		{
			msg = "WARNING: Unable to download kits.scode from target";
			log.write(msg);
		}
			
		//check platformManifest
		if (!backupFiles.Manifest.inBackup && (platVersion.compareTo(MainAppWindow.versionHasManifest)) >= 0)
		{
			msg = "WARNING: Unable to download platformManifest.xml from target";
			log.write(msg);
		}
			
		//check bacServers
		if (Bfcn.targetPlatVer.platform.client)
		{
			backupFiles.BacServers.checkDownloaded(log);
		}
		
		//check mstp 
		if (Bfcn.targetPlatVer.platform.mstp)
		{
			backupFiles.Mstp.checkDownloaded(log);
		}
		
		//check schedule
		if ((Bfcn.targetPlatVer.platform.schedule != 0) && !Bfcn.targetPlatVer.version.equals(new Version("1.0.29")))
			backupFiles.Schedule.checkDownloaded(log);
			
		//check modbus
		if (Bfcn.targetPlatVer.platform.modbus)
			backupFiles.Modbus.checkDownloaded(log);
			
		//check cloud
		if (Bfcn.targetPlatVer.platform.cloud)
			backupFiles.Cloud.checkDownloaded(log);
			
		//check email
		if (Bfcn.targetPlatVer.platform.email && !Bfcn.targetPlatVer.version.equals(new Version("1.0.29")))
			backupFiles.Email.checkDownloaded(log);

		//check weather
		if (Bfcn.targetPlatVer.platform.weather)
			backupFiles.Weather.checkDownloaded(log);
			
		//check haystack
		if (Bfcn.targetPlatVer.platform.haystack)
			backupFiles.Haystack.checkDownloaded(log);
			
		//check dashboard
		if (Bfcn.targetPlatVer.platform.dashboard)
			backupFiles.Dashboard.checkDownloaded(log);
			
		//check hostapd
		if (Bfcn.targetPlatVer.platform.hostapd)
			backupFiles.Hostapd.checkDownloaded(log);
			
		//check dnsmasq
		if (Bfcn.targetPlatVer.platform.dnsmasq)
			backupFiles.Dnsmasq.checkDownloaded(log);

		
		//get target kits
		Fcn.workingMessage = "Getting kit data from controller";
		
		// A null path tells Fcn.getTargetKits that the file is absent.
		String scodePath;
		if (backupFiles.Scode.inBackup)
			scodePath = backupFiles.Scode.filePath();
		else
			scodePath = null;
		
		String sabPath;
		if (backupFiles.Sab.inBackup)
			sabPath = backupFiles.Sab.filePath();
		else
			sabPath = null;
		
		Vector<Fcn.KitData> kits = Fcn.getTargetKits(scodePath, sabPath, log);
				
		// When the list is empty, targetKits stays null, so a generated platform.xml gets an empty
		// kits element.
		if (kits.size() != 0)
		{
			targetKits = kits.toArray(new Fcn.KitData[kits.size()]);
			manifestVector = new Vector<Document>();
			Fcn.getKitManifests(targetKits, manifestVector, log);
		}
		else
		{
			msg = "Unable to get target kits";
			log.write(msg);
			targetKits = null;
		}
				

		//create backup platform.xml
		if (!backupFiles.Platform.inBackup)
		{
			// Generated only when no platform.xml was downloaded, from the model, version and
			// target kits read above.
			Fcn.workingMessage = "Saving platform data";

			Document platformXml = Document.newLocal(backupFiles.Platform.filePath());
			Element rute = new Element("platform");
			platformXml.root = rute;
			Element tmpEle;
			
			tmpEle = new Element("model",targetPlatVer.platform.model);
			rute.addContent(tmpEle);

			tmpEle = new Element("revision",targetPlatVer.version.toString());
			rute.addContent(tmpEle);
			
			
			//add target kits
			tmpEle = new Element("kits");
			rute.addContent(tmpEle);
			
			if (targetKits != null)
			{
				// rute now points at the kits element, so each kit entry nests under it; the
				// document root was already set.
				rute = tmpEle;  //reset root to kits
				for (Fcn.KitData kd: targetKits)
				{
					tmpEle =  new Element("kit");
					rute.addContent(tmpEle);
					Element name = new Element("name",kd.name);
					Element checksum = new Element("checksum",kd.checksum);
					Element version;
					// A kit whose version equals versionNull is written with version "0".
					if (kd.version.compareTo(MainAppWindow.versionNull) == 0)
						version = new Element("version","0");
						else
					version = new Element("version",kd.version.toString());
					tmpEle.addContent(name);
					tmpEle.addContent(checksum);
					tmpEle.addContent(version);
				}
			}
			
			platformXml.save();
		}
		
		if (backupFiles.Sab.inBackup)
		{
			kits = BinToKits.sab(backupFiles.Sab.filePath());
			appKits = kits.toArray(new Fcn.KitData[kits.size()]);
			
			//compile app.sab if able 
			if (appKits.length != 0)
			{
				// Compilation needs every kit listed in app.sab to be present, otherwise only a
				// log entry is made.
				if (!Fcn.allKitsExist(appKits, log))
				{
					msg = "Missing kit(s) in bundle; cannot compile app.sab-->app.sax";
					log.write(msg);
				}
				else
				{
					Fcn.workingMessage = "Compiling app.sab-->app.sax";
					// Any nonzero return from doCompile is treated as a failure and logged, and
					// the backup still continues.
					if (Fcn.doCompile(backupFiles.Sab.filePath(), log) != 0)		//compile brought back app.sab
					{
						msg = "Error compiling app.sab-->app.sax";
						log.write(msg);
					}
				}
			}
			else
			{
				msg = "Unable to read kits from app.sab; cannot compile app.sab-->app.sax";
				log.write(msg);
			}
			
			//rename app.sab to its backup target name
			File oldName = new File(backupFiles.Sab.filePath());
			File newName = new File(backupFiles.SabTarget.filePath());
			oldName.renameTo(newName);
		}
		
		//create backup zip file
		Fcn.workingMessage = "Creating backup zip";
		String zipPath = MainAppWindow.zipPath();
		String zipName = MainAppWindow.zipName();
		// done() uses this value to choose between an error dialog and a notice.
		return Fcn.createNewZip(zipPath, zipName, log);
	}
	
	
	/**
	 * Returns -1 for every refused precondition and 0 once the task has started; because the task
	 * runs asynchronously, 0 does not mean the backup succeeded.
	 */
	static public int backupInit(JLabel label)
	{
		if (MainAppWindow.unitStatus == MainAppWindow.UnitStatus.OFFLINE)
		{
			JOptionPane.showMessageDialog(null, "Unable to connect with BAScontrol", "ERROR", JOptionPane.ERROR_MESSAGE);
			return -1;
		}
		Fcn.workingLabel = label;
		
		targetPlatVer= new MainAppWindow.PlatVer();
		
		Fcn.setBuildPath(targetPlatVer);
		
		String zipName = MainAppWindow.zipName();
		if (zipName == null)
		{
			JOptionPane.showMessageDialog(null, "Backup zip file not specified", "ERROR", JOptionPane.ERROR_MESSAGE);
			return -1;
		}
		
		//confirm overwrite of existing zip file
		File file = new File(MainAppWindow.zipPath() + "/" + zipName);
		if (file.exists())
		{
			int result = JOptionPane.showConfirmDialog(null, "Zip file exists, overwrite?", "Alert", JOptionPane.YES_NO_OPTION);
			// JOptionPane defines YES_OPTION and OK_OPTION as the same value, so Yes continues and
			// No or closing the dialog cancels.
			if (result != JOptionPane.OK_OPTION)
				return -1;
		}
		
		// Without prior authentication nothing is started.
		if (MainAppWindow.isAuthenticated())
		{
			BackupTask task = new BackupTask();
			task.execute();
		}
		else 
		{
			return -1;
		}
				
		return 0;
	}	

	
	/**
	 * log and result are written in doInBackground and read in done(), which SwingWorker runs on
	 * the event thread after the background work has finished.
	 */
	public static class BackupTask extends SwingWorker<Void, Void> 
	{
		Fcn.Log log;
		int result;
		String msg;

		@Override
		public Void doInBackground() 
		{
			// Status updates stay held back until done() releases them.
			MainAppWindow.statusUpdateInhibit = true;
			log = new Fcn.Log("../BASbackup/logs/backup");

			Fcn.workingMessage = "Creating temporary folders";
			// Deleting and recreating tmp starts each run with an empty working folder.
			Fcn.rmdir(new File("../BASbackup/tmp"));
			Fcn.mkdir("../BASbackup/tmp");
			Fcn.mkdir("../BASbackup/tmp/working");
			

			result = doBackup(Bfcn.targetPlatVer.platform, Bfcn.targetPlatVer.version, log);
			
			log.close();

			Fcn.workingMessage = "Complete";

			try 
			{
				// The pause keeps "Complete" on the label for 1.5 seconds before it is cleared.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Fcn.workingMessage = "";

			//Cleanup
			Fcn.rmdir(new File("../BASbackup/tmp"));
			cleanupData();
			MainAppWindow.authenticated = false;		//force auth on every operation
			return null;
		}

		@Override
		public void done() 
		{
			// A dialog appears only when the log recorded messages; a nonzero result makes it an
			// error, otherwise a notice.
			if (log.msgQty != 0)
			{
				int msgType;
				String msgHeader;
				if (result != 0)
				{
					msgType = JOptionPane.ERROR_MESSAGE;
					msgHeader = "ERROR";
					msg = "Error messages generated.\nSee: "+log.file.getName()+ " for details";
				}
				else
				{
					msgType = JOptionPane.INFORMATION_MESSAGE;
					msgHeader = "NOTICE";
					msg = "Messages generated.\nSee: "+log.file.getName()+ " for details";
				}
				JOptionPane.showMessageDialog(null, msg, msgHeader, msgType);
			}
			
			// Restores the window state that the backup held, whatever the outcome.
			MainAppWindow.statusUpdateInhibit = false;
			MainAppWindow.activity = MainAppWindow.Activity.IDLE;
			MainAppWindow.setChildWindowFlag(false);
		}

	}
	
}
