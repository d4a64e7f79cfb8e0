package com.easemob.chat;

import com.easemob.chat.core.XmppConnectionManager;
import com.easemob.exceptions.EMServiceNotReadyException;
import com.easemob.util.EMLog;

import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.Reason;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Connection listener that resets call handling when the connection comes up and ends the call
 * when it drops.
 */
class EMVoiceCallManager$7 implements ConnectionListener {
	final EMVoiceCallManager manager;

	EMVoiceCallManager$7(EMVoiceCallManager paramEMVoiceCallManager) {
		this.manager = paramEMVoiceCallManager;
	}

	public void onConnected() {
		try {
			// Removes the _access$13 listener from the current connection, clears it to null and
			// calls _access$15. onReConnected repeats the same steps.
			XMPPConnection localXMPPConnection = XmppConnectionManager
					.getInstance().getConnection();
			if ((localXMPPConnection != null)
					&& (EMVoiceCallManager._access$13(this.manager) != null))
				localXMPPConnection
						.removePacketListener(EMVoiceCallManager._access$13(this.manager));
			EMVoiceCallManager._access$14(this.manager, null);
			EMVoiceCallManager._access$15(this.manager);
		} catch (EMServiceNotReadyException localEMServiceNotReadyException) {
			localEMServiceNotReadyException.printStackTrace();
			EMLog.w(EMVoiceCallManager._access$0(),
					localEMServiceNotReadyException.getMessage());
		}
	}

	public void onConnecting(String paramString) {
	}

	/**
	 * A lost connection closes the current session with CONNECTIVITY_ERROR and reports
	 * DISCONNNECTED with ERROR_TRANSPORT. With no session, nothing happens.
	 */
	public void onDisConnected(String paramString) {
		if (EMVoiceCallManager._access$7(this.manager) != null) {
			EMVoiceCallManager._access$7(this.manager)
					.closeSession(Reason.CONNECTIVITY_ERROR);
			EMVoiceCallManager._access$7(this.manager)
					.changeState(
							EMCallStateChangeListener.CallState.DISCONNNECTED,
							EMCallStateChangeListener.CallError.ERROR_TRANSPORT);
		}
	}

	public void onReConnected() {
		try {
			XMPPConnection localXMPPConnection = XmppConnectionManager
					.getInstance().getConnection();
			if ((localXMPPConnection != null)
					&& (EMVoiceCallManager._access$13(this.manager) != null))
				localXMPPConnection
						.removePacketListener(EMVoiceCallManager._access$13(this.manager));
			EMVoiceCallManager._access$14(this.manager, null);
			EMVoiceCallManager._access$15(this.manager);
		} catch (EMServiceNotReadyException localEMServiceNotReadyException) {
			localEMServiceNotReadyException.printStackTrace();
			EMLog.w(EMVoiceCallManager._access$0(),
					localEMServiceNotReadyException.getMessage());
		}
	}

	public void onReConnecting() {
	}
}
