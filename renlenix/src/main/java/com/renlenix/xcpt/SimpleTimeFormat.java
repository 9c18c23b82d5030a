/*
 * Lays out an hours spinner, a colon label and a minutes spinner in one row of a three-column grid
 * with no margins; the getters and setters go straight to the spinners.
 */
package com.renlenix.xcpt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * 
 * Hours and minutes of a duration; unlike the SWT date time control the hours
 * go up to 24, a full day.
 * 
 */
public class SimpleTimeFormat extends Composite {

	private Spinner hours;
	private Spinner minutes;

	public SimpleTimeFormat(Composite parent, int style) {
		// Only the BORDER bit of the caller's style reaches the composite.
		super(parent, style & SWT.BORDER);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 2;
		setLayout(layout);

		hours = new Spinner(this, SWT.NONE);
		hours.setMinimum(0);
		hours.setMaximum(24);

		Label colon = new Label(this, SWT.NONE);
		colon.setText(":");

		minutes = new Spinner(this, SWT.NONE);
		minutes.setMinimum(0);
		minutes.setMaximum(59);
	}

	public void setHours(int hour) {
		// Spinner clamps values outside its range, so setHours(30) shows 24.
		hours.setSelection(hour);
	}

	public void setMinutes(int minute) {
		minutes.setSelection(minute);
	}

	public int getHours() {
		return hours.getSelection();
	}

	public int getMinutes() {
		return minutes.getSelection();
	}
}
