/*
 * Shows a table of four fixed groups against seven permissions and lets each permission be toggled
 * with a checkbox editor. The state lives in perms, with one row per group and one column per
 * permission. The cell modifier turns a table element and a column property into a row and column
 * index, reads or writes that entry, and refreshes the viewer so the label provider, which is
 * given this dialog, can redraw. Edits are written into perms as soon as a cell changes, before
 * either button is pressed. getPerms and setPerms expose that same array to callers.
 */
package com.renlenix.dialog;

import com.renlenix.model.GroupPermContentProvider;
import com.renlenix.model.GroupPermLabelProvider;
import com.renlenix.xcpt.AppMain;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.SWTResourceManager;

public class ConfigGroupPermDialog extends Dialog {

	private Table table;
	/**
	 * Raw list of the group names used as table input; each name is also the key the cell modifier
	 * matches to choose a row.
	 */
	private List groups = new ArrayList();
	
	/**
	 * Rows are groups 1 to 4 in order. Columns are ORead, OWrite, OInvoke, ARead, AWrite, AInvoke
	 * and AUser in that order, and every entry starts false.
	 */
	private boolean[][] perms= new boolean[][]{
			
			new boolean[]{false,false,false,false,false,false,false},
			new boolean[]{false,false,false,false,false,false,false},
			new boolean[]{false,false,false,false,false,false,false},
			new boolean[]{false,false,false,false,false,false,false},
	};
	
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public ConfigGroupPermDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(null);
		
		final TableViewer tableViewer = new TableViewer(container, SWT.BORDER | SWT.V_SCROLL | SWT.LEFT | SWT.FULL_SELECTION);
		Table permTable = tableViewer.getTable();
		permTable.setBounds(10, 10, 770, 115);
		
		TableColumn column1 = new TableColumn(permTable, SWT.LEFT);
		column1.setText("Groups       ");
		column1.setWidth(115);
		
		TableColumn column2 = new TableColumn(permTable, SWT.LEFT);
		column2.setText("Operator Read");
		column2.setWidth(108);
		
		TableColumn column3 = new TableColumn(permTable, SWT.LEFT);
		column3.setText("Operator Write");
		column3.setWidth(107);
		
		TableColumn column4 = new TableColumn(permTable, SWT.LEFT);
		column4.setText("Operator Invoke");
		column4.setWidth(125);
		
		TableColumn column5 = new TableColumn(permTable, SWT.LEFT);
		column5.setText("Admin Read");
		column5.setWidth(100);
		
		TableColumn column6 = new TableColumn(permTable, SWT.LEFT);
		column6.setText("Admin Write");
		column6.setWidth(90);
		
		TableColumn column7 = new TableColumn(permTable, SWT.LEFT);
		column7.setText("Admin Invoke");
		column7.setWidth(103);
		
		TableColumn column8 = new TableColumn(permTable, SWT.LEFT);
		column8.setText("Admin User");
		column8.setWidth(88);
				
		// pack() resizes each column to fit its content and header, replacing the widths set
		// above.
		for (int i = 0; i < permTable.getColumnCount(); i++) {
			permTable.getColumn(i).pack();
		}
		
		permTable.setHeaderVisible(true);
		permTable.setLinesVisible(true);
		
		groups.add("Group 1");
		groups.add("Group 2");
		groups.add("Group 3");
		groups.add("Group 4");
		
		tableViewer.setContentProvider(new GroupPermContentProvider());
		tableViewer.setLabelProvider(new GroupPermLabelProvider(this));
		// setInput hands the list to the content provider, so the four names must be added before
		// this call.
		tableViewer.setInput(groups);
		
		//允许编辑  
		tableViewer.setColumnProperties(new String[] { "Name", "ORead", "OWrite", "OInvoke","ARead","AWrite","AInvoke","AUser" });  
        //设置编辑器  
        CellEditor[] cellEditors = new CellEditor[8];  
        // Editors line up with the column properties by index. Slot 0 (Name) gets no editor, and
        // slots 1 to 7 get checkbox editors that supply Boolean values.
        cellEditors[0] = null;  
        cellEditors[1] = new CheckboxCellEditor();  
        cellEditors[2] = new CheckboxCellEditor();  
        cellEditors[3] = new CheckboxCellEditor();  
        cellEditors[4] = new CheckboxCellEditor();  
        cellEditors[5] = new CheckboxCellEditor();  
        cellEditors[6] = new CheckboxCellEditor();
        cellEditors[7] = new CheckboxCellEditor();
        tableViewer.setCellEditors(cellEditors);  
        //创建修改器  
        tableViewer.setCellModifier(new ICellModifier() {  
  
            public boolean canModify(Object element, String property) {  
                // Keeps the group name column read-only; every other property can be edited.
                if (property.equals("Name")){  
                    return false;  
                }else{  
                    return true;  
                }  
            }  
  
            public Object getValue(Object element, String property) {  
                
                int x = 0;  
                int y = 0;  
                // The element may arrive as a table Item, so its data, the group name string, is
                // used instead.
                if (element instanceof Item) {  
                    element = ((Item) element).getData();  
                }  
                // A name or property that matches none of these checks leaves x or y at 0, so an
                // unknown element reads row 0 and an unknown property reads column 0. For example,
                // "Group 3" with "AWrite" gives x 2 and y 4, which reads perms[2][4].
                if (((String) element).equals("Group 1")){  
                    x = 0;  
                }  
                if (((String) element).equals("Group 2")){  
                    x = 1;  
                }
                if (((String) element).equals("Group 3")){  
                    x = 2;  
                }
                if (((String) element).equals("Group 4")){  
                    x = 3;  
                }
                
                if (property.equals("ORead")){  
                    y = 0;  
                }  
                if (property.equals("OWrite")){  
                    y = 1;  
                }
                if (property.equals("OInvoke")){  
                    y = 2;  
                }  
                if (property.equals("ARead")){  
                    y = 3;  
                }  
                if (property.equals("AWrite")){  
                    y = 4;  
                }
                if (property.equals("AInvoke")){  
                    y = 5;  
                }  
                if (property.equals("AUser")){  
                    y = 6;  
                }
  
                return perms[x][y];  
            }  
  
            // Uses the same name and property mapping as getValue, so both must change together if
            // the groups or columns change.
            public void modify(Object element, String property, Object value) {  
                if (element instanceof Item) {
                    element = ((Item) element).getData();
                }
                
                int x = 0;  
                int y = 0;
                
                if (((String) element).equals("Group 1")){  
                    x = 0;  
                }  
                if (((String) element).equals("Group 2")){  
                    x = 1;  
                }
                if (((String) element).equals("Group 3")){  
                    x = 2;  
                }
                if (((String) element).equals("Group 4")){  
                    x = 3;  
                }
                
                if (property.equals("ORead")){  
                    y = 0;  
                }  
                if (property.equals("OWrite")){  
                    y = 1;  
                }
                if (property.equals("OInvoke")){  
                    y = 2;  
                }  
                if (property.equals("ARead")){  
                    y = 3;  
                }  
                if (property.equals("AWrite")){  
                    y = 4;  
                }
                if (property.equals("AInvoke")){  
                    y = 5;  
                }  
                if (property.equals("AUser")){  
                    y = 6;  
                }
                
                // The editor's Boolean is unboxed into the matching entry; refresh then redraws
                // the table from perms.
                perms[x][y] = (Boolean) value;  
                tableViewer.refresh();  
            }  
  
        });  
		
		return container;
	}	
	
	
	protected void createButtonsForButtonBar(Composite parent) {
		Button button = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		// The listener does nothing; the dialog's default handling of OK_ID still closes it.
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			
			}
		});
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(882, 228);
	}

	/**
	 * Returns the live array, not a copy, so changes made by the caller or by the table are seen
	 * by both.
	 */
	public boolean[][] getPerms() {
		return perms;
	}

	/**
	 * The new array must have at least 4 rows of 7 entries, because the cell modifier indexes up
	 * to perms[3][6].
	 */
	public void setPerms(boolean[][] perms) {
		this.perms = perms;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Group Permissions");
		newShell.setImage(SWTResourceManager.getImage(AppMain.class, "icons/modules.png"));
	}
}
