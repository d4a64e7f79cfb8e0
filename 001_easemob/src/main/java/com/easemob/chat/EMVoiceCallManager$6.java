package com.easemob.chat;

class EMVoiceCallManager$6 extends Thread {
	final EMVoiceCallManager manager;

	EMVoiceCallManager$6(EMVoiceCallManager paramEMVoiceCallManager) {
		this.manager = paramEMVoiceCallManager;
	}

	/**
	 * Ends the current session if there is one, then always clears _access$2 to null.
	 */
	public void run() {
		if (EMVoiceCallManager._access$7(this.manager) != null)
			EMVoiceCallManager._access$7(this.manager).endCall();
		EMVoiceCallManager._access$2(this.manager, null);
	}
}
