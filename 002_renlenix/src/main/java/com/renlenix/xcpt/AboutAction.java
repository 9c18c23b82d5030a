package com.renlenix.xcpt;

import com.renlenix.dialog.AboutSedonalEditor;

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
		AboutSedonalEditor ase = new AboutSedonalEditor(AppMain.getApp()
				.getShell());
		ase.open();
	}
}
