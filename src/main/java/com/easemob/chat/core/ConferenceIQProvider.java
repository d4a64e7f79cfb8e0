/*
 * Parses a media-conference query into a ConferenceIQ. parseIQ pulls parser events until the
 * closing query tag, turns each room element into a Room added to the IQ, and hands any other
 * start tag to the generic extension parser, adding the result as an extension. parseRoom consumes
 * a room's whole subtree, so the main loop resumes after it.
 */
package com.easemob.chat.core;

import com.easemob.chat.core.ConferenceIQ.Room;
import com.easemob.util.EMLog;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

public class ConferenceIQProvider implements IQProvider {

	private static final String TAG = ConferenceIQProvider.class.getSimpleName();
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		EMLog.d(TAG, "enter parseIQ");
		
		boolean done = false;
		ConferenceIQ confIQ = new ConferenceIQ();

		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals(ConferenceIQ.ROOM_ELEMENT)) {
					Room room = parseRoom(parser);
					confIQ.addRoom(room);
				} else {
					// Any tag other than room is parsed through its end tag and attached, so
					// ConferenceIQ's channel and server getters can look it up by namespace.
					PacketExtension packetExtension = PacketParserUtils.parsePacketExtension(parser.getName(), parser.getNamespace(), parser);
					confIQ.addExtension(packetExtension);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// End tags with other names are passed over, so only the query's closing tag ends
				// the loop.
				if (parser.getName().equals(ConferenceIQ.QUERY_ELEMENT)) {
					done = true;
				}
			}
		}
		
		EMLog.d(TAG, "parsed confIQ = " + confIQ.toXML());
		return confIQ;
	}

	/**
	 * Reads up to the closing room tag, so the caller resumes after this room. Only id and name
	 * child tags set fields. Other tags are ignored.
	 */
	Room parseRoom(XmlPullParser parser) throws Exception {
		boolean done = false;
		Room room = new Room();

		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals(ConferenceIQ.ID_ATTR)) {
					// nextText leaves the parser on the id's end tag, so that tag cannot end the
					// room loop.
					room.setRoomId(parser.nextText());
				}
				if (parser.getName().equals(ConferenceIQ.NAME_ATTR)) {
					room.setRoomName(parser.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals(ConferenceIQ.ROOM_ELEMENT)) {
					done = true;
				}
			}
		}
		
		return room;
	}
}
