package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

/**
 * This class implements the action for full deploying sedona application for a
 * new sedona device
 * 
 */
public class FullDeployAction extends Action {
	public FullDeployAction() {
		setText("Full Deploy ...");
		// Bound to Alt+F5, next to plain F5 used by the load-from-PC action.
		setAccelerator(SWT.ALT | SWT.F5);
		setToolTipText("Full Deploy");
		setImageDescriptor(ImageDescriptor.createFromFile(
				FullDeployAction.class, "icons/arrowUp.png"));
	}

	public void run() {

	}
}
