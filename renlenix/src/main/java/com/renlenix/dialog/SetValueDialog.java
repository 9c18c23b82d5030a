/*
 * Shows a small dialog with one text field and OK and Cancel buttons for entering a single value.
 * The caller sets the starting text with setValueStr before opening, since createDialogArea reads
 * it once to fill and fully select the field. After the dialog closes, getValueStr returns the new
 * text if OK was pressed, or the starting text otherwise.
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class SetValueDialog extends Dialog {
	private Text value;
	/**
	 * Holds the starting text until OK copies the field into it; Cancel leaves it untouched.
	 */
	private String valueStr = "";
	private SetValueDialog self = null;

	public SetValueDialog(Shell parentShell) {
		super(parentShell);
		self = this;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Set Value");
		newShell.setImage(SWTResourceManager.getImage(AppMain.class, "icons/user.png"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(null);

		value = new Text(container, SWT.BORDER);
		value.setBounds(53, 10, 118, 23);
		value.setText(valueStr);
		// Selecting the whole prefilled text lets typing replace it.
		value.setSelection(0, valueStr.length());
		
		Button btnOk = new Button(container, SWT.PUSH);
		btnOk.setSelection(true);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				valueStr = value.getText();
				self.close();
			}
		});
		btnOk.setBounds(24, 40, 80, 27);
		btnOk.setText("OK");
		btnOk.forceFocus();

		Button btnCancel = new Button(container, SWT.PUSH);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// cancelPressed sets the CANCEL return code before closing, while OK closes
				// without setting one.
				self.cancelPressed();
			}
		});
		btnCancel.setBounds(125, 40, 80, 27);
		btnCancel.setText("Cancel");

		return container;		
	}

	/**
	 * Empty so the standard button bar gets no buttons; the OK and Cancel above take their place.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {

	}

	@Override
	protected Point getInitialSize() {
		return new Point(360, 216);
	}

	public String getValueStr(){
		return valueStr;
	}
	
	public void setValueStr(String valueStr){
		this.valueStr = valueStr;
	}
	
}
