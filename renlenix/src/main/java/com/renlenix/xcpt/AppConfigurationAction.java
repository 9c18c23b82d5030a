/*
 * Menu action that opens the app configuration dialog on the main shell when run; the dialog's
 * result is not examined.
 */
package com.renlenix.xcpt;

import com.renlenix.dialog.AppConfigurationDialog;

import org.eclipse.jface.action.Action;

/**
 * 
 * AppConfigurationAction.java
 */
public class AppConfigurationAction extends Action {

	public AppConfigurationAction() {
		super();
		this.setText("App Configuration");
		this.setToolTipText("App Configuration");
	}

	public void run() {
		AppConfigurationDialog appConfigDialog = new AppConfigurationDialog(
				AppMain.getApp().getShell());
		appConfigDialog.open();
	}
}
