/*
 * Defines the Select All menu and toolbar action, bound to Ctrl+A, with its icon loaded relative
 * to this class.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

public class SelectAllAction extends Action{
	
	public SelectAllAction(){
		super();

		setText("Select All");

		setAccelerator(SWT.CTRL | 'A');

		setToolTipText("SelectAll");
		
		setImageDescriptor(ImageDescriptor.createFromFile(
                SelectAllAction.class, "icons/selectAll.png"));
	}
	
	public void run() {

	}
}
