package com.renlenix.model;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider implementation for device tree: the device connection is
 * the top node, its child is the root component and every component proxy
 * holds its children.
 * 
 */
public class ComponentTreeContentProvider implements ITreeContentProvider {

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/**
	 * The viewer input must be a java.util.List of top nodes, or the cast throws.
	 */
	public Object[] getElements(Object inputElement) {
		return ((java.util.List) inputElement).toArray();
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof SedonaDeviceConnection)
			return new Object[] { ((SedonaDeviceConnection) parentElement).getRootProxy() };
		if (parentElement instanceof ComponentProxyModel)
			return ((ComponentProxyModel) parentElement).getChildren().toArray();
		// Any other element is a leaf.
		return new Object[0];
	}

	public Object getParent(Object element) {
		return null;
	}

	public boolean hasChildren(Object element) {
		if (element instanceof SedonaDeviceConnection)
			return ((SedonaDeviceConnection) element).hasChildren();
		if (element instanceof ComponentProxyModel)
			return ((ComponentProxyModel) element).hasChildren();
		return false;
	}
}
