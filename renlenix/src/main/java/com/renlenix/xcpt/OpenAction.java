/*
 * Opens a connection to a Sedona device through a modal dialog prefilled with the last host and
 * data folder. It first checks that the data folder, port and host are all non-empty. It then
 * stores the host and folder as the new defaults, saves preferences, replaces the application's
 * current device connection with a new one and connects it.
 */
package com.renlenix.xcpt;

import com.renlenix.dialog.OpenConnectionDialog;
import com.renlenix.model.SedonaDeviceConnection;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

public class OpenAction extends Action {
	/**
	 * This flag is static and shared by all instances, so only the first successful open in the
	 * process sets the main form's weights.
	 */
	static boolean first = true;

	public OpenAction() {
		super();

		setText("Open Connection");

		setAccelerator(SWT.CTRL | 'O');

		setToolTipText("Open Connection");

		setImageDescriptor(ImageDescriptor.createFromFile(OpenAction.class,
				"icons/open.png"));
	}

	public void run() {
		OpenConnectionDialog openDialog = new OpenConnectionDialog(AppMain.getApp().getShell());
		openDialog.setHostname(AppMain.getApp().getIpLastInput());
		openDialog.setDfpath(AppMain.getApp().getDataFolderLastInput());
		openDialog.setBlockOnOpen(true);
		// A cancelled dialog returns without any change.
		if (openDialog.open() == Dialog.OK) {
            if (openDialog.getDfpath().equals("")) {
                MessageDialog.openInformation(AppMain.getApp().getShell(), "Error", "Please select the Sedona Data Folder!");
                return;
            }

			// An empty port or host returns silently, unlike a missing data folder, which shows a
			// message.
			if (openDialog.getPortS().equals("")) {
				return;
			}
			if (openDialog.getHostname().equals("")) {
				return;
			}

			AppMain.getApp().setIpLastInput(openDialog.getHostname());
			AppMain.getApp().addToIpList(openDialog.getHostname());
			AppMain.getApp().setDataFolderLastInput(openDialog.getDfpath());
			AppMain.getApp().savePreferences();
			// Integer.parseInt throws NumberFormatException for a non-numeric port; by then the
			// preferences have already been saved.
			AppMain.getApp().sdc = new SedonaDeviceConnection(
					AppMain.getApp(), openDialog.getDfpath(),
					openDialog.getHostname(), Integer.parseInt(openDialog
							.getPortS()), openDialog.getUser(),
					openDialog.getPass());
			AppMain.getApp().sdc.connect();

			if (first){
				AppMain.getApp().form.setWeights(new int[]{20,65,15});
				first = false;
			}
		}
	}
}
