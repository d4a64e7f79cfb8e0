package com.easemob.chat;

import com.xonami.javaBells.JinglePacketHandler;
import com.xonami.javaBells.JingleSession;

import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;

/**
 * A Jingle handler of the SDK: requests of the sessions it holds always reach them; a request of
 * another session is taken (and starts a session) only when jiqAccepted says so, else it is left to
 * the other handlers of the connection.
 */
abstract class EMSessionHandler extends JinglePacketHandler {
	EMSessionHandler(XMPPConnection connection) {
		super(connection);
	}

	protected abstract boolean jiqAccepted(JingleIQ jiq);

	public void processPacket(Packet packet) {
		JingleIQ jiq = (JingleIQ) packet;
		if (getSession(jiq.getSID()) != null || jiqAccepted(jiq))
			super.processPacket(packet);
	}

	/**
	 * Starts the session of an outgoing call.
	 */
	public JingleSession createInitateJingleSession(String sid) {
		JingleSession session = createJingleSession(sid, null);
		addSession(session);
		return session;
	}
}
