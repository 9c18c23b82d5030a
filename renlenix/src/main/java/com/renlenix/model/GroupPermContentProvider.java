package com.renlenix.model;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider for group permission table, one row per group name.
 * 
 */
public class GroupPermContentProvider implements IStructuredContentProvider {

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/**
	 * Input must be a java.util.List; its order is the row order.
	 */
	public Object[] getElements(Object inputElement) {
		return ((java.util.List) inputElement).toArray();
	}
}
