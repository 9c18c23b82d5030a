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

public class AboutSedonalEditor extends Dialog {
	AboutSedonalEditor self;

	public AboutSedonalEditor(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.CLOSE | SWT.TITLE);
		self = this;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(null);

		Label lblNewLabel = new Label(container, SWT.NONE);
		lblNewLabel.setFont(SWTResourceManager.getFont("Arial", 13, SWT.NORMAL));
		lblNewLabel.setImage(SWTResourceManager.getImage(AppMain.class, "icons/logo.jpg"));
		lblNewLabel.setBounds(10, 21, 65, 107);

		Label lblNewLabel_1 = new Label(container, SWT.NONE);
		lblNewLabel_1.setFont(SWTResourceManager.getFont("Arial", 13, SWT.NORMAL));
		lblNewLabel_1.setBounds(81, 40, 342, 30);
		lblNewLabel_1.setText("Tool to edit Sedona applications");

		Label lblNewLabel_2 = new Label(container, SWT.NONE);
		lblNewLabel_2.setFont(SWTResourceManager.getFont("Arial", 13, SWT.NORMAL));
		lblNewLabel_2.setBounds(81, 87, 225, 30);
		lblNewLabel_2.setText("Version "+SedonaToolConstants.version);

		Label lblNewLabel_3 = new Label(container, SWT.NONE);
		lblNewLabel_3.setFont(SWTResourceManager.getFont("Arial", 13, SWT.NORMAL));
		lblNewLabel_3.setBounds(81, 124, 482, 30);
		lblNewLabel_3.setText("Copyright (C) Northwind Automation 2014-2022");

		Button btnNewButton = new Button(container, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				self.close();
			}
		});
		btnNewButton.setFont(SWTResourceManager.getFont("Arial", 13, SWT.NORMAL));
		btnNewButton.setBounds(429, 37, 95, 31);
		btnNewButton.setText("OK");

		return container;
	}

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
