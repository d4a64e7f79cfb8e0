package com.easemob.chat;

import com.easemob.EMNotifierEvent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The IM core's in-memory conversations: the messages of each other side by user name. Changes to
 * the list are published as EventConversationListChanged.
 */
public class EMConversationManager {
	private static EMConversationManager instance = new EMConversationManager();
	private final Hashtable<String, List<EMMessage>> conversations = new Hashtable<String, List<EMMessage>>();

	public static EMConversationManager getInstance() {
		return instance;
	}

	public void saveMessage(EMMessage message) {
		saveMessage(message, true);
	}

	/** The unread flag follows unreadcountIncrease for a received message. */
	public synchronized void saveMessage(EMMessage message, boolean unreadcountIncrease) {
		String other = message.direct == EMMessage.Direct.SEND ? message.getTo() : message.getFrom();
		if (message.direct == EMMessage.Direct.RECEIVE && !unreadcountIncrease) {
			message.setUnread(false);
		}
		List<EMMessage> messages = conversations.get(other);
		if (messages == null) {
			messages = new ArrayList<EMMessage>();
			conversations.put(other, messages);
			EMChatManager.getInstance().notifyEvent(EMNotifierEvent.Event.EventConversationListChanged, other);
		}
		messages.add(message);
	}

	/** Replaces the held copy of a message by this one, matched by id. */
	synchronized void updateMessage(EMMessage message) {
		for (List<EMMessage> messages : conversations.values()) {
			for (int i = 0; i < messages.size(); i++) {
				if (messages.get(i).getMsgId() != null && messages.get(i).getMsgId().equals(message.getMsgId())) {
					messages.set(i, message);
				}
			}
		}
	}

	public synchronized boolean deleteConversation(String username) {
		boolean removed = conversations.remove(username) != null;
		if (removed) {
			EMChatManager.getInstance().notifyEvent(EMNotifierEvent.Event.EventConversationListChanged, username);
		}
		return removed;
	}

	public synchronized void deleteAllConversations() {
		conversations.clear();
		EMChatManager.getInstance().notifyEvent(EMNotifierEvent.Event.EventConversationListChanged, null);
	}

	public synchronized boolean clearConversation(String username) {
		List<EMMessage> messages = conversations.get(username);
		if (messages == null) {
			return false;
		}
		messages.clear();
		return true;
	}
}
