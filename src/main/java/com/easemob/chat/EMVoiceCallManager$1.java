package com.easemob.chat;

import com.xonami.javaBells.JingleSession;

import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleAction;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Handler for incoming calls; it accepts only requests that start a session.
 */
class EMVoiceCallManager$1 extends EMSessionHandler {
	final EMVoiceCallManager manager;

	EMVoiceCallManager$1(EMVoiceCallManager paramEMVoiceCallManager,
			XMPPConnection paramXMPPConnection) {
		super(paramXMPPConnection);
		this.manager = paramEMVoiceCallManager;
	}

	/**
	 * Only session-initiate and caller-relay requests are accepted here; every other Jingle action
	 * returns false.
	 */
	protected boolean jiqAccepted(JingleIQ paramJingleIQ) {
		JingleAction localJingleAction = paramJingleIQ.getAction();
		return (localJingleAction == JingleAction.SESSION_INITIATE)
				|| (localJingleAction == JingleAction.CALLER_RELAY);
	}

	public JingleSession createJingleSession(String sdpContent,
			JingleIQ jingleIQ) {
		// Builds the receiver-side session with the manager's _access$4 value, then registers the
		// _access$5 listener before returning it.
		return new EMReceiverJingleSession(this, sdpContent, this.connection)
				.build(EMVoiceCallManager._access$4(this.manager))
				.registerCallStateListener(
						EMVoiceCallManager._access$5(this.manager));
	}
}
