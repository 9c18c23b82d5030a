/*
 * Lists the user components of the connected device in a three-column table and offers Add, Change
 * Password, Delete and Close buttons placed at absolute bounds. getUsers reads the connection held
 * by AppMain on every call, so the table is refilled from it after an add or a delete; a password
 * change leaves the list alone. Change Password and Delete act on the row returned by
 * getSelectedUser and do nothing when no row is selected. The standard button bar is empty, and
 * the window opens at 590 by 390.
 */
package com.renlenix.dialog;

import com.renlenix.model.SedonaDeviceConnection;
import com.renlenix.model.UserManagerTreeLabelProvider;
import com.renlenix.xcpt.AppMain;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.SWTResourceManager;

import sedona.sox.SoxComponent;

/**
 * Lists the users of the device's user service and lets the user add one,
 * change a password or delete one.
 * 
 */
public class UserManagerDialog extends Dialog {

	private TableViewer tableViewer;
	/**
	 * Lets the listeners' anonymous classes reach this dialog, for its shell and for close.
	 */
	private UserManagerDialog self = this;

	public UserManagerDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("User Manager");
		newShell.setImage(SWTResourceManager.getImage(AppMain.class, "icons/user.png"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// A null layout so that the setBounds calls below decide placement.
		container.setLayout(null);

		tableViewer = new TableViewer(container, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE | SWT.FULL_SELECTION);
		Table table = tableViewer.getTable();
		table.setBounds(10, 10, 560, 250);

		TableColumn column1 = new TableColumn(table, SWT.LEFT);
		column1.setText("Name");
		column1.setWidth(120);

		TableColumn column2 = new TableColumn(table, SWT.LEFT);
		column2.setText("Group Permissions");
		column2.setWidth(300);

		TableColumn column3 = new TableColumn(table, SWT.LEFT);
		column3.setText("Provisioning");
		column3.setWidth(120);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// The input is a List of SoxComponent; ArrayContentProvider makes each element a row, and
		// the label provider fills the three columns.
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.setLabelProvider(new UserManagerTreeLabelProvider());
		tableViewer.setInput(getUsers());

		Button addButton = new Button(container, SWT.NONE);
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The list is read again once open returns, so a user added through that dialog
				// shows up.
				new AddUserDialog(self.getShell()).open();
				tableViewer.setInput(getUsers());
			}
		});
		addButton.setBounds(10, 270, 120, 27);
		addButton.setText("Add");

		Button changeButton = new Button(container, SWT.NONE);
		changeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SoxComponent user = getSelectedUser();
				if (user == null)
					return;
				ChangePasswordDialog cpd = new ChangePasswordDialog(self.getShell(), user);
				cpd.setUserName(user.name());
				cpd.open();
			}
		});
		changeButton.setBounds(140, 270, 120, 27);
		changeButton.setText("Change Password");

		Button deleteButton = new Button(container, SWT.NONE);
		deleteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SoxComponent user = getSelectedUser();
				if (user == null)
					return;
				// Asks the device connection to remove the selected component, then rebuilds the
				// table from the connection's list.
				AppMain.getApp().sdc.removeComponent(user);
				tableViewer.setInput(getUsers());
			}
		});
		deleteButton.setBounds(270, 270, 120, 27);
		deleteButton.setText("Delete");

		Button closeButton = new Button(container, SWT.NONE);
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				self.close();
			}
		});
		closeButton.setBounds(490, 270, 80, 27);
		closeButton.setText("Close");

		return container;
	}

	// the sys::User children of the device's sys::UserService
	private List<SoxComponent> getUsers() {
		List<SoxComponent> users = new ArrayList<SoxComponent>();
		SedonaDeviceConnection sdc = AppMain.getApp().sdc;
		// With no connection, the table is shown empty.
		if (sdc == null)
			return users;
		List<SoxComponent> idList = sdc.getIdList();
		for (int i = 0; i < idList.size(); i++) {
			// Only the first sys::UserService found is searched, because the break ends the scan
			// after it; its children of any other type are skipped.
			if (idList.get(i).type.qname.equals("sys::UserService")) {
				SoxComponent[] children = idList.get(i).children();
				for (int j = 0; j < children.length; j++) {
					if (children[j].type.qname.equals("sys::User"))
						users.add(children[j]);
				}
				break;
			}
		}
		return users;
	}

	private SoxComponent getSelectedUser() {
		// The table is created with SWT.SINGLE, so the first element is the whole selection, or
		// null when no row is selected.
		IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
		return (SoxComponent) selection.getFirstElement();
	}

	/**
	 * Nothing is added, so the dialog's own Close button is the way out.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	}

	@Override
	protected Point getInitialSize() {
		return new Point(590, 390);
	}
}
