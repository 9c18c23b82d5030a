package com.renlenix.xcpt;

import com.renlenix.dialog.KitManagerDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This class implements the action for invoking kit manager to verify the kits
 * consistence on current sedona device and a sedona document computer kits.
 * 
 */
public class KitManageAction extends Action {
	public KitManageAction() {
		setText("Kit Manager");
		setToolTipText("Kit Manager");
		setImageDescriptor(ImageDescriptor.createFromFile(DeployAction.class,
				"icons/modules.png"));
	}

	/**
	 * invoke the kit manager for user
	 */
	public void run() {
		// The kit manager works against a connected device; without one, an error is shown and no
		// dialog opens.
		if (AppMain.getApp().sdc == null) {
			MessageDialog.openError(AppMain.getApp().getShell(), "ERROR!",
					"Please First Connect To A Sedona Device!");
			return;
		}
		KitManagerDialog kitDialog = new KitManagerDialog(AppMain.getApp()
				.getShell());
		kitDialog.open();
	}
}
