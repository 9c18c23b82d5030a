/*
 * Opens the component search dialog over the main shell, bound to Ctrl+F.
 */
package com.renlenix.xcpt;

import com.renlenix.dialog.SearchComponentDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

public class SearchAction extends Action{
	public SearchAction(){
		super();

		setText("Search");

		setAccelerator(SWT.CTRL | 'F');

		setToolTipText("Search");
		
		// The icon path is resolved relative to OpenAction, which sits in this same package.
		setImageDescriptor(ImageDescriptor.createFromFile(
                OpenAction.class,"icons/search.png"));
	}
	
	@Override
	public void run() {
		SearchComponentDialog searchDialog = new SearchComponentDialog(AppMain.getApp().getShell());
		searchDialog.open();
	}
}
