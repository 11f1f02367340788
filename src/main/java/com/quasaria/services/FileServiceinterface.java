/*
 * Declares the one remote call that delivers a mail to to and cc recipients.
 */
package com.quasaria.services;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface FileServiceinterface extends Remote {
	public int[] transfermail(byte[] content, String from, String[] to,
			String[] cc, int deleteSign) throws RemoteException;
}
