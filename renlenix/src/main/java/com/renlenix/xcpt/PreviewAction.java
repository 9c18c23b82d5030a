/*
 * Defines the Preview menu and toolbar action, bound to the F6 key, with its icon loaded relative
 * to this class.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

public class PreviewAction extends Action{
	public PreviewAction(){
		super();

		setText("Preview ...");

		setAccelerator(SWT.F6);

		setToolTipText("Preview");
		
		setImageDescriptor(ImageDescriptor.createFromFile(
                PreviewAction.class, "icons/flag_blue.png"));
	}
	
	@Override
	public void run() {

	}
}
