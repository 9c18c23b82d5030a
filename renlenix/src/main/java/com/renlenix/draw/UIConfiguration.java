/*
 * Holds the wiresheet colours, the type, kit and path name lists and the splash name as plain
 * static fields with no defaults and no synchronisation; every colour stays null until it is set,
 * and each list starts empty.
 */
package com.renlenix.draw;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;

/**
 * Wiresheet settings, filled from config/config.properties by
 * AppMain.loadPreferences and written back by AppMain.savePreferences.
 */
public class UIConfiguration {
	/**
	 * Head, slot-row and text colours for components of ordinary types.
	 */
	public static Color normalHeadColor;
	public static Color normalPropertyColor;
	public static Color normalComponentTextColor;

	/**
	 * Three further head, slot-row and text colour sets, numbered 1 to 3.
	 */
	public static Color specialPropertyColor1;
	public static Color specialHeadColor1;
	public static Color specialComponentTextColor1;
	public static Color specialPropertyColor2;
	public static Color specialHeadColor2;
	public static Color specialComponentTextColor2;
	public static Color specialPropertyColor3;
	public static Color specialHeadColor3;
	public static Color specialComponentTextColor3;

	/**
	 * LinkFromFigure and LinkToFigure paint with highlightedConnectionColor when selected and
	 * standardConnectionColor otherwise; PathFigure takes the standard one only when it is not
	 * null.
	 */
	public static Color standardConnectionColor;
	public static Color highlightedConnectionColor;

	public static Color specialTypePropertyColor;
	public static Color specialTypeHeadColor;
	public static Color specialTypeComponentTextColor;

	// component type names (type.name)
	public static List specialComponentNames1 = new ArrayList();
	public static List specialComponentNames2 = new ArrayList();
	public static List specialComponentNames3 = new ArrayList();
	// type qnames
	public static List hidingComponentTypes = new ArrayList();
	// kit names
	public static List hidingKits = new ArrayList();
	// component paths
	public static List cantRenameFolders = new ArrayList();
	// type qnames
	public static List specialComponentTypes = new ArrayList();

	public static String splashName;
}
