package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

/**
 * This class implements the about of looking at a *.chm help document.
 * 
 */
public class HelpAction extends Action {
	public HelpAction() {
		setText("Help");
		setAccelerator(SWT.F1);
		setToolTipText("Help");
		setImageDescriptor(ImageDescriptor.createFromFile(HelpAction.class,
				"icons/help.png"));
	}

	/**
	 * open the help document
	 */
	public void run() {
		String filePath = "help/SAE.chm";
		Runtime rn = Runtime.getRuntime();
		try {
			// The path is relative to the working directory. exec splits the command on spaces, so
			// the path must not contain one.
			String cmd = "hh.exe " + filePath;
			rn.exec(cmd);
		} catch (Exception e) {
			MessageDialog.openError(AppMain.getApp().getShell(), "Error", "Can't Open The Help.\n" + e.getMessage());
		}
	}
}
