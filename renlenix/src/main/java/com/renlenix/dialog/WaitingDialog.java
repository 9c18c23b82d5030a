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
 * Modal dialog shown while components are pasted; the paste worker writes its
 * progress into the label and closes the dialog when it is done.
 * 
 */
public class WaitingDialog extends Dialog {

	private Label text;

	public WaitingDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Please Wait");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		// The label is kept in a field so that the worker can replace its text through getText().
		text = new Label(container, SWT.NONE);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		text.setText("Pasting, please wait...");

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

	/**
	 * This is null until the dialog area is created. As an SWT widget, the label may only be
	 * changed on the UI thread.
	 */
	public Label getText() {
		return text;
	}
}
