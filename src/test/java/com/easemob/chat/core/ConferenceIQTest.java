/*
 * Tests media-conference IQs in two ways. Live, ConferenceIQ requests go over the SDK's XMPP
 * connection to the conference service account and the parsed replies are checked. Offline, XML is
 * fed straight to ConferenceIQProvider. ask() sets the target, waits for the reply carrying the
 * request's packet id and casts it, so a missing reply becomes null and fails at its first use.
 * The live test joins a room first, so the room list that follows must contain it.
 */
package com.easemob.chat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.easemob.chat.KefuChatManager;
import com.easemob.chat.TestSupport;

import java.io.StringReader;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Media-conference IQs on the SDK's connection, answered by the conference stand-in (stubs/start)
 * logged in as "org#app_conference" with resource "service".
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceIQTest {

	/**
	 * Full JID of the conference service, which every live request is sent to.
	 */
	private static final String SERVICE = "org#app_conference@easemob.com/service";

	@Test
	public void getRoomsAndJoinRoomComeBackParsed() throws Exception {
		TestSupport.login("conf");
		XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();

		// The id is unique per run, so the room found in the list below can only be the one this
		// run joined; its name comes back as "Room " plus the id.
		String roomId = "room-" + System.nanoTime();
		ConferenceIQ joined = ask(connection, ConferenceIQ.createJoinRoomRequest(roomId));
		assertEquals(1, joined.getRooms().size());
		assertEquals(roomId, joined.getRooms().get(0).getRoomId());
		assertEquals("Room " + roomId, joined.getRooms().get(0).getRoomName());
		// A join reply carries the server IP, a channel port given as decimal text greater than
		// zero, and a non-empty channel id.
		assertEquals("127.0.0.1", joined.getServerIp());
		assertTrue(Integer.parseInt(joined.getChannelPort()) > 0);
		assertTrue(joined.getChannelId().length() > 0);

		ConferenceIQ rooms = ask(connection, ConferenceIQ.createGetRoomsRequest());
		boolean found = false;
		for (ConferenceIQ.Room room : rooms.getRooms()) {
			found |= roomId.equals(room.getRoomId()) && ("Room " + roomId).equals(room.getRoomName());
		}
		assertTrue(found);
		// The room-list reply carries no channel extension, so its channel id is null.
		assertNull(rooms.getChannelId());
		KefuChatManager.getInstance().logout();
	}

	private static ConferenceIQ ask(XMPPConnection connection, ConferenceIQ request) {
		request.setTo(SERVICE);
		// The collector is made before sending so the reply cannot slip past it; the wait is ten
		// seconds.
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
		connection.sendPacket(request);
		Object reply = collector.nextResult(10000);
		collector.cancel();
		return (ConferenceIQ) reply;
	}

	@Test
	public void parserReadsRoomsAndTheExtensionBesideThem() throws Exception {
		// The order of children inside each room varies, and an unknown extra element is skipped;
		// the ConferencePacketExtension beside the rooms supplies channel id, port and server IP
		// as strings.
		ConferenceIQ iq = parse("<query xmlns='urn:xmpp:media-conference'>\n"
				+ " <room><id>r1</id><extra>x</extra><name>One</name></room>\n"
				+ " <room><name>Two</name><id>r2</id></room>\n"
				+ " <ConferencePacketExtension xmlns='urn:xmpp:media-conference'>"
				+ "<channel-id>7</channel-id><channel-port>4000</channel-port><server-ip>127.0.0.9</server-ip>"
				+ "</ConferencePacketExtension>\n</query>");
		assertEquals(2, iq.getRooms().size());
		assertEquals("r1", iq.getRooms().get(0).getRoomId());
		assertEquals("One", iq.getRooms().get(0).getRoomName());
		assertEquals("r2", iq.getRooms().get(1).getRoomId());
		assertEquals("Two", iq.getRooms().get(1).getRoomName());
		assertEquals("7", iq.getChannelId());
		assertEquals("4000", iq.getChannelPort());
		assertEquals("127.0.0.9", iq.getServerIp());
	}

	/**
	 * Namespace processing is on, and one next() moves the parser onto the query start tag, where
	 * parseIQ begins reading.
	 */
	private static ConferenceIQ parse(String xml) throws Exception {
		XmlPullParser parser = new MXParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(xml));
		parser.next();
		return (ConferenceIQ) new ConferenceIQProvider().parseIQ(parser);
	}
}
