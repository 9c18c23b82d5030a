/*
 * Draws the group permission table. Column 0 shows the group name as text. Columns 1 to 8 show an
 * ok or close icon read from the boolean grid that the ConfigGroupPermDialog returns from
 * getPerms.
 */
package com.renlenix.model;

import com.renlenix.dialog.ConfigGroupPermDialog;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Label provider for group permission, which provider the icons for group
 * permission table.
 * 
 * 
 */
public class GroupPermLabelProvider implements ITableLabelProvider {

	/**
	 * Single-bit flags that can be combined with bitwise OR; e.g. or | aw gives 0x11.
	 */
	public static final int or = 0x01;

	public static final int ow = 0x02;

	public static final int oi = 0x04;

	public static final int ar = 0x08;

	public static final int aw = 0x10;

	public static final int ai = 0x20;

	public static final int ua = 0x40;

	/**
	 * A second flag set whose values overlap the ones above, so a value must use only one of the
	 * two sets.
	 */
	public static final int provApp = 0x01;

	public static final int provKits = 0x02;

	public static final int provSvm = 0x04;
	
	public ConfigGroupPermDialog cgpd = null;

	public GroupPermLabelProvider(
			ConfigGroupPermDialog cg) {
		cgpd = cg;
	}

	public void addListener(ILabelProviderListener listener) {

	}

	public void dispose() {

	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {

	}

	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 0)
			return null;
		else if (columnIndex > 8)
			return null;
		else {
			int x = 0;
			int y = columnIndex;
			// Group 1 to Group 4 select rows 0 to 3, and any other name keeps row 0; e.g. Group 3
			// in column 2 reads getPerms()[2][1].
			if(((String)element).equals("Group 1"))
			{
				x = 0;
			}
			if(((String)element).equals("Group 2"))
			{
				x = 1;
			}
			if(((String)element).equals("Group 3"))
			{
				x = 2;
			}
			if(((String)element).equals("Group 4"))
			{
				x = 3;
			}
			if (cgpd.getPerms()[x][y - 1])
				return SWTResourceManager.getImage(GroupPermLabelProvider.class, "/icons/ok.png");
			else
				return SWTResourceManager.getImage(GroupPermLabelProvider.class, "/icons/close.png");
				
		}
	}

	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof String) {
			if (columnIndex == 0)
				return (String) element;
			else
				return "";
		} else
			return "";
	}
}
