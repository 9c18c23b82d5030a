/*
 * Wraps one sedona Component as a tree node that records its parent node, the device connection it
 * came from and a list of child nodes that callers fill through addChildren. Tree providers and
 * listeners read the wrapped component with getContent and the connection with getSdc.
 */
package com.renlenix.model;

import java.util.ArrayList;
import java.util.List;

import sedona.Component;
import sedona.sox.SoxComponent;

/**
 * component node proxy, each component on the device will be represented by a
 * component proxy model.
 * 
 * 
 */
public class ComponentProxyModel {

	private List children = new ArrayList();

	private Component content;

	private ComponentProxyModel parent;

	private SedonaDeviceConnection sdc = null;

	public ComponentProxyModel(Component content, ComponentProxyModel parent, SedonaDeviceConnection sdc) {
		this.content = content;
		this.parent = parent;
		this.sdc = sdc;
	}

	public boolean hasChildren() {
		if (children.size() > 0)
			return true;
		else
			return false;
	}

	public List getChildren() {
		return children;
	}

	public void addChildren(ComponentProxyModel child) {
		children.add(child);
	}

	public String getName() {
		// Casts to SoxComponent, so a node must wrap a SoxComponent before its name is asked for.
		return ((SoxComponent) content).name();
	}

	public Component getContent() {
		return content;
	}

	public void setContent(Component content) {
		this.content = content;
	}



	public SedonaDeviceConnection getSdc() {
		return sdc;
	}

	public void setSdc(SedonaDeviceConnection sdc) {
		this.sdc = sdc;
	}
}
