/*
 * Defines the New Tab menu and toolbar action, bound to Ctrl+T, with its icon loaded relative to
 * this class.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

public class NewTabAction extends Action{
	public NewTabAction(){
		super();

		setText("New Tab");

		setAccelerator(SWT.CTRL | 'T');

		setToolTipText("New Tab");
		
		setImageDescriptor(ImageDescriptor.createFromFile(
                NewTabAction.class, "icons/new_tab.png"));
	}
	
	@Override
	public void run() {

	}
}
