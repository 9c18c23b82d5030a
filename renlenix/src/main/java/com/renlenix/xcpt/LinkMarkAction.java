/*
 * First step of making a connection: stores the first SoxComponent in the current device's
 * selection as the link mark, which the complete-connection action reads as its source. With no
 * component selected, the mark is left unchanged.
 */
package com.renlenix.xcpt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

import sedona.sox.SoxComponent;

/**
 * This class implements the action for plumbing a link between two selected
 * component/component-slot
 * 
 */
public class LinkMarkAction extends Action {
	public LinkMarkAction() {
		setText("Start Connection");
		setToolTipText("Start Connection");
		setImageDescriptor(ImageDescriptor.createFromFile(DeployAction.class,
				"icons/arrowRefresh.png"));
	}

	public void run() {
		AppMain app = AppMain.getApp();
		List selectedList = (ArrayList) app
				.getSdcTocurrentSelectedComponentList().get(app.sdc);
		for (int i = 0; i < selectedList.size(); i++) {
			if (selectedList.get(i) instanceof SoxComponent) {
				app.setLinkMarkComponent((SoxComponent) selectedList.get(i));
				break;
			}
		}
	}
}
