/*
 * Second step of making a connection. It requires the link mark to come from the current device.
 * It takes the marked component as source and the first SoxComponent in the current selection as
 * target, and opens the link dialog only when both are set.
 */
package com.renlenix.xcpt;

import com.renlenix.dialog.LinkDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;

import sedona.sox.SoxComponent;

/**
 * This class implements the action for adding a link between two selected
 * component/component-slot
 * 
 */
public class LinkFromAction extends Action {
	public LinkFromAction() {
		setText("Complete Connection From");
		setToolTipText("Start Connection From");
		setImageDescriptor(ImageDescriptor.createFromFile(DeployAction.class,
				"icons/arrowRefresh.png"));
		setEnabled(false);
	}

	/**
	 * add a link between the latest two selected component/component-slots
	 */
	public void run() {
		LinkDialog linkDialog = new LinkDialog(AppMain.getApp().getShell());
		AppMain app = AppMain.getApp();
		// Mark and target must belong to the same device connection.
		if (app.getLinkMarkDevice() != app.getSdc()) {
			MessageDialog.openError(AppMain.getApp().getShell(), "Error",
					"Can't Connect Two Components From Different Sedona Device.");
			return;
		}

		List selectedList = (ArrayList) app.getSdcTocurrentSelectedComponentList().get(app.sdc);
		linkDialog.setFrom(app.getLinkMarkComponent());
		// Only the first SoxComponent in the selection is used as the target.
		for (int i = 0; i < selectedList.size(); i++) {
			if (selectedList.get(i) instanceof SoxComponent) {
				linkDialog.setTo((SoxComponent) selectedList.get(i));
				break;
			}
		}

		if (linkDialog.getFrom() != null && linkDialog.getTo() != null)
			linkDialog.open();

		// Text reset and disabling happen whether or not the dialog was opened.
		setText("Complete Connection From");
		setEnabled(false);
	}
}
