/*
 * Defines the Make Link menu and toolbar action, bound to Ctrl+L, with a link icon loaded relative
 * to this class.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

public class MakeLinkAction extends Action{
	public MakeLinkAction(){
		super();

		setText("Make Link ...");

		setAccelerator(SWT.CTRL | 'L');

		setToolTipText("Make Link");
		
		setImageDescriptor(ImageDescriptor.createFromFile(
                MakeLinkAction.class, "icons/link.png"));
	}
	
	@Override
	public void run() {

	}
}
