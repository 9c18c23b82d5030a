/*
 * Cell editor that shows a duration given in minutes as hours and minutes in a SimpleTimeFormat
 * control, and returns it as an hours:minutes string.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TimeSpanCellEditor extends CellEditor{

	private SimpleTimeFormat durTime;
	/**
	 * These values are kept between calls so that a control created after a value is set starts at
	 * the stored time.
	 */
	private int hours;
	private int minutes;
	
	public TimeSpanCellEditor(Composite parent) {
		super(parent);
	}

	@Override
	protected Control createControl(Composite parent) {
	      durTime = new SimpleTimeFormat(parent, SWT.TIME | SWT.SHORT | SWT.BORDER);
	      durTime.setHours(hours);
	      durTime.setMinutes(minutes);
	      return durTime;
	}
	
	@Override
	protected Object doGetValue() {
		int hour = 0;
		int minute = 0;
		
		hour = durTime.getHours();
		minute = durTime.getMinutes();

		// The result has no zero padding: 2 hours and 5 minutes gives "2:5".
		return hour+":"+minute;
	}

	@Override
	protected void doSetFocus() {
		durTime.setFocus();
	}

	@Override
	protected void doSetValue(Object value) {
		// value is a duration in minutes
		Integer ms = Integer.valueOf((String)value);
		int msi = ms.intValue();
		
		// This splits the minute count, so "135" gives hours=2 and minutes=15; a non-numeric
		// string throws NumberFormatException in the parse above.
		hours = msi/60;
		minutes = msi%60;
		
		durTime.setHours(hours);
		durTime.setMinutes(minutes);
	}
}
