package com;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;

import rdom.BinToXml;
import rdom.Document;
import rdom.Element;

import rftp.Rftp;

import sedona.dasp.DaspSocket;
import sedona.sox.KitVersion;
import sedona.sox.SoxClient;
import sedona.sox.VersionInfo;

import sedonac.Main;
import sedona.util.Version;

/* ============================================================================
 * Supplemental classes and functions
 * ============================================================================
 */

public class Fcn {

	
	/*
	 * ------------------------------------------------------------------
	 * Simple class to contain kit data read from a kit file, a target's
	 * manifest.xml or an app's app.sab
	 */
	public static class KitData {
		public String name;
		/**
		 * The checksum is kept as text. match compares it as a string, so "0a1b" and "a1b" differ,
		 * while findFile and the static fuzzyMatch compare it as a hex number.
		 */
		public String checksum;
		public Version version;
		public boolean hasVersion;
		public Element mfsElement;
		public Element appElement;

		KitData( ) {
			name = "";
			checksum = "";
			version = new Version("0");
			hasVersion = false;
			mfsElement = null;
			appElement = null;
		}
		
		KitData(String name, String checksum, String versionString, Element eKit) {
			this.name = name;
			this.checksum = checksum;
			if (versionString == null) {
				version = new Version("0");
			}
			else {
				version = new Version(versionString);
			}
			// With hasVersion false, version holds the placeholder "0", not a real version.
			hasVersion = (versionString != null ) ? true : false;
			mfsElement = eKit;
			appElement = null;
		}
		
		/**
		 * Expects name-checksum-version.kit, e.g. "foo-1a2b-1.0.3.kit" gives foo, 1a2b and 1.0.3.
		 * Any other shape, including a name that holds a dash, yields an empty KitData with a
		 * blank name and checksum.
		 */
		private static KitData parseName (String fileName) {
			String[] parts = new String[3];
			File file = new File(fileName);
			String base = file.getName();
			if ( !base.endsWith(".kit")) {
				return new KitData();
			}
			parts = base.split("-");
			if (parts.length != 3) {
				return new KitData();
			}
			int l = parts[2].indexOf(".kit");
			parts[2] = parts[2].substring(0, l);
			return new KitData(parts[0], parts[1], parts[2], null);
		}
	

		/**
		 * Without a version, "noversion" stands in. The static fuzzyMatch recognises that suffix
		 * and then ignores the version.
		 */
		public String fileName() {
			if (hasVersion) {
				return name + "-" + checksum + "-" + version.toString() + ".kit";
			}
			else {
				return name + "-" + checksum + "-" + "noversion" + ".kit";
			}
		}
		
		/**
		 * There is one manifest name per name and checksum, whatever the version. getKitManifests
		 * uses it as its cache key.
		 */
		public String manifestName() {
			return name + "-" + checksum + ".xml";
		}
		
		/*
		 * ---------------------------------------------------
		 * These are protocol controller kits formatted as
		 * RenleNix_vvv_hhh, where the third part must match
		 * in both kits
		 */
		public boolean CCkitMatch (KitData kd) {
			if (false == name.startsWith("RenleNix")) {
				return false;
			}
			if (false == kd.name.startsWith("RenleNix")) {
				return false;
			}
			// Only the third underscore-separated part is compared, so RenleNix_a_x and
			// RenleNix_b_x match.
			String[] p1 = name.split("_");
			String[] p2 = kd.name.split("_");
			if ((p1.length == 2) || (p2.length == 2)) {
				// a name with only two parts must match whole
				return name.equals(kd.name);
			}
			return p1[2].equals(p2[2]);
		}
		/*
		 * ---------------------------------------------------
		 * This kit data is assumed to be the target, and the argument
		 * is assumed to be the kit of the app found on the PC. To be
		 * considered a match, the kits must match on the name and checksum
		 */
		public boolean match (KitData kd, boolean exactMatch) {
			// Name and checksum must be equal as text. The version counts only when exactMatch is
			// set.
			if (false == name.equals(kd.name)) {
				return false;
			}
			if (false == checksum.equals(kd.checksum)) {
				return false;
			}
			if ( exactMatch ) {
				if (version.compareTo(kd.version) != 0) {
					return false;
				}
			}
			return true;
		}
		/*
		 * ---------------------------------------------------
		 * This kit data is assumed to be the target, and the argument
		 * is a kit file name, composed of the name, checksum, and optionally version
		 */
		public boolean match (String fileName, boolean exactMatch) {
			KitData tkit = parseName(fileName);
			return match( tkit, exactMatch);
		}
		/*
		 * ---------------------------------------------------
		 * This kit data is assumed to be the target, and the argument
		 * is assumed to be the kit of the app found on the PC. Check the
		 * match accounting for the version
		 */
		public boolean exactMatch (KitData kd) {
			return match(kd, true);
		}
		/*
		 * ---------------------------------------------------
		 * This kit data is assumed to be the target, and the argument
		 * is assumed to be the kit of the app found on the PC. Check the
		 * match accounting for the version if defined in target
		 */
		public boolean fuzzyMatch (KitData kd) {
			// The target's own hasVersion decides, so a versionless target accepts any version of
			// the same kit.
			return match(kd, hasVersion);
		}
		/*
		 * ---------------------------------------------------
		 * This kit data is assumed to be the target, and the argument
		 * is a kit file name, composed of the name, checksum, and optionally version
		 */
		public boolean fuzzyMatch (String fileName) {
			KitData tkit = parseName(fileName);
			return match( tkit, hasVersion);
		}
	}

	
	/*
	 ********************************************************************
	 ********************************************************************
	 ***** Log
	 ********************************************************************
	 ********************************************************************
	 */

	public static class Log {
		public boolean 				isOpen 		= false;
		public int 					msgQty 		= 0;
		public File 				file 		= null;
		public FileOutputStream 	fos 		= null;
		/**
		 * The time uses dashes rather than colons to keep the stamp legal in a file name, e.g.
		 * "backup" becomes backup-<date>T<HH-mm-ss>.log.
		 */
		DateFormat df							= new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss"); 
		Date dateobj 							= new Date();
		
		Log(String filename) {
			filename += "-" + df.format(dateobj) + ".log";
			// If opening fails, fos stays null and isOpen false. write and close assume fos is
			// set.
			try {
				file 	= new File(filename);
				fos 	= new FileOutputStream(filename);
				isOpen 	= true;
				fos.write( "BASbackup Version 2.0.34.6.2\r\n".getBytes() );
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
			e.printStackTrace();
			}
		}

		public void close() {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		public void write( String s ) {
			try {
				// Lines end in CRLF. msgQty counts only writes that did not throw.
				fos.write(s.getBytes());
				fos.write("\r\n".getBytes());
				msgQty += 1;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * -------------------------------------------------------------------
	 * Message task thread control
	 */
	
	public static MessageTask 	messageTask;
	public static JLabel 		workingLabel;
	public static String 		workingMessage;
	/**
	 * Clearing this ends MessageTask at its next tick. Nothing shown sets it back, so a later task
	 * needs it true again.
	 */
	public static boolean 		messageRunning = true;	
	
	/**
	 * A dot is added every 6 tics of 250 ms (1.5 s), up to 6 dots. On the 7th period the text
	 * restarts.
	 */
	private static int 			messageMsPerTic = 250;
	private static int 			messageTicsPerPeriod = 4;
	private static int			messagePeriodsPerCycle = 6;
	
	/**
	 * Writers set message and label before update, because the task takes both as soon as it sees
	 * update and then clears it.
	 */
	public static class MessageData {
		boolean update = false;
		String message = "";
		JLabel label = null;
	}
	public static MessageData messageData = new MessageData();
	/*
	 * ------------------------------------------------------------------------
	 * Thread to change the working message text
	 *
	 */
	public static class MessageTask extends SwingWorker<Void,Void> {

		Log log;
		int result;
		String msg;
		
		//--------------------------------------------------------------------------
		//doInBackground
		@Override
		public Void doInBackground() {
			String currentString = "";
			int dots = 0;
			int sleepTics = 0;

			//Initial setup
			String currentMessage 	= workingMessage;
			currentString 			= currentMessage;
			JLabel currentLabel 	= workingLabel;	
			// workingLabel must be set before the task starts; this first setText has no null
			// check.
			currentLabel.setText(workingMessage);
	
			while (messageRunning) {
				// An update switches both text and label and blanks the old label.
				if (messageData.update) {
					messageData.update = false;
					if (currentLabel != null) currentLabel.setText("");
					workingMessage = messageData.message;
					currentMessage = messageData.message;
					currentString = currentMessage;
					workingLabel = messageData.label;
					currentLabel = messageData.label;
					dots = 0;
					sleepTics = 0;
				}
				// Another thread may assign workingMessage directly. That restarts the dots on the
				// same label.
				if ( !workingMessage.equals(currentMessage)) {
					currentMessage 	= workingMessage;
					currentString 	= currentMessage;
					workingLabel.setText(currentMessage);
					dots = 0;
					sleepTics = 0;
				}
				if (sleepTics++ > messageTicsPerPeriod) {
					sleepTics = 0;
					if ((++dots) > messagePeriodsPerCycle) {
						dots = 0;
						currentString = currentMessage;
					}
					else if (!(currentMessage.equals("Complete") || currentMessage.equals(""))){
						currentString += ".";
					}
				}
				if (workingLabel != null) workingLabel.setText(currentString);

				/*
				 * ------------- Sleep interval
				 */
				try {
					Thread.sleep(messageMsPerTic);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		//--------------------------------------------------------------------------
		@Override
		public void done() {
		}
		}
	
	/*
	 * -------------------------------------------------------------------------
	 * FINDFILE
	 * 		Description:
	 * 			Recursively traverse the tree rooted at [root] and return the first file
	 * 			found that matches the given file name.
	 * 
	 * 		Input:
	 * 			[root]path to root of search
	 * 			[filename]file name to search for
	 * 			[exactMatch]if false, trying to find a fuzzy match.  fuzzy match requires matching 
	 * 			only the bundle name and the checksum.  Version is ignored.
	 * 			
	 * 		Output:
	 * 			path to file found.  null if none found.
	 * 
	 *---------------------------------------------------------------------------
	 */
	public static File findFile ( File root, String filename, boolean exactMatch) {
		// listFiles gives null for a non-directory or on an I/O error, which ends this branch with
		// no match.
		File[] files = root.listFiles();
		if (files == null) {
			return null;
		}

		// The search is depth-first and the first hit wins, in listFiles order, which is
		// unspecified.
		for (File file : files) {
			if ( file.isFile()) {
				if ( exactMatch ) {
					if ( file.getName().equals(filename)) {
						return file;
					}
				}
				else {
					if ( file.getName().endsWith(".kit")) {
						String fname[] = file.getName().split("-");
						if ( fname.length == 3 ) {
							// The searched name needs a checksum part. Checksums are compared as
							// hex numbers, so "00ab" matches "AB". A checksum that is not hex
							// throws NumberFormatException.
							String mname[] = filename.split("-");
							long fcsum = Long.decode("0x" + fname[1]);
							long mcsum = Long.decode("0x" + mname[1]);
							if (  mname[0].equals(fname[0])
							   && (fcsum == mcsum))
							{
								// name and checksum match
								return file;
							}
						}
					}
				}
			}
			else if(file.isDirectory()){
				File result = findFile(file, filename, exactMatch);
				if (result != null) return result;
			}
		}
		return null;
	}
	
	
	/*
	 *  ------------------------------------------------------
	 *  Recursively delete any directory
	 */
	public static void rmdir(File folder) {
		// A plain file argument is left untouched. Failed child deletes are ignored; only the
		// folder's own failure is reported.
		if (folder.isDirectory()) {
			File[] list=folder.listFiles();
			if(list!=null) {
				for (int i=0; i<list.length; i++) {
					File tmpF=list[i];
					if(tmpF.isDirectory()) {
						rmdir(tmpF);
					}
					tmpF.delete();
				}
			}
			if (!folder.delete())System.out.println("can't delete folder : "+folder);
		}
		return;
	}
	
	
	/*
	 * -----------------------------------------------------------
	 * Checks the entries of the zip file
	 * @param nameZip
	 * @return False if the zip contains both bas_cfg.xml and platform.xml, true otherwise
	 */
	public static Boolean checkZip(File nameZip)
	{
	  ZipFile zipFile = null;
	  File file = nameZip;

	  //stream to hold the list
	  List<String> fileContent = null;

	  try
	  {
	    //the file to be opened for reading
	    zipFile = new ZipFile(file);

	    //get the zip file content
	    fileContent = zipFile
	      //convert the zip file to stream
	      .stream()
	      //get the name of the files
	      .map(ZipEntry::getName)
	      //collect all the elements of the stream into a list
	      .collect(Collectors.toList());

	    //close the zip file
	    zipFile.close();
	  }
	  catch (IOException ioException)
	  {
	    System.out.println("Error opening zip file" + ioException);
	  }
	  
	  // Only top-level entries with these exact names count. True means one is absent; an
	  // unreadable zip also gives true.
	  if (fileContent != null && fileContent.contains("bas_cfg.xml") && fileContent.contains("platform.xml"))
		  return false;
	  else
	      return true;
	}
	
	

	
	/*
	 ********************************************************************
	 ********************************************************************
	 ***** MKDIR
	 *
	 *---------------------------------------------------
	 * Description:
	 * Create the indicated directory if not already present
	 *
	 * Input:
	 *    dirName [String]name of the directory to create if not present
	 *
	 * Output:
	 *    return [boolean]true if all went well, false if did
	 *         not get created
	 ********************************************************************
	 ********************************************************************
	 */

	public static boolean mkdir (String dirName) {
		File file = new File(dirName);
		// An existing path returns true even if it is a plain file.
		if (file.exists()) return true;
		return file.mkdirs();
	}
	
	/* 
	 * --------------------------------------------------
	 * Copies a file from the source path to the destination path
	 * @param srcPath where the file currently is
	 * @param dstPath where the file should be copied to
	 * @return 0 if all went well, -1 if not
	 */
	public static int copyFile( String srcPath, String dstPath, Log log ) {
		File src 	= new File (srcPath);
	    File dst 	= new File (dstPath);
	    try {
			FileUtils.copyFile(src, dst);
		} catch (IOException e) {
			// log must not be null here.
			log.write("SYSTEM ERROR: Unable to copy " + srcPath + "-->" + dstPath);
			e.printStackTrace();
			return -1;
		}
	    return 0;
	}
	
	
	/* 
	 * --------------------------------------------------
	 * Creates a new zip with whatever files are in the BASbackup/tmp/working directory, except .stage files;
	 * fails if this directory does not exist or is empty
	 * @param zipPath The target path for the new zip
	 * @param zipFileName the name of the new zip file
	 * @return 0 if all went well, -1 if not
	 */
	public static int createNewZip( String zipPath, String zipFileName, Log log ) {

		RandomAccessFile raf = null;
		int retval = 0;

		try {
			/*
			 * ------------------------------------
			 * Check if the target folder exists
			 */
			File folder = new File("../BASbackup/tmp/working");
			if (!folder.exists()) {
				log.write("Temporary folder not found");
				return -1;
			}
			// There is no recursion. A subdirectory here makes the RandomAccessFile open fail, and
			// the method returns -1.
			String[] filenames = folder.list();
			if (filenames.length == 0) {
				log.write("Temporary folder empty");
				return -1;
			}
			/*
			 * ----------------------------------------------------
			 * Create new zip io stream and loop through filenames to store in zip
			 */
			FileOutputStream fos 	= new FileOutputStream(zipPath + "/" + zipFileName);
			ZipOutputStream zos 	= new ZipOutputStream(fos);
			
			for (String s : filenames) {
				// .stage files are left out. If nothing else remains, ZipOutputStream refuses to
				// close an empty archive and -1 results.
				if (!s.endsWith(".stage")) {
					raf = new RandomAccessFile("../BASbackup/tmp/working/" + s, "r");
					int dataSize = (int) raf.length();
					byte[] fileData = new byte[dataSize];
					raf.read(fileData);
				
					// Entries take the bare file name, so the zip is flat.
					ZipEntry ze = new ZipEntry(s);
					zos.putNextEntry(ze);
					zos.write(fileData);
					zos.closeEntry();
					raf.close();
				}
			}
			
			zos.close();
		} catch (FileNotFoundException e) {
			retval = -1;
			e.printStackTrace();
		} catch (IOException e) {
			retval = -1;
			e.printStackTrace();
		}
	    return retval;
	}

	
	
	/*
	 * ----------------------------------------------------
	 * Files can be specifically like xyz-9abc-2.0.10.kit
	 * or can be xyz-9abc-noversion.kit
	 * when using noversion, only the name and checksum
	 * of the entry must match
	 */
	static boolean fuzzyMatch(String entry, String file ) {
		// Only the file side can be versionless. e.g. entry xyz-09abc-2.0.10.kit matches file
		// xyz-9abc-noversion.kit, since 0x09abc equals 0x9abc.
		if (file.endsWith("noversion.kit")) {
			String eparts[] = entry.split("-");
			if ( eparts.length != 3 ) {
				return false;
			}
			String fparts[] = file.split("-");
			long eCsum = Long.decode("0x" + eparts[1]);
			long fcsum = Long.decode("0x" + fparts[1]);
			
			if (  eparts[0].equals(fparts[0])
			   && (eCsum == fcsum))
			{
				// name and checksum match
				return true;
			}
			return false;
		}
		// Any other file name must equal the entry exactly.
		return entry.equals(file);
	}
	
	
	
	/*
	 * ---------------------------------------------------------------------
	 * UNZIP zip_name to unzip_folder
	 *
	 * UNZIP unpacks the ZIP file into unzip_folder, creating any directories needed.
	 * @param zip_name The file name of the zip that is to be unpacked
	 * @param unzip_folder The path to the folder where the zip is to be unpacked
	 * @return Int returns 0 if successful, -1 if there are any problems
     */
	public static int unzip (String zip_name, String unzip_folder, Log log) {
		FileInputStream fis 		= null;
		FileOutputStream fos		= null;
        byte[] fileBuf 				= new byte[1024];

        /*
         * ------------------------------------
         * Open zip stream and list
         */
		try {
			fis = new FileInputStream(zip_name);
			ZipInputStream zis = new ZipInputStream(fis);
	        ZipEntry zipEntry;

	        while ((zipEntry = zis.getNextEntry()) != null) {
	                	                	
	            	String entryPath = unzip_folder + "/" + zipEntry.getName();

	            	// This is checked before the entry is written. An entry such as ../x resolves
	            	// outside unzip_folder and aborts the unpack with -1; earlier entries stay on
	            	// disk.
	            	if (!isInsideFolder(new File(unzip_folder), new File(entryPath))) {
	            		log.write("Invalid entry in ZIP file: " + zipEntry.getName());
	            		zis.close();
	            		return -1;
	            	}
	
	            	if (zipEntry.isDirectory()) {
	
	            		String dirName = unzip_folder + "/" + zipEntry.getName();
	        			File newDir = new File(dirName);
	            		if ( false == (newDir.exists() || newDir.mkdirs())) {
	                        log.write("Unable to create directory: " + dirName);
	                        zis.close();
		            		return -1;
	            		}
	            		
	            	} else {
	            		
		            	//Checking that directory exists, if not then create it
	            		int i = entryPath.lastIndexOf('/');
		            	String dirPath = entryPath.substring(0,i);
	            		File file = new File(dirPath);
	                	if (!file.exists() && !file.mkdirs()) {
	                        log.write("Unable to create directory: " + dirPath);
	                        zis.close();
		            		return -1;
	                	}
		            	
		                //Creating new output stream and writing contents of input stream to output stream
	                    file = new File(entryPath);
	                    // An existing file of the same name is overwritten.
	                    fos = new FileOutputStream(file);
	
	                    int length;
	                    // read returns -1 at the end of the current entry, not the end of the
	                    // whole archive.
	                    while ((length = zis.read(fileBuf)) > 0) {
	                            fos.write(fileBuf, 0, length);
	                    }
	                    fos.close();
	            	}

	        }
        
        zis.close();

        } catch (
        		FileNotFoundException e) {
    		log.write("ZIP file not found");
    		return -1;
		}
        catch (IOException e) {
			e.printStackTrace();
    		log.write("Error unpacking ZIP file");
			return -1;
		}
        
		return 0;
	}

	/*
	 * ----------------------------------------------------
	 * Check that the target path resolves to a location within the folder
	 */
	private static boolean isInsideFolder(File folder, File target) throws IOException {
		// Canonical paths resolve .. and symbolic links. The separator is appended so a folder
		// /a/work does not accept /a/workX.
		String base = folder.getCanonicalPath();
		String path = target.getCanonicalPath();
		return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/*
	 * ----------------------------------------------------
	 * Return a vector of kits from an app.sab document object
	 */
	public static Vector<KitData> getAppKitsFromSax( Document sax) {
		// These kits start with hasVersion false and version "0".
		Vector<KitData> kitVector = new Vector<KitData>();
		if ( false == sax.isOpen() ) {
			return kitVector;
		}
		// Assumes the document has a schema element.
		Element schema = sax.root.getChild("schema");
		LinkedList<Element> appKits = schema.getChildren();
		for (int i = 0; i < appKits.size(); i++) {
			Element kit = appKits.get(i);
			KitData kitData = new KitData( kit.getAttributeValue("name"), kit.getAttributeValue("checksum"), null, null );
			kitData.appElement = kit;
			kitVector.add(kitData);
		}
		return kitVector;
	}
	
	/*
	 * ----------------------------------------------------
	 * Unpack the selected zip file to BASbackup/tmp/working
	 * returning zero if all is well, -1 if not
	 */
	public static int unpackBackupFile(Log log ) {
		return unzip(MainAppWindow.zipPath() + "/" + MainAppWindow.zipName(), "../BASbackup/tmp/working", log);
	}

	
	/*
	 * ----------------------------------------------------
	 * GetManifest
	 * Read the zip file into an input stream.  scan for 'manifest.xml', then
	 * write the file there out to dst_file_name, returning zero if all went well, -1 if 
	 * anything bad happened.
	 */
	public static int getManifest (String kit_file_name, String dst_file_name, Log log) {

		FileInputStream fis 		= null;
		FileOutputStream fos		= null;
		// Stays -1 when no top-level manifest.xml is found, which callers treat as no manifest.
		int manifestFound			= -1;

		byte[] fileBuf 				= new byte[1024];
        
		try {
			fis = new FileInputStream(kit_file_name);
			ZipInputStream zis = new ZipInputStream(fis);
	        ZipEntry zipEntry;

	        while ((zipEntry = zis.getNextEntry()) != null) {
	        	
	        	// Only the first entry with this exact name is used. dst_file_name is overwritten.
	        	if (zipEntry.getName().equals("manifest.xml")) {
	        		
	                // Creating new output stream and writing contents of input stream to output stream
                    fos = new FileOutputStream(dst_file_name);
                    
                    int length;
                    while ((length = zis.read(fileBuf)) > 0) {
                            fos.write(fileBuf, 0, length);
                    }
                    fos.close();
                    
                    manifestFound = 0;
                    break;
	        	}

	        }
        
        zis.close();

        } catch (
        		FileNotFoundException e) {
    		log.write("ZIP file not found");
    		return -1;
		}
        catch (IOException e) {
			e.printStackTrace();
    		log.write("Error unpacking ZIP file");
			return -1;
		}
        
		return manifestFound;
	}	
	
	/*
	 * ----------------------------------------------------
	 * GetKitManifests
	 * Call getManifest to create an xml document for each of the target platform's kits.
	 */
	public static int getKitManifests ( Fcn.KitData[] kits, Vector<Document> manifests, Log log) {
		int retval = 0;
		// One temp file is reused for every kit and deleted at the end, whatever the outcome.
		String manifestName = "../BASbackup/tmp/manifest.xml";

		if ( kits == null ) return -1;
		File kitFolder = new File(MainAppWindow.KITS_FOLDER);

		for (KitData kit : kits) {
			/*
			 * ----------------------------------------------
			 * First see if the manifest xml doc already exists in vector
			 */
			Document doc = null;
			// Kits that share name and checksum share one document, keyed by manifestName.
			for (Document d : manifests) {
				if (d.docname.equals(kit.manifestName())) {
					doc = d;
					break;
				}
			}
			/*
			 * ----------------------------------------------
			 * If not found, process the kit file, if any, and add to collection if manifest.xml is present
			 */
			if (doc == null) {
				// The file lookup is exact only when the kit knows its version; otherwise name and
				// checksum decide.
				File kitFile = findFile(kitFolder, kit.fileName(), kit.hasVersion );
				if (( kitFile == null ) || ( ! kitFile.exists() ) ) {
					log.write("Unable to open kit file: " + kit.fileName() );
					// A missing kit file makes the result -1, but the loop goes on so every kit is
					// tried.
					retval = -1;
					continue;
				}
				else if ( 0 != getManifest(kitFile.getAbsolutePath(), manifestName, log)) {
					// no manifest found unpacking kit. try another
					continue;
				}
				doc = Document.open(manifestName);
				if (false == doc.isOpen()) {
					log.write("Unable to create manifest document for kit file " + kitFile.getAbsolutePath());
					retval = -1;
					continue;					
				}
				doc.docname = kit.manifestName();
				manifests.add(doc);
			}
			/*
			 * ---------------------------------------------------------------------------
			 * Now doc is in hand, kit is in hand. Add mfsElement
			 */
			kit.mfsElement = doc.root;
			// A versionless kit takes the manifest's version attribute and is treated as versioned
			// from then on.
			if ( kit.hasVersion == false ) {
				String version = doc.root.getAttributeValue("version");
				kit.version = new Version(version);
				kit.hasVersion = true;
			}
		}
		/*
		 * ----------------------------------------------
		 * Clean up
		 */
		File vestige = new File(manifestName);
		vestige.delete();
		
		return retval;
	}	
	
	
	/*
	 * ---------------------------------------------------------------------
	 * Check that each kit in the given list has a match in the Sedona bundle
	 */
	public static boolean allKitsExist( KitData[] kitList, Log log) {
		boolean retval = true;
		File kitsFolder = new File(MainAppWindow.KITS_FOLDER);
		for (KitData kit : kitList) {
			String fileName;
			boolean exactMatch;
			// Exact or fuzzy lookup is chosen by comparing with versionNull, not by hasVersion.
			if (kit.version.compareTo(MainAppWindow.versionNull) != 0 ) {
				fileName = kit.name + "-" + kit.checksum + "-" + kit.version.toString() + ".kit";
				exactMatch = true;
			}
			else {
				fileName = kit.name + "-" + kit.checksum + "-" + "noversion" + ".kit";
				exactMatch = false;
			}
			if ( findFile( kitsFolder, fileName, exactMatch ) == null) {
				log.write("Target kit " + fileName + " missing from Sedona bundle");
				// Every missing kit is logged, not only the first.
				retval = false;
			}
		}
		return retval;
	}

	/*
	 * ---------------------------------------------------------------------
	 * Read the kit list though the DASP host using SOX, doing a readVersion.  Load into a vector.
	 */
	
	public static Vector<KitData> getTargetKitsViaDasp() {
		DaspSocket daspSocket 	= null;
		SoxClient soxClient 	= null;
		KitVersion[] kitVersion 		= null;
		Vector<KitData> kits = new Vector<KitData>();
		try {
			daspSocket 	= DaspSocket.open(-1, null, 14);
			InetAddress ina = InetAddress.getByName(MainAppWindow.ipAddress());
			soxClient 	= new SoxClient(daspSocket, ina, 1876, MainAppWindow.authUser, MainAppWindow.authPassword );
			soxClient.connect();
	        try {
	        	VersionInfo versionInfo = soxClient.readVersion();
	        	kitVersion = versionInfo.kits;
				for (int i = 0; i < kitVersion.length; i++) {
					KitVersion kv = kitVersion[i];
					// toHexString gives lowercase with no leading zeros, e.g. 0x0a1b becomes
					// "a1b". That is the same form rdom checksums take after stripLeadingZeros.
					String checksum = Integer.toHexString(kv.checksum);
					checksum = checksum.toLowerCase();
					kits.add(new KitData( kv.name, checksum, kv.version.toString(), null));
				}
			} catch (Exception e) {
				/*
				 * --------------------------------------------------------------
				 * Report the error to the user
				 */
				String errMsg = "Error downloading kit versions from BAScontrol:\n";
				errMsg += e.getMessage() + "\n";
				errMsg += "Version(s) in BAScontrol scode missing from Sedona Home";
                // Read errors are shown to the user, while connection errors are only printed.
                // Either way the kits gathered so far are returned, possibly none.
                JOptionPane.showMessageDialog(null, errMsg, "ERROR", JOptionPane.ERROR_MESSAGE);
			}
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		finally {
			// Both are closed on every path, client before socket.
			if (soxClient!=null) {
				soxClient.close();
			}
			if (daspSocket!=null) {
				daspSocket.close();
			}
		}
		return kits;
	}	

	/**
	 * "00a1" becomes "a1" and "000" becomes "0". Needs a non-empty string.
	 */
	static String stripLeadingZeros(String s) {
		if (s.charAt(0) == '0') {
			if (s.length() == 1) return s;
			else return stripLeadingZeros(s.substring(1));
		}
		return s;
	}
	


	/*
	 * ---------------------------------------------------------------------
	 * Read the kit list though RDOM.  Load into a vector.
	 */
	
	public static Vector<KitData> getTargetKitsViaRdom() {
		Vector<KitData> kits = new Vector<KitData>();
		Document doc = Document.openP(MainAppWindow.ipAddressPort(), "kits");
		if (false == doc.isOpen()) return kits;
		// Needs at least one child. Only the first child decides whether versions are read; if it
		// has one, every child must.
		Element firstChild 	= doc.root.children.getFirst();
		Element ver 		= firstChild.getChild("version");
		boolean haveVersion = ver != null ? true : false;
		
		for (Element e : doc.root.children) {
			String name 		= e.getChildText("name");
			String checksum 	= e.getChildText("checksum");
			checksum = stripLeadingZeros(checksum);
			String version;
			if (haveVersion) {
				Element v = e.getChild("version");
				version = v.text;
			}
			else {
				version = null;
			}
			kits.add(new KitData( name, checksum, version, null));
		}
		return kits;
	}	
	/*
	 * ---------------------------------------------------------------------
	 * Try to open the [sys] file from rdom.  If it is present, check
	 * whether it has the [kits] list
	 */
	
	private static boolean hasRdomKits() {
		Document doc = Document.openP(MainAppWindow.ipAddressPort(), "sys");
		if (false == doc.isOpen()) return false;
		Element e = doc.root.getChild("kits");
		return e != null;		
	}
	
	/*
	 * ---------------------------------------------------------------------
	 * Read the kit list from rdom, the scode file, the SVM or the sab on target
	 */
	/**
	 * @param scode Optional scode file.  If included, scode file is unpacked (assuming it is valid)
	 * @param sab Optional app.sab file.  If included, sab file is unpacked (assuming it is valid)
	 * @return The vector containing all of the kit data unpacked, or null if none was found.
	 */
	public static Vector<KitData> getTargetKits( String scode, String sab, Log log ) {
		/*
		 * ----------------------------------------------------------------------------
		 * First preference: rdom
		 */
		if (hasRdomKits()) {
			Vector<KitData> kits = getTargetKitsViaRdom();
			// rdom kits are used only when they carry versions; otherwise the remaining sources
			// are tried.
			if (( kits.size() != 0) && kits.get(0).hasVersion) {
				return kits;
			}
		}		
		/*
		 * ---------------------------------------------------------------
		 * Get the scode file from the specified file rather than from the target attached
		 */
		if ( scode != null) {
			File file = new File(scode);
	        if ( file.exists() ) {
	        	Vector<KitData> kits = BinToKits.scode( scode );
	        	if ( kits.size() != 0 ) return kits;
	        }
		}
		/*
		 * ----------------------------------------------------------------------------
		 * Try to download kits.scode file if available on the target
		 */
		else {
			workingMessage = "Attempting to downloading kits.scode from target";
			String fullName = getTargetPath("kits.scode");
			// The download lands in a shared temp file that is deleted after parsing.
			if (Rftp.get(MainAppWindow.ipAddressPort(), "../BASbackup/tmp/working/tmp.file", fullName ) == 0) {
			    Vector<KitData> kits = BinToKits.scode( "../BASbackup/tmp/working/tmp.file" );
	            File file = new File ("../BASbackup/tmp/working/tmp.file");
    			file.delete();
        		if ( kits.size() != 0 ) return kits;
			}
		}
		/*
		 * ----------------------------------------------------------------------------
		 * Get the runtime target kit list if controller is online
		 */
		if (MainAppWindow.unitStatus == MainAppWindow.UnitStatus.ONLINE) {
			workingMessage = "Getting target kit data from SVM";
		    Vector<KitData> kits = getTargetKitsViaDasp();
			if ( kits.size() != 0 ) return kits;
		}
		/*
		 * ---------------------------------------------------------------
		 * Get the sab file from the specified file rather than from the target attached
		 */
		if ( sab != null) {
			File file = new File(sab);
	        if ( file.exists() ) {
			    Vector<KitData> kits = BinToKits.sab( sab );
        		if ( kits.size() != 0 ) return kits;
	        }
		}		
		/*
		 * ----------------------------------------------------------------------------
		 * Try to download app.sab file if available on the target
		 */
		else {
			workingMessage = "Attempting to download app.sab from target";
			String fullName = getTargetPath("app.sab");
			if (Rftp.get(MainAppWindow.ipAddressPort(), "../BASbackup/tmp/working/tmp.file", fullName ) == 0) {
			    Vector<KitData> kits = BinToKits.sab( "../BASbackup/tmp/working/tmp.file" );
	            File file = new File ("../BASbackup/tmp/working/tmp.file");
    			file.delete();
        		if ( kits.size() != 0 ) return kits;
			}
		}
		// Returns null, not an empty vector, when every source fails.
		return null;
	}	
	
	
    /*
     * -------------------------------------------------------
     * Get Binary XML Files
     * Download the _ele and _str binary xml files to BASbackup/tmp/

     * Convert to the human readable form, direct to arg-2

     * @param targetIP The target address to download from
     * @param hostXmlName The name of the platform.xml, bas_cfg.xml, or comm.xml file to create
     * @return bool The value true if the file was created, a false value if
     * there was one of any type of error
     */

    public static boolean downloadXmlFromBinaries( String targetIP, String hostXmlName ) {
        Document doc = null;
    	String eleName = "../BASbackup/tmp/tmp_ele.bin";
    	String strName = "../BASbackup/tmp/tmp_str.bin";
    	boolean success = false;
    	if ( hostXmlName == null) return false;
    	
        File file = new File(hostXmlName);
        String name = file.getName();
        // The base name before the first dot picks the binaries: bas_cfg.xml fetches
        // bas_cfg_ele.bin and bas_cfg_str.bin.
        String[] parts = name.split("\\.");
        name = parts[0];
        
        workingMessage = "Downloading configuration file elements";
        // Both are fetched by bare name, not through getTargetPath. Strings are fetched only after
        // the elements arrived.
        if (Rftp.get(targetIP, eleName, name +"_ele.bin") == 0) { 
			workingMessage = "Downloading configuration file strings";
        	if (Rftp.get(targetIP, strName, name + "_str.bin") == 0) {
        		BinToXml.binToXml(eleName, strName, hostXmlName);
        		success = true;
            }
        }
		// The temp files are removed on every path, success or not.
		file = new File (eleName);
		if (file.exists()) file.delete();
		file = new File (strName);
		if (file.exists()) file.delete();
		return success;
    }
    

	/*
	 * --------------------------------------------------------------------------
	 * Called from the Execute Worker Thread
	 */

	public static String getModel() {
		Document doc = new Document("sts", MainAppWindow.ipAddressPort());
		return doc.getText("model");
		
	}
	
	/*
	 * --------------------------------------------------------------------------
	 * GetStatus
	 */

	public static MainAppWindow.UnitStatus getUnitStatus() {
		/*
		 * -----------------------------------------------------------
		 * First try to open sts.xml.  This will tell if in recovery mode
		 * by looking at the [recovery] field.  If this is unable to open,
		 * assume offline
		 */
		Document doc = new Document("sts", MainAppWindow.ipAddressPort());
		// A missing recovery field is read as offline. Only the first character is tested.
		String s = doc.getText("recovery");
		if ( s == null) return MainAppWindow.UnitStatus.OFFLINE;
		if (s.charAt(0) == '1') return MainAppWindow.UnitStatus.RECOVERY;
		/*
		 * ------------------------------------------------------------
		 * Not in recovery mode.  Check if next_gen is defined
		 */
		doc = new Document("sys", MainAppWindow.ipAddressPort());
		// nextGen is set only when the unit is neither offline nor in recovery. getTargetPlatform
		// and setBuildPath rely on it.
		s = doc.getText("next_gen");
		MainAppWindow.nextGen = s != null;
		/*
		 * ------------------------------------------------------------
		 * Check if in ftp-only mode by checking the enable_ftp field
		 */
		doc = new Document("bas_cfg.xml", MainAppWindow.ipAddressPort());
		s = doc.getText("enable_ftp");
		// FTP-only is checked before ONLINE, so it takes precedence.
		if ((s != null) && (s.charAt(0) == '1')) return MainAppWindow.UnitStatus.FTP_ONLY;
		/*
		 * -------------------------------------------------------------------
		 * Normal mode
		 */
		return MainAppWindow.UnitStatus.ONLINE;
	}
	/*
	 * -------------------------------------------------------------------
	 * Called from the Execute Worker Thread
	 */
	public static int getTargetPlatformEmu( MainAppWindow.PlatVer unit ) {
		Version v312 = new Version("3.1.2");
		Document doc = new Document("sts", MainAppWindow.ipAddressPort());
		// Prefers release, then rev. Model and name are read from whichever document answered.
		String rev = doc.getText("release");
		if (rev == null) {
			doc = new Document("sts", MainAppWindow.ipAddressPort());
			rev = doc.getText("rev");
			if (rev == null) {
				return -1;
			}
		}
		unit.version = new Version(rev);
		String model = doc.getText("model");
		if (model == null) {
			return -1;
		}
		if (rev.equals("3.1.0")) {
			if (model.endsWith("20")) {
				unit.platform = MainAppWindow.platforms.getFromType("20_31");
			} else {
				unit.platform = MainAppWindow.platforms.getFromType("22_31");
			}
		}
		else if (rev.equals("1.0.29")) {
			unit.platform = MainAppWindow.platforms.getFromName("BASCPI");
		}
		else {
			unit.platform = MainAppWindow.platforms.getFromName(doc.getText("name"));
			// model needs at least 10 characters here. The fallback applies only to BAScontrol
			// models; otherwise platform may stay null while 0 is still returned.
			if ((unit.platform == null) && model.substring(0,10).equals("BAScontrol") ) {
				if 		( model.endsWith("22") ) {
					// Exactly 3.1.2 maps to the 22_31 type; any other version maps to BASC22.
					if ( unit.version.compareTo(v312) == 0 ) {
						unit.platform = MainAppWindow.platforms.getFromType("22_31");
					}
					else {
						unit.platform = MainAppWindow.platforms.getFromName("BASC22");
					}
				}
				else if ( model.endsWith("20") ) {
					if ( unit.version.compareTo(v312) == 0 ) {
						unit.platform = MainAppWindow.platforms.getFromType("20_31");
					}
					else {
						unit.platform = MainAppWindow.platforms.getFromName("BASC20");
					}
				}
				else if ( model.endsWith("22C")) {
					unit.platform = MainAppWindow.platforms.getFromName("BASC22C");
				}
				else if ( model.endsWith("20C")) {
					unit.platform = MainAppWindow.platforms.getFromName("BASC20C");
				}
				else {
					// Any other BAScontrol model falls back to 20_31.
					unit.platform = MainAppWindow.platforms.getFromType("20_31");
				}
				return 0;
			}
		}
		return 0;
	}

	/*
	 * -------------------------------------------------------------------
	 * Called from the Execute Worker Thread
	 */
	public static int getTargetPlatform(MainAppWindow.PlatVer unit) {
		Version v31010 = new Version("3.1.0.10");
		Version v312 = new Version("3.1.2");
		
		// nextGen must already be set by getUnitStatus.
		if (MainAppWindow.nextGen) {
			return getTargetPlatformEmu(unit);
		}
		
		Document doc = new Document("sts", MainAppWindow.ipAddressPort());
		String rev = doc.getText("rev");

		if (rev == null)
			return -1;

		if (rev.startsWith("3.0")) {
			unit.version = new Version(rev);
			unit.platform = MainAppWindow.platforms.getFromName("BASC20_30");
			return 0;
		} 
		else if (rev.endsWith("-22")) {
			int index = rev.indexOf("-22");
			rev = rev.substring(0, index);
			unit.version = new Version(rev);
			unit.platform = MainAppWindow.platforms.getFromType("22_31");
			return 0;
		} 
		else {
			unit.version = new Version(rev);
			if (unit.version.compareTo(v31010) < 0) {
				unit.platform = MainAppWindow.platforms.getFromType("20_31");
				return 0;
			}
			String model = doc.getText("model");
			if (model == null) {
				return -1;
			}
			if (rev.equals("3.1.0")) {
				if (model.endsWith("20")) {
					unit.platform = MainAppWindow.platforms.getFromType("20_31");
				} else {
					unit.platform = MainAppWindow.platforms.getFromType("22_31");
				}
			}
			else if (rev.equals("1.0.29")) unit.platform = MainAppWindow.platforms.getFromName("BASCPI");
			else {
				unit.platform = MainAppWindow.platforms.getFromName(doc.getText("name"));
				if ((unit.platform == null) && model.substring(0,10).equals("BAScontrol") ) {
					if 		( model.endsWith("22") ) {
						if ( unit.version.compareTo(v312) == 0 ) {
							unit.platform = MainAppWindow.platforms.getFromType("22_31");
						}
						else {
							unit.platform = MainAppWindow.platforms.getFromName("BASC22");
						}
					}
					else if ( model.endsWith("20") ) {
						if ( unit.version.compareTo(v312) == 0 ) {
							unit.platform = MainAppWindow.platforms.getFromType("20_31");
						}
						else {
							unit.platform = MainAppWindow.platforms.getFromName("BASC20");
						}
					}
					else if ( model.endsWith("22C")) {
						unit.platform = MainAppWindow.platforms.getFromName("BASC22C");
					}
					else if ( model.endsWith("20C")) {
						unit.platform = MainAppWindow.platforms.getFromName("BASC20C");
					}
					else {
						unit.platform = MainAppWindow.platforms.getFromType("20_31");
					}
					return 0;
				}
			}
		}
		return 0;
	}

	/*
	 * -------------------------------------------------------------------
	 * Make the buildPath.  When not next gen, this will be empty.
	 * -
	 * Called from the Execute Worker Thread
	 */
	public static void setBuildPath(MainAppWindow.PlatVer unit) {
		// The return code is ignored. With nextGen, platform must be non-null; e.g. version 3.1.2
		// gives platforms/3.1.2-<platform name>.
		getTargetPlatform(unit);
		if (MainAppWindow.nextGen) {
			MainAppWindow.buildPath = "platforms/" + unit.version.toString() + "-" + unit.platform.name;
		}
		else {
			MainAppWindow.buildPath = "";
		}
	}

	/*
	 * -------------------------------------------------------------------
	 * Create the full path for the indicated file, given the buildPath
	 */
	public static String getTargetPath ( String fileName) {
		String fullName;
		// e.g. kits.scode becomes <buildPath>/kits.scode, or stays bare when buildPath is empty.
		if ( MainAppWindow.buildPath.length() != 0) {
			fullName = MainAppWindow.buildPath + "/" + fileName;
		}
		else {
			fullName = fileName;
		}
		return fullName;
	}
	

	/*
	 * -------------------------------------------------------------------
	 * Restart the controller
	 */
	
	public static int restartController() {
		Document doc = new Document();
		Document.setReboot(doc, MainAppWindow.ipAddressPort());
		// Returns 0 when the request left no error on the document.
		return ( doc.error == null) ? 0 : -1;
	}

	/*
	 * -------------------------------------------------------------------
	 * Clear the NV Ram.  
	 */
	public static int clearFRAM() {
		Document doc = new Document();
		Document.setClrFram(doc, MainAppWindow.ipAddressPort());
		return ( doc.error == null) ? 0 : -1;
	}
	
	/*
	 * -------------------------------------------------------------------
	 * Clear the real-time clock
	 */
	public static int clearRTC() {
		Document doc = new Document();
		Document.setClrRTC(doc, MainAppWindow.ipAddressPort());
		return ( doc.error == null) ? 0 : -1;
	}
	
	/*
	 * -------------------------------------------------------------------
	 * Compile the given file with sedonac, redirecting standard output to the log
	 */
	public static int doCompile(String fileName, Log log ) {
		PrintStream sos 		= System.out;
		// The temp stream is not closed, since closing a PrintStream closes log.fos too.
		// System.out is process-wide, so other threads' output also lands in the log meanwhile.
		PrintStream sos_tmp 	= new PrintStream(log.fos);
		System.setOut(sos_tmp);
		String[] sedonac_args = new String[1];
		sedonac_args[0] = fileName;
		int retval = Main.doMain(sedonac_args);
		System.setOut(sos);
		return retval;
	}
	
	/*
	 * -------------------------------------------------------------------
	 * Compile the given file using the specified Sedona home
	 */
	public static int doCompile(String fileName, String sedonaHome, Log log ) {
		String curHome = System.getProperty("sedona.home");
		// sedona.home is process-wide. The previous value is restored afterwards, or cleared if
		// there was none.
		System.setProperty("sedona.home", sedonaHome);
		int retval = doCompile(fileName, log);
		if (curHome != null) {
			System.setProperty("sedona.home", curHome);
		}
		else {
			System.clearProperty("sedona.home");
		}
		return retval;
	}
	

	
}
