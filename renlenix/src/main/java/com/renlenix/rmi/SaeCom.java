/*
 * Declares the RMI remote methods: two string-returning add variants and get, which returns a
 * SoxComponent for an integer id.
 */
package com.renlenix.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import sedona.sox.SoxComponent;

/* 
 * 
 * RMI Server remote interface
 */
public interface SaeCom extends Remote {
	public String add(String t1, String t2) throws RemoteException;
	public String add() throws RemoteException;
	public SoxComponent get(int id) throws RemoteException;

}
