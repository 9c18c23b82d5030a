/*
 * Menu action labelled Create User Lib, bound to Alt+C, with an icon from icons/composite.png; it
 * sets up only its label, shortcut and image.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

/**
 * 
 * Create User Lib Action
 * 
 */
public class CreateUserLibAction extends Action {

	public CreateUserLibAction() {
		super();
		this.setText("Create User Lib ...");
		this.setAccelerator(SWT.ALT | 'C');
		this.setToolTipText("Create User Library");
		this.setImageDescriptor(ImageDescriptor.createFromFile(
				CreateUserLibAction.class, "icons/composite.png"));
	}

}
