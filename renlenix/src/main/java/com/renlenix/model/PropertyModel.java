package com.renlenix.model;

import sedona.sox.SoxComponent;

/**
 * One row of the property trees: a slot name, its value text and the
 * component it belongs to. A null value means the live value is read from
 * the parent component.
 * 
 */
public class PropertyModel {

	/**
	 * All three fields are set once in the constructor; there are no setters.
	 */
	private String slot;

	private String value;

	private SoxComponent parent;

	public PropertyModel(String slot, String value, SoxComponent parent) {
		this.slot = slot;
		this.value = value;
		this.parent = parent;
	}

	public String getSlot() {
		return slot;
	}

	public String getValue() {
		return value;
	}

	public SoxComponent getParent() {
		return parent;
	}
}
