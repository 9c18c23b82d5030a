package com.renlenix.xcpt;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * This class is a helper to contribute drop down combo to the toolbar
 * 
 * 
 */
public class ComboContribution extends ControlContribution {
	private Combo m_combo;

	public ComboContribution(String id) {
		super(id);
	}

	/**
	 * The combo exists only after the toolbar calls createControl; getCombo returns null before
	 * that.
	 */
	protected Control createControl(Composite parent) {
		m_combo = new Combo(parent, SWT.NONE);
		// Starts with a single fixed item.
		m_combo.setItems(new String[] { "Default Sedona Data Folder" });

		return m_combo;
	}

	public Combo getCombo() {
		return m_combo;
	}
}
