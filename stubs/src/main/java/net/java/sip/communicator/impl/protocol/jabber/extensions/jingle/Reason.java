package net.java.sip.communicator.impl.protocol.jabber.extensions.jingle;

/**
 * Stand-in: the reasons of a session-terminate (XEP-0166) that the SDK uses.
 */
public enum Reason {
	SUCCESS("success"), BUSY("busy"), DECLINE("decline"), TIMEOUT("timeout"), CONNECTIVITY_ERROR(
			"connectivity-error");

	private final String name;

	Reason(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}

	public static Reason parseString(String name) {
		for (Reason reason : values()) {
			if (reason.name.equals(name))
				return reason;
		}
		return null;
	}
}
