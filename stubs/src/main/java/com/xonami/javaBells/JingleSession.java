package com.xonami.javaBells;

import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleAction;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.Reason;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Stand-in: one Jingle session with a peer; subclasses handle the requests given to processJingle.
 */
public class JingleSession {
	protected final JinglePacketHandler handler;
	protected final String sid;
	protected final XMPPConnection connection;
	protected String peerJid;

	public JingleSession(JinglePacketHandler handler, String sid, XMPPConnection connection) {
		this.handler = handler;
		this.sid = sid;
		this.connection = connection;
	}

	public String getSessionId() {
		return sid;
	}

	public void processJingle(JingleIQ jiq) {
	}

	/**
	 * Sends a request of this session to the peer; nothing is sent while the connection is down.
	 */
	protected void send(JingleIQ jiq) {
		jiq.setSID(sid);
		jiq.setTo(peerJid);
		if (connection.isConnected())
			connection.sendPacket(jiq);
	}

	/**
	 * Sends session-terminate with the reason and forgets the session.
	 */
	public void closeSession(Reason reason) {
		JingleIQ terminate = new JingleIQ(JingleAction.SESSION_TERMINATE);
		terminate.setReason(reason);
		send(terminate);
		handler.removeSession(sid);
	}
}
