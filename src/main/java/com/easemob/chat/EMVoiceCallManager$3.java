package com.easemob.chat;

import java.util.TimerTask;

/**
 * Timeout task for unanswered calls. It does nothing if no session is held at _access$7 when it
 * fires.
 */
class EMVoiceCallManager$3 extends TimerTask {
	final EMVoiceCallManager manager;

	EMVoiceCallManager$3(EMVoiceCallManager paramEMVoiceCallManager) {
		this.manager = paramEMVoiceCallManager;
	}

	public void run() {
		if (EMVoiceCallManager._access$7(this.manager) != null) {
			EMCallStateChangeListener.CallState callState = EMVoiceCallManager
					._access$7(this.manager).getCallState();
			// only time out calls that are neither accepted nor disconnected
			if ((callState != EMCallStateChangeListener.CallState.ACCEPTED)
					&& (callState != EMCallStateChangeListener.CallState.DISCONNNECTED))
				EMVoiceCallManager._access$7(this.manager).onTimerOut();
		}
	}
}
