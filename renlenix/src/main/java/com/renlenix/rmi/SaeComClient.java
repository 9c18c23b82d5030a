package com.renlenix.rmi;

/* 
 * 
 * RMI Client
 */
public class SaeComClient {
}
