/*
 * Opens the user manager dialog over the main shell; the icon is resolved relative to PasteAction,
 * which is in this same package.
 */
package com.renlenix.xcpt;

import com.renlenix.dialog.UserManagerDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class UserManagerAction extends Action{
	
	public UserManagerAction(){
		super();

		setText("Users");

		setToolTipText("User Manager");
		
		setImageDescriptor(ImageDescriptor.createFromFile(
                PasteAction.class, "icons/user.png"));
	}
	
	@Override
	public void run() {
		UserManagerDialog umd = new UserManagerDialog(AppMain.getApp().getShell());
		umd.open();
	}
}
