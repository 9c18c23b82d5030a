/*
 * Shows the root component's settings from the application's current device in a fixed-position
 * form, and writes the editable ones back. createDialogArea fills each field from a slot of the
 * root SoxComponent. The Apply listener fetches the root again and writes appName, deviceName and
 * scanPeriod to it. It then marks the device dirty, asks AppMain to refresh the device, the
 * property list and the editor tab name, and closes the dialog. Guard time, time to steady state
 * and the hibernation flag are shown but disabled, and Apply never writes them.
 */
package com.renlenix.dialog;

import com.renlenix.xcpt.AppMain;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

import sedona.Int;
import sedona.Str;
import sedona.sox.SoxComponent;

public class AppConfigurationDialog extends Dialog {

	private Text deviceName;
	private Text appName;
	private Text scanPeriod;
	private Text guardTime;
	private Text timetoSteadyState;
	private Combo hibernationResetsSteadyState;
	/**
	 * Holds this dialog so the anonymous button listeners can close it, since this inside those
	 * listeners refers to the listener itself.
	 */
	private AppConfigurationDialog self = this;

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public AppConfigurationDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The root is fetched before any widget is built, so every field below is filled from the
		// same component.
		SoxComponent root = AppMain.getApp().sdc.getRoot();
		Composite container = (Composite) super.createDialogArea(parent);
		// A null layout means every control is placed only by its setBounds rectangle.
		container.setLayout(null);
		
		Label lblDeviceName = new Label(container, SWT.NONE);
		lblDeviceName.setBounds(10, 36, 90, 17);
		lblDeviceName.setText("Device Name:");
		
		deviceName = new Text(container, SWT.BORDER);
		deviceName.setBounds(101, 30, 168, 23);
		// Reading deviceName is wrapped so an exception here only prints a trace and leaves the
		// field empty. The appName and scanPeriod reads below are not wrapped, so an exception
		// there propagates out of createDialogArea.
		try {
			deviceName.setText(root.get("deviceName").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		Label lblAppName = new Label(container, SWT.NONE);
		lblAppName.setBounds(10, 82, 90, 17);
		lblAppName.setText("App Name:");
		
		appName = new Text(container, SWT.BORDER);
		appName.setBounds(101, 76, 168, 23);
		appName.setText(root.get("appName").toString());
		
		Label lblScanPeriod = new Label(container, SWT.NONE);
		lblScanPeriod.setBounds(10, 130, 90, 17);
		lblScanPeriod.setText("Scan Period:");
		
		scanPeriod = new Text(container, SWT.BORDER);
		scanPeriod.setBounds(101, 127, 168, 23);
		scanPeriod.setText(root.get("scanPeriod").toString());
		
				
		Label lblGuardTime = new Label(container, SWT.NONE);
		lblGuardTime.setBounds(10, 186, 79, 17);
		lblGuardTime.setText("Guard Time:");
		
		guardTime = new Text(container, SWT.BORDER);		
		// Disabled and not editable, so the value is shown for reference only.
		guardTime.setEnabled(false);
		guardTime.setEditable(false);
		guardTime.setBounds(101, 180, 168, 23);
		try {
			guardTime.setText(root.get("guardTime").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Label lblTimeToSteadyState = new Label(container, SWT.NONE);
		lblTimeToSteadyState.setBounds(10, 235, 135, 17);
		lblTimeToSteadyState.setText("Time to Steady State:");
		
		timetoSteadyState = new Text(container, SWT.BORDER);
		timetoSteadyState.setEnabled(false);
		timetoSteadyState.setEditable(false);
		timetoSteadyState.setBounds(151, 229, 118, 23);
		try {
			timetoSteadyState.setText(root.get("timeToSteadyState").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Label lblHibernationResetsSteadyState = new Label(container, SWT.NONE);
		lblHibernationResetsSteadyState.setBounds(10, 282, 189, 17);
		lblHibernationResetsSteadyState.setText("Hibernation Resets Steady State:");
		
		hibernationResetsSteadyState = new Combo(container, SWT.NONE);
		hibernationResetsSteadyState.setEnabled(false);
		hibernationResetsSteadyState.setBounds(201, 274, 68, 25);
		// Fixed choices at indexes 0 and 1; setText below then shows whatever text the root slot
		// holds.
		hibernationResetsSteadyState.add("true",0);
		hibernationResetsSteadyState.add("false",1);
		try {
			hibernationResetsSteadyState.setText(root.get("hibernationResetsSteadyState").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Button btnApply = new Button(container, SWT.NONE);
		btnApply.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Fetches the root again at click time instead of reusing the one that filled the
				// form.
				SoxComponent root = AppMain.getApp().sdc.getRoot();
					try {
						// appName is written first; if this write throws, deviceName and
						// scanPeriod are not written and the error dialog appears.
						AppMain.getApp().sdc.getC().write(root, root.slot("appName"), Str.make(appName.getText()));
						// A failure writing deviceName is only printed, so scanPeriod is still
						// attempted.
						try {
							AppMain.getApp().sdc.getC().write(root, root.slot("deviceName"), Str.make(deviceName.getText()));
						} catch (Exception e2) {
							e2.printStackTrace();
						}
						// The text must parse as a decimal int. "250" is written as Int 250, while
						// "" or "2.5" throws NumberFormatException, which the catch below reports
						// with its message.
						AppMain.getApp().sdc.getC().write(root, root.slot("scanPeriod"), Int.make(Integer.valueOf(scanPeriod.getText()).intValue()));
					} catch (Exception e1) {
						e1.printStackTrace();
						MessageDialog.openError(getShell(), "Error", "Can't Apply The App Configuration.\n" + e1.getMessage());
					}
					// These refresh steps and the close run whether or not the writes above
					// succeeded.
					AppMain.getApp().sdc.setDirty(true);
					AppMain.getApp().updateSedonaDevice(AppMain.getApp().sdc);
					AppMain.getApp().updatePropertyList();	
					AppMain.getApp().updateTabItemNameInEditor();
				self.close();
			}
		});
		btnApply.setBounds(37, 332, 80, 27);
		btnApply.setText("Apply");
		
		Button btnCancel = new Button(container, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				self.close();
			}
		});
		btnCancel.setBounds(164, 332, 80, 27);
		btnCancel.setText("Cancel");
		
		Label lblScanPeriodUnit = new Label(container, SWT.NONE);
		lblScanPeriodUnit.setBounds(275, 133, 32, 17);
		lblScanPeriodUnit.setText("ms");
		
		Label lblGuardTimeUnit = new Label(container, SWT.NONE);
		lblGuardTimeUnit.setText("ms");
		lblGuardTimeUnit.setBounds(275, 186, 32, 17);
		
		Label lblTimeToSteadyStateUnit = new Label(container, SWT.NONE);
		lblTimeToSteadyStateUnit.setText("ms");
		lblTimeToSteadyStateUnit.setBounds(275, 235, 32, 17);
		
		
		return container;
	}

	/**
	 * The dialog uses its own buttons, so the button bar stays empty.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	}


	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(323, 427);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("App Configuration");
		// The icon is loaded from the classpath relative to AppMain.
		newShell.setImage(SWTResourceManager.getImage(AppMain.class, "icons/user.png"));
	}
}
