/*
 * Menu action labelled About that opens the About dialog on the application's main shell when run.
 */
package com.renlenix.xcpt;

import com.renlenix.dialog.AboutSedonaEditor;

import org.eclipse.jface.action.Action;

/**
 * 
 * About Action
 * 
 */
public class AboutAction extends Action {

	public AboutAction() {
		super();
		this.setText("About");
		this.setToolTipText("About");
	}

	public void run() {
		AboutSedonaEditor ase = new AboutSedonaEditor(AppMain.getApp()
				.getShell());
		ase.open();
	}
}
