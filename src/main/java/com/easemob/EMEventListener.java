/*
 * Receives each event the chat manager publishes, one EMNotifierEvent per call.
 */
package com.easemob;

public interface EMEventListener {
	void onEvent(EMNotifierEvent event);
}
