package com.easemob;

/**
 * Hears members come and go in the chat rooms the current user is in.
 */
public interface EMChatRoomChangeListener {
	void onMemberJoined(String roomId, String participant);

	void onMemberExited(String roomId, String roomName, String participant);
}
