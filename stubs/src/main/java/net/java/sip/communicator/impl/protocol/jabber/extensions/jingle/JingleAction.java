package net.java.sip.communicator.impl.protocol.jabber.extensions.jingle;

/**
 * Stand-in: the Jingle actions the SDK sends, with their XML names. CALLER_RELAY starts a call
 * like session-initiate; CALL_ACCEPT tells the caller that the callee answered.
 */
public enum JingleAction {
	SESSION_INITIATE("session-initiate"), SESSION_ACCEPT("session-accept"), SESSION_TERMINATE(
			"session-terminate"), CALLER_RELAY("caller-relay"), CALL_ACCEPT("call-accept");

	private final String name;

	JingleAction(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}

	public static JingleAction parseString(String name) {
		for (JingleAction action : values()) {
			if (action.name.equals(name))
				return action;
		}
		return null;
	}
}
