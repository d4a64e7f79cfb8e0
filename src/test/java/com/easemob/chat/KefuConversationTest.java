/*
 * Checks how KefuChatManager stores messages in conversations, and how counts, unread lists,
 * paging, deletion and clearing behave, also after conversations are reloaded from the database.
 * Each test logs in a fresh user and waits until conversations are loaded, so it starts from an
 * empty store. stamp keeps conversation ids unique between runs, and base gives message times in a
 * set order.
 */
package com.easemob.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KefuConversationTest {
	private final KefuChatManager manager = KefuChatManager.getInstance();
	private final String stamp = Long.toString(System.nanoTime());
	private final long base = System.currentTimeMillis();

	/** A new user each time, so each test has its own database file. */
	private void login() throws Exception {
		TestSupport.login("conv");
		// Waits up to 200 × 50 ms = 10 s for the background load.
		for (int i = 0; i < 200 && !manager.areAllConversationsLoaded(); i++) {
			Thread.sleep(50);
		}
		assertTrue(manager.areAllConversationsLoaded());
	}

	/**
	 * A received text message whose sender names the conversation.
	 */
	private EMMessage received(String from, String id, long time) {
		EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		msg.setFrom(from);
		msg.addBody(new TextMessageBody("hi"));
		msg.setMsgId(id);
		msg.setMsgTime(time);
		return msg;
	}

	private List<String> ids(List<EMMessage> msgs) {
		List<String> ids = new ArrayList<String>();
		for (EMMessage msg : msgs) {
			ids.add(msg.getMsgId());
		}
		return ids;
	}

	@Test
	public void savedConversationsComeBackWithCountsAfterReload() throws Exception {
		login();
		String a = "a" + stamp, b = "b" + stamp;
		EMMessage sent = EMMessage.createSendMessage(EMMessage.Type.TXT);
		sent.addBody(new TextMessageBody("hello"));
		// The receiver names the conversation for a sent message, so this joins conversation a.
		sent.setReceipt(a);
		sent.setMsgTime(base);
		manager.saveMessage(sent);
		manager.saveMessage(received(a, "a1", base + 1));
		manager.saveMessage(received(b, "b1", base + 2));
		// Saved as not unread: the unread total is a1 + b1 = 2, although three messages were
		// received.
		manager.saveMessage(received(b, "b2", base + 3), false);
		assertEquals(2, manager.getUnreadMsgsCount());

		// Reloading from the database must give back the same conversations, order and counts.
		manager.loadAllConversations();
		assertEquals(new HashSet<String>(Arrays.asList(a, b)), manager.getAllConversations().keySet());
		KefuConversation ca = manager.getConversation(a);
		// Messages come back in time order: the sent one at base, then a1 at base + 1.
		assertEquals(Arrays.asList(sent.getMsgId(), "a1"), ids(ca.getAllMessages()));
		assertEquals(1, ca.getUnreadMsgCount());
		assertEquals(2, manager.getConversation(b).getConversationMessageCount());
		assertEquals(2, manager.getUnreadMsgsCount());
		assertEquals(new HashSet<String>(Arrays.asList(a, b)), new HashSet<String>(manager.getConversationsUnread()));
		assertEquals(b, manager.getMessage("b2").getFrom());

		// Marking read is persisted, since the counts stay at zero after a reload.
		manager.markAllConversationsAsRead();
		manager.loadAllConversations();
		assertEquals(0, manager.getUnreadMsgsCount());
		assertTrue(manager.getConversationsUnread().isEmpty());
	}

	@Test
	public void storeRules() throws Exception {
		login();
		manager.saveMessage(received("bot", "bot" + stamp, base));
		KefuConversation bot = manager.getConversation("bot");
		// The "bot" conversation holds the message in memory while its stored message count stays
		// 0.
		assertEquals(1, bot.getAllMessages().size());
		assertEquals(0, bot.getConversationMessageCount());

		String c = "c" + stamp;
		for (int i = 1; i <= 3; i++) {
			manager.saveMessage(received(c, c + i, base + i));
		}
		KefuConversation conv = manager.getConversation(c);
		// findMoreMessages returns messages older than c3 in ascending order, at most 5; only c1
		// and c2 exist.
		assertEquals(Arrays.asList(c + 1, c + 2), ids(conv.findMoreMessages(true, c + 3, 5)));
		// With a count of 1, only the message just before c3 is returned.
		assertEquals(Arrays.asList(c + 2), ids(conv.findMessages(c + 3, 1)));

		manager.importMessages(new ArrayList<EMMessage>(Arrays.asList(received(c, c + 3, base + 3),
				received(c, c + 4, base + 4))));
		// c3 is imported again and c4 is new; the count is 4, so the duplicate is not stored
		// twice.
		assertEquals(4, conv.getConversationMessageCount());
		// a received unread message deleted lowers the unread count, also the stored one
		assertEquals(3, conv.getUnreadMsgCount());
		conv.deleteMessage(c + 1);
		assertEquals(2, conv.getUnreadMsgCount());
		assertEquals(2, KefuDBManager.getInstance().getConversationUnreadCount(c));
		conv.setExtField("x");
		assertEquals("x", conv.getExtField());

		String d = "d" + stamp;
		manager.saveMessage(received(d, d, base));
		// Deleting a conversation's only message removes the conversation itself.
		manager.getConversation(d).deleteMessage(d);
		assertFalse(manager.getAllConversations().containsKey(d));
		assertFalse(manager.getConversationsUnread().contains(d));

		String nobody = "nobody" + stamp;
		// Both calls report false for a conversation that does not exist.
		assertFalse(manager.deleteConversation(nobody));
		assertFalse(manager.clearConversation(nobody));
		assertTrue(manager.clearConversation(c));
		// Clearing empties messages and counts but keeps the conversation object.
		assertTrue(conv.getAllMessages().isEmpty());
		assertEquals(0, conv.getConversationMessageCount());
		assertEquals(0, conv.getUnreadMsgCount());
		assertFalse(manager.getConversationsUnread().contains(c));

		String e = "e" + stamp;
		manager.saveMessage(received(e, e + 1, base));
		// e + "x" is a separate conversation; deleting e must not touch it.
		manager.saveMessage(received(e + "x", e + 2, base));
		assertTrue(manager.deleteConversation(e));
		manager.loadAllConversations();
		assertEquals(new HashSet<String>(Arrays.asList(e + "x")), manager.getAllConversations().keySet());
		manager.deleteAllConversation();
		manager.loadAllConversations();
		// After deleteAllConversation, a reload finds nothing.
		assertTrue(manager.getAllConversations().isEmpty());
	}
}
