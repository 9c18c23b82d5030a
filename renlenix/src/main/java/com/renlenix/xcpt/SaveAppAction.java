/*
 * Saves the running app on the connected controller by invoking the root component's save slot
 * through the current Sox client. On success it logs, tells the user, clears the connection's
 * dirty flag and refreshes the device display. On any exception it prints and logs the failure and
 * shows an error dialog, leaving the dirty flag as it was.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

import sedona.sox.SoxClient;
import sedona.sox.SoxComponent;

public class SaveAppAction extends Action{
	public SaveAppAction(){
		super();
		
		setText("Save to Controller");

		setAccelerator(SWT.CTRL | 'S');

		setToolTipText("Save to Controller");
		
		setImageDescriptor(ImageDescriptor.createFromFile(
                SaveAppAction.class, "icons/save.png"));
		
	}
	
	@Override
	public void run() {
		SoxClient c = AppMain.getApp().sdc.getC();
		SoxComponent root = AppMain.getApp().sdc.getRoot();
		
		try{
			// Any exception from here down, including one from the dialog or update calls, lands
			// in the catch and is reported as a failed save.
			c.invoke(root, root.slot("save"), null);
			AppMain.logger.info("App Saved!");
            MessageDialog.openInformation(AppMain.getApp().getShell(), "Success",
                    "App was Saved Successfully!");
			AppMain.getApp().sdc.setDirty(false);
			AppMain.getApp().updateSedonaDevice(AppMain.getApp().sdc);
		}catch(Exception e){
			e.printStackTrace();
			AppMain.logger.error("App Saved Failed!");
            MessageDialog.openError(AppMain.getApp().getShell(), "Failed", "App Save Failed!!!");
		}
	}
}
