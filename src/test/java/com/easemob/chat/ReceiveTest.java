/*
 * Covers how agent messages reach the app: through IM with a REST poller started by bindChatUI,
 * through polling alone when another login holds the SDK's resource, and what is published or
 * saved for acks, for unregistered listeners and for a session-closing command. Events is both a
 * listener and a queue, so a test reads notifications in arrival order with a time limit. tearDown
 * unregisters it, unbinds the pollers and logs out, so no poller or listener carries into the next
 * test. TestSupport.agentSays sends a message as the agent for the given user.
 */
package com.easemob.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Agent messages over IM and REST polling, acks, duplicates and session events. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
	private final Events events = new Events();

	/**
	 * Listener and queue in one object; onEvent may run on any thread, which the blocking queue
	 * allows.
	 */
	static class Events extends LinkedBlockingQueue<EMNotifierEvent> implements EMEventListener {
		public void onEvent(EMNotifierEvent event) {
			add(event);
		}

		/**
		 * Returns null when nothing arrives within the given seconds.
		 */
		EMNotifierEvent next(int seconds) throws InterruptedException {
			return poll(seconds, TimeUnit.SECONDS);
		}
	}

	@After
	public void tearDown() {
		KefuChatManager.getInstance().unregisterEventListener(events);
		KefuChatManager.getInstance().unBind();
		KefuChatManager.getInstance().logout();
	}

	static String text(EMNotifierEvent event) {
		// Assumes the event carries an EMMessage with a TextMessageBody.
		return ((TextMessageBody) ((EMMessage) event.getData()).getBody()).getMessage();
	}

	@Test
	public void agentMessageReachesAppOnce() throws Exception {
		String user = TestSupport.login("recv");
		KefuChatManager.getInstance().registerEventListener(events);
		KefuChatManager.getInstance().bindChatUI(TestSupport.SERVICE);
		TestSupport.agentSays(user, "{\"type\":\"txt\",\"msg\":\"how can I help?\"}");

		EMNotifierEvent event = events.next(10);
		// A command event arrives first, then the text itself.
		assertEquals(EMNotifierEvent.Event.EventNewCMDMessage, event.getEvent());
		event = events.next(10);
		assertEquals(EMNotifierEvent.Event.EventNewMessage, event.getEvent());
		assertEquals("how can I help?", text(event));
		// the poller brings the same message again within its interval: it is dropped
		assertNull(events.next(12));
		// Only one copy is stored, even though both IM and the poller delivered the message.
		assertEquals(1, KefuChatManager.getInstance().getConversation(TestSupport.SERVICE).getAllMessages().size());
	}

	@Test
	public void agentMessageThroughPollingAlone() throws Exception {
		String user = TestSupport.login("recv");
		KefuChatManager.getInstance().registerEventListener(events);
		// the visitor logs in elsewhere with the SDK's resource: the IM copy goes there, not to the SDK
		XMPPConnection elsewhere = TestSupport.client(user, "mobile");
		// Waits up to 100 × 50 ms = 5 s for the SDK to lose its session to the other login.
		for (int i = 0; i < 100 && KefuChatManager.getInstance().isConnected(); i++) {
			Thread.sleep(50);
		}
		assertFalse(KefuChatManager.getInstance().isConnected());
		KefuChatManager.getInstance().bindChatUI(TestSupport.SERVICE);
		TestSupport.agentSays(user, "{\"type\":\"txt\",\"msg\":\"polled\"}");

		// 15 s leaves room for the poller's interval, the only path left for the message.
		EMNotifierEvent event = events.next(15);
		assertEquals(EMNotifierEvent.Event.EventNewMessage, event.getEvent());
		assertEquals("polled", text(event));
		assertNull(events.next(12));
		// The polled message is also saved, under the same id that was published.
		assertEquals("polled", ((TextMessageBody) KefuDBManager.getInstance()
				.getMessage(((EMMessage) event.getData()).getMsgId()).getBody()).getMessage());
		elsewhere.disconnect();
	}

	@Test
	public void pollingFollowsTheLastBind() throws Exception {
		// another user's chat with another account was bound and left while its poller sleeps
		TestSupport.login("recv");
		// A poller is started for another channel, given a second to run, then unbound before
		// logout.
		KefuChatManager.getInstance().bindChatUI("otherchannel");
		Thread.sleep(1000);
		KefuChatManager.getInstance().unBind();
		KefuChatManager.getInstance().logout();
		// The polling-only scenario then runs for a new user and must get exactly one event.
		agentMessageThroughPollingAlone();
	}

	@Test
	public void receiveRules() throws Exception {
		String user = TestSupport.login("recv");
		KefuChatManager.getInstance().registerEventListener(events);
		Events logoutOnly = new Events();
		// This listener is registered only for logout events.
		KefuChatManager.getInstance().registerEventListener(logoutOnly, new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventLogout });

		// the service's ack is consumed: not published, not saved
		EMMessage message = SendTest.text(TestSupport.SERVICE, "hi");
		TestSupport.Result sent = new TestSupport.Result();
		KefuChatManager.getInstance().sendMessage(message, sent);
		assertEquals("ok", sent.take());
		// The ack that follows a sent message produces no event within 2 s.
		assertNull(events.next(2));
		KefuConversation conversation = KefuChatManager.getInstance().getConversation(TestSupport.SERVICE);
		// Only the sent message is stored; the ack is not.
		assertEquals(1, conversation.getAllMessages().size());

		// unregistered listeners hear nothing, the message is still saved
		KefuChatManager.getInstance().unregisterEventListener(events);
		TestSupport.agentSays(user, "{\"type\":\"txt\",\"msg\":\"unheard\"}");
		// Waits up to 50 × 100 ms = 5 s for the agent's message to be stored.
		for (int i = 0; i < 50 && conversation.getAllMessages().size() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, conversation.getAllMessages().size());
		assertNull(events.next(1));
		// No logout happened, so the logout-only listener hears nothing either.
		assertNull(logoutOnly.next(1));
		KefuChatManager.getInstance().unregisterEventListener(logoutOnly);
	}

	@Test
	public void sessionClosedStopsPollers() throws Exception {
		String user = TestSupport.login("recv",
				new KefuChat.Options().setTenantId(1).showAgentInputState().showVisitorWaitCount());
		KefuChatManager.getInstance().registerEventListener(events);
		KefuChatManager.getInstance().bindChatUI(TestSupport.SERVICE);
		// Both pollers run once the chat UI is bound.
		assertTrue(!TestSupport.stopped("agentInputThread") && !TestSupport.stopped("visitorWaitThread"));
		// A command whose action is ServiceSessionClosedEvent closes the session.
		TestSupport.agentSays(user, "{\"type\":\"cmd\",\"action\":\"ServiceSessionClosedEvent\"}");
		EMNotifierEvent event = events.next(10);
		assertEquals("ServiceSessionClosedEvent", ((EMCmdMessageBody) ((EMMessage) event.getData()).getBody()).action);
		// Both pollers have stopped after the command has been published.
		assertTrue(TestSupport.stopped("agentInputThread") && TestSupport.stopped("visitorWaitThread"));
	}
}
