/*
 * Loads platform definitions from an encrypted file when constructed and offers lookups by name,
 * type or model. readPlatform decrypts into a temporary file, parses it as a Document and deletes
 * the file; on an IOException it returns null and the definition list stays empty. Each "platform"
 * child of the root is passed to Def.loadFromElement, which reads fixed child tags and then forces
 * some feature flags for certain names. PlatformFiles reads the resulting Def flags to decide
 * which optional files exist.
 */
package com;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Vector;

import rdom.Document;
import rdom.Element;

public class Platforms {
	public final static String BASC20_30 = "BASC20_30";
	public final static String BASC20_31 = "BASC20_31";
	public final static String BASC20 = "BASC20";
	public final static String BASC20C = "BASC20C";
	public final static String BASC20_31T = "20_31";
	public final static String BASC22_31T = "22_31";
	public final static String BASC22_31 = "BASC22_31";
	public final static String BASC22 = "BASC22";
	public final static String BASC22C = "BASC22C";
	public final static String BASPI_OG = "BASCPI";
	public final static String BASC_OG = "BAScontrol";
	public final static String BASPI_OG_MODEL = "BAScontrolPI";

	/**
	 * The defaults hold only until loadFromElement runs. Loading overwrites every field except
	 * dashboard, dnsmasq and hostapd, which only the name checks can set; scode_max has no
	 * initializer and starts at 0.
	 */
	public class Def {
		String type = "20";
		String model = "BAScontrol20";
		String name = BASC20;
		boolean wifi = false;
		boolean client = false;
		int schedule = 0;
		boolean mstp = false;
		boolean modbus = false;
		boolean cloud = false;
		boolean weather = false;
		boolean dashboard = false;
		boolean dnsmasq = false;
		boolean hostapd = false;
		boolean email = false;
		boolean fram = false;
		boolean wallsetter = false;
		boolean haystack = false;
		boolean pb_reset = false;
		boolean rtc = false;
		boolean serial_dev = false;
		int uip = 8;
		int bip = 4;
		int aop = 4;
		int bop = 4;
		int vrt = 24;
		int uip_rtc = 4;
		int vrt_rtc = 8;
		int scode_max;

		/**
		 * A flag is true only for the exact text "1", so "true" reads as false. Integer.parseInt
		 * throws NumberFormatException on non-integer text, and that exception propagates out of
		 * the Platforms constructor.
		 */
		void loadFromElement(Element ele){
			type = ele.getChildText("type");
			model = ele.getChildText("model");
			name = ele.getChildText("name");
			wifi  = ele.getChildText("wifi").equals("1");
			client  = ele.getChildText("client").equals("1");
			schedule  = Integer.parseInt(ele.getChildText("schedule"));
			mstp  = ele.getChildText("mstp").equals("1");
			modbus  = ele.getChildText("modbus").equals("1");
			cloud  = ele.getChildText("cloud").equals("1");
			weather  = ele.getChildText("weather").equals("1");
			email  = ele.getChildText("email").equals("1");
			haystack  = ele.getChildText("haystack").equals("1");
			pb_reset  = ele.getChildText("pb_reset").equals("1");
			rtc  = ele.getChildText("rtc").equals("1");
			fram  = ele.getChildText("fram").equals("1");
			wallsetter  = ele.getChildText("wallsetter").equals("1");
			serial_dev = ele.getChildText("serial_dev").equals("1");
			uip  = Integer.parseInt(ele.getChildText("uip"));
			bip  = Integer.parseInt(ele.getChildText("bip"));
			aop  = Integer.parseInt(ele.getChildText("aop"));
			bop  = Integer.parseInt(ele.getChildText("bop"));
			vrt  = Integer.parseInt(ele.getChildText("vrt"));
			uip_rtc  = Integer.parseInt(ele.getChildText("uip_rtc"));
			vrt_rtc  = Integer.parseInt(ele.getChildText("vrt_rtc"));
			scode_max = Integer.parseInt(ele.getChildText("scode_max"));
			// dashboard is set only here, so any platform whose name is not listed keeps it false.
			if(	name.equals("BASCPIE") ||
					name.equals("BASCAO2E") ||
					name.equals("BASCMEG") ||
					name.equals("BASCIOT2") ||
					name.equals("BASCIOT") ||
					name.equals("TIE2") ||
					name.equals("TIE") ||
					name.equals("BASCBCC")) dashboard = true;
			if(	name.equals("BASCRTU38") ||
					name.equals("BASCE36") ||
					name.equals("RTU38"))  { dashboard = true; dnsmasq = true; hostapd = true; } 
		}
		/**
		 * For example, type "20" gives "bas_cfg_20.xml".
		 */
		String cfgFile() {
			return "bas_cfg_"+type+".xml";
		}
		/**
		 * Matching is exact and case-sensitive against a fixed name list; hasFram and isBASCV4
		 * work the same way.
		 */
		boolean isBaspi() {
			if(name.equals("BASCPI") ||
					name.equals("BASCPIE") ||
					name.equals("BASCAO2") ||
					name.equals("BASCAO2E") ||
					name.equals("BASCTIE") ||
					name.equals("BASCTIE2") ||
					name.equals("BASCIOT") ||
					name.equals("BASCIOT2") ||
					name.equals("BASCMEG") ||
					name.equals("BASCRTU38") ||
					name.equals("BASCE36") ||
					name.equals("RTU38") || 
					name.equals("BASCBCC")
					) 
				return true;
			return false;
		}
		boolean hasFram() {
			if(	name.equals("BASCTIE") ||
					name.equals("BASCTIE2") ||
					name.equals("BASCIOT") ||
					name.equals("BASCIOT2") ||
					name.equals("BASCMEG") ||
					name.equals("BASCRTU38") ||
					name.equals("BASCE36") ||
					name.equals("RTU38")
					) 
				return true;
			return false;
		}
		
		boolean isBASCV4(){
			if(name.equals("BASC22S") ||
					name.equals("BASC22WS") ||
					name.equals("BASC22W") ||
					name.equals("BASC22D")
					) return true;
			return false;
		}
	}
	
	/**
	 * Holds definitions in file order, and each lookup returns the first match.
	 */
	Vector <Def> def = new Vector<Def>();
	
	// decrypts the platform definition file into a temporary XML file and opens it
	private Document readPlatform()
	{
		Document doc;
		Path encPath = Paths.get("../BASbackup/plat_def.bin");
		Path xmlPath = Paths.get("temp.xml");
		
		try {
			byte [] encArray = Files.readAllBytes(encPath);
			byte [] decArray = Encrypt.decodeBlock(encArray);
			Files.write(xmlPath, decArray);
			
			doc = Document.open(xmlPath.toString());
			// The temporary file is removed right after parsing. An IOException from the delete
			// still discards the parsed document, because the catch sets doc to null.
			Files.delete(xmlPath);

		} catch(IOException e) {
			doc = null;
		}
		return doc;
	}
	
	Platforms() {
		Document doc = readPlatform();
		// With no document the list stays empty, so every lookup returns null.
		if(doc == null) return;
		Element [] platforms = doc.root.getChildArray("platform");
		for(int i = 0; i<platforms.length; i++) {
			Element plat = platforms[i];
			Def df = new Def();
			df.loadFromElement(plat);
			def.add(df);
		}
	}
	/**
	 * Returns null when no name matches, so callers must check for null.
	 */
	Def getFromName(String name){
		for(Def b: def) {
			if(b.name.equals(name)) return b;
		}
		return null;
	}
	Def getFromType(String type){
		for(Def b: def) {
			if(b.type.equals(type)) return b;
		}
		return null;
	}
	Def getFromModel(String model){
		for(Def b: def) {
			if(b.model.equals(model)) return b;
		}
		return null;
	}

}
