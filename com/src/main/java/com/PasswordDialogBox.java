/*
 * Asks for a Sedona user name and password and checks them by opening a DASP session to the
 * controller address on port 1876. The session is closed again at once, so the check only tests
 * whether the connection is accepted. On success the name and password are stored in MainAppWindow
 * and authenticated is set; OK closes the dialog only in that case. Cancel closes it without
 * changing the stored authentication state.
 */
package com;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetAddress;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;

import sedona.dasp.DaspSession;
import sedona.dasp.DaspSocket;

public class PasswordDialogBox extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField EbxUser;
	private JLabel lblUserName;
	private JPasswordField EbxPasswd;
	private JLabel lblPassword;
	private JTextPane txtpnUserNameAnd;

	/**
	 * Result codes returned by daspAuth.
	 */
	public final static int DASP_ERR_NONE = 0;
	public final static int DASP_ERR_SVM_DOWN = 1;
	public final static int DASP_ERR_BAD_DATA = 2;
	public final static int DASP_ERR_UNKNOWN = 3;

	/**
	 * DASP authentication function
	 * @return status of authentication
	 */
	public static int daspAuth(String user, String passwd) {
		
		int retval = DASP_ERR_NONE;
		DaspSocket dsk = null;
		DaspSession dss = null;

		try 
		{
			// The sedona.home property is set before the socket is opened.
			System.setProperty("sedona.home", MainAppWindow.HOME_FOLDER);
			dsk = DaspSocket.open(-1, null, 13);
			InetAddress ina = InetAddress.getByName(MainAppWindow.ipAddress());
			dss = dsk.connect(ina, 1876, user, passwd);
		}
		catch (Exception e1)
		{
			// Comparing with the literal first also handles a null message, which falls through to
			// DASP_ERR_UNKNOWN, as does any other text.
			if ("No response from hello".equals(e1.getMessage()))
			{
				retval = DASP_ERR_SVM_DOWN;
				return retval;
			}
			else if ("Connection denied ".equals(e1.getMessage()))
			{
				retval = DASP_ERR_BAD_DATA;
				return retval;
			}
			e1.printStackTrace();
			retval = DASP_ERR_UNKNOWN;
			return retval;
		}
		finally
		{
			// The finally block also runs on the early returns in catch, closing whatever was
			// opened.
			if (dss != null)
				dss.close();
			if (dsk != null)
				dsk.close();
		}  
		return retval;
	}

	/**
	 * Check name and password.
	 */
	private void checkAuth() 
	{
		String user = EbxUser.getText();
		char[] c = EbxPasswd.getPassword();
		String passwd = new String(c);
		
		MainAppWindow.authUser = null;
		MainAppWindow.authPassword = null;
		
		// Each code returned by daspAuth has a case; every code except success shows its own error
		// dialog.
		switch (daspAuth(user,passwd))
		{
		case DASP_ERR_NONE:
			MainAppWindow.authenticated = true;
			MainAppWindow.authUser = user;
			MainAppWindow.authPassword = passwd;
			break;
			
		case DASP_ERR_SVM_DOWN:
			JOptionPane.showMessageDialog(null, "Unable to connect with BAScontrol", "ERROR", JOptionPane.ERROR_MESSAGE);
			break;
			
		case DASP_ERR_BAD_DATA:
			JOptionPane.showMessageDialog(null, "Invalid Sedona user name or password", "ERROR", JOptionPane.ERROR_MESSAGE);
			break;
			
		case DASP_ERR_UNKNOWN:
			JOptionPane.showMessageDialog(null, "Unknow DASP error", "ERROR", JOptionPane.ERROR_MESSAGE);
			break;
		
		}
		

	}

	/**
	 * Create the dialog.
	 */
	public PasswordDialogBox() {
		
		// The window's close button does nothing; only Cancel, or OK after a successful check,
		// disposes the dialog.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setForeground(Color.RED);
		setTitle("Authentication");
		setBounds(100, 100, 260, 290);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With no layout manager, every component below is placed by its absolute bounds.
		contentPanel.setLayout(null);
		{
			EbxUser = new JTextField();
			EbxUser.setBounds(40, 45, 170, 25);
			contentPanel.add(EbxUser);
			EbxUser.setColumns(10);
		}
		{
			lblUserName = new JLabel("User Name");
			lblUserName.setBounds(40, 26, 110, 15);
			contentPanel.add(lblUserName);
		}
		{
			EbxPasswd = new JPasswordField();
			EbxPasswd.setBounds(40, 100, 170, 25);
			contentPanel.add(EbxPasswd);
		}
		{
			lblPassword = new JLabel("Password");
			lblPassword.setBounds(40, 82, 110, 15);
			contentPanel.add(lblPassword);
		}
		{
			txtpnUserNameAnd = new JTextPane();
			txtpnUserNameAnd.setEditable(false);
			txtpnUserNameAnd.setForeground(Color.BLUE);
			txtpnUserNameAnd.setBorder(new SoftBevelBorder(BevelBorder.LOWERED, null, null, null, null));
			txtpnUserNameAnd.setText("Sedona wire sheet user name and password authentication is needed before backup or restore.");
			txtpnUserNameAnd.setBounds(40, 137, 170, 68);
			contentPanel.add(txtpnUserNameAnd);
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// After a failed check the dialog stays open so the user can retry.
						checkAuth();
						if (MainAppWindow.authenticated)
							dispose();
					}
				});
				buttonPane.add(okButton);
				// Pressing Enter triggers OK.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Cancel");
				cancelButton.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) 
					{
						dispose();
					}
				});
				buttonPane.add(cancelButton);
			}
		}
	}
}
