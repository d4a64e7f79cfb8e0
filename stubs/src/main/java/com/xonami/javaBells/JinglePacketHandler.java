package com.xonami.javaBells;

import java.util.HashMap;
import java.util.Map;

import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * Stand-in for the session manager: listens on the connection for Jingle requests, answers each with
 * a result and hands it to the session of its sid, created by createJingleSession when new.
 */
public class JinglePacketHandler implements PacketListener {
	protected final XMPPConnection connection;
	private final Map<String, JingleSession> sessions = new HashMap<String, JingleSession>();

	public JinglePacketHandler(XMPPConnection connection) {
		this.connection = connection;
		connection.addPacketListener(this, new PacketTypeFilter(JingleIQ.class));
	}

	public void processPacket(Packet packet) {
		JingleIQ jiq = (JingleIQ) packet;
		if (jiq.getType() != IQ.Type.SET)
			return;
		connection.sendPacket(IQ.createResultIQ(jiq));
		JingleSession session = getSession(jiq.getSID());
		if (session == null) {
			session = createJingleSession(jiq.getSID(), jiq);
			addSession(session);
		}
		session.processJingle(jiq);
	}

	public JingleSession createJingleSession(String sid, JingleIQ jiq) {
		return new JingleSession(this, sid, connection);
	}

	public synchronized JingleSession getSession(String sid) {
		return sessions.get(sid);
	}

	public synchronized void addSession(JingleSession session) {
		sessions.put(session.getSessionId(), session);
	}

	public synchronized void removeSession(String sid) {
		sessions.remove(sid);
	}
}
