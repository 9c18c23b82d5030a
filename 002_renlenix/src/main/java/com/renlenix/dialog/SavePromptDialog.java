package com.renlenix.dialog;

import com.renlenix.xcpt.AppMain;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class SavePromptDialog extends Dialog {
	private int rt = 0;
	private SavePromptDialog self = this;

	public SavePromptDialog(Shell parentShell) {
		super(parentShell);
		
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(null);

		Label lblNewLabel = new Label(container, 0);
		lblNewLabel.setBounds(24, 27, 504, 17);
		lblNewLabel.setText("Would you like to save your changes to the controller?");

		Button btnNewButton = new Button(container, 0);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				rt = 2;
				self.close();
			}
		});
		btnNewButton.setBounds(227, 74, 80, 27);
		btnNewButton.setText("Yes");

		Button btnNewButton_1 = new Button(container, 0);
		btnNewButton_1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				rt = 1;
				self.close();
			}
		});
		btnNewButton_1.setBounds(330, 74, 80, 27);
		btnNewButton_1.setText("No");

		Button btnNewButton_2 = new Button(container, 0);
		btnNewButton_2.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				rt=0;
				self.close();
			}
		});
		btnNewButton_2.setBounds(430, 74, 80, 27);
		btnNewButton_2.setText("Cancel");
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {

	}

	@Override
	protected Point getInitialSize() {
		return new Point(573, 177);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("App Save");    
		newShell.setImage(SWTResourceManager.getImage(AppMain.class, "icons/logo.jpg"));
	}

	public int getRt() {
		return rt;
	}

	public void setRt(int rt) {
		this.rt = rt;
	}
}
