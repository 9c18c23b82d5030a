/*
 * Undo entry for deleting components: undo re-adds the deleted list under parent and records the
 * new components in added, so redo removes those rather than the originals.
 */
package com.renlenix.undo;

import com.renlenix.model.SedonaDeviceConnection;

import java.util.ArrayList;
import java.util.List;

import sedona.sox.SoxComponent;

public class DeleteComponentCommand implements Command{
	
	private SoxComponent parent;
	private SedonaDeviceConnection sdc;
	private List deleted, added;
	
	public DeleteComponentCommand(List  _deleted, SoxComponent _parent, SedonaDeviceConnection _sdc){
		deleted = _deleted;
		parent = _parent;
		sdc = _sdc;
		added = new ArrayList();
	}
	
	public void undo(){
		added.clear();
		sdc.addComponentList2(deleted, parent, 0, 0, false, added, false);
	}
	
	public void redo(){
		sdc.removeComponent(added);
	}
}
