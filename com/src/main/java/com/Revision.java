/*
 * Holds the application's revision string as one constant.
 */
package com;

public class Revision {
	public static final String revString = "2.0.34.6.2";
}
