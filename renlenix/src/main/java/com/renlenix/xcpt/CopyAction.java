/*
 * Menu action on Ctrl+C that fills the application's shared copy list with the components selected
 * on the current connection, then enables Paste.
 */
package com.renlenix.xcpt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

/**
 * Copy Action to copy a component or components
 * 
 *
 */
public class CopyAction extends Action{
	
	public CopyAction(){
		super();
		this.setText("Copy");
		this.setAccelerator(SWT.CTRL | 'C');
		this.setToolTipText("Copy");
		this.setImageDescriptor(ImageDescriptor.createFromFile(
				CopyAction.class, "icons/copy.png"));
	}
	
	public void run(){
		AppMain app = AppMain.getApp();
		List copylist = app.getCopyList();
		// The list is cleared first, so an empty selection leaves it empty while Paste keeps its
		// previous enabled state.
		copylist.clear();
		ArrayList selectedList = (ArrayList)app.getSdcTocurrentSelectedComponentList().get(app.sdc); 
		if(selectedList.size() > 0){
			copylist.addAll(selectedList);
			app.getPasteAction().setEnabled(true);
		}else {
			return;
		}
	}
}
