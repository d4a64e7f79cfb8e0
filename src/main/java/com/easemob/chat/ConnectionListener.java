package com.easemob.chat;

/**
 * The SDK's own connection listener (the voice manager's), told by EMChatManager.
 */
interface ConnectionListener {
	void onConnected();

	void onConnecting(String progress);

	void onDisConnected(String error);

	void onReConnected();

	void onReConnecting();
}
