package com.xonami.javaBells;

import java.util.List;

/**
 * Stand-in: the STUN and TURN servers an IceAgent may use (host:port); none is reached here.
 */
public class StunTurnAddress {
	private final List<String> stunServers;
	private final List<String> turnServers;

	private StunTurnAddress(List<String> stunServers, List<String> turnServers) {
		this.stunServers = stunServers;
		this.turnServers = turnServers;
	}

	public static StunTurnAddress getAddress(List<String> stunServers, List<String> turnServers) {
		return new StunTurnAddress(stunServers, turnServers);
	}
}
