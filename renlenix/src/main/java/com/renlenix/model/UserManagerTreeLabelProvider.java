/*
 * Labels user components in a three-column table: the name, a permission summary and the
 * provisioning rights. Both numeric columns read an int slot and turn its set bits into letters or
 * words, using the flag masks in SedonaToolConstants. Elements that are not components get empty
 * cells.
 */
package com.renlenix.model;

import com.renlenix.data.SedonaToolConstants;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

import sedona.sox.SoxComponent;

public class UserManagerTreeLabelProvider implements ITableLabelProvider {

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {

		if (element instanceof SoxComponent)
		{
			SoxComponent ele = (SoxComponent)element;
			if (columnIndex == 0)
				return ele.name();
			if (columnIndex == 1)
			{
				int perm = ele.getInt("perm");
				String permStr = "";
				// one permission byte per group, lowest byte first
				int perm0 = perm&0x000000ff;
				// Each group's byte is masked out and shifted down to the low bits: perm
				// 0x00000301 gives group 1 the value 0x01 and group 2 the value 0x03.
				int perm1 = (perm&0x0000ff00)>>8;
				int perm2 = (perm&0x00ff0000)>>16;
				int perm3 = (perm&0xff000000)>>24;
				// The text has the form "(1)…(2)…(3)…(4)…", and a group with no matching flags
				// adds nothing after its number.
				permStr +="(1)"+this.permToString(perm0)+"(2)"+this.permToString(perm1)+
						"(3)"+this.permToString(perm2)+"(4)"+this.permToString(perm3);
				return permStr;
			}
			if (columnIndex == 2)
			{
				int prov = ele.getInt("prov");
				return this.provToString(prov);
			}
		}
		return "";
	}
	
	private String permToString(int perm)
	{
		// Letters are appended in a fixed order (r, w, i, R, W, I, u), one for each matching mask,
		// so the result can be empty.
		String permStr = "";
		if((perm&SedonaToolConstants.or)!=0)
			permStr +="r";
		if((perm&SedonaToolConstants.ow) != 0)
			permStr +="w";
		if((perm&SedonaToolConstants.oi) != 0)
			permStr +="i";
		if((perm&SedonaToolConstants.ar) != 0)
			permStr +="R";
		if((perm&SedonaToolConstants.aw) != 0)
			permStr +="W";
		if((perm&SedonaToolConstants.ai) != 0)
			permStr +="I";
		if((perm&SedonaToolConstants.ua) != 0)
			permStr +="u";
		return permStr;
	}
	
	private String provToString(int prov)
	{
		// Names are joined with commas in the order app, kits, svm, and no matching flag gives an
		// empty string.
		String provStr = "";
		if((prov&SedonaToolConstants.provApp)!=0)
			provStr +="app";
		if((prov&SedonaToolConstants.provKits)!=0)
		{
			if(provStr.equals(""))	
				provStr +="kits";
			else
				provStr +=",kits";
		}
		if((prov&SedonaToolConstants.provSvm)!=0)
		{
			if(provStr.equals(""))	
				provStr +="svm";
			else
				provStr +=",svm";
		}
		return provStr;
	}
}
