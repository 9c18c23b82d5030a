/*
 * Implements SaeCom as an RMI server object: add joins its two strings, the no-argument add
 * returns a fixed greeting, and get fetches a component by id from the application's active device
 * connection.
 */
package com.renlenix.rmi;

import com.renlenix.xcpt.AppMain;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import sedona.sox.SoxComponent;

/* 
 * 
 * RMI Server implementation
 */
public class SaeComImpl extends UnicastRemoteObject implements SaeCom {
	public SaeComImpl() throws RemoteException {
		super();
	}

	@Override
	public String add(String t1, String t2) throws RemoteException {
		return t1 + t2;
	}

	@Override
	public String add() throws RemoteException {
		return "Hello Word";
	}

	@Override
	public SoxComponent get(int id) throws RemoteException {
		SoxComponent testObj = AppMain.getApp().sdc.getComponentFromId(id);
		return testObj;
	}
}
