/*
 * Packet extension with a fixed conference namespace that ConferenceIQ uses to carry key/value
 * fields such as the action, room id and channel details.
 */
package com.easemob.chat.core;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

class ConferenceExtension extends DefaultPacketExtension {
	
	private static final String NAMESPACE = "urn:xmpp:media-conference";
	
	public static final String ELEMENT_NAME = "ConferencePacketExtension";
	public static final String CHANNEL_ID = "channel-id";
	public static final String CHANNEL_PORT = "channel-port"; 
	public static final String SERVER_IP ="server-ip";
	
	public ConferenceExtension(String elementName) {
		super(elementName, NAMESPACE);
	}

}
