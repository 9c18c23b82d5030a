/*
 * Defines a Report Issues menu action with matching label and tooltip, but no icon or accelerator.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;

public class ReportIssuesAction extends Action{
	public ReportIssuesAction(){
		super();

		setText("Report Issues");

		setToolTipText("Report Issues");
		

	}
	
	@Override
	public void run() {

	}
}
