/*
 * The caller's side of a voice call: it sends session-initiate with the audio contents, then moves
 * CONNECTED on the callee's session-accept and ACCEPTED on its call-accept. Any other action, such
 * as session-terminate, goes to the shared base handling.
 */
package com.easemob.chat;

import com.easemob.chat.EMCallStateChangeListener.CallError;
import com.easemob.chat.EMCallStateChangeListener.CallState;
import com.xonami.javaBells.IceAgent;

import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleAction;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;

import org.jivesoftware.smack.XMPPConnection;

/**
 * The caller's session: session-initiate offers the audio; the callee's session-accept means its
 * phone rings (CONNECTED), its call-accept that it answered (ACCEPTED).
 */
class EMCallerJingleSession extends EMCallSession {
	EMCallerJingleSession(EMSessionHandler handler, String sid, XMPPConnection connection) {
		super(handler, sid, connection);
	}

	EMCallerJingleSession buildPeer(String peerJid) {
		this.peerJid = peerJid;
		return this;
	}

	EMCallerJingleSession build(EMJingleStreamManager streamManager) {
		this.streamManager = streamManager;
		return this;
	}

	EMCallerJingleSession build(IceAgent iceAgent) {
		this.iceAgent = iceAgent;
		return this;
	}

	EMCallDirection getCallDirection() {
		return EMCallDirection.OUTGOING;
	}

	/**
	 * Needs buildPeer, the stream manager and the ICE agent set first; CONNECTING is reported
	 * before the initiate is sent.
	 */
	void makeCall() {
		changeState(CallState.CONNECTING, CallError.ERROR_NONE);
		JingleIQ initiate = new JingleIQ(JingleAction.SESSION_INITIATE);
		initiate.setInitiator(connection.getUser());
		initiate.setResponder(peerJid);
		streamManager.addContents(initiate, iceAgent);
		send(initiate);
	}

	/**
	 * SESSION_ACCEPT gives CONNECTED, CALL_ACCEPT gives ACCEPTED; anything else goes to the base
	 * class.
	 */
	public void processJingle(JingleIQ jiq) {
		if (jiq.getAction() == JingleAction.SESSION_ACCEPT)
			changeState(CallState.CONNECTED, CallError.ERROR_NONE);
		else if (jiq.getAction() == JingleAction.CALL_ACCEPT)
			changeState(CallState.ACCEPTED, CallError.ERROR_NONE);
		else
			super.processJingle(jiq);
	}
}
