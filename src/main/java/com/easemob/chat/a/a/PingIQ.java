package com.easemob.chat.a.a;

import org.jivesoftware.smack.packet.IQ;

/**
 * XEP-0199 ping, registered as an IQ provider by class.
 */
public class PingIQ extends IQ {
	public PingIQ() {
	}

	@Override
	public String getChildElementXML() {
		return getType() == IQ.Type.GET ? "<ping xmlns=\"urn:xmpp:ping\"/>" : null;
	}
}
