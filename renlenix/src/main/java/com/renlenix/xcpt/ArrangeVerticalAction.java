/*
 * Menu action labelled Arrange Objects Vertically, bound to Ctrl+G, which the Shift key separates
 * from the horizontal arrange.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

/**
 * 
 * Arrange Vertical Action
 * 
 */
public class ArrangeVerticalAction extends Action {

	public ArrangeVerticalAction() {
		super();
		this.setText("Arrange Objects Vertically");
		this.setAccelerator(SWT.CTRL | 'G');
		this.setToolTipText("Arrange Objects Vertically");
		this.setImageDescriptor(ImageDescriptor.createFromFile(
				ArrangeVerticalAction.class, "icons/shape_align_hcenter.png"));
	}

	public void run() {

	}
}
