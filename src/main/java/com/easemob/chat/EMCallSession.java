/*
 * Base of both sides' voice-call Jingle sessions. It holds the call state and reports each change
 * to at most one listener. A call ends locally through terminate (endCall, onBusy, onTimerOut), or
 * when the peer's session-terminate arrives. STUN servers, stream manager and ICE agent are set
 * through the chaining build methods before a call starts. DISCONNNECTED is final: later state
 * changes are ignored.
 */
package com.easemob.chat;

import com.easemob.chat.EMCallStateChangeListener.CallError;
import com.easemob.chat.EMCallStateChangeListener.CallState;
import com.xonami.javaBells.IceAgent;
import com.xonami.javaBells.JinglePacketHandler;
import com.xonami.javaBells.JingleSession;

import java.util.List;

import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleAction;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.Reason;

import org.jivesoftware.smack.XMPPConnection;

/**
 * What the caller's and the callee's sessions share: the call state told to the listener, and the
 * end of a call, by either side.
 */
abstract class EMCallSession extends JingleSession {
	protected List<String> stunServers;
	protected EMJingleStreamManager streamManager;
	protected IceAgent iceAgent;
	private EMCallStateChangeListener listener;
	private CallState callState = CallState.IDLE;

	EMCallSession(JinglePacketHandler handler, String sid, XMPPConnection connection) {
		super(handler, sid, connection);
	}

	EMCallSession build(List<String> stunServers) {
		this.stunServers = stunServers;
		return this;
	}

	EMCallSession registerCallStateListener(EMCallStateChangeListener listener) {
		this.listener = listener;
		return this;
	}

	abstract EMCallDirection getCallDirection();

	CallState getCallState() {
		return callState;
	}

	/**
	 * Tells the listener; a call once DISCONNNECTED stays so.
	 */
	void changeState(CallState state, CallError error) {
		// The check and the set share one lock, so only one change wins once a call ends; the
		// listener is called outside the lock.
		synchronized (this) {
			if (callState == CallState.DISCONNNECTED)
				return;
			callState = state;
		}
		// With no listener registered the state still changes, silently.
		if (listener != null)
			listener.onCallStateChanged(state, error);
	}

	void endCall() {
		terminate(Reason.SUCCESS);
	}

	void onBusy() {
		terminate(Reason.BUSY);
	}

	void onTimerOut() {
		terminate(Reason.TIMEOUT);
	}

	/**
	 * Closes the session with the reason, then reports DISCONNNECTED with the matching error;
	 * onBusy gives Reason.BUSY and so ERROR_BUSY.
	 */
	void terminate(Reason reason) {
		if (callState == CallState.DISCONNNECTED)
			return;
		closeSession(reason);
		changeState(CallState.DISCONNNECTED, errorOf(reason));
	}

	public void closeSession(Reason reason) {
		super.closeSession(reason);
		// The ICE agent is null until a subclass builds one.
		if (iceAgent != null)
			iceAgent.free();
	}

	/**
	 * The peer's session-terminate ends the call with the error its reason tells.
	 */
	public void processJingle(JingleIQ jiq) {
		if (jiq.getAction() == JingleAction.SESSION_TERMINATE) {
			// The peer already ended the session, so it is only dropped from the handler and not
			// closed back; other actions are ignored here.
			handler.removeSession(sid);
			if (iceAgent != null)
				iceAgent.free();
			changeState(CallState.DISCONNNECTED, errorOf(jiq.getReason()));
		}
	}

	/**
	 * Any other reason, SUCCESS and null included, maps to ERROR_NONE.
	 */
	static CallError errorOf(Reason reason) {
		if (reason == Reason.BUSY)
			return CallError.ERROR_BUSY;
		if (reason == Reason.DECLINE)
			return CallError.ERROR_REJECTED;
		if (reason == Reason.TIMEOUT)
			return CallError.ERROR_NORESPONSE;
		if (reason == Reason.CONNECTIVITY_ERROR)
			return CallError.ERROR_TRANSPORT;
		return CallError.ERROR_NONE;
	}
}
