package com.xonami.javaBells;

import java.util.List;

/**
 * Stand-in: the STUN and TURN servers an IceAgent may use (host:port). None is reached here,
 * so none is kept.
 */
public class StunTurnAddress {
	public static StunTurnAddress getAddress(List<String> stunServers, List<String> turnServers) {
		return new StunTurnAddress();
	}
}
