/*
 * Undoes the last change on the current device connection, bound to Ctrl+Z; run delegates to the
 * connection's undo.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

public class UndoAction extends Action{
	public UndoAction(){
		super();

		setText("Undo");

		setAccelerator(SWT.CTRL | 'Z');

		setToolTipText("Undo");
		
		setImageDescriptor(ImageDescriptor.createFromFile(
                UndoAction.class, "icons/copy.png"));
	}
	
	@Override
	public void run() {
		AppMain.getApp().sdc.undo();		
	}
}
