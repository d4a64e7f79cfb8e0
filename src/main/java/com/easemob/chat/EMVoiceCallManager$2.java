package com.easemob.chat;

import com.xonami.javaBells.IceAgent;
import com.xonami.javaBells.StunTurnAddress;

import java.io.IOException;

import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.ContentPacketExtension;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Places an outgoing call to the given user on its own thread.
 */
class EMVoiceCallManager$2 extends Thread {
	final EMVoiceCallManager manager;
	private final String user;
	private final XMPPConnection connection;

	EMVoiceCallManager$2(EMVoiceCallManager paramEMVoiceCallManager,
			String paramString, XMPPConnection paramXMPPConnection) {
		this.manager = paramEMVoiceCallManager;
		this.user = paramString;
		this.connection = paramXMPPConnection;
	}

	public void run() {
		// the callee is reached on its mobile resource
		String toJid = new StringBuilder(String.valueOf(
				EMContactManager.getEidFromUserName(this.user))).append(
				"/mobile").toString();
		// This is called before the STUN/TURN address is built from _access$4.
		this.manager.getStunServerAddresses();
		StunTurnAddress localStunTurnAddress = StunTurnAddress
				.getAddress(EMVoiceCallManager._access$4(this.manager),
						EMVoiceCallManager._access$4(this.manager));
		IceAgent localIceAgent = new IceAgent(true, localStunTurnAddress);
		EMJingleStreamManager localEMJingleStreamManager = new EMJingleStreamManager(
				ContentPacketExtension.CreatorEnum.initiator);
		// If stream creation fails, the thread returns before any handler or session is installed,
		// so no call is placed.
		try {
			localIceAgent.createStreams(localEMJingleStreamManager
					.getMediaNames());
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
			return;
		}
		// The new caller handler is handed to the manager before the session is created below.
		EMVoiceCallManager
				._access$6(
						this.manager,
						new EMVoiceCallManager$2$1(this, this.connection,
								toJid, localEMJingleStreamManager,
								localIceAgent));
		// An incoming call held at _access$7 is sent busy before the outgoing session is created.
		if ((EMVoiceCallManager._access$7(this.manager) != null)
				&& (EMVoiceCallManager._access$7(this.manager)
						.getCallDirection() == EMCallDirection.INCOMING))
			EMVoiceCallManager._access$7(this.manager).onBusy();
		// A fresh session ID from generateSID identifies this call.
		EMCallerJingleSession localEMCallerJingleSession = (EMCallerJingleSession) EMVoiceCallManager
				._access$8(this.manager).createInitateJingleSession(
						JingleIQ.generateSID());
		EMVoiceCallManager._access$2(this.manager,
				localEMCallerJingleSession);
		// If _access$9 is set by now, the call is ended instead of placed and the flag is reset to
		// false.
		if (EMVoiceCallManager._access$9(this.manager)) {
			localEMCallerJingleSession.endCall();
			EMVoiceCallManager._access$10(this.manager, false);
			return;
		}
		localEMCallerJingleSession.makeCall();
		// These steps run only after makeCall; the early-exit paths skip them.
		EMVoiceCallManager._access$11(this.manager, null);
		EMVoiceCallManager._access$12(this.manager);
	}
}
