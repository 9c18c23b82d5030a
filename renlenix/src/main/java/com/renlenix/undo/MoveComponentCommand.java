/*
 * Undo entry for moving a component: undo restores its old meta value and redo applies the new
 * one, both through moveComponent.
 */
package com.renlenix.undo;

import com.renlenix.model.SedonaDeviceConnection;

import sedona.sox.SoxComponent;

public class MoveComponentCommand implements Command{

	private SoxComponent com;
	private SedonaDeviceConnection sdc;
	private int ometa, nmeta;
	
	public MoveComponentCommand(SoxComponent _com, SedonaDeviceConnection _sdc, int o, int n){
		com = _com;
		sdc = _sdc;
		ometa = o;
		nmeta = n;
	}
	
	public void undo(){
		sdc.moveComponent(com, ometa);
	}
	
	public void redo(){
		sdc.moveComponent(com, nmeta);
	}
}
