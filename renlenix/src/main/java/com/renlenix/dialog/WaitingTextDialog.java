package com.renlenix.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal "please wait" dialog with a line of text and no buttons. It may be
 * created before the main window exists, with a null parent shell.
 * 
 */
public class WaitingTextDialog extends Dialog {

	public WaitingTextDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		// The label is not kept, so its text stays fixed.
		Label text = new Label(container, SWT.NONE);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		text.setText("Loading, please wait...");

		return container;
	}

	/**
	 * With no buttons, the dialog can only be closed from code.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	}

	@Override
	protected Point getInitialSize() {
		return new Point(371, 130);
	}
}
