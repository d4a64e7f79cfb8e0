package com.easemob.chat;

/**
 * Told of every state a voice call passes through. A caller's call goes CONNECTING, CONNECTED (the
 * callee's phone rings), ACCEPTED; a callee's rings (RINGING), then ACCEPTED once answered. Each
 * call ends DISCONNNECTED, with the error that ended it.
 */
public interface EMCallStateChangeListener {
	enum CallState {
		IDLE, CONNECTING, CONNECTED, RINGING, ACCEPTED, DISCONNNECTED
	}

	enum CallError {
		ERROR_NONE, ERROR_TRANSPORT, ERROR_REJECTED, ERROR_BUSY, ERROR_NORESPONSE
	}

	void onCallStateChanged(CallState callState, CallError callError);
}
