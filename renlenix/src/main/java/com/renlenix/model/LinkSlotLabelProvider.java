/*
 * Labels a Slot with its name and anything else with its toString, with no image; adding or
 * removing listeners does nothing.
 */
package com.renlenix.model;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

import sedona.Slot;

/**
 * Label provider implementation for the slot lists of the link dialog.
 * 
 */
public class LinkSlotLabelProvider implements ILabelProvider {

	public void addListener(ILabelProviderListener listener) {

	}

	public void dispose() {

	}

	/**
	 * False for every property, so a property update alone never makes the viewer relabel an
	 * element.
	 */
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {

	}

	public Image getImage(Object element) {
		return null;
	}

	public String getText(Object element) {
		if (element instanceof Slot)
			return ((Slot) element).name;
		else
			return element.toString();
	}
}
