/*
 * Defines the Options menu and toolbar action, with no accelerator and an icon loaded relative to
 * this class.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class OptionsAction extends Action{
	public OptionsAction(){
		super();

		setText("Options ...");

		setToolTipText("Options");
		
		setImageDescriptor(ImageDescriptor.createFromFile(
                OptionsAction.class, "icons/module.png"));
	}
	
	@Override
	public void run() {
	}
}
