package com.easemob.chat.core;

import org.jivesoftware.smack.packet.IQ;

/**
 * Tells the server the SDK version after login (jabber:iq:version).
 */
public class VersionIQ extends IQ {
	private final String version;

	public VersionIQ(String version) {
		this.version = version;
	}

	@Override
	public String getChildElementXML() {
		return "<query xmlns=\"jabber:iq:version\"><name>easemob</name><version>" + version + "</version></query>";
	}
}
