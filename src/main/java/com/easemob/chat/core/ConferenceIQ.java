/*
 * Builds and reads media-conference IQ packets. Both factories make a GET request holding one
 * ConferenceExtension whose "action" field picks either listing rooms or joining one. The packet
 * body is a query element in the conference namespace that wraps the extensions' XML. Replies are
 * read back through the channel and server getters, and through the room list that addRoom fills.
 */
package com.easemob.chat.core;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;

public class ConferenceIQ extends IQ {
	
	public static final String CONFERENCE_NAMESPACE = "urn:xmpp:media-conference";
	public static final String QUERY_ELEMENT = "query";
	
	public static final String ROOM_ELEMENT = "room";
	public static final String ID_ATTR = "id";
	public static final String NAME_ATTR = "name";
	
	/**
	 * Starts empty; addRoom appends, keeping call order and duplicates.
	 */
	private List<Room> rooms = new ArrayList<ConferenceIQ.Room>();

	/**
	 * Only the string values go on the wire, not the constant names.
	 */
	private static enum Action {
		ACTION_GET_ROOMS("get-rooms"),
		ACTION_JOIN_ROOM("join-room");
		
		private final String value;
		
		private Action(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
	
	public static ConferenceIQ createGetRoomsRequest() {
		ConferenceIQ confIQ = new ConferenceIQ();
		ConferenceExtension confPktExt = new ConferenceExtension(ConferenceExtension.ELEMENT_NAME);
		confPktExt.setValue("action", Action.ACTION_GET_ROOMS.getValue());
		confIQ.addExtension(confPktExt);
		confIQ.setType(IQ.Type.GET);
		
		return confIQ;
	}
	
	public static ConferenceIQ createJoinRoomRequest(String roomId) {
		ConferenceIQ confIQ = new ConferenceIQ();
		ConferenceExtension confPktExt = new ConferenceExtension(ConferenceExtension.ELEMENT_NAME);
		confPktExt.setValue("action", Action.ACTION_JOIN_ROOM.getValue());
		confPktExt.setValue("id", roomId);
		confIQ.addExtension(confPktExt);
		// Joining is also sent as GET; only the action and id fields set it apart from get-rooms.
		confIQ.setType(IQ.Type.GET);
		
		return confIQ;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();
		// The IQ's child is this query element, with the extensions nested inside, e.g. <query
		// xmlns="urn:xmpp:media-conference"><ConferencePacketExtension
		// xmlns="urn:xmpp:media-conference"><action>get-rooms</action></ConferencePacketExtension></query>.
		builder.append("<" + QUERY_ELEMENT + " xmlns=\"" + CONFERENCE_NAMESPACE + "\">");
		builder.append(this.getExtensionsXML());
	    builder.append("</" + QUERY_ELEMENT + ">");
		return builder.toString();
	}

	public String getChannelId() {
		// Found by namespace, which matches the one ConferenceExtension registers under. A reply
		// without it, such as get-rooms, gives null.
		DefaultPacketExtension exten = (DefaultPacketExtension)this.getExtension(CONFERENCE_NAMESPACE);
		return exten == null ? null : exten.getValue(ConferenceExtension.CHANNEL_ID);
	}

	public String getChannelPort() {
		// Values come back as raw strings; the port is not parsed here.
		DefaultPacketExtension exten = (DefaultPacketExtension)this.getExtension(CONFERENCE_NAMESPACE);
		return exten == null ? null : exten.getValue(ConferenceExtension.CHANNEL_PORT);
	}
	
	public String getServerIp() {
		DefaultPacketExtension exten = (DefaultPacketExtension)this.getExtension(CONFERENCE_NAMESPACE);
		return exten == null ? null : exten.getValue(ConferenceExtension.SERVER_IP);
	}
	
	public void addRoom(Room room) {
		this.rooms.add(room);
	}
	
	/**
	 * Returns the backing list, not a copy, so changes made by the caller alter this IQ.
	 */
	public List<Room> getRooms() {
		return this.rooms;
	}
	
	public static class Room {
		private String roomId = null;
		private String roomName = null;
		
		public void setRoomId(String roomId) {
			this.roomId = roomId;
		}
		
		public void setRoomName(String roomName) {
			this.roomName = roomName;
		}
		
		public String getRoomId() {
			return this.roomId;
		}
		
		public String getRoomName() {
			return this.roomName;
		}
	}
}
