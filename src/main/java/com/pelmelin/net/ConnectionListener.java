/*
 * Declares callbacks for a connection being established and for it being lost.
 */
package com.pelmelin.net;

public interface ConnectionListener {
	
	public void onConnected();

	public void onDisconnected();
}
