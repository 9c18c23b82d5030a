/*
 * Undo entry for adding a group of components: undo removes the components recorded in added, and
 * redo clears that list and lets addComponentList2 refill it from comList at the stored origin.
 */
package com.renlenix.undo;

import com.renlenix.model.SedonaDeviceConnection;
import com.renlenix.xcpt.AppMain;

import java.util.List;

import sedona.sox.SoxComponent;

public class AddComponentListCommand implements Command{
	
	private SoxComponent parent;
	private SedonaDeviceConnection sdc;
	private List added, comList;
	private int x,y;
	
	public AddComponentListCommand(List _added, SoxComponent _parent, SedonaDeviceConnection _sdc, List _comlist, int originalX, int originalY){
		added = _added;
		parent = _parent;
		sdc = _sdc;
		comList = _comlist;
		x = originalX;
		y = originalY;
	}
	
	public void undo(){
		sdc.removeComponent(added);
	}
	
	public void redo(){
		AppMain app = AppMain.getApp();
		added.clear();
		sdc.addComponentList2(comList, parent, x, y, true, added, false);
	}
}
