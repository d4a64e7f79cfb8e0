package net.java.sip.communicator.impl.protocol.jabber.extensions.jingle;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Stand-in: a Jingle content with an RTP description of its media and ICE-UDP host candidates.
 */
public class ContentPacketExtension implements PacketExtension {
	public enum CreatorEnum {
		initiator, responder
	}

	private final CreatorEnum creator;
	private final String name;
	private final List<InetSocketAddress> candidates = new ArrayList<InetSocketAddress>();

	public ContentPacketExtension(CreatorEnum creator, String name) {
		this.creator = creator;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<InetSocketAddress> getCandidates() {
		return candidates;
	}

	public void addCandidate(InetSocketAddress address) {
		candidates.add(address);
	}

	public String getElementName() {
		return "content";
	}

	public String getNamespace() {
		return JingleIQ.NAMESPACE;
	}

	public String toXML() {
		StringBuilder xml = new StringBuilder("<content creator='").append(creator)
				.append("' name='").append(name).append("'>")
				.append("<description xmlns='urn:xmpp:jingle:apps:rtp:1' media='").append(name)
				.append("'/><transport xmlns='urn:xmpp:jingle:transports:ice-udp:1'>");
		for (int i = 0; i < candidates.size(); i++) {
			InetSocketAddress address = candidates.get(i);
			xml.append("<candidate component='1' foundation='1' generation='0' id='").append(i)
					.append("' ip='").append(address.getAddress().getHostAddress())
					.append("' port='").append(address.getPort())
					.append("' priority='1' protocol='udp' type='host'/>");
		}
		return xml.append("</transport></content>").toString();
	}
}
