/*
 * Builds a dialog that collects a user name, a password with its confirmation, per-group
 * permissions and provisioning flags, then registers the user through AppMain's getSdc().addUser.
 * Two arrow buttons open ConfigGroupPermDialog and ProvConfigDialog. Each is created on the first
 * click and kept, and its result is shown as text through groupPermToString or provToString. On
 * Add, the name must be non-empty and both password fields must match. The stored secret is the
 * SHA-1 of "name:password" as lowercase hex. Group permissions are packed into an int with one
 * byte per group, and provisioning is passed as the byte the provisioning dialog reports.
 */
package com.renlenix.dialog;

import com.renlenix.data.SedonaToolConstants;
import com.renlenix.xcpt.AppMain;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class AddUserDialog extends Dialog {
	private Text password;
	private Text confirm;
	private Text userName;
	private Label groupPerm;
	private Label provPerm;
	/**
	 * Matches what groupPermToString returns for a null array: four groups with no letters.
	 */
	private String groupPermission = "1=,2=,3=,4=";
	private String provPermission = "";
	/**
	 * user, pswd and conf only seed the text fields when createDialogArea runs, so their setters
	 * must be called before the dialog opens; the getters never see what was typed.
	 */
	private String user = "";
	private String pswd = "";
	private String conf = "";
	/**
	 * Both sub-dialogs stay null until their button is first clicked; Add reads whichever instance
	 * exists at that moment.
	 */
	ConfigGroupPermDialog configGroupPermDialog = null;
	ProvConfigDialog pcd = null;
	/**
	 * Lets the anonymous listeners close the dialog, since inside them this refers to the
	 * listener.
	 */
	private AddUserDialog self;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public AddUserDialog(Shell parentShell) {
		super(parentShell);
		// Replaces the shell style set by the JFace Dialog constructor instead of adding to it.
		setShellStyle(SWT.RESIZE);
		self = this;
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setFont(SWTResourceManager.getFont("Arial", 9, SWT.BOLD));
		container.setLayout(new FormLayout());
		
		Label lblUserName = new Label(container, SWT.NONE);
		FormData fd_lblUserName = new FormData();
		lblUserName.setLayoutData(fd_lblUserName);
		lblUserName.setFont(SWTResourceManager.getFont("Arial", 9, SWT.BOLD));
		lblUserName.setText("UserName");
		
		Label lblPassword = new Label(container, SWT.NONE);
		// FormData attachments are resolved only at layout time, so they may name controls created
		// later, and FormData may be filled in after setLayoutData; several attachments below rely
		// on this.
		fd_lblUserName.bottom = new FormAttachment(lblPassword, -12);
		fd_lblUserName.left = new FormAttachment(lblPassword, 0, SWT.LEFT);
		FormData fd_lblPassword = new FormData();
		// Numerator 0 means a fixed pixel offset from the container's left or top edge.
		fd_lblPassword.right = new FormAttachment(0, 71);
		fd_lblPassword.top = new FormAttachment(0, 43);
		fd_lblPassword.left = new FormAttachment(0, 10);
		lblPassword.setLayoutData(fd_lblPassword);
		lblPassword.setFont(SWTResourceManager.getFont("Arial", 9, SWT.BOLD));
		lblPassword.setText("Password");
		
		password = new Text(container, SWT.PASSWORD | SWT.BORDER);
		FormData fd_password = new FormData();
		fd_password.top = new FormAttachment(lblPassword, -3, SWT.TOP);
		fd_password.left = new FormAttachment(lblPassword, 6);
		password.setLayoutData(fd_password);
		password.setText(pswd);
		
		Label lblConfirm = new Label(container, SWT.NONE);
		FormData fd_lblConfirm = new FormData();
		fd_lblConfirm.right = new FormAttachment(0, 60);
		fd_lblConfirm.top = new FormAttachment(0, 86);
		fd_lblConfirm.left = new FormAttachment(0, 10);
		lblConfirm.setLayoutData(fd_lblConfirm);
		lblConfirm.setFont(SWTResourceManager.getFont("Arial", 9, SWT.BOLD));
		lblConfirm.setText("Confirm");
		
		confirm = new Text(container, SWT.PASSWORD | SWT.BORDER);
		FormData fd_confirm = new FormData();
		fd_confirm.right = new FormAttachment(password, 0, SWT.RIGHT);
		fd_confirm.top = new FormAttachment(0, 83);
		fd_confirm.left = new FormAttachment(0, 77);
		confirm.setLayoutData(fd_confirm);
		confirm.setText(conf);
		
		Label lblGroupPermissions = new Label(container, SWT.NONE);
		FormData fd_lblGroupPermissions = new FormData();
		fd_lblGroupPermissions.right = new FormAttachment(0, 155);
		fd_lblGroupPermissions.top = new FormAttachment(0, 128);
		fd_lblGroupPermissions.left = new FormAttachment(0, 10);
		lblGroupPermissions.setLayoutData(fd_lblGroupPermissions);
		lblGroupPermissions.setFont(SWTResourceManager.getFont("Arial", 9, SWT.BOLD));
		lblGroupPermissions.setText("Group Permissions");
		
		Composite groupComposite = new Composite(container, SWT.NONE);
		FormData fd_groupComposite = new FormData();
		// Numerator 100 anchors to the container's right edge, keeping a 22 px margin.
		fd_groupComposite.right = new FormAttachment(100, -22);
		fd_groupComposite.left = new FormAttachment(0, 10);
		fd_groupComposite.top = new FormAttachment(lblGroupPermissions, 6);
		groupComposite.setLayoutData(fd_groupComposite);
		groupComposite.setLayout(new RowLayout(SWT.VERTICAL));
		
		groupPerm = new Label(groupComposite, SWT.NONE);
		// A height of -1 leaves the label at its default height while fixing the width at 327.
		groupPerm.setLayoutData(new RowData(327, -1));
		groupPerm.setText(groupPermission);
		
		Label lblProvisioningPermissions = new Label(container, SWT.NONE);
		// The password field ends where the provisioning label ends, which is 92 px from the
		// container's right edge; the user name field is aligned the same way.
		fd_password.right = new FormAttachment(lblProvisioningPermissions, 0, SWT.RIGHT);
		fd_groupComposite.bottom = new FormAttachment(lblProvisioningPermissions, -6);
		lblProvisioningPermissions.setFont(SWTResourceManager.getFont("Arial", 9, SWT.BOLD));
		FormData fd_lblProvisioningPermissions = new FormData();
		fd_lblProvisioningPermissions.top = new FormAttachment(0, 213);
		fd_lblProvisioningPermissions.right = new FormAttachment(100, -92);
		fd_lblProvisioningPermissions.left = new FormAttachment(0, 10);
		
		Button groupBtn = new Button(groupComposite, SWT.ARROW | SWT.RIGHT);
		groupBtn.setFont(SWTResourceManager.getFont("Arial", 9, SWT.BOLD));
		groupBtn.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(configGroupPermDialog==null)
					configGroupPermDialog = new ConfigGroupPermDialog(AppMain.getApp().getShell());
				// Perms are read as soon as open() returns; a null result still renders as
				// "1=,2=,3=,4=" because permToString returns "" for null.
				configGroupPermDialog.open();
				boolean[][] perms = configGroupPermDialog.getPerms();
				String groupPermStr = groupPermToString(perms);
				groupPerm.setText(groupPermStr);
			}
		});
		groupBtn.setText(">>");
		lblProvisioningPermissions.setLayoutData(fd_lblProvisioningPermissions);
		lblProvisioningPermissions.setText("Provisioning Permissions");
		
		Composite provComposite = new Composite(container, SWT.NONE);
		provComposite.setLayout(new RowLayout(SWT.VERTICAL));
		FormData fd_provComposite = new FormData();
		fd_provComposite.top = new FormAttachment(lblProvisioningPermissions, 6);
		fd_provComposite.left = new FormAttachment(0, 10);
		fd_provComposite.right = new FormAttachment(100, -37);
		fd_provComposite.bottom = new FormAttachment(100, -69);
		provComposite.setLayoutData(fd_provComposite);
		
		provPerm = new Label(provComposite, SWT.NONE);
		provPerm.setLayoutData(new RowData(155, -1));
		provPerm.setText(provPermission);
		
		Button provBtn = new Button(provComposite, SWT.ARROW | SWT.RIGHT);
		provBtn.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(pcd==null)
					pcd = new ProvConfigDialog(AppMain.getApp().getShell());
				pcd.open();
				// The byte holds provApp, provKits and provSvm bits; for example, 3 is shown as
				// "app,kits".
				String provPermStr = provToString(pcd.getProv());
				provPerm.setText(provPermStr);
			}
		});
		
		Button btnAdd = new Button(container, SWT.NONE);
		btnAdd.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// An empty name stops here, and the dialog stays open before the passwords are
				// compared.
				if(userName.getText().equals("")){
					MessageDialog.openError(getShell(), "ERROR!!!", "Please input the user name");
					return;
				}
				// A mismatch shows an error and keeps the dialog open with the typed values; two
				// empty fields count as equal.
				if(!password.getText().equals(confirm.getText())){
					MessageDialog.openError(getShell(), "ERROR!!!", "The input password is not equal to confirm. Please input again!");
				}else{
					MessageDigest md = null;
					String strDes = null;
					// The digest covers name and password together, for example "bob:pw", so the
					// same password gives different hashes for different names.
					String strSrc = userName.getText()+":"+password.getText();
					try {
						md = MessageDigest.getInstance("SHA-1");
						// getBytes() without an argument uses the platform default charset, so
						// non-ASCII input can hash differently on machines with other defaults.
						byte[] bt = strSrc.getBytes();
						md.update(bt);
						// SHA-1 yields 20 bytes, which bytes2Hex turns into 40 hex characters.
						strDes = bytes2Hex(md.digest());
					} catch (NoSuchAlgorithmException e1) {
						e1.printStackTrace();
					}
					// permissions that were never configured count as none
					int perInt = 0;
					if(configGroupPermDialog!=null && configGroupPermDialog.getPerms()!=null)
						perInt = groupPermToInt(configGroupPermDialog.getPerms());
					// pcd is null until the provisioning button is clicked, in which case no
					// provisioning flags are sent.
					byte provByte = pcd==null ? 0 : pcd.getProv();
					AppMain.getApp().getSdc().addUser(userName.getText(), strDes, perInt, provByte);
					// The dialog closes only after addUser returns, so an exception thrown from it
					// leaves the dialog open.
					self.close();
				}
			}
		});
		FormData fd_btnAdd = new FormData();
		// Add sits 88 px below the provisioning label; its right edge is attached further down,
		// 255 px from the container's right.
		fd_btnAdd.top = new FormAttachment(lblProvisioningPermissions, 88);
		fd_btnAdd.left = new FormAttachment(0, 49);
		btnAdd.setLayoutData(fd_btnAdd);
		btnAdd.setText("Add");
		
		Button btnCancel = new Button(container, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				self.close();
			}
		});
		fd_btnAdd.right = new FormAttachment(100, -255);
		FormData fd_btnCancel = new FormData();
		// Cancel is placed 125 px to the right of Add and 19 px below the provisioning area.
		fd_btnCancel.left = new FormAttachment(btnAdd, 125);
		fd_btnCancel.top = new FormAttachment(provComposite, 19);
		btnCancel.setLayoutData(fd_btnCancel);
		btnCancel.setText("Cancel");
		
		// Created last, so under SWT's default tab order, which follows creation order, it comes
		// after the other controls even though it is drawn at the top.
		userName = new Text(container, SWT.BORDER);
		FormData fd_userName = new FormData();
		fd_userName.right = new FormAttachment(lblProvisioningPermissions, 0, SWT.RIGHT);
		fd_userName.top = new FormAttachment(0, 8);
		fd_userName.left = new FormAttachment(lblUserName, 6);
		userName.setLayoutData(fd_userName);
		userName.setText(user);
		return container;
	}
	
	/**
	 * Each byte becomes two lowercase hex digits. Masking with 0xFF turns a negative byte such as
	 * -1 into 255, giving "ff". A value below 16, such as 10, gives "a", which is padded to "0a".
	 * An empty array gives "".
	 */
	public String bytes2Hex(byte[] bts) { 
		String des = ""; 
		String tmp = null; 
		for (int i = 0; i < bts.length; i++) { 
			tmp = (Integer.toHexString(bts[i] & 0xFF)); 
			if (tmp.length() == 1) { 
				des += "0"; 
			} 
			des += tmp; 
		} 
		return des; 
	}

	/**
	 * No buttons are created in the button bar.
	 * 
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
		// Used in place of the size computed from the controls' preferred sizes.
		return new Point(370, 417);
	}
	
	/**
	 * Lists the set bits in the fixed order app, kits, svm, with a comma before each name after
	 * the first. For example, 5 gives "app,svm" and 0 gives "". Bits other than 1, 2 and 4 are
	 * ignored.
	 */
	public String provToString(byte prov){
		String provStr = "";
		if((prov&SedonaToolConstants.provApp)!=0){
			provStr += "app";
		}
		if((prov&SedonaToolConstants.provKits)!=0){
			if(provStr.equals("")){
				provStr += "kits";
			}else{
				provStr += (",kits");
			}
		}
		if((prov&SedonaToolConstants.provSvm)!=0){
			if(provStr.equals("")){
				provStr += "svm";
			}else{
				provStr += (",svm");
			}
		}
		return provStr;
	}
	//format: 1=rwiRWIu,2=rwiRWI,3=rwiRWI,4=rwi
	public String groupPermToString(boolean[][] perm){
		String groupPermStr = "";
		groupPermStr += ("1="+permToString(perm, 0));
		groupPermStr += (",2="+permToString(perm, 1));
		groupPermStr += (",3="+permToString(perm, 2));
		groupPermStr += (",4="+permToString(perm, 3));
		return groupPermStr;
	}
	
	/**
	 * Maps columns 0 to 6 of row x to r, w, i, R, W, I, u in that order. Row x must exist and hold
	 * at least seven entries, or an ArrayIndexOutOfBoundsException follows.
	 */
	public String permToString(boolean[][] perm, int x){
		if(perm==null)
			return "";
		String permStr = "";
		if(perm[x][0]==true)
			permStr+="r";
		if(perm[x][1]==true)
			permStr+="w";
		if(perm[x][2]==true)
			permStr+="i";
		if(perm[x][3]==true)
			permStr+="R";
		if(perm[x][4]==true)
			permStr+="W";
		if(perm[x][5]==true)
			permStr+="I";
		if(perm[x][6]==true)
			permStr+="u";
		return permStr;
	}
	
	/**
	 * Row n sets byte n, with columns 0 to 6 mapped to the bits 1 to 64 from SedonaToolConstants.
	 * For example, row 0 with columns 0 and 1 true gives 3, and row 1 with column 6 true gives
	 * 64<<8 = 16384, for a total of 16387. A null array throws NullPointerException, which is why
	 * the Add handler checks getPerms() first.
	 */
	public int groupPermToInt(boolean[][] perm){
		int permInt1 = 0;
		if(perm[0][0]){
			permInt1|=SedonaToolConstants.or;
		}
		if(perm[0][1]){
			permInt1|=SedonaToolConstants.ow;
		}
		if(perm[0][2]){
			permInt1|=SedonaToolConstants.oi;
		}
		if(perm[0][3]){
			permInt1|=SedonaToolConstants.ar;
		}
		
		if(perm[0][4]){
			permInt1|=SedonaToolConstants.aw;
		}
	
		if(perm[0][5]){
			permInt1|=SedonaToolConstants.ai;
		}
		
		if(perm[0][6]){
			permInt1|=SedonaToolConstants.ua;
		}
		
		
		int permInt2 = 0;
		if(perm[1][0]){
			permInt2|=SedonaToolConstants.or;
		}
		if(perm[1][1]){
			permInt2|=SedonaToolConstants.ow;
		}
		if(perm[1][2]){
			permInt2|=SedonaToolConstants.oi;
		}
		if(perm[1][3]){
			permInt2|=SedonaToolConstants.ar;
		}
		
		if(perm[1][4]){
			permInt2|=SedonaToolConstants.aw;
		}
	
		if(perm[1][5]){
			permInt2|=SedonaToolConstants.ai;
		}
		
		if(perm[1][6]){
			permInt2|=SedonaToolConstants.ua;
		}
		
		int permInt3 = 0;
		if(perm[2][0]){
			permInt3|=SedonaToolConstants.or;
		}
		if(perm[2][1]){
			permInt3|=SedonaToolConstants.ow;
		}
		if(perm[2][2]){
			permInt3|=SedonaToolConstants.oi;
		}
		if(perm[2][3]){
			permInt3|=SedonaToolConstants.ar;
		}
		
		if(perm[2][4]){
			permInt3|=SedonaToolConstants.aw;
		}
	
		if(perm[2][5]){
			permInt3|=SedonaToolConstants.ai;
		}
		
		if(perm[2][6]){
			permInt3|=SedonaToolConstants.ua;
		}
		
		
		
		int permInt4 = 0;
		if(perm[3][0]){
			permInt4|=SedonaToolConstants.or;
		}
		if(perm[3][1]){
			permInt4|=SedonaToolConstants.ow;
		}
		if(perm[3][2]){
			permInt4|=SedonaToolConstants.oi;
		}
		if(perm[3][3]){
			permInt4|=SedonaToolConstants.ar;
		}
		
		if(perm[3][4]){
			permInt4|=SedonaToolConstants.aw;
		}
	
		if(perm[3][5]){
			permInt4|=SedonaToolConstants.ai;
		}
		
		if(perm[3][6]){
			permInt4|=SedonaToolConstants.ua;
		}
		
		// Each row value is below 128, so the shifted bytes never overlap; row 3 lands in bits 24
		// to 30, and the result stays non-negative.
		return permInt1|(permInt2<<8)|(permInt3<<16)|(permInt4<<24);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Add User");
		// The leading slash resolves the icon from the classpath root rather than from this
		// class's package.
		newShell.setImage(SWTResourceManager.getImage(AddUserDialog.class, "/icons/add.png"));
	}
	
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
	/**
	 * Returns the preset value, not the password typed into the field.
	 */
	public String getPswd() {
		return pswd;
	}

	public void setPswd(String pswd) {
		this.pswd = pswd;
	}
	public String getConf() {
		return conf;
	}

	public void setConf(String conf) {
		this.conf = conf;
	}
	
	/**
	 * Returns only the stored field; the label text set after a button click is not written back
	 * here, and the same holds for provPermission.
	 */
	public String getGroupPermission() {
		return groupPermission;
	}

	public void setGroupPermission(String groupPermission) {
		this.groupPermission = groupPermission;
	}

	public String getProvPermission() {
		return provPermission;
	}

	public void setProvPermission(String provPermission) {
		this.provPermission = provPermission;
	}
}
