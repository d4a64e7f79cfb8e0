package net.java.sip.communicator.impl.protocol.jabber.extensions.jingle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Stand-in: a Jingle request (XEP-0166, urn:xmpp:jingle:1), an IQ of type set.
 */
public class JingleIQ extends IQ {
	public static final String NAMESPACE = "urn:xmpp:jingle:1";

	private JingleAction action;
	private String sid;
	private String initiator;
	private String responder;
	private Reason reason;
	private final List<ContentPacketExtension> contents = new ArrayList<ContentPacketExtension>();

	public JingleIQ() {
		setType(IQ.Type.SET);
	}

	public JingleIQ(JingleAction action) {
		this();
		this.action = action;
	}

	public static String generateSID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public JingleAction getAction() {
		return action;
	}

	public String getSID() {
		return sid;
	}

	public void setSID(String sid) {
		this.sid = sid;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	public void setResponder(String responder) {
		this.responder = responder;
	}

	public Reason getReason() {
		return reason;
	}

	public void setReason(Reason reason) {
		this.reason = reason;
	}

	public List<ContentPacketExtension> getContentList() {
		return contents;
	}

	public void addContent(ContentPacketExtension content) {
		contents.add(content);
	}

	public String getChildElementXML() {
		StringBuilder xml = new StringBuilder("<jingle xmlns='").append(NAMESPACE)
				.append("' action='").append(action).append("' sid='").append(sid).append("'");
		if (initiator != null)
			xml.append(" initiator='").append(StringUtils.escapeForXML(initiator)).append("'");
		if (responder != null)
			xml.append(" responder='").append(StringUtils.escapeForXML(responder)).append("'");
		xml.append(">");
		for (ContentPacketExtension content : contents)
			xml.append(content.toXML());
		if (reason != null)
			xml.append("<reason><").append(reason).append("/></reason>");
		return xml.append("</jingle>").toString();
	}
}
