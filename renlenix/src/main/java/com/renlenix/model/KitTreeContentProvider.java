/*
 * Feeds the kits tree from an input list of Kit objects. Top-level rows are the kits not named in
 * UIConfiguration.hidingKits. A kit's children are its types that inherit from sys::Component and
 * are not in UIConfiguration.hidingComponentTypes. Both levels are sorted before they are
 * returned.
 */
package com.renlenix.model;

import com.renlenix.draw.UIConfiguration;
import com.renlenix.xcpt.AppMain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import sedona.Kit;
import sedona.Type;

/**
 * Content provider implementation for kits tree.
 * 
 * 
 */
public class KitTreeContentProvider implements ITreeContentProvider {

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public Object[] getElements(Object inputElement) {
		Object[] result = ((java.util.List) inputElement).toArray();
		List res = new ArrayList();
		for(int i=0;i<result.length;i++)
		{
			boolean flag = true;
			for(int j=0;j<UIConfiguration.hidingKits.size();j++)
			{
				if(((Kit)result[i]).name.equals(UIConfiguration.hidingKits.get(j)))
				{
					flag = false;
					break;
				}
			}
			if(flag == true)
				res.add(result[i]);
		}
		Object[] resArray = res.toArray();
		// Arrays.sort uses natural ordering, so the elements must be mutually Comparable or a
		// ClassCastException is thrown.
		Arrays.sort(resArray);
		return resArray;
	}

	public Object[] getChildren(Object parentElement) {
		
		Object[] result = ((Kit) parentElement).types;
		List res = new ArrayList();
		for(int i=0;i<result.length;i++)
		{
			Type type = (Type)result[i];
			if(AppMain.getApp().isInheritFrom(type, "sys::Component"))
			{
				if(canBeDisplayed(type))
					res.add(result[i]);
			}
		}
		Object[] resArray = res.toArray();
		Arrays.sort(resArray);
		return resArray;
	}

	public Object getParent(Object element) {
		return null;
	}

	public boolean hasChildren(Object element) {
		if (element instanceof Kit) {
			// Counts every type of the kit, including those that getChildren filters out.
			if (((Kit) element).types.length > 0)
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * Uses an exact qname match against the hidden list; an empty list hides nothing.
	 */
	private boolean canBeDisplayed(Type type) {
		for (int j = 0; j < UIConfiguration.hidingComponentTypes.size();j++) {
			if(type.qname.equals(UIConfiguration.hidingComponentTypes.get(j))){
				return false;
			}
		}
		return true;
	}

}
