/*
 * Edits the packed integer meta property of one component. It splits the value into four group
 * check boxes and X and Y text fields, then on OK packs them back and writes meta with setInt.
 * setCom must be called before open, since createDialogArea reads com at once. Its own OK and
 * Cancel buttons sit inside the area with absolute bounds, and the empty createButtonsForButtonBar
 * keeps JFace from adding its default ones.
 */
package com.renlenix.dialog;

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
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

import sedona.sox.SoxComponent;

public class MetaConfigDialog extends Dialog {
	private Text xaxis;
	private Text yaxis;
	private SoxComponent com;
	/**
	 * Lets the anonymous button listeners close this dialog.
	 */
	private MetaConfigDialog self=  this;
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public MetaConfigDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// meta layout: x in bits 24-31, y in bits 16-23, group flags in bits 0-7
		final int meta = com.getInt("meta");
		// Masking before the unsigned shift keeps only bits 16-23, so y is 0..255, and x from >>>
		// 24 is also 0..255; e.g. meta 0x0A140305 gives x 10, y 20, group 5.
		int y = (meta & 0x00ffffff) >>> 16;
		int x = meta >>> 24;
		int group = meta & 0x0000ff;
		
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(null);
		
		Group grpGroup = new Group(container, SWT.NONE);
		grpGroup.setText("Groups");
		grpGroup.setBounds(10, 24, 148, 180);
		
		final Button group1 = new Button(grpGroup, SWT.CHECK);
		group1.setBounds(10, 35, 98, 17);
		group1.setText("Group 1");
		
		// Each box reflects one of the low four flag bits; group 5 (binary 0101) checks Group 1
		// and Group 3, and bits 4-7 have no box.
		if((group & 0x01) == 1)
			group1.setSelection(true);
		else
			group1.setSelection(false);
		
		final Button group2 = new Button(grpGroup, SWT.CHECK);
		group2.setBounds(10, 72, 98, 17);
		group2.setText("Group 2");
		
		if((group & 0x02) == 2)
			group2.setSelection(true);
		else
			group2.setSelection(false);
		
		final Button group3 = new Button(grpGroup, SWT.CHECK);
		group3.setBounds(10, 113, 98, 17);
		group3.setText("Group 3");
		
		if((group & 0x04) == 4)
			group3.setSelection(true);
		else
			group3.setSelection(false);
		
		final Button group4 = new Button(grpGroup, SWT.CHECK);
		group4.setBounds(10, 153, 98, 17);
		group4.setText("Group 4");
		
		if((group & 0x08) == 8)
			group4.setSelection(true);
		else
			group4.setSelection(false);
		
		Group grpPosition = new Group(container, SWT.NONE);
		grpPosition.setText("Position");
		grpPosition.setBounds(206, 24, 107, 116);
		
		Label xlabel = new Label(grpPosition, SWT.NONE);
		xlabel.setBounds(10, 23, 21, 17);
		xlabel.setText("X:");
		
		Label ylabel = new Label(grpPosition, SWT.NONE);
		ylabel.setBounds(10, 62, 21, 17);
		ylabel.setText("Y:");
		
		xaxis = new Text(grpPosition, SWT.BORDER);
		xaxis.setBounds(37, 17, 45, 23);
		xaxis.setText(x+"");
		
		
		yaxis = new Text(grpPosition, SWT.BORDER);
		yaxis.setBounds(37, 56, 45, 23);
		yaxis.setText(y+"");
		
		
		
		Button btnOk = new Button(container, SWT.NONE);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int group = 0;
				if(group1.getSelection())
					group|=0x01;
				if(group2.getSelection())
					group|=0x02;
				if(group3.getSelection())
					group|=0x04;
				if(group4.getSelection())
					group|=0x08;
				
				// Y keeps only its low 8 bits (300 becomes 44), and bits 8-15 of the original meta
				// are copied unchanged; a non-numeric field makes parseInt throw
				// NumberFormatException before setInt runs, leaving meta as it was.
				int newMeta = (Integer.parseInt(xaxis.getText().trim())<<24) | ((Integer.parseInt(yaxis.getText().trim())&0xff)<<16) | (meta&0x0000ff00);
				
				// The flag byte is rebuilt from the four boxes alone, so the new value holds 0..15
				// there and the old bits 4-7 are not carried over.
				newMeta= newMeta|group;
				
				com.setInt("meta", newMeta);
				self.close();
			}
		});
		btnOk.setBounds(58, 215, 80, 27);
		btnOk.setText("OK");
		
		Button btnCancel = new Button(container, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				self.close();
			}
		});
		btnCancel.setBounds(177, 215, 80, 27);
		btnCancel.setText("Cancel");

		return container;
	}

	/**
	 * Create contents of the button bar.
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
		return new Point(351, 300);
	}

	public SoxComponent getCom() {
		return com;
	}

	public void setCom(SoxComponent com) {
		this.com = com;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Meta Configuration");
		// The icon is looked up through UserManagerDialog's class; the leading slash makes the
		// path absolute on the classpath.
		newShell.setImage(SWTResourceManager.getImage(UserManagerDialog.class, "/icons/edit.png"));
	}
}
