/*
 * Supplies tree rows that list a component's slots together with their types. The viewer input
 * must be a List of SoxComponent, and each item is a root. A component expands to one row per slot
 * of every kind, with the slot's type name as the value and the component as parent. A link
 * expands to four fixed rows naming its id fields, each with the type "Int". The helpers build
 * slash-separated component paths from the application's cache and combine a link's two endpoints
 * into one row.
 */
package com.renlenix.model;

import com.renlenix.xcpt.AppMain;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import sedona.Link;
import sedona.Slot;
import sedona.sox.SoxComponent;

public class SlotsPropertyContentProvider implements ITreeContentProvider {

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return ((List<SoxComponent>) inputElement).toArray();
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		List<PropertyModel> child  = new ArrayList<PropertyModel>();
		if(parentElement instanceof SoxComponent)
		{
			Slot[] slots = ((SoxComponent)parentElement).type.slots;
			// Unlike the property tree, every slot is listed here, not only properties.
			for (int i = 0; i < slots.length; i++) {
				PropertyModel pm = new PropertyModel(slots[i].name, slots[i].type.name,(SoxComponent)parentElement);
				child.add(pm);
			}

			return child.toArray(new PropertyModel[child.size()]);
		}else if (parentElement instanceof Link)
		{
			PropertyModel pm1 = new PropertyModel("fromCompId", "Int",null);
			child.add(pm1);
			PropertyModel pm2 = new PropertyModel("toCompId", "Int",null);
			child.add(pm2);
			PropertyModel pm3 = new PropertyModel("fromSlotId", "Int",null);
			child.add(pm3);
			PropertyModel pm4 = new PropertyModel("toSlotId","Int",null);
			child.add(pm4);
			return child.toArray(new PropertyModel[child.size()]);
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if(element instanceof SoxComponent)
		{
			if (((SoxComponent)element).type.slots.length > 0)
				return true;
			return false;
		}
		else if (element instanceof Link)
			return true;
		return false;
	}
	
	// Builds the component's path by walking up its parents until the root
	private String getCompPath(int id)
	{
		String path = "";
		int comId = id;
		// The walk goes up through parents until it reaches a missing entry or id 0, prepending
		// "/name" at each step. For example, "b" under "a" under the root gives "/a/b".
		while (true){
			SoxComponent com = AppMain.getApp().sdc.getC().cache(comId);
			if (com != null && com.id() != 0)
			{
				path = "/" + com.name() + path;
				comId = com.parentId();
			}
			else
				break;
		}
		return path;
	}
	private PropertyModel getPropertyModel(SoxComponent com , Link link)
	{
		String fromComPath = "";
		fromComPath = getCompPath(link.fromCompId);
		String toComPath = "";
		toComPath = getCompPath(link.toCompId);
		int fromSlotId = link.fromSlotId;
		// The from-slot id is resolved on the type of the component passed in, while the to-slot
		// id is resolved on the target component fetched from the proxy map.
		Slot fromSlot = com.type.slot(fromSlotId);
		String fromSlotName = fromSlot.name;
		int toComId = link.toCompId;
		SoxComponent toCom = (SoxComponent)((ComponentProxyModel)AppMain.getApp().sdc.getIdTocomProxy().get(new Integer(toComId))).getContent();
		int toSlotId = link.toSlotId;
		Slot toSlot = toCom.type.slot(toSlotId);
		String toSlotName = toSlot.name;
		return new PropertyModel(fromComPath+"/"+fromSlotName,toComPath+"/"+toSlotName,null);
	}
}
