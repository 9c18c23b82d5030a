/*
 * Supplies the rows of a JFace tree that shows Sedona components and links. The viewer input must
 * be a List of SoxComponent, and each item becomes a root. A component expands into a name row
 * plus one row per property slot; each property row has a null value and the component as parent,
 * so a label provider reads the live value later. A link expands into four rows that already hold
 * its endpoint paths and slot names as text, with no parent.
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

public class PropertyTreeContentProvider implements ITreeContentProvider {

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

			PropertyModel pm = new PropertyModel("name", ((SoxComponent)parentElement).name(), (SoxComponent)parentElement);
			child.add(pm);		
			
			for (int i = 0; i < slots.length; i++) {
				if (slots[i].isProp()){
					PropertyModel pm1 = new PropertyModel(slots[i].name, null,(SoxComponent)parentElement);
					child.add(pm1);
				}
			}			
			return child.toArray(new PropertyModel[child.size()]);
		}else if (parentElement instanceof Link)
		{
			// The link holds only ids, so the source component is found through the application's
			// id-to-proxy map, keyed by the boxed id. That component's type then turns the slot id
			// into a name.
			SoxComponent com = (SoxComponent)((ComponentProxyModel)AppMain.getApp().sdc.getIdTocomProxy().get(new Integer(((Link)parentElement).fromCompId))).getContent();
			PropertyModel fromComPm = new PropertyModel("FromComponent", getCompPath(com.id()),null);
			child.add(fromComPm);
			int fromSlotId = ((Link)parentElement).fromSlotId;
			Slot fromSlot = com.type.slot(fromSlotId);
			PropertyModel fromSlotPm = new PropertyModel("FromSlot", fromSlot.name,null);
			child.add(fromSlotPm);
			
			int toComId = ((Link)parentElement).toCompId;
			// The com variable is reused for the target component, so the to-slot id is resolved
			// on the target's type.
			com = (SoxComponent)((ComponentProxyModel)AppMain.getApp().sdc.getIdTocomProxy().get(new Integer(toComId))).getContent();
			PropertyModel toComPm = new PropertyModel("ToComponent", getCompPath(com.id()),null);
			child.add(toComPm);			
			
			int toSlotId = ((Link)parentElement).toSlotId;
			Slot toSlot = com.type.slot(toSlotId);
			PropertyModel toSlotPm = new PropertyModel("ToSlot", toSlot.name,null);
			child.add(toSlotPm);
		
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
		// A component is expandable when its type has any slots. A link is always expandable,
		// since it always yields four rows.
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
	public static String getCompPath(int id)
	{
		String path = "";
		int comId = id;
		// Each step prepends one segment, and the walk stops at a missing cache entry or at id 0,
		// which is left out. For example, "b" under "a" under id 0 gives "/a/b". An id that is not
		// in the cache gives an empty string.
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
}
