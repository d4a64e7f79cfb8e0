package com.easemob.chat;

import com.easemob.chat.EMMessage.ChatType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 一个会话：内存中的消息，其余的在数据库中
 */
public class KefuConversation {
	/** The ordinals are stored in the database: keep this order. */
	public enum KefuConversationType {
		Chat, GroupChat, ChatRoom
	}

	private final String username;
	private final KefuConversationType type;
	private final List<EMMessage> messages;
	private int unreadMsgCount;

	/**
	 * msgCount is the stored count the loaders read; getConversationMessageCount asks the store
	 * afresh each time, so it is not kept. The unread count is read from the unreadcount table.
	 */
	public KefuConversation(String username, List<EMMessage> messages, KefuConversationType type, long msgCount) {
		this.username = username;
		this.type = type;
		this.messages = Collections.synchronizedList(new ArrayList<EMMessage>(messages));
		this.unreadMsgCount = KefuDBManager.getInstance().getConversationUnreadCount(username);
	}

	public static KefuConversationType msgType2ConversationType(String username, ChatType type) {
		if (type == ChatType.GroupChat) {
			return KefuConversationType.GroupChat;
		}
		if (type == ChatType.ChatRoom) {
			return KefuConversationType.ChatRoom;
		}
		return KefuConversationType.Chat;
	}

	public String getUserName() {
		return username;
	}

	public KefuConversationType getType() {
		return type;
	}

	boolean isGroup() {
		return type != KefuConversationType.Chat;
	}

	/**
	 * 内存中的消息，按加入的顺序
	 */
	public List<EMMessage> getAllMessages() {
		return messages;
	}

	EMMessage getMessage(String msgId) {
		synchronized (messages) {
			for (EMMessage msg : messages) {
				if (msgId.equals(msg.getMsgId())) {
					return msg;
				}
			}
		}
		return null;
	}

	/**
	 * A message whose id is already here is not added twice. A received unread message raises
	 * the unread count, which is saved at once.
	 */
	synchronized void addMessage(EMMessage msg, boolean unreadcountIncrease) {
		if (msg.getMsgId() != null && getMessage(msg.getMsgId()) != null) {
			return;
		}
		messages.add(msg);
		if (unreadcountIncrease && msg.direct == EMMessage.Direct.RECEIVE && msg.isUnread()) {
			unreadMsgCount++;
			KefuDBManager.getInstance().saveConversationUnreadCount(username, unreadMsgCount);
		}
	}

	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public synchronized void resetUnreadMsgCount() {
		unreadMsgCount = 0;
		synchronized (messages) {
			for (EMMessage msg : messages) {
				msg.setUnread(false);
			}
		}
		KefuDBManager.getInstance().saveConversationUnreadCount(username, 0);
	}

	/**
	 * 数据库中此会话的消息总数（客服机器人的消息不保存，不计入）
	 */
	public long getConversationMessageCount() {
		return KefuDBManager.getInstance().getConversationMessageCount(username, isGroup());
	}

	/**
	 * 从数据库分页读取较旧（isLoadDirectionToOld）或较新的消息，从startMsgId开始，null为最新的；
	 * 只读单聊，不加入内存
	 */
	public List<EMMessage> findMoreMessages(boolean isLoadDirectionToOld, String startMsgId, int pagesize) {
		return KefuDBManager.getInstance().findMoreMessages(username, isLoadDirectionToOld, startMsgId, pagesize);
	}

	/**
	 * 从数据库读取startMsgId之前的一页较旧消息，startMsgId须为内存中的消息，null为最新的；
	 * 只读单聊，不加入内存
	 */
	public List<EMMessage> findMessages(String startMsgId, int pagesize) {
		return KefuDBManager.getInstance().findMessages(username, startMsgId, pagesize);
	}

	/**
	 * Removes the message from memory and the database; a received unread one lowers the unread
	 * count, which is saved at once. The store drops the conversation with its last message, and
	 * the in-memory list of conversations and the unread record follow it.
	 */
	public synchronized void deleteMessage(String msgId) {
		EMMessage msg = getMessage(msgId);
		if (msg != null) {
			messages.remove(msg);
			if (msg.direct == EMMessage.Direct.RECEIVE && msg.isUnread()) {
				unreadMsgCount--;
				KefuDBManager.getInstance().saveConversationUnreadCount(username, unreadMsgCount);
			}
		}
		KefuDBManager.getInstance().deleteMessage(msgId);
		if (messages.isEmpty() && !KefuDBManager.getInstance().hasConversation(username, isGroup())) {
			KefuConversationManager.getInstance().conversations.remove(username);
			KefuDBManager.getInstance().deleteConversationUnreadrecord(username);
		}
	}

	synchronized void clear() {
		messages.clear();
		unreadMsgCount = 0;
	}

	/**
	 * 会话的扩展字段，只用于单聊
	 */
	public void setExtField(String ext) {
		KefuDBManager.getInstance().setExtField(username, ext);
	}

	public String getExtField() {
		return KefuDBManager.getInstance().getExtField(username);
	}
}
