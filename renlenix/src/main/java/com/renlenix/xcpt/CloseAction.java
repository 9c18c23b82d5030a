/*
 * Menu action on Ctrl+F4 that closes the current device connection. If there are unsaved changes
 * it asks whether to save, and on yes it invokes the root component's save action. The connection
 * is removed whether the save succeeded, failed or was declined.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;

import sedona.Slot;
import sedona.sox.SoxClient;
import sedona.sox.SoxComponent;

/**
 * Close Action to close a device
 * 
 */
public class CloseAction extends Action {

	public CloseAction() {
		super();
		this.setText("Close");
		this.setAccelerator(SWT.CTRL | SWT.F4);
		this.setToolTipText("Close");
	}

	public void run() {
		// With no open connection there is nothing to save or close.
		if (AppMain.getApp().sdc == null)
			return;
		if (AppMain.getApp().sdc.isDirty()) {
			boolean result = MessageDialog.openQuestion(AppMain.getApp()
					.getShell(), "Save App",
					"Would you like to save your changes to the controller?");
			if (result) {
				SoxClient c = AppMain.getApp().sdc.getC();
				SoxComponent root = AppMain.getApp().sdc.getRoot();
				Slot save = root.slot("save");

				try {
					c.invoke(root, save, null);
					AppMain.logger.info("App Saved!");
					// The dirty flag is cleared only after the save invoke returns without
					// throwing.
					AppMain.getApp().sdc.setDirty(false);
					MessageDialog.openInformation(AppMain.getApp().getShell(),
							"Success", "App is Saved Successfully!");
				} catch (Exception e) {
					e.printStackTrace();
					AppMain.logger.error("App Saved Failed!");
					MessageDialog.openError(AppMain.getApp().getShell(),
							"Failed", "App Save Failed!!!");
				}
			}
		}

		AppMain.getApp().removeSedonaDevice(AppMain.getApp().sdc);
	}
}
