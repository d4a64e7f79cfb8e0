package com.easemob.chat;

import com.xonami.javaBells.IceAgent;
import com.xonami.javaBells.JingleSession;

import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleAction;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Caller-side handler. It keeps the callee JID, stream manager and ICE agent that the dialing
 * thread created for this outgoing call.
 */
class EMVoiceCallManager$2$1 extends EMSessionHandler {
	final EMVoiceCallManager$2 owner;
	private final String toJid;
	private final EMJingleStreamManager streamManager;
	private final IceAgent iceAgent;

	EMVoiceCallManager$2$1(EMVoiceCallManager$2 paramEMVoiceCallManager2,
			XMPPConnection paramXMPPConnection, String paramString,
			EMJingleStreamManager paramEMJingleStreamManager,
			IceAgent paramIceAgent) {
		super(paramXMPPConnection);
		this.owner = paramEMVoiceCallManager2;
		this.toJid = paramString;
		this.streamManager = paramEMJingleStreamManager;
		this.iceAgent = paramIceAgent;
	}

	/**
	 * Only call-accept and session-accept replies are accepted, which are the answers to an
	 * outgoing call.
	 */
	protected boolean jiqAccepted(JingleIQ paramJingleIQ) {
		JingleAction localJingleAction = paramJingleIQ.getAction();
		return (localJingleAction == JingleAction.CALL_ACCEPT)
				|| (localJingleAction == JingleAction.SESSION_ACCEPT);
	}

	public JingleSession createJingleSession(String sdpContent,
			JingleIQ jingleIQ) {
		// Reuses the peer, stream manager and ICE agent from the dialing thread, so the session
		// answers on the streams already created there.
		return new EMCallerJingleSession(this, sdpContent, this.connection)
				.buildPeer(this.toJid)
				.build(this.streamManager)
				.build(this.iceAgent)
				.build(EMVoiceCallManager._access$4(this.owner.manager))
				.registerCallStateListener(EMVoiceCallManager
						._access$5(this.owner.manager));
	}
}
