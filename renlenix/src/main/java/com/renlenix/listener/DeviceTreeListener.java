/*
 * Reacts to the device tree. A double-click on a folder or app component opens it as an editor
 * tab. Every selection change rebuilds the application's list of selected components and then
 * refreshes the property list. Both handlers act only on ComponentProxyModel elements.
 */
package com.renlenix.listener;

import com.renlenix.model.ComponentProxyModel;
import com.renlenix.xcpt.AppMain;

import java.util.Iterator;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * 
 * Selection Changed Event and Double Click event listener implementation for
 * device tree
 * 
 */
public class DeviceTreeListener implements ISelectionChangedListener,
		IDoubleClickListener {

	public void doubleClick(DoubleClickEvent event) {
		
		IStructuredSelection selection = (IStructuredSelection) event
				.getSelection();
		// Only the first element counts, so a double-click with several nodes selected opens at
		// most one tab.
		Object object = selection.getFirstElement();
		if (object instanceof ComponentProxyModel) {
			if(((ComponentProxyModel)object).getContent().type.toString()
					.equals("sys::Folder") || ((ComponentProxyModel)object).getContent().type.toString()
							.equals("sys::App")){
				AppMain.getApp().addTabItemInEditor((ComponentProxyModel)object);
			}
		}

	}

	public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection selection = (IStructuredSelection) event
				.getSelection();		
		Iterator it = selection.iterator();
		// Cleared before refilling so the list matches exactly the new selection; an empty
		// selection leaves it empty.
		AppMain.getApp().getCurrentSelectedComponentList().clear();
		while (it.hasNext()) {
			Object object = it.next();
			if (object instanceof ComponentProxyModel) {
				AppMain.getApp().getCurrentSelectedComponentList().add(((ComponentProxyModel)object).getContent());
			}
		}
		// Runs after the list is rebuilt, so the property view reads the new selection.
		AppMain.getApp().updatePropertyList();
	}
}
