/*
 * Shows a borderless-title progress window with a label and a smooth progress bar. Any thread can
 * push progress values into it through updateProgress. The bar's maximum is read only once, when
 * the dialog area is built, so setMaxProgress must be called before the dialog is created or
 * opened.
 */
package com.renlenix.dialog;

import com.renlenix.xcpt.AppMain;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

import swing2swt.layout.BoxLayout;

public class ProcessingDialog extends Dialog {

	private ProgressBar progressBar;
	private int max;

	public ProcessingDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.BORDER | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new BoxLayout(BoxLayout.Y_AXIS));

		Label lblUpdatingWiresheet = new Label(container, SWT.NONE);
		lblUpdatingWiresheet.setForeground(SWTResourceManager.getColor(SWT.COLOR_LINK_FOREGROUND));
		lblUpdatingWiresheet.setFont(SWTResourceManager.getFont("\u00ce\u00a2\u00c8\u00ed\u00d1\u00c5\u00ba\u00da", 13, SWT.NORMAL));
		lblUpdatingWiresheet.setText("Updating wiresheet, please wait...");

		progressBar = new ProgressBar(container, SWT.SMOOTH);
		progressBar.setMinimum(0);

		// max defaults to 0, so a bar built before setMaxProgress has no range to fill.
		progressBar.setMaximum(this.max);

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// GridData(0, 0) sets the width and height hints to zero, which collapses the button bar
		// so the OK and Cancel buttons created by super take no visible space.
		GridData data = new GridData(0, 0);
		parent.setLayoutData(data);
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(371, 76);
	}

	public void updateProgress(int progress) {
		final int pro = progress;
		// asyncExec posts the update to the UI thread, so a worker thread can report progress
		// without touching the widget directly.
		AppMain.getApp().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				// The dialog may close before the queued runnable executes, and setting a value on
				// a disposed bar would throw an error.
				if (progressBar.isDisposed())
					return;
				progressBar.setSelection(pro);

			}
		});
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void setMaxProgress(int max) {
		this.max = max;
	}

}
