/*
 * Saves the application running on the connected device to a .sax file. Components not yet
 * subscribed for all four mask bits are subscribed so their state is loaded, then the user picks a
 * target file. The root is encoded to XML with the device schema and the collected links, and the
 * same components are unsubscribed afterwards. A subscribe failure ends the action before any file
 * is chosen, while a save failure shows an error but still reaches the unsubscribe.
 */
package com.renlenix.xcpt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

import sedona.Link;
import sedona.sox.SoxComponent;

/**
 * This class implements the action for saving current application in running
 * sedona device into a *.sax file for next development.
 * 
 */
public class DownloadAction extends Action {
	public DownloadAction() {
		setText("Save to PC");
		setAccelerator(SWT.F7);
		setToolTipText("Save to PC");
		setImageDescriptor(ImageDescriptor.createFromFile(DownloadAction.class,
				"icons/arrowDown.png"));
	}

	/**
	 * save the current application to *.sax
	 */
	public void run() {
		if (AppMain.getApp().sdc == null) {
			MessageDialog.openError(AppMain.getApp().getShell(), "ERROR!",
					"Please First Connect To A Sedona Device!");
			return;
		}

		List needSubscribeComponents = new ArrayList();

		SoxComponent[] comps = AppMain.getApp().sdc.getIdList().toArray(
				new SoxComponent[needSubscribeComponents.size()]);

		// Four subscription bits; a component is added only if any is missing, e.g. subscription
		// 0x3 gives 0x3 & 0xf = 0x3, not 0xf, so it is subscribed, while 0xf is skipped.
		int mask = 0xf;
		for (int i = 0; i < comps.length; i++) {
			SoxComponent comp = comps[i];
			if ((comp.subscription() & mask) != mask) {
				needSubscribeComponents.add(comp);
			}
		}

		try {
			AppMain.getApp().sdc.getC().subscribe(
					(SoxComponent[]) needSubscribeComponents
							.toArray(new SoxComponent[needSubscribeComponents
									.size()]), mask);
		} catch (Exception e2) {
			e2.printStackTrace();
			MessageDialog.openError(AppMain.getApp().getShell(), "Error",
					"Can't Update Components From Device.");
			return;
		}

		FileDialog fileDialog = new FileDialog(AppMain.getApp().getShell(),
				SWT.SAVE);
		String[] filterExtensions = new String[1];
		filterExtensions[0] = "*.sax";
		fileDialog.setFilterExtensions(filterExtensions);
		fileDialog.setFilterPath("./Contemporary Controls/apps");
		String name = fileDialog.open();
		// Cancelling here or declining the overwrite below returns before the unsubscribe at the
		// end.
		if (name == null) {
			return;
		}
		File file = new File(name);
		if (file.exists()) {
			boolean result = MessageDialog.openConfirm(AppMain.getApp()
					.getShell(), "Confirm Folder Replace",
					"This file already exists, do you want to overwrite it?");
			if (result == false)
				return;
		}

		List links = new ArrayList();
		List comList = AppMain.getApp().sdc.getIdList();
		for (int i = 0; i < comList.size(); i++) {
			Link[] lks = ((SoxComponent) (comList.get(i))).links();
			for (int j = 0; j < lks.length; j++) {
				// Only links whose source is this component are kept, so each link is taken from
				// its source component.
				if (lks[j].fromCompId == ((SoxComponent) comList.get(i)).id())
					links.add(lks[j]);
			}
		}

		try {
			AppMain.getApp().sdc.getRoot().encodeAppXml(file, false,
					AppMain.getApp().sdc.getSchema(), links);
			MessageDialog.openInformation(AppMain.getApp().getShell(), "Success",
					"The App has been Saved to the PC Successfully!");
		} catch (Exception e1) {
			e1.printStackTrace();
			MessageDialog.openError(AppMain.getApp().getShell(), "Error",
					"Can't Save The App To The PC.");
		}

		// unsubcribe
		try {
			// Undoes only the subscriptions made above, leaving components that were already fully
			// subscribed as they were.
			AppMain.getApp().sdc.getC().unsubscribe(
					(SoxComponent[]) needSubscribeComponents
							.toArray(new SoxComponent[needSubscribeComponents
									.size()]), mask);
		} catch (Exception e2) {
			e2.printStackTrace();
			MessageDialog.openError(AppMain.getApp().getShell(), "Error",
					"Can't Unsubcribe Components From Device.");
			return;
		}
	}
}
