package com.renlenix.draw;

/** a point of a route in grid cells, with fractions */
public class MyPoint {
	/**
	 * Fields are public and mutable, so a MyPoint held in two lists changes in both.
	 */
	public double x;
	public double y;

	public MyPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
