/*
 * Re-applies the last undone change on the current device connection, bound to Ctrl+Y; run
 * delegates to the connection's redo.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

public class RedoAction extends Action{
	public RedoAction(){
		super();

		setText("Redo");

		setAccelerator(SWT.CTRL | 'Y');

		setToolTipText("Redo");
		
		setImageDescriptor(ImageDescriptor.createFromFile(
                RedoAction.class, "icons/copy.png"));
	}
	
	@Override
	public void run() {
		AppMain.getApp().sdc.redo();		
	}
}
