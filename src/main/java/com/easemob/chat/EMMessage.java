/*
 * A chat message: its type, one body, sender and receiver as contacts, time, direction, delivery
 * status and a table of named attributes. createSendMessage and createReceiveMessage fill in the
 * current user on the side that user owns. A sent message also gets a fresh UUID id, while a
 * received one keeps a null id until setMsgId is called. The typed attribute getters return the
 * caller's default when the stored value has another type. toString encodes the message through
 * MessageEncoder.
 */
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.Hashtable;

import org.json.JSONObject;

public class EMMessage {
	/** The ordinals of Type, ChatType, Direct and Status are stored in the database. */
	public enum Type {
		TXT, FILE, CMD
	}

	public enum ChatType {
		Chat, GroupChat, ChatRoom
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public enum Status {
		CREATE, INPROGRESS, SUCCESS, FAIL
	}

	Type type;
	MessageBody body;
	public String msgId;
	public EMContact from;
	public EMContact to;
	long msgTime;
	public Direct direct;
	public Status status = Status.CREATE;
	ChatType chatType = ChatType.Chat;
	public boolean isAcked;
	public boolean isDelivered;
	/**
	 * Received messages start unread; EMConversationManager clears this flag when a received
	 * message is saved without increasing the unread count.
	 */
	boolean unread = true;
	boolean listened;
	/**
	 * Hashtable rejects null keys and values, so setAttribute with a null name or value throws
	 * NullPointerException.
	 */
	public Hashtable<String, Object> attributes = new Hashtable<String, Object>();
	/**
	 * Marked transient, so Java serialization leaves the callback out.
	 */
	public transient EMCallBack messageStatusCallBack;

	EMMessage(Type type) {
		this.type = type;
		// The creation time is stamped in epoch milliseconds; setMsgTime can overwrite it.
		this.msgTime = System.currentTimeMillis();
	}

	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage(type);
		message.direct = Direct.SEND;
		// The sender is the session's current user object itself, not a copy, and it is null if
		// currentUser is unset.
		message.from = EMSessionManager.getInstance().currentUser;
		message.msgId = EMMessageUtils.getUniqueMessageId();
		return message;
	}

	public static EMMessage createReceiveMessage(Type type) {
		EMMessage message = new EMMessage(type);
		message.direct = Direct.RECEIVE;
		message.to = EMSessionManager.getInstance().currentUser;
		return message;
	}

	public Type getType() {
		return type;
	}

	public MessageBody getBody() {
		return body;
	}

	/**
	 * Only one body is held, so a second call replaces the first.
	 */
	public void addBody(MessageBody body) {
		this.body = body;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	public String getFrom() {
		// A missing contact reads as a null name instead of failing.
		return from == null ? null : from.username;
	}

	public void setFrom(String from) {
		// Each call wraps the name in a new contact; a null name gives a contact whose name is
		// null, which checkMessageError rejects for the receiver.
		this.from = new EMContact(from);
	}

	public String getTo() {
		return to == null ? null : to.username;
	}

	public void setTo(String to) {
		this.to = new EMContact(to);
	}

	/** Sets the receiver of a message to send. */
	public void setReceipt(String username) {
		setTo(username);
	}

	public ChatType getChatType() {
		return chatType;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public boolean isListened() {
		return listened;
	}

	public void setListened(boolean listened) {
		this.listened = listened;
	}

	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public void setMessageStatusCallback(EMCallBack callback) {
		this.messageStatusCallBack = callback;
	}

	public void setAttribute(String name, JSONObject value) {
		attributes.put(name, value);
	}

	public int getIntAttribute(String name, int defaultValue) {
		Object value = attributes.get(name);
		// Any Number is narrowed with intValue, so a stored Long 5000000000 yields 705032704; any
		// other type, or no value, gives the default.
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return defaultValue;
	}

	public boolean getBooleanAttribute(String name, boolean defaultValue) {
		Object value = attributes.get(name);
		// Only a stored Boolean counts, so the string "true" still returns the default.
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return defaultValue;
	}

	/**
	 * Returns null when the attribute is missing; a value that is no JSON object is an error.
	 */
	public JSONObject getJSONObjectAttribute(String name) throws EaseMobException {
		Object value = attributes.get(name);
		// A stored JSON object comes back as the same instance, so changing it changes the
		// attribute.
		if (value == null || value instanceof JSONObject) {
			return (JSONObject) value;
		}
		try {
			// Any other value is parsed from its toString, so a string holding JSON object text is
			// accepted; a parse failure becomes an EaseMobException.
			return new JSONObject(value.toString());
		} catch (Exception e) {
			throw new EaseMobException("attribute " + name + " is not a JSON object");
		}
	}

	@Override
	public String toString() {
		return "msg{from:" + getFrom() + ", to:" + getTo() + ", id:" + msgId + ", body:"
				+ MessageEncoder.getJSONMsg(this, false) + "}";
	}
}
