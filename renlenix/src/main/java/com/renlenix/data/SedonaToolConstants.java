/*
 * Fixed application settings: name, version, default folders, wiresheet grid sizes, and bit flags
 * that AddUserDialog ORs together for group permissions and provisioning.
 */
package com.renlenix.data;

public class SedonaToolConstants {
	public static final String appName = "Northwind Automation Sedona Application Editor";
	public static final String version = "2.0.2";
	/**
	 * Built once at class load from the working directory, using backslash separators.
	 */
	public static final String defaultDataFolder = System.getProperty("user.dir")+"\\nwautomation data folder\\sedona";
	public static final String defaultComponentIcon = "icons/component_type.png";
	public static final String configurationPath = "config/config.properties";
	
	public static final int lineInterval = 20;
	public static final int wiresheetWidth = 5100;
	public static final int wiresheetHeight = 5100;
	
	/**
	 * Seven distinct single bits from 1 to 64, so one group's set fits in the low seven bits of a
	 * byte.
	 */
	public static final int or = 1;
	public static final int ow = 2;
	public static final int oi = 4;
	public static final int ar = 8;
	public static final int aw = 16;
	public static final int ai = 32;
	public static final int ua = 64;

	public static final int provApp = 1;
	public static final int provKits = 2;
	public static final int provSvm = 4;
}
