package com.easemob.chat;

class EMVoiceCallManager$6 extends Thread {
	final EMVoiceCallManager manager;

	EMVoiceCallManager$6(EMVoiceCallManager paramEMVoiceCallManager) {
		this.manager = paramEMVoiceCallManager;
	}

	/**
	 * Ends the current session if there is one, then always clears _access$2 to null. The session
	 * is read once, as the delegate may clear it on another thread.
	 */
	public void run() {
		EMCallSession session = EMVoiceCallManager._access$7(this.manager);
		if (session != null)
			session.endCall();
		EMVoiceCallManager._access$2(this.manager, null);
	}
}
