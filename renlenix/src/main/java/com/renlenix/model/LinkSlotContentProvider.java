package com.renlenix.model;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider implementation for the slot lists of the link dialog. The
 * slots are shown in the order of the list, one row per slot.
 * 
 */
public class LinkSlotContentProvider implements ITreeContentProvider {

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/**
	 * Input must be a java.util.List, and every slot is a leaf.
	 */
	public Object[] getElements(Object inputElement) {
		return ((java.util.List) inputElement).toArray();
	}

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
