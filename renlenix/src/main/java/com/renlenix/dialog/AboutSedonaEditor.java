/*
 * Builds a fixed-size about box: a logo, three text labels and its own OK button, all placed at
 * absolute pixel bounds inside the dialog area, with the standard button bar left empty. The
 * constructor limits the shell to a title bar and close box. configureShell sets the title and
 * window icon, and getInitialSize fixes the 579 by 233 window that the hard-coded bounds are laid
 * out for.
 */
package com.renlenix.dialog;

import com.renlenix.data.SedonaToolConstants;
import com.renlenix.xcpt.AppMain;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class AboutSedonaEditor extends Dialog {
	/**
	 * Holds this dialog so that the OK listener's anonymous class can call close on it; it is set
	 * in the constructor.
	 */
	AboutSedonaEditor self;

	public AboutSedonaEditor(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.CLOSE | SWT.TITLE);
		self = this;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// A null layout lets the setBounds calls below decide placement; the default dialog layout
		// would otherwise position the labels itself.
		container.setLayout(null);

		Label lblLogo = new Label(container, SWT.NONE);
		lblLogo.setFont(SWTResourceManager.getFont("Arial", 13, SWT.NORMAL));
		lblLogo.setImage(SWTResourceManager.getImage(AppMain.class, "icons/logo.jpg"));
		lblLogo.setBounds(10, 21, 65, 107);

		Label lblDescription = new Label(container, SWT.NONE);
		lblDescription.setFont(SWTResourceManager.getFont("Arial", 13, SWT.NORMAL));
		lblDescription.setBounds(81, 40, 342, 30);
		lblDescription.setText("Tool to edit Sedona applications");

		Label lblVersion = new Label(container, SWT.NONE);
		lblVersion.setFont(SWTResourceManager.getFont("Arial", 13, SWT.NORMAL));
		lblVersion.setBounds(81, 87, 225, 30);
		lblVersion.setText("Version "+SedonaToolConstants.version);

		Label lblCopyright = new Label(container, SWT.NONE);
		lblCopyright.setFont(SWTResourceManager.getFont("Arial", 13, SWT.NORMAL));
		lblCopyright.setBounds(81, 124, 482, 30);
		lblCopyright.setText("Copyright (C) Northwind Automation 2014-2022");

		// This button stands in for the button bar, which createButtonsForButtonBar leaves empty;
		// selecting it closes the dialog.
		Button btnOk = new Button(container, SWT.NONE);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				self.close();
			}
		});
		btnOk.setFont(SWTResourceManager.getFont("Arial", 13, SWT.NORMAL));
		btnOk.setBounds(429, 37, 95, 31);
		btnOk.setText("OK");

		return container;
	}

	/**
	 * Adding nothing here leaves the dialog without the standard OK and Cancel buttons.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	}

	@Override
	protected Point getInitialSize() {
		return new Point(579, 233);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("About Sedona Application Editor");
		newShell.setImage(SWTResourceManager.getImage(AppMain.class, "icons/logo.jpg"));
	}

}
