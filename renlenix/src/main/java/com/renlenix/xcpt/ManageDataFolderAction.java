/*
 * Defines the menu and toolbar action for managing Sedona data folders, bound to Ctrl+D, with a
 * folder-edit icon loaded relative to this class.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

public class ManageDataFolderAction extends Action{
	public ManageDataFolderAction(){
		super();

		setText("Manage Sedona Data Folders...");

		setAccelerator(SWT.CTRL | 'D');

		setToolTipText("Manage Sedona Data Folders");
		
		setImageDescriptor(ImageDescriptor.createFromFile(
                ManageDataFolderAction.class, "icons/folder_edit.png"));
	}
	
	@Override
	public void run() {

	}
}
