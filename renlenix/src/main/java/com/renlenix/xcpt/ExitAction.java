/*
 * Exit action that logs the close and closes the main window only when saveApp returns true.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class ExitAction extends Action {
	public ExitAction() {
		setText("Exit");
		setToolTipText("Exit");
		setImageDescriptor(ImageDescriptor.createFromFile(ExitAction.class,
				"icons/exit.png"));
	}

	public void run() {
		AppMain.logger.info("Application Closed");
		boolean flag = AppMain.getApp().saveApp();
		// A false result from saveApp keeps the application open.
		if (flag == true)
			AppMain.getApp().close();
	}
}
