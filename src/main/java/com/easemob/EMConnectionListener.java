/*
 * Told when the IM link comes up and when it drops, with an error code.
 */
package com.easemob;

public interface EMConnectionListener {
	void onConnected();

	void onDisconnected(int error);
}
