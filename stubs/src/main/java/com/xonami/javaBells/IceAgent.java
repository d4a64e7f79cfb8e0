package com.xonami.javaBells;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ICE agent: each stream gets a UDP socket bound on this machine, offered as its
 * host candidate. No STUN or TURN server is reached.
 */
public class IceAgent {
	private final Map<String, DatagramSocket> sockets = new LinkedHashMap<String, DatagramSocket>();

	public IceAgent(boolean controlling, StunTurnAddress stunTurnAddress) {
	}

	public void createStreams(List<String> names) throws IOException {
		for (String name : names)
			sockets.put(name, new DatagramSocket(0, InetAddress.getLoopbackAddress()));
	}

	public List<InetSocketAddress> getCandidates(String name) {
		List<InetSocketAddress> candidates = new ArrayList<InetSocketAddress>();
		DatagramSocket socket = sockets.get(name);
		if (socket != null)
			candidates.add((InetSocketAddress) socket.getLocalSocketAddress());
		return candidates;
	}

	public void free() {
		for (DatagramSocket socket : sockets.values())
			socket.close();
	}
}
