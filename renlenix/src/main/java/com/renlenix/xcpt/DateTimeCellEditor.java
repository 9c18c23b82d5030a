/*
 * Table cell editor that edits a time of day with an SWT time control; the value comes in as a
 * string count of minutes and goes out as hours:minutes text.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;

/**
 * 
 * Using date time control as the cell editor
 * 
 */
public class DateTimeCellEditor extends CellEditor {

	private DateTime dateTime;
	private int style;
	private int hours, minutes;

	public DateTimeCellEditor(Composite parent) {
		super(parent);
		this.style = style;
	}

	@Override
	protected Control createControl(Composite parent) {
		dateTime = new DateTime(parent, SWT.TIME | SWT.SHORT | SWT.BORDER);
		dateTime.setHours(hours);
		dateTime.setMinutes(minutes);
		return dateTime;
	}

	@Override
	protected Object doGetValue() {
		int hour = 0, minute = 0;
		hour = dateTime.getHours();
		minute = dateTime.getMinutes();

		// Minutes are not zero-padded, so 1 hour 5 minutes gives "1:5".
		return new StringBuilder().append(hour).append(":").append(minute)
				.toString();
	}

	@Override
	protected void doSetFocus() {
		dateTime.setFocus();
	}

	@Override
	protected void doSetValue(Object value) {
		// value is a count of minutes
		Integer ms = Integer.valueOf((String) value);
		int msi = ms.intValue();
		// For example, "90" gives 1 hour and 30 minutes; a non-numeric string throws
		// NumberFormatException.
		hours = msi / 60;
		minutes = msi % 60;
		dateTime.setHours(hours);
		dateTime.setMinutes(minutes);
	}
}
