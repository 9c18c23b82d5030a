/*
 * Builds the link tree. Top-level rows come from the input list. A SoxComponent expands into one
 * PropertyModel per link, and a Link expands into one PropertyModel pairing its endpoints. Each
 * endpoint is written as a slash path of component names from the root down, followed by the slot
 * name.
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

/**
 * 
 * 
 * Content provider implementation for link tree.
 * 
 */
public class LinkPropertyContentProvider implements ITreeContentProvider {

	public void dispose() {

	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	public Object[] getElements(Object inputElement) {
		return ((java.util.List) inputElement).toArray();
	}

	public Object[] getChildren(Object parentElement) {
		List child = new ArrayList();
		if (parentElement instanceof SoxComponent) {
			// Each link becomes a row through getPropertyModel; a component with no links yields
			// an empty array.
			Link[] links = ((SoxComponent) parentElement).links();
			for (int i = 0; i < links.length; i++) {
				Link link = links[i];
				PropertyModel pm = getPropertyModel(
						((SoxComponent) parentElement), link);
				child.add(pm);
			}
			return child.toArray(new PropertyModel[child.size()]);
		} else if (parentElement instanceof Link) {
			SoxComponent com1 = (SoxComponent) ((ComponentProxyModel) AppMain
					.getApp().sdc.getIdTocomProxy().get(
							new Integer(((Link) parentElement).fromCompId)))
					.getContent();
			PropertyModel pm = new PropertyModel("FromComponent",
					getCompPath(com1.id()), null);
			int fromSlotId = ((Link) parentElement).fromSlotId;
			Slot fromSlot = com1.type.slot(fromSlotId);
			pm = new PropertyModel("FromSlot", fromSlot.name, null);

			int toComId = ((Link) parentElement).toCompId;
			SoxComponent toCom = (SoxComponent) ((ComponentProxyModel) AppMain.getApp().sdc
					.getIdTocomProxy().get(new Integer(toComId))).getContent();
			pm = new PropertyModel("ToComponent", getCompPath(toCom.id()), null);
			int toSlotId = ((Link) parentElement).toSlotId;
			Slot toSlot = toCom.type.slot(toSlotId);
			pm = new PropertyModel("ToSlot", toSlot.name, null);
			
			// The row holds from path/slot as its first value and to path/slot as its second, e.g.
			// /a/b/out and /a/c/in.
			pm = new PropertyModel(getCompPath(com1.id())+"/"+fromSlot.name,
					getCompPath(toCom.id())+"/"+toSlot.name, null);
			
			child.add(pm);	

			return child.toArray(new PropertyModel[child.size()]);
		} else
			return new Object[0];
	}

	public Object getParent(Object element) {
		return null;
	}

	public boolean hasChildren(Object element) {
		if (element instanceof SoxComponent) {
			// Answers from the type's slot count, while getChildren lists links, so the two counts
			// can differ.
			if (((SoxComponent) element).type.slots.length > 0)
				return true;
			else
				return false;
		}
		else if (element instanceof Link) {
			return true;
		}
		return false;
	}

	/**
	 * Walks up parent ids, putting /name in front at each step, until it reaches id 0 or an
	 * uncached component; the root adds nothing. For example, id 5 named b under id 3 named a
	 * under the root gives /a/b, and the root itself gives an empty string.
	 */
	private String getCompPath(int id) {
		String path = "";
		SoxComponent com = null;
		int comId = id;

		while (true) {
			com = AppMain.getApp().sdc.getC().cache(comId);
			if (com != null) {
				if (com.id() == 0)
					break;
				path = "/" + com.name() + path;
				comId = com.parentId();
			} else {
				break;
			}
		}
		return path;
	}

	private PropertyModel getPropertyModel(SoxComponent from, Link link) {
		String fromComPath = "";
		fromComPath = getCompPath(link.fromCompId);
		String toComPath = "";
		toComPath = getCompPath(link.toCompId);

		int fromSlotId = link.fromSlotId;
		// The from slot comes through the client cache while the to side goes through the
		// id-to-proxy map; a null slot leaves its name empty, giving e.g. /a/b/.
		Slot fromSlot = AppMain.getApp().sdc.getC().cache(link.fromCompId).type.slot(fromSlotId);
		String fromSlotName = "";
		if (fromSlot != null)
			fromSlotName = fromSlot.name;

		int toComId = link.toCompId;
		SoxComponent com = (SoxComponent) ((ComponentProxyModel) AppMain
				.getApp().sdc.getIdTocomProxy().get(new Integer(toComId)))
				.getContent();
		int toSlotId = link.toSlotId;
		Slot toSlot = com.type.slot(toSlotId);
		String toSlotName = "";
		if (toSlot != null)
			toSlotName = toSlot.name;
		PropertyModel lpm = new PropertyModel(fromComPath + "/" + fromSlotName,
				toComPath + "/" + toSlotName, null);
		return lpm;
	}
}
