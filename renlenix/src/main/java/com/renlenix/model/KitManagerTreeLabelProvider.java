/*
 * Fills the online kit manager table from KitItem rows. The columns are the kit name, a version
 * shown when the connected device's schema holds a kit of that name, the best local KitDb match, a
 * keep-at action and a hex checksum. Each device-dependent cell reads the schema again through the
 * application's SoxClient. Any exception there is printed and treated as the kit being absent.
 */
package com.renlenix.model;

import com.renlenix.data.MyResourceManager;
import com.renlenix.xcpt.AppMain;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

import sedona.Kit;
import sedona.kit.KitDb;
import sedona.kit.KitFile;
import sedona.sox.SoxClient;

/**
 * 
 * Label provider implementation for online kit manager.
 * 
 */
public class KitManagerTreeLabelProvider implements ITableLabelProvider{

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
		{
			return MyResourceManager.getImage("icons/module.png");
		}
		else if(columnIndex == 3)
		{
			KitFile kf = ((KitItem)element).getKf();
			// Needs AppMain.getApp().sdc to hold a connection; the action icon appears only when
			// the device schema has the kit.
			SoxClient c = AppMain.getApp().sdc.getC();
			Kit deviceKit = null;
			try {
				deviceKit = c.readSchema().kit(kf.name);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(deviceKit != null)
			{
				return MyResourceManager.getImage("icons/action.png");
			}

		}
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof KitItem) {
			// Rows may arrive as KitItem, unwrapped here, or as a bare KitFile, which gets an
			// empty name column.
			element = ((KitItem)element).getKf();
			if (columnIndex == 0)
				return ((KitFile) element).name;
		} 
		if (columnIndex == 1) {
			SoxClient c = AppMain.getApp().sdc.getC();
			Kit deviceKit = null;
			try {
				deviceKit = c.readSchema().kit(((KitFile) element).name);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(deviceKit != null)
			{
				// This is the version of the held kit file, shown only when the device has a kit
				// of that name.
				return ((KitFile) element).version.toString();
			}
			else
			{
				return "";
			}
		} 
		else if(columnIndex == 2)
		{
			KitFile kf = KitDb.matchBest(((KitFile) element).name);
			if(kf!=null)
			{
				return kf.version.toString();
			}
			else
			{
				return "";
			}
		}
		else if(columnIndex == 3)
		{
			SoxClient c = AppMain.getApp().sdc.getC();
			Kit deviceKit = null;
			try {
				deviceKit = c.readSchema().kit(((KitFile) element).name);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(deviceKit != null)
			{
				return "Keep at "+((KitFile) element).version;
			}
			else
			{
				return "";
			}
		}
		else if(columnIndex == 4)
		{
			SoxClient c = AppMain.getApp().sdc.getC();
			Kit deviceKit = null;
			try {
				deviceKit = c.readSchema().kit(((KitFile) element).name);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(deviceKit != null)
			{
				// Negative checksums print as eight hex digits, e.g. -1 gives ffffffff, while 255
				// gives ff.
				return Integer.toHexString(((KitFile) element).checksum) +"";
			}
			else
			{
				return "";
			}
		}
		
		
		return "";
	}

}
