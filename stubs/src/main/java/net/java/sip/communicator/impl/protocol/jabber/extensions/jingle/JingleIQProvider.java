/*
 * Reads the action, sid, initiator, responder, the first reason and each candidate's ip and port
 * under a content element; unlike Jitsi's provider, it builds no description or transport
 * extensions.
 */
package net.java.sip.communicator.impl.protocol.jabber.extensions.jingle;

import java.net.InetSocketAddress;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in: parses a jingle element into a JingleIQ (action, sid, contents with their candidates,
 * reason).
 */
public class JingleIQProvider implements IQProvider {
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		JingleIQ iq = new JingleIQ(JingleAction.parseString(parser.getAttributeValue("", "action")));
		iq.setSID(parser.getAttributeValue("", "sid"));
		iq.setInitiator(parser.getAttributeValue("", "initiator"));
		iq.setResponder(parser.getAttributeValue("", "responder"));
		ContentPacketExtension content = null;
		boolean inReason = false;
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (inReason) {
					if (iq.getReason() == null)
						iq.setReason(Reason.parseString(name));
				} else if ("reason".equals(name)) {
					inReason = true;
				} else if ("content".equals(name)) {
					content = new ContentPacketExtension(ContentPacketExtension.CreatorEnum
							.valueOf(parser.getAttributeValue("", "creator")),
							parser.getAttributeValue("", "name"));
					iq.addContent(content);
				} else if ("candidate".equals(name) && content != null) {
					content.addCandidate(new InetSocketAddress(parser.getAttributeValue("", "ip"),
							Integer.parseInt(parser.getAttributeValue("", "port"))));
				}
			} else if (event == XmlPullParser.END_TAG && "jingle".equals(parser.getName())) {
				return iq;
			}
		}
	}
}
