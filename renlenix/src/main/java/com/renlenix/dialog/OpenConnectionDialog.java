/*
 * Builds the dialog that collects the connection settings: protocol, host, port, user name,
 * password and a data folder. The host list and data-folder list are read from and edited in the
 * application object returned by AppMain.getApp(), so deletions and additions made here act on
 * whatever collections it hands out. When OK is pressed, buttonPressed copies each widget's text
 * into a string field before the dialog closes, and callers read those strings afterwards through
 * the String getters.
 */
package com.renlenix.dialog;

import com.renlenix.xcpt.AppMain;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class OpenConnectionDialog extends Dialog {
	private Text port;
	/**
	 * Each String field holds the value captured on OK. It stays empty, or keeps whatever a setter
	 * put there, if the dialog is cancelled.
	 */
	private String portS = "";
	private Text userName;
	private String user = "";
	private Text password;
	private String pass = "";
	private Text protocol;
	private String proto = "";
	private Combo host;
	private String hostname = "";
	private DataFolderManagerDialog dfmd;
	private String dfpath = "";
	private Shell parent;
	private Combo dataFolder;

	public OpenConnectionDialog(Shell parentShell) {
		super(parentShell);
		// setShellStyle replaces the inherited dialog style instead of adding to it.
		setShellStyle(SWT.RESIZE | SWT.MIN | SWT.MAX);
		this.parent = parentShell;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Open Sedona");
		newShell.setSize(600, 400);
		newShell.setImage(SWTResourceManager.getImage(AppMain.class, "icons/add.png"));

	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Boolean hasLocalAddr = false;
		Composite container = (Composite) super.createDialogArea(parent);
		container.setSize(600, 400);

		GridLayout gridLayout = (GridLayout) container.getLayout();
		// The two-column grid puts Address and Credentials side by side, and the Data Folder group
		// spans both columns below them.
		gridLayout.numColumns = 2;

		Group grpAddress = new Group(container, SWT.NONE);
		GridData gd_grpAddress = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_grpAddress.heightHint = 135;
		gd_grpAddress.widthHint = 244;
		grpAddress.setLayoutData(gd_grpAddress);
		grpAddress.setText("Address");

		// The groups have no layout manager, so every child is placed by explicit setBounds pixel
		// coordinates.
		Label lblProtocol = new Label(grpAddress, SWT.NONE);
		lblProtocol.setBounds(5, 23, 69, 17);
		lblProtocol.setText("Protocol:");
		protocol = new Text(grpAddress, SWT.BORDER);
		protocol.setBounds(74, 23, 125, 25);
		protocol.setText("Sox");

		Label lblHost = new Label(grpAddress, SWT.NONE);
		lblHost.setText("     Host:");
		lblHost.setBounds(5, 57, 69, 17);

		host = new Combo(grpAddress, SWT.NONE);
		host.setBounds(74, 54, 110, 25);
		// hostname is empty unless setHostname was called before the dialog was opened, so the
		// host can be preset this way.
		host.setText(hostname);

		final List ipList = AppMain.getApp().getIpList();
		int i = 0;
		// Each address is inserted at index 0, so the combo shows the list reversed. For example,
		// ipList [a, b] becomes combo items [b, a].
		for (; i < ipList.size(); i++) {
			if (ipList.get(i).equals("127.0.0.1")) {
				hasLocalAddr = true;
			}
			host.add((String) ipList.get(i), 0);
		}
		if (!hasLocalAddr) {
			host.add("127.0.0.1", 0);
			ipList.add(i, "127.0.0.1");
		}

		final Button removeHostButton = new Button(grpAddress, SWT.FLAT);
		removeHostButton.setBounds(185, 54, 60, 25);
		removeHostButton.setText("Delete");
		// The loopback entry cannot be deleted, so the Delete button is disabled whenever it is
		// selected.
		host.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (host.getText().equals("127.0.0.1")) {
					removeHostButton.setEnabled(false);
				}
				else {
					removeHostButton.setEnabled(true);
				}
			}
		});
		removeHostButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// remove from ipList in app;
				if (!host.getText().equals("127.0.0.1")) {
					ipList.remove(host.getText());
					// If the deleted host was the remembered last input, that memory is cleared so
					// the host is not offered again as the last value.
					if (AppMain.getApp().getIpLastInput().equals(host.getText())) {
						AppMain.getApp().setIpLastInput("");
					}
					// The combo is rebuilt from ipList with the same index-0 inserts, which keeps
					// its order consistent with the initial fill.
					host.removeAll();
					for (int i = 0; i < ipList.size(); i++) {
						host.add((String) ipList.get(i), 0);
					}
				}
				else {
					System.out.printf("ok");
				}
			}
		});
		Label lblPort = new Label(grpAddress, SWT.NONE);
		lblPort.setText("     Port:");
		lblPort.setBounds(5, 85, 61, 17);

		port = new Text(grpAddress, SWT.BORDER);
		port.setText("1876");
		port.setBounds(72, 85, 73, 23);

		Group grpCre = new Group(container, SWT.NONE);
		grpCre.setText("Credentials");
		GridData gd_grpCre = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
		gd_grpCre.heightHint = 122;
		gd_grpCre.widthHint = 251;
		grpCre.setLayoutData(gd_grpCre);

		Label lblUsername = new Label(grpCre, SWT.NONE);
		lblUsername.setBounds(27, 36, 80, 17);
		lblUsername.setText("Username:");

		Label lblPassword = new Label(grpCre, SWT.NONE);
		lblPassword.setText("Password:");
		lblPassword.setBounds(27, 80, 80, 17);

		userName = new Text(grpCre, SWT.BORDER);
		userName.setText("admin");
		userName.setBounds(110, 30, 106, 23);

		password = new Text(grpCre, SWT.BORDER | SWT.PASSWORD);
		password.setBounds(110, 74, 106, 23);

		Group grpDataFolder = new Group(container, SWT.NONE);
		grpDataFolder.setText("Data Folder");
		GridData gd_grpDataFolder = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_grpDataFolder.heightHint = 56;
		gd_grpDataFolder.widthHint = 513;
		grpDataFolder.setLayoutData(gd_grpDataFolder);

		Label lblChooseSedonaFolder = new Label(grpDataFolder, SWT.NONE);
		lblChooseSedonaFolder.setBounds(10, 21, 170, 17);
		lblChooseSedonaFolder.setText("Choose Sedona Folder:");

		this.dataFolder = new Combo(grpDataFolder, SWT.NONE);
		dataFolder.setBounds(182, 21, 208, 25);
		dataFolder.setText(dfpath);

		// The combo is filled from the values of the data-folder map, each inserted at index 0, so
		// they appear in reverse iteration order.
		Collection vl = AppMain.getApp().getSedonaDataFolder().values();
		String[] pathArray = (String[]) vl.toArray(new String[vl.size()]);
		for (i = 0; i < pathArray.length; i++) {
			dataFolder.add(pathArray[i], 0);
		}
		// While AppMain.firstOpenDialog is false, the folder combo and both its buttons are
		// disabled, and no listeners are attached to the buttons. The data folder can therefore
		// only be chosen or edited while that flag is true.
		if (!AppMain.firstOpenDialog) {
			dataFolder.setEnabled(false);
		}

		Button addButton = new Button(grpDataFolder, SWT.NONE);
		if (!AppMain.firstOpenDialog) {
			addButton.setEnabled(false);
		}
		else {
			addButton.setEnabled(true);
			addButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					DirectoryDialog fileDialog = new DirectoryDialog(AppMain.getApp().getShell(), SWT.OPEN);
					// The chooser starts in a folder under the process working directory, given by
					// the user.dir property.
					fileDialog.setFilterPath(System.getProperty("user.dir") + "/renlenix data folder/sedona");
					String name = fileDialog.open();
					// the directory dialog was cancelled
					if (name == null) {
						return;
					}
					// The chosen path is stored as both key and value, and it is selected right
					// away.
					AppMain.getApp().getSedonaDataFolder().put(name, name);
					dataFolder.add(name, 0);
					dataFolder.setText(name);
				}
			});
		}
		addButton.setBounds(400, 21, 50, 27);
		addButton.setText("Add");

		final Button removeFolderButton = new Button(grpDataFolder, SWT.NONE);
		if (!AppMain.firstOpenDialog) {
			removeFolderButton.setEnabled(false);
		}
		else {
			removeFolderButton.setEnabled(true);
			removeFolderButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					String selected = dataFolder.getText();
					Set keySet = AppMain.getApp().getSedonaDataFolder().keySet();
					String[] keys = (String[]) keySet.toArray(new String[keySet.size()]);
					// This loop removes the first entry whose value equals the selected text. The
					// remove(selected) call afterwards also drops an entry keyed by that text. For
					// paths added through Add, key and value are the same, so both calls target
					// the same entry.
					for (int i = 0; i < keys.length; i++) {
						if (AppMain.getApp().getSedonaDataFolder().get(keys[i]).equals(selected)) {
							AppMain.getApp().getSedonaDataFolder().remove(keys[i]);
							break;
						}
					}
					AppMain.getApp().getSedonaDataFolder().remove(selected);
					// The combo is rebuilt from the remaining map values so it matches the map.
					dataFolder.removeAll();
					Collection vll = AppMain.getApp().getSedonaDataFolder().values();
					String[] pathArrayl = (String[]) vll.toArray(new String[vll.size()]);
					for (int i = 0; i < pathArrayl.length; i++) {
						dataFolder.add(pathArrayl[i], 0);
					}
					// If the deleted folder was the remembered last input, that memory is cleared.
					if (AppMain.getApp().getDataFolderLastInput().equals(selected)) {
						AppMain.getApp().setDataFolderLastInput("");
					}
				}
			});
		}

		removeFolderButton.setBounds(450, 21, 60, 27);
		removeFolderButton.setText("Delete");

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// The texts are copied before close() because closing disposes the widgets, and
			// reading a disposed widget fails.
			portS = port.getText();
			hostname = host.getText();
			dfpath = dataFolder.getText();
			user = userName.getText();
			pass = password.getText();
			proto = protocol.getText();
		}
		// The pressed button's id becomes the return code, so open() returns OK_ID or CANCEL_ID.
		setReturnCode(buttonId);
		close();
	}

	@Override
	protected Point getInitialSize() {
		// JFace applies this size after configureShell runs, so the window opens at 583x362, not
		// the 600x400 set earlier.
		return new Point(583, 362);
	}

	/**
	 * These widget getters are only usable while the dialog is open. After it closes, use
	 * getPortS, getHostname and the other String getters instead.
	 */
	public Text getPort() {
		return port;
	}

	public void setPort(Text port) {
		this.port = port;
	}

	public Text getUserName() {
		return userName;
	}

	public void setUserName(Text userName) {
		this.userName = userName;
	}

	public Text getPassword() {
		return password;
	}

	public void setPassword(Text password) {
		this.password = password;
	}

	public Text getProtocol() {
		return protocol;
	}

	public void setProtocol(Text protocol) {
		this.protocol = protocol;
	}

	public Combo getHost() {
		return host;
	}

	public void setHost(Combo host) {
		this.host = host;
	}

	public DataFolderManagerDialog getDfmd() {
		return dfmd;
	}

	public void setDfmd(DataFolderManagerDialog dfmd) {
		this.dfmd = dfmd;
	}

	public Shell getParent() {
		return parent;
	}

	public void setParent(Shell parent) {
		this.parent = parent;
	}

	public String getPortS() {
		return portS;
	}

	public void setPortS(String portS) {
		this.portS = portS;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getProto() {
		return proto;
	}

	public void setProto(String proto) {
		this.proto = proto;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getDfpath() {
		return dfpath;
	}

	public void setDfpath(String dfpath) {
		this.dfpath = dfpath;
	}

	public Combo getDataFolder() {
		return dataFolder;
	}

	public void setDataFolder(Combo dataFolder) {
		this.dataFolder = dataFolder;
	}
}
