/*
 * Shows three checkboxes for app, kit and SVM provisioning permissions and keeps the choices in
 * boolean fields. Setters called before opening preset the boxes, because createDialogArea reads
 * the fields into them. The dialog's own OK button writes the boxes back into the fields. getProv
 * then folds the three flags into one byte mask using constants from SedonaToolConstants.
 */
package com.renlenix.dialog;

import com.renlenix.data.SedonaToolConstants;
import com.renlenix.xcpt.DeployAction;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class ProvConfigDialog extends Dialog {
	private boolean canProvApp = false;
	private boolean canProvKits = false;
	private boolean canProvSvm = false;
	/**
	 * The checkbox fields are package-private and null until createDialogArea runs.
	 */
	Button provApp = null;
	Button provKits = null;
	Button provSvm = null;
	byte prov = 0;
	/**
	 * The anonymous listeners use self to close the dialog, since inside them this refers to the
	 * listener.
	 */
	ProvConfigDialog self = this;

	public ProvConfigDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// A null layout means every child is positioned by its setBounds call.
		container.setLayout(null);

		Group group = new Group(container, SWT.NONE);
		group.setBounds(40, 35, 182, 159);

		provApp = new Button(group, SWT.CHECK);
		provApp.setBounds(28, 36, 128, 17);
		provApp.setText("Can Provision App");
		provApp.setSelection(this.canProvApp);

		provKits = new Button(group, SWT.CHECK);
		provKits.setBounds(28, 71, 128, 17);
		provKits.setText("Can Provision Kits");
		provKits.setSelection(this.canProvKits);

		provSvm = new Button(group, SWT.CHECK);
		provSvm.setBounds(28, 113, 128, 17);
		provSvm.setText("Can Provision Svm");
		provSvm.setSelection(this.canProvSvm);

		Label lblProvisioningPermissions = new Label(container, SWT.NONE);
		lblProvisioningPermissions.setFont(SWTResourceManager.getFont("Arial", 9, SWT.BOLD));
		lblProvisioningPermissions.setBounds(61, 10, 150, 17);
		lblProvisioningPermissions.setText("Provisioning Permissions");

		Button btnOk = new Button(container, SWT.NONE);
		btnOk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only OK copies the checkbox states back. Cancel, or closing the window, leaves
				// the fields as they were before opening.
				canProvApp = provApp.getSelection();
				canProvKits = provKits.getSelection();
				canProvSvm = provSvm.getSelection();
				self.close();
			}
		});
		btnOk.setBounds(40, 200, 80, 27);
		btnOk.setText("OK");

		Button btnCancel = new Button(container, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				self.close();

			}
		});
		btnCancel.setBounds(142, 200, 80, 27);
		btnCancel.setText("Cancel");
		return container;
	}

	/**
	 * The button bar is left empty, because the OK and Cancel buttons are placed inside the dialog
	 * area instead.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {

	}

	@Override
	protected Point getInitialSize() {
		return new Point(266, 300);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Provisioning Permissions");
		newShell.setImage(SWTResourceManager.getImage(DeployAction.class, "icons/modules.png")); 

	}

	public boolean isCanProvApp() {
		return canProvApp;
	}

	public void setCanProvApp(boolean canProvApp) {
		this.canProvApp = canProvApp;
	}

	public boolean isCanProvKits() {
		return canProvKits;
	}

	public void setCanProvKits(boolean canProvKits) {
		this.canProvKits = canProvKits;
	}

	public boolean isCanProvSvm() {
		return canProvSvm;
	}

	public void setCanProvSvm(boolean canProvSvm) {
		this.canProvSvm = canProvSvm;
	}

	/**
	 * The mask is rebuilt from zero on every call, so it always reflects the current flags. For
	 * example, app and SVM checked gives provApp | provSvm, with provKits left out.
	 */
	public byte getProv() {
		this.prov = 0;
		if (canProvApp) {
			this.prov |= SedonaToolConstants.provApp;
		}
		if (canProvKits) {
			this.prov |= SedonaToolConstants.provKits;
		}
		if (canProvSvm) {
			this.prov |= SedonaToolConstants.provSvm;
		}
		return this.prov;
	}

}
