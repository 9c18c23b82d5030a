/*
 * Menu action labelled Add UserLib, carrying only its text and tooltip.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;

/**
 * 
 * AddUserLibAction
 * 
 */
public class AddUserLibAction extends Action {

	public AddUserLibAction() {
		super();
		this.setText("Add UserLib");
		this.setToolTipText("Add User Lib");
	}

}
