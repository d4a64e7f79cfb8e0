/*
 * Holds the process's one map of conversations in memory and mirrors each change into
 * KefuDBManager. A saved message goes to the database first and is then added to the conversation
 * named after its other side or its group; that conversation is created on demand. Deleting or
 * clearing acts on memory and the store together. Unread totals come only from conversations held
 * in memory. loadAllConversations swaps in the database's conversations and sets the loaded flag,
 * which clear drops again.
 */
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.KefuConversation.KefuConversationType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 会话管理：内存中的会话（会话名到会话），存储在KefuDBManager
 */
class KefuConversationManager {
	private static KefuConversationManager instance = new KefuConversationManager();

	/** Conversation name (the other side, or the group) to conversation. */
	final Hashtable<String, KefuConversation> conversations = new Hashtable<String, KefuConversation>();
	/**
	 * Volatile, so areAllConversationsLoaded, which reads it without a lock, sees the value set by
	 * the loader thread.
	 */
	private volatile boolean allConversationsLoaded = false;

	static KefuConversationManager getInstance() {
		return instance;
	}

	/**
	 * Only memory is emptied and the database is left alone; callers that poll the flag then wait
	 * for the next load.
	 */
	synchronized void clear() {
		conversations.clear();
		allConversationsLoaded = false;
	}

	/**
	 * Replaces the conversations in memory by those of the database, with at most
	 * messagesToBeLoaded messages each.
	 */
	void loadAllConversations(int messagesToBeLoaded) {
		// The database is read outside the lock, so other synchronized methods are not held up by
		// it; the clear and putAll below then happen as one step for every method synchronized on
		// this manager.
		Hashtable<String, KefuConversation> loaded = KefuDBManager.getInstance().loadAllParticipantsWithMsgs(messagesToBeLoaded);
		synchronized (this) {
			conversations.clear();
			conversations.putAll(loaded);
			allConversationsLoaded = true;
		}
	}

	/**
	 * The callback, if not null, gets onSuccess after the load, or onError with code -1 and the
	 * exception's message.
	 */
	void asyncloadAllConversations(final EMCallBack callback, final int messagesToBeLoaded) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					loadAllConversations(messagesToBeLoaded);
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(-1, e.getMessage());
					}
					// Returning here keeps onSuccess from following onError.
					return;
				}
				if (callback != null) {
					callback.onSuccess();
				}
			}
		};
		thread.start();
	}

	boolean areAllConversationsLoaded() {
		return allConversationsLoaded;
	}

	Hashtable<String, KefuConversation> getAllConversations() {
		// Callers get a copy of the map and can change it without affecting the manager, but the
		// conversations inside it are the shared objects.
		return new Hashtable<String, KefuConversation>(conversations);
	}

	/**
	 * 得到某个会话，不在内存中时新建一个（单聊）
	 */
	KefuConversation getConversation(String username) {
		return getConversation(username, KefuConversationType.Chat);
	}

	/**
	 * Synchronized, so two callers asking for the same absent name get the same new conversation.
	 * A new one starts with no messages, and its constructor reads its unread count from the
	 * database.
	 */
	private synchronized KefuConversation getConversation(String username, KefuConversationType type) {
		KefuConversation conversation = conversations.get(username);
		if (conversation == null) {
			conversation = new KefuConversation(username, new ArrayList<EMMessage>(), type, 0);
			conversations.put(username, conversation);
		}
		return conversation;
	}

	/** Only the messages in memory are searched. */
	EMMessage getMessage(String msgId) {
		// Iterating over a snapshot of the values keeps a concurrent put or remove from making
		// Hashtable's iterator throw ConcurrentModificationException.
		for (KefuConversation conversation : new ArrayList<KefuConversation>(conversations.values())) {
			EMMessage msg = conversation.getMessage(msgId);
			if (msg != null) {
				return msg;
			}
		}
		return null;
	}

	void replaceMessageId(String oldId, String newId) {
		EMMessage msg = getMessage(oldId);
		if (msg != null) {
			msg.setMsgId(newId);
		}
		// The database row is renamed even when the message is not in memory.
		KefuDBManager.getInstance().updateMessageId(oldId, newId);
	}

	void saveMessage(EMMessage message) {
		saveMessage(message, true);
	}

	/**
	 * 保存到数据库并加入内存中的会话
	 */
	void saveMessage(EMMessage message, boolean unreadcountIncrease) {
		KefuDBManager.getInstance().saveMessage(message);
		// addMessage skips a message whose id is already in the conversation, so saving the same
		// message twice keeps one copy in memory.
		addMessage(message, unreadcountIncrease);
	}

	void addMessage(EMMessage msg) {
		addMessage(msg, true);
	}

	/**
	 * The conversation is named as KefuDBManager.saveMessage names it: the other side of a single
	 * chat, the group otherwise. A message with no such name is not added.
	 */
	void addMessage(EMMessage msg, boolean unreadcountIncrease) {
		String name = msg.getFrom();
		// For example, a single chat from "agent" to the current user "me" is filed under "agent".
		// The same chat sent by "me" to "agent" is also filed under "agent", and a group message
		// from "bob" to "g1" is filed under "g1".
		if (msg.getChatType() != ChatType.Chat || (name != null && name.equals(EMChatManager.getInstance().getCurrentUser()))) {
			name = msg.getTo();
		}
		if (name == null) {
			return;
		}
		// The type only matters when the conversation is created; an existing conversation keeps
		// its own type.
		getConversation(name, KefuConversation.msgType2ConversationType(name, msg.getChatType())).addMessage(msg,
				unreadcountIncrease);
	}

	/**
	 * 删除整个会话：会话、单聊消息和未读数；返回是否有这个会话（内存中或数据库中）
	 */
	boolean deleteConversation(String username) {
		KefuDBManager db = KefuDBManager.getInstance();
		// Whether the store holds a group of this name decides which kind of conversation row
		// deleteConversation removes.
		boolean isGroup = db.hasConversation(username, true);
		// The remove in memory always runs as the first operand. The store lookups run only while
		// nothing earlier has proved the conversation existed, and all of them run before anything
		// is deleted.
		boolean existed = conversations.remove(username) != null || isGroup || db.hasConversation(username, false);
		db.deleteConversation(username, isGroup);
		db.deleteChatMsgs(username);
		db.deleteConversationUnreadrecord(username);
		return existed;
	}

	void deleteAllConversations() {
		KefuDBManager db = KefuDBManager.getInstance();
		// Names come from memory and from both database lists, so a name can appear more than
		// once; each occurrence is passed to deleteConversation.
		List<String> names = new ArrayList<String>(conversations.keySet());
		names.addAll(db.findAllParticipantsWithMsg());
		names.addAll(db.findAllGroupsWithMsg());
		for (String name : names) {
			deleteConversation(name);
		}
	}

	/**
	 * 清空会话的消息和未读数，会话保留；返回是否有这个会话（内存中或数据库中）
	 */
	boolean clearConversation(String username) {
		KefuConversation conversation = conversations.get(username);
		KefuDBManager db = KefuDBManager.getInstance();
		// Existence is checked before anything is cleared, so the result reflects the state before
		// the call.
		boolean existed = conversation != null || db.hasConversation(username, false) || db.hasConversation(username, true);
		if (conversation != null) {
			// The conversation stays in the map, empty and with its count at 0; the store's unread
			// record is dropped below.
			conversation.clear();
		}
		db.deleteChatMsgs(username);
		db.deleteConversationUnreadrecord(username);
		return existed;
	}

	void resetAllUnreadMsgCount() {
		for (KefuConversation conversation : new ArrayList<KefuConversation>(conversations.values())) {
			// Each reset also saves 0 to the database and marks that conversation's messages read.
			conversation.resetUnreadMsgCount();
		}
	}

	int getUnreadMsgsCount() {
		int count = 0;
		// Conversations not loaded into memory add nothing to the total.
		for (KefuConversation conversation : new ArrayList<KefuConversation>(conversations.values())) {
			count += conversation.getUnreadMsgCount();
		}
		return count;
	}

	List<String> getConversationsUnread() {
		return KefuDBManager.getInstance().getConversationsUnread();
	}
}
