/*
 * Undo entry for a link between two component slots, stored as component ids and slot indexes.
 * Undo sends unlink and redo sends link through the connection's client, building a fresh Link
 * each time. Errors are only printed, so the caller never learns of a failure.
 */
package com.renlenix.undo;

import com.renlenix.model.SedonaDeviceConnection;

import sedona.Link;

public class AddLinkCommand implements Command{
	
	private int fromComId; // from component id
	private int fromSlotId; // slot index
	private int toComId; // to component id
	private int toSlotId; // slot index
	
	private SedonaDeviceConnection sdc;
	
	public AddLinkCommand(int _fromComId, int _fromSlotId, int _toComId, int _toSlotId, SedonaDeviceConnection connection){
		fromComId = _fromComId;
		fromSlotId = _fromSlotId;
		toComId = _toComId;
		toSlotId = _toSlotId;
		sdc = connection;
	}
	
	public void undo(){
		try {
			sdc.getC().unlink(new Link(fromComId, fromSlotId, toComId, toSlotId));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void redo(){
		try {
			sdc.getC().link(new Link(fromComId, fromSlotId, toComId, toSlotId));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
