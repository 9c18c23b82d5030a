/*
 * Pastes the application's copy list into the current editor's root component at the last clicked
 * position, then opens a waiting dialog and disables itself.
 */
package com.renlenix.xcpt;

import com.renlenix.dialog.WaitingDialog;
import com.renlenix.draw.Dnd;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

import sedona.sox.SoxComponent;

public class PasteAction extends Action{

	/**
	 * This field is public and reassigned on every run, so it refers to the dialog of the latest
	 * paste.
	 */
	public WaitingDialog waitingDialog = null;
	
	public PasteAction(){
		super();

		setText("Paste");

		setAccelerator(SWT.CTRL | 'V');

		setToolTipText("Paste");
		
		setImageDescriptor(ImageDescriptor.createFromFile(
                PasteAction.class, "icons/paste.png"));
	}
	
	@Override
	public void run() {
		AppMain app = AppMain.getApp();
		List copylist = app.getCopyList();
		
		int rootId = app.ec.getRootId();
		SoxComponent parent = app.sdc.getComponentFromId(rootId);
		List<SoxComponent> cmList = new ArrayList<>(); 
		waitingDialog = new WaitingDialog(AppMain.getApp().getShell());
		// The dialog is created before this call and opened only after it returns, so the field
		// already holds it while the components are being added.
		app.sdc.addComponentList2(copylist, parent, Dnd.lastClickPos.x, Dnd.lastClickPos.y,
				true, cmList, true);

		waitingDialog.open();

		setEnabled(false);
	}
}
