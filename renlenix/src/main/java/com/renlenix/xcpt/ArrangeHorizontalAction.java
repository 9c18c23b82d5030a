/*
 * Menu action labelled Arrange Objects Horizontally, bound to Ctrl+Shift+G, with its icon loaded
 * from the icons folder next to this class.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

/**
 * 
 * Arrange Horizontal Action
 * 
 */
public class ArrangeHorizontalAction extends Action {

	public ArrangeHorizontalAction() {
		super();
		this.setText("Arrange Objects Horizontally");
		this.setAccelerator(SWT.CTRL | SWT.SHIFT | 'G');
		this.setToolTipText("Arrange Objects Horizontally");
		this.setImageDescriptor(ImageDescriptor.createFromFile(
				ArrangeHorizontalAction.class, "icons/shape_align_vcenter.png"));
	}

	public void run() {

	}
}
