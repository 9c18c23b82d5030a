/*
 * Lets the user set a new password for a given user component by typing it twice. On OK, the
 * hidden user name and the password are hashed together, and the digest is passed with that
 * component to sdc.editUser before the dialog closes. setUserName must be called before the
 * dialog's contents are built, because createDialogArea copies userName into the hidden field
 * whose text feeds the hash.
 */
package com.renlenix.dialog;

import com.renlenix.xcpt.AppMain;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

import sedona.sox.SoxComponent;

public class ChangePasswordDialog extends Dialog {
	private Text user;
	private Text password;
	private Text confirm;
	/**
	 * The user component supplied by the caller; it is only passed on to editUser.
	 */
	private SoxComponent userComponent;
	private String userName;
	private ChangePasswordDialog self;

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public ChangePasswordDialog(Shell parentShell,SoxComponent userComponent) {
		super(parentShell);
		this.userComponent = userComponent;
		this.self = this;
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(null);
		
		Label lblUsername = new Label(container, SWT.NONE);
		lblUsername.setBounds(10, 25, 70, 17);
		lblUsername.setText("UserName:");
		lblUsername.setVisible(false);
		
		// Hidden, but its text is the user part of the hashed string, so it must hold the name
		// being edited.
		user = new Text(container, SWT.BORDER);
		user.setBounds(86, 22, 76, 23);
		user.setText(userName);
		user.setVisible(false);		
		
		Label lblPassword = new Label(container, SWT.NONE);
		lblPassword.setBounds(20, 48, 61, 17);
		lblPassword.setText("Password:");
		
		password = new Text(container, SWT.BORDER | SWT.PASSWORD);
		password.setBounds(96, 45, 105, 23);
		
		Label lblConfirm = new Label(container, SWT.NONE);
		lblConfirm.setBounds(19, 99, 61, 17);
		lblConfirm.setText("Confirm:");
		
		confirm = new Text(container, SWT.BORDER | SWT.PASSWORD);
		confirm.setBounds(96, 96, 105, 23);
		
		Button btnOk = new Button(container, SWT.NONE);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Both fields must hold exactly the same text; on a mismatch an error is shown and
				// the dialog stays open.
				if (!password.getText().equals(confirm.getText())) {
					MessageDialog.openError(self.getShell(), "Password Mismatch",
							"Password and Confirm Do Not Match!");
					return;
				}
				MessageDigest md =null;
				// the device expects SHA-1 of "user:password"
				String strSrc = user.getText()+":"+password.getText();
				try {
					md = MessageDigest.getInstance("SHA-1");
					// getBytes() with no argument encodes with the platform default charset, so
					// non-ASCII characters may give different bytes on different platforms.
					byte[] bt = strSrc.getBytes();
					md.update(bt);
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				}
				// digest() returns the 20-byte SHA-1 value of the bytes fed to update.
				AppMain.getApp().sdc.editUser(md.digest(),userComponent);
				self.close();
			}
		});
		btnOk.setBounds(43, 159, 80, 27);
		btnOk.setText("OK");
		
		Button btnCancel = new Button(container, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				self.close();
			}
		});
		btnCancel.setBounds(160, 159, 80, 27);
		btnCancel.setText("Cancel");
		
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
		return new Point(279, 266);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Change Password");
		newShell.setImage(SWTResourceManager.getImage(AppMain.class, "icons/edit.png"));
	}
	
	/**
	 * Formats bytes as lowercase hex pairs inside "0x[...]". Masking with 0xFF turns a negative
	 * byte such as -1 into 255, giving "ff", and a single digit gets a leading zero. So {10, -1}
	 * becomes "0x[0aff]", and an empty array gives "0x[]".
	 */
	public String bytes2Hex(byte[] bts) {  
        String des = "";  
        String tmp = null;  
        for (int i = 0; i < bts.length; i++) {  
            tmp = (java.lang.Integer.toHexString(bts[i] & 0xFF));  
            if (tmp.length() == 1) {  
                des += "0";  
            }  
            des += tmp;  
        }  
        return "0x["+des+"]";  
    }

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
