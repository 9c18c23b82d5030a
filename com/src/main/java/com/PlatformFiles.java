/*
 * Tracks each file that a backup or restore moves between a target device and a local working
 * folder: how the file is transferred, and flags for whether it is on the platform, in the backup,
 * selected and uploaded. The constructor switches some transfer types in next-gen mode and turns
 * on optional files from the platform definition's flags. It then builds the list and seeds
 * inBackup from onPlatform. download fetches a file by its type, checkInBackup re-verifies the
 * local copy, and checkCanUpload and okToUpload gate upload, which pushes the local copy back over
 * Rftp. resetCanUpload and resetUploaded clear flags across the list between runs.
 */
package com;

import java.io.File;
import java.util.Vector;

import rdom.Document;

import rftp.Rftp;

public class PlatformFiles {
	/**
	 * Type selects the path in download: BIN and XML_RAW are copied byte for byte with Rftp.get,
	 * XML is opened remotely as a Document and saved locally, and XML_BIN goes through
	 * Fcn.downloadXmlFromBinaries.
	 */
	public static enum Type {BIN,XML,XML_BIN,XML_RAW};
	/**
	 * Non-static inner class, so every Base belongs to one PlatformFiles instance.
	 */
	public class Base {
		String name = "";
		Type fileType = Type.XML;
		/**
		 * fileTypeOrig keeps the type given at construction, while the PlatformFiles constructor
		 * changes only fileType in next-gen mode, so the two can differ.
		 */
		Type fileTypeOrig = Type.XML;
		/**
		 * Every local path (filePath, download, exists, checkInBackup) is built from folder plus
		 * name, so changing either moves where all of them look.
		 */
		String folder = "../BASbackup/tmp/working";
		Document doc = null;
		boolean onPlatform = false;
		boolean onPlatformOrig = false;
		boolean inBackup = false;
		boolean backedUp = false;
		boolean backedUpOrig = false;
		boolean canUpload = false;
		boolean canUploadOrig = false;
		boolean selected = false;
		boolean uploaded = false;

		Base(String n, boolean op, Type m) {
			name = n;
			onPlatform = op;
			fileType = m;
			fileTypeOrig = m;
		}
		String filePath() {
			return folder+"/"+name;
		}
		
		/**
		 * Returns 0 when the file is fetched or when it is not on the platform, and -1 otherwise.
		 * The early return for an off-platform file leaves inBackup at its earlier value.
		 */
		int download() {
			String lclPath = folder+"/"+name;
			String ipAddress = MainAppWindow.ipAddressPort();
			int err = -1;

			if(!onPlatform) return 0;
			String targetPath = Fcn.getTargetPath(name);
			// Cleared before the transfer so that every failing branch leaves it false and the
			// method returns -1.
			inBackup = false;
			switch(fileType) {
			case BIN: 
			case XML_RAW: 
				inBackup = Rftp.get(ipAddress,lclPath,targetPath)==0; 
				break;
			case XML:
				// If the remote document does not open, inBackup stays false. If it opens but the
				// save fails, the Document is still kept in doc.
				doc = Document.openP(ipAddress,name);
				if(doc.isOpen()) {
					if(doc.save(lclPath)==0) inBackup = true;
					// these documents stay open after download
					if(!(name.contentEquals("webc.xml")||name.contentEquals("bac_servers.xml")||
							name.contentEquals("mstp_cfg.xml")||name.contentEquals("schedule.xml")||
							name.contentEquals("mod_cfg.xml")))
						doc.close();
				}
				break;
			case XML_BIN:
				inBackup = Fcn.downloadXmlFromBinaries(ipAddress,lclPath);
				break;
			}
			err = inBackup ? 0 : -1;
			return err;
		}
		/**
		 * Does not check okToUpload itself, so callers must gate it. The return value is
		 * Rftp.put's code, with 0 meaning success, and uploaded mirrors it.
		 */
		int upload() {
			String fullName = Fcn.getTargetPath(name);

			int retval = Rftp.put(MainAppWindow.ipAddressPort(),filePath(),fullName);
			uploaded = (retval==0);
			return retval;
		}
		boolean exists() {
			File file = new File(folder+"/"+name);
			return file.exists();
		}
		void checkDownloaded(Fcn.Log log ) {
			if(!inBackup) {
				log.write("WARNING: Unable to download "+name+" from target");
			}
		}
		/**
		 * Only ever sets canUpload to true; resetCanUpload is what clears it.
		 */
		void checkCanUpload() {
			if(selected && exists()) 
				canUpload = true;
		}
		boolean okToUpload() {
			if(canUpload && selected && exists()) return true;
			return false;
		}
		/**
		 * Can only lower inBackup, never raise it. For example, "webc.xml" splits into two parts,
		 * so ext is "xml" and the file must open as a Document. "app.sab.stage" splits into three
		 * parts, so ext is "" and only existence is checked.
		 */
		void checkInBackup() {
			String ext = "";
			File file = new File(filePath());
			String name = file.getName();
			String [] parts = name.split("\\.");
			ext = parts.length==2 ? parts[1] : "";
			if(inBackup) {
				if(file.exists()) {
					if(ext.equals("xml")||ext.equals("sax")) {
						doc = Document.open(filePath());
						if(!doc.isOpen()) inBackup = false;
					}
				}
				else {
					inBackup = false;
				}
			}
		}
	}
	/**
	 * The second argument is the initial onPlatform: true for files every platform is treated as
	 * carrying, false for optional files that the constructor turns on from Def flags.
	 */
	Base Sab = new Base("app.sab",true,Type.BIN);
	Base BasCfg = new Base("bas_cfg.xml",true,Type.XML_BIN );
	Base Webc = new Base("webc.xml",true,Type.XML);
	Base Scode = new Base("kits.scode",true,Type.BIN);
	Base Platform = new Base("platform.xml",true,Type.BIN);
	Base Manifest = new Base("platformManifest.xml",true,Type.BIN);
	Base BacServers = new Base("bac_servers.xml",false,Type.XML);
	Base Mstp = new Base("mstp_cfg.xml",false,Type.XML);
	Base Schedule = new Base("schedule.xml",false,Type.XML);
	Base Modbus = new Base("mod_cfg.xml",false,Type.XML);
	Base ScheduleCfg = new Base("schedule_cfg.xml",false,Type.XML_RAW);
	Base Cloud = new Base("cloud_cfg.xml",false,Type.XML_RAW);
	Base Email = new Base("email_cfg.xml",false,Type.XML_RAW);
	Base Weather = new Base("weather_cfg.xml",false,Type.XML_RAW);
	Base Dashboard = new Base("dashboard.json",false,Type.XML_RAW);
	Base Hostapd = new Base("hostapd.conf",false,Type.XML_RAW);
	Base Dnsmasq = new Base("dnsmasq.conf",false,Type.XML_RAW);
	Base Haystack = new Base("haystack_tags.xml",false,Type.XML_RAW);

	/**
	 * These local-side files start off the platform; Sax is marked as in the backup by the
	 * constructor regardless.
	 */
	Base Sax = new Base("app.sax",false,Type.BIN);
	Base SabStage = new Base("app.sab.stage",false,Type.BIN);
	Base SabTarget = new Base("app.sab.target",false,Type.BIN);
	Base ScodeXml = new Base("kits.xml",false,Type.XML);
	Base ScodeStage = new Base("kits.scode.stage",false,Type.BIN);

	Vector <Base> list = new Vector <Base>();

	PlatformFiles(Platforms.Def def, boolean restore) {
		if(MainAppWindow.nextGen) {
			// next gen platforms transfer these files raw
			BasCfg.fileType = Type.XML_RAW;
			Webc.fileType = Type.XML_RAW;
			BacServers.fileType = Type.XML_RAW;
			Mstp.fileType = Type.XML_RAW;
			Modbus.fileType = Type.XML_RAW;
			Schedule.fileType = Type.XML_RAW;
			Manifest.fileType = Type.XML_RAW;
		}

		if (def.client) BacServers.onPlatform = true;
		if (def.mstp) 	Mstp.onPlatform = true;
		// Only schedule values 1 and 2 enable Schedule; any other value leaves it off. In next-gen
		// mode the rename changes both the local file and the target path.
		switch(def.schedule){
		case 1:
		case 2: 		Schedule.onPlatform = true; 
		if(MainAppWindow.nextGen) Schedule.name = "schedule_cfg.xml";
		break;
		}
		if (def.modbus) Modbus.onPlatform = true;
		if (def.cloud) 	Cloud.onPlatform = true;
		if (def.email) 	Email.onPlatform = true;
		if (def.weather) 	Weather.onPlatform = true;
		if (def.dashboard) 	Dashboard.onPlatform = true;
		if (def.hostapd) 	Hostapd.onPlatform = true;
		if (def.dnsmasq) 	Dnsmasq.onPlatform = true;
		if (def.haystack)Haystack.onPlatform = true;

		list.add(Sab);
		list.add(BasCfg);
		list.add(Webc);
		list.add(Scode);
		list.add(Platform);
		list.add(Manifest);
		list.add(BacServers);
		list.add(Mstp);
		list.add(Schedule);
		list.add(Modbus);
		list.add(Cloud);
		list.add(Email);
		list.add(Weather);
		list.add(Haystack);
		list.add(Dashboard);
		list.add(Hostapd);
		list.add(Dnsmasq);
		list.add(Sax);
		list.add(SabStage);
		list.add(SabTarget);
		list.add(ScodeStage);
		list.add(ScodeXml);

		// Each file is presumed to be in the backup exactly when it is on the platform, until
		// download or checkInBackup says otherwise.
		for(Base f : list) {
			f.inBackup = f.onPlatform;
		}

		Sax.inBackup = true;		
	}
	void resetCanUpload() {
		for(Base f : list) {
			f.canUpload = false;
		}
	}
	void resetUploaded() {
		for(Base f : list) {
			f.uploaded = false;
		}
	}
}
