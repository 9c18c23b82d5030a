/*
 * Menu action labelled Add Object; it defines only its text and tooltip.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;

/**
 * 
 * Add Component Action
 * 
 */
public class AddComponentAction extends Action {

	public AddComponentAction() {
		super();
		this.setText("Add Object");
		this.setToolTipText("Add Component");
	}

}
