package com.renlenix.model;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider implementation for the kit manager: a flat list of kit
 * items, kept in the order of the list.
 * 
 */
public class KitManagerTreeContentProvider implements ITreeContentProvider {

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/**
	 * Input must be a java.util.List of kit items, shown in list order.
	 */
	public Object[] getElements(Object inputElement) {
		return ((java.util.List) inputElement).toArray();
	}

	/**
	 * Kit items are leaves, so the tree stays one level deep.
	 */
	public Object[] getChildren(Object parentElement) {
		return new Object[0];
	}

	public Object getParent(Object element) {
		return null;
	}

	public boolean hasChildren(Object element) {
		return false;
	}
}
