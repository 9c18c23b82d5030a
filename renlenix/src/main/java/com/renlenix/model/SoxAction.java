/*
 * Pairs a Sedona component with a slot, both given at construction; either can be replaced through
 * the setters, and neither is checked for null.
 */
package com.renlenix.model;

import sedona.Slot;
import sedona.sox.SoxComponent;

public class SoxAction
{
	private SoxComponent com;
	private Slot slot;
	
	public SoxAction(SoxComponent com, Slot slot){
		this.com = com;
		this.slot = slot;		
	}
	public SoxComponent getCom() {
		return com;
	}
	public void setCom(SoxComponent com) {
		this.com = com;
	}
	public Slot getSlot() {
		return slot;
	}
	public void setSlot(Slot slot) {
		this.slot = slot;
	}
	
}
