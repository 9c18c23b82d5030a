/*
 * Asks whether changes should be saved to the controller, using its own Yes, No and Cancel buttons
 * instead of the standard button bar. Each button stores a code in rt and closes the dialog, and
 * the caller reads that code through getRt after open returns.
 */
package com.renlenix.dialog;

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

public class SavePromptDialog extends Dialog {
	/**
	 * rt is 2 for Yes, 1 for No and 0 for Cancel. Closing the window without pressing a button
	 * leaves rt at its previous value, which is 0 unless setRt changed it.
	 */
	private int rt = 0;
	/**
	 * The anonymous listeners use self to close the dialog, since inside them this refers to the
	 * listener.
	 */
	private SavePromptDialog self = this;

	public SavePromptDialog(Shell parentShell) {
		super(parentShell);
		
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// A null layout means the label and buttons are placed purely by their setBounds
		// coordinates.
		container.setLayout(null);

		Label lblPrompt = new Label(container, SWT.NONE);
		lblPrompt.setBounds(24, 27, 504, 17);
		lblPrompt.setText("Would you like to save your changes to the controller?");

		Button btnYes = new Button(container, SWT.NONE);
		btnYes.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				rt = 2;
				self.close();
			}
		});
		btnYes.setBounds(227, 74, 80, 27);
		btnYes.setText("Yes");

		Button btnNo = new Button(container, SWT.NONE);
		btnNo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				rt = 1;
				self.close();
			}
		});
		btnNo.setBounds(330, 74, 80, 27);
		btnNo.setText("No");

		Button btnCancel = new Button(container, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				rt=0;
				self.close();
			}
		});
		btnCancel.setBounds(430, 74, 80, 27);
		btnCancel.setText("Cancel");
		return container;
	}

	/**
	 * The inherited OK and Cancel buttons are suppressed, because the three buttons above already
	 * handle all answers.
	 */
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
