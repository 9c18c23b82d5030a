/*
 * Menu action labelled Add Folder, with its icon loaded from icons/folder.png relative to this
 * class.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * 
 * Create Folder Action
 * 
 * @see Action
 */
public class AddFolderAction extends Action {

	public AddFolderAction() {
		super();
		this.setText("Add Folder");
		this.setToolTipText("Add Folder");
		this.setImageDescriptor(ImageDescriptor.createFromFile(
				AddFolderAction.class, "icons/folder.png"));
	}

}
