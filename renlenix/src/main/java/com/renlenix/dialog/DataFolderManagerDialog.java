/*
 * Collects a folder path and a description, with the path either typed or picked in a directory
 * chooser. On OK, the pair is stored in the application's Sedona data folder collection under the
 * description. buttonPressed handles both buttons itself: OK with either field empty shows an
 * error and keeps the dialog open, a filled OK records the pair and closes, and Cancel just
 * closes.
 */
package com.renlenix.dialog;

import com.renlenix.xcpt.AppMain;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class DataFolderManagerDialog extends Dialog {
	
	private Text path;
	private Text desc;

	private String p;
	private String d;
	
	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public DataFolderManagerDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Sedona Data Folder Management");
		newShell.setImage(SWTResourceManager.getImage(AppMain.class, "icons/add.png"));
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// The cast relies on the base dialog area using a GridLayout; three columns make each row
		// a label, a field and one extra cell.
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.numColumns = 3;

		Label lblPath = new Label(container, SWT.NONE);
		lblPath.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPath.setText("Path:");

		path = new Text(container, SWT.BORDER);
		// Grabs the spare horizontal space so the text field widens with the dialog.
		path.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Button browseButton = new Button(container, SWT.NONE);
		browseButton.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1));
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog fileDialog = new DirectoryDialog(AppMain.getApp().getShell(), SWT.OPEN);
				String name = fileDialog.open();
				// The chooser returns null when cancelled, which leaves the current path
				// unchanged.
				if (name != null) {
					path.setText(name);
				}
			}
		});
		browseButton.setText("Browse");

		Label lblDescription = new Label(container, SWT.NONE);
		lblDescription.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDescription.setText("Description:");

		desc = new Text(container, SWT.BORDER);
		desc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// fills the third grid column
		new Label(container, SWT.NONE);

		return container;
	}

	/**
	 * Create contents of the button bar.
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(514, 219);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Only exactly empty text is rejected, so a value made only of spaces passes.
			if (path.getText().equals("") || desc.getText().equals("")) {
				MessageDialog.openError(getShell(),
						"Please Input Path and Description",
						"Don't Leave Path Or Description Empty!");
				return;
			}

			// Kept so callers can read the entered values through getP and getD after the dialog
			// closes.
			p = path.getText();
			d = desc.getText();
			
			// The description is the key and the path is the value.
			AppMain.getApp().getSedonaDataFolder().put(d, p);
		}
		// close() is called directly, so the base okPressed and cancelPressed handlers are not
		// run.
		close();
	}
	
	public String getP() {
		return p;
	}

	public void setP(String p) {
		this.p = p;
	}

	public String getD() {
		return d;
	}

	public void setD(String d) {
		this.d = d;
	}
}
