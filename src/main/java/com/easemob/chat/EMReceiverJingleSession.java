/*
 * The callee side of a Jingle voice call, built by EMVoiceCallManager's incoming-call handler.
 * When an offer arrives, it claims the manager's single current-session slot. Every other Jingle
 * action goes to EMCallSession.
 */
package com.easemob.chat;

import com.easemob.chat.EMCallStateChangeListener.CallError;
import com.easemob.chat.EMCallStateChangeListener.CallState;
import com.xonami.javaBells.IceAgent;
import com.xonami.javaBells.StunTurnAddress;

import java.io.IOException;

import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.ContentPacketExtension;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleAction;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.Reason;

import org.jivesoftware.smack.XMPPConnection;

/**
 * The callee's session: a session-initiate (or caller-relay) rings (RINGING) and is answered with
 * session-accept, unless a call is already held: then it is answered busy. answerCall sends
 * call-accept, rejectCall ends the call declined.
 */
class EMReceiverJingleSession extends EMCallSession {
	EMReceiverJingleSession(EMSessionHandler handler, String sid, XMPPConnection connection) {
		super(handler, sid, connection);
	}

	EMCallDirection getCallDirection() {
		return EMCallDirection.INCOMING;
	}

	public void processJingle(JingleIQ jiq) {
		// Only the two opening actions are handled here; accept, terminate and the rest go to the
		// base session.
		if (jiq.getAction() != JingleAction.SESSION_INITIATE
				&& jiq.getAction() != JingleAction.CALLER_RELAY) {
			super.processJingle(jiq);
			return;
		}
		peerJid = jiq.getFrom();
		EMVoiceCallManager manager = EMVoiceCallManager.getInstance();
		// One call at a time: any held session, even an outgoing one, makes this offer close as
		// busy without taking the slot.
		if (manager.currentSession != null) {
			closeSession(Reason.BUSY);
			return;
		}
		streamManager = new EMJingleStreamManager(ContentPacketExtension.CreatorEnum.responder);
		// The same server list is passed for both STUN and TURN.
		iceAgent = new IceAgent(false, StunTurnAddress.getAddress(stunServers, stunServers));
		try {
			iceAgent.createStreams(streamManager.getMediaNames());
		} catch (IOException e) {
			// If the ICE streams cannot be created, the offer is closed with a connectivity error
			// and the slot stays free.
			closeSession(Reason.CONNECTIVITY_ERROR);
			return;
		}
		// The slot is taken only after the streams exist, so a failed setup never leaves a
		// half-built current session.
		manager.currentSession = this;
		JingleIQ accept = new JingleIQ(JingleAction.SESSION_ACCEPT);
		accept.setResponder(connection.getUser());
		streamManager.addContents(accept, iceAgent);
		send(accept);
		// Ringing is reported after the accept is sent; the call counts as accepted only after
		// answerCall.
		changeState(CallState.RINGING, CallError.ERROR_NONE);
	}

	void answerCall() {
		send(new JingleIQ(JingleAction.CALL_ACCEPT));
		changeState(CallState.ACCEPTED, CallError.ERROR_NONE);
	}

	void rejectCall() {
		terminate(Reason.DECLINE);
	}
}
