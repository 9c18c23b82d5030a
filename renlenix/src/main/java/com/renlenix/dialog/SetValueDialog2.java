package com.renlenix.dialog;

import com.renlenix.xcpt.AppMain;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Asks for the argument of an action. The value is typed in; when no value is
 * prefilled the argument may be a bool, so "true"/"false" are offered, and
 * choosing one of them gives its index ("0" for false, "1" for true).
 * 
 */
public class SetValueDialog2 extends Dialog {
	private Combo value;
	private String valueStr = "";

	public SetValueDialog2(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Set Value");
		newShell.setImage(SWTResourceManager.getImage(AppMain.class, "icons/user.png"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		value = new Combo(container, SWT.DROP_DOWN | SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 240;
		value.setLayoutData(gd);
		// The true/false items exist only when nothing is prefilled. A prefilled dialog has no
		// items, so OK then returns the text as typed.
		if (valueStr.equals("")) {
			value.add("false", 0);
			value.add("true", 1);
		}
		value.setText(valueStr);
		value.setSelection(new Point(0, valueStr.length()));

		return container;
	}

	@Override
	protected void okPressed() {
		// Text matching an item becomes that item's index, so "false" gives "0" and "true" gives
		// "1". Any other text is kept as typed.
		int index = value.indexOf(value.getText());
		if (index >= 0)
			valueStr = String.valueOf(index);
		else
			valueStr = value.getText();
		// The combo is read before super.okPressed() closes and disposes it.
		super.okPressed();
	}

	public String getValueStr() {
		return valueStr;
	}

	/**
	 * Call before open(). It must not be null, because createDialogArea calls equals and length on
	 * it.
	 */
	public void setValueStr(String valueStr) {
		this.valueStr = valueStr;
	}
}
