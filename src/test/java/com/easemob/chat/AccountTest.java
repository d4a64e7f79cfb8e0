/*
 * Robolectric tests of the account flow through KefuChatManager against a live server. Tests log
 * in through TestSupport, and tearDown logs out after each test. They cover the connected and
 * logged-in state on login and logout, the error strings for a missing tenant, repeated
 * registration and a wrong password, and auto-login reconnecting and reloading stored messages in
 * a later start.
 */
package com.easemob.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.easemob.chat.core.XmppConnectionManager;
import com.easemob.exceptions.EaseMobException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Accounts, login, logout and auto-login against Prosody. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@After
	public void tearDown() {
		// Logs out without a callback, so the next test starts disconnected even when this one
		// failed partway.
		KefuChatManager.getInstance().logout();
	}

	@Test
	public void loginAndLogout() throws Exception {
		String user = TestSupport.login("acc");
		assertTrue(KefuChatManager.getInstance().isConnected());
		assertEquals(user, KefuChatManager.getInstance().getCurrentUser());
		assertTrue(KefuChat.getInstance().isLoggedIn());
		assertNotNull(KefuChatManager.getInstance().getAccessToken());

		TestSupport.Result result = new TestSupport.Result();
		KefuChatManager.getInstance().logout(result);
		// Result.take gives "ok" on success; failures read as the code, a space, then the message,
		// as the later assertions show.
		assertEquals("ok", result.take());
		assertFalse(KefuChatManager.getInstance().isConnected());
		assertFalse(KefuChat.getInstance().isLoggedIn());
	}

	@Test
	public void loginRules() throws Exception {
		TestSupport.init(new KefuChat.Options());
		TestSupport.Result noTenant = new TestSupport.Result();
		KefuChatManager.getInstance().login("anyone", "x", noTenant);
		// Login is refused before a tenant id is set; the callback gets -1 with this message.
		assertEquals("-1 tenant is not set, please set tenantid first", noTenant.take());

		KefuChat.getInstance().changeTenantId(1);
		String user = TestSupport.newUser("acc");
		try {
			KefuChatManager.getInstance().createAccountOnServer(user, "other");
			fail("an existing account was registered again");
		} catch (EaseMobException e) {
			// The server's reply for an account that already exists contains "conflict".
			assertTrue(e.getMessage(), e.getMessage().contains("conflict"));
		}
		TestSupport.Result wrong = new TestSupport.Result();
		KefuChatManager.getInstance().login(user, "wrong", wrong);
		String error = wrong.take();
		// A wrong password is reported with the invalid password or username code followed by a
		// space.
		assertTrue(error, error.startsWith(EMChatManager.ERROR_INVALID_PASSWORD_USERNAME + " "));
		assertFalse(KefuChatManager.getInstance().isConnected());
		assertFalse(KefuChat.getInstance().isLoggedIn());
	}

	@Test
	public void autoLoginInALaterStart() throws Exception {
		KefuChat.getInstance().setAutoLogin(true);
		String user = TestSupport.login("auto");
		// Saved to the database as well as memory, so it outlives the memory clear below.
		KefuChatManager.getInstance().saveMessage(received(user, "stored before the restart"));

		// a later start of the app: the process is new, the preferences and the database stay
		XmppConnectionManager.getInstance().disconnect();
		EMSessionManager.getInstance().currentUser = null;
		KefuConversationManager.getInstance().clear();
		// init alone, with no login call, has to reconnect by auto-login and reload conversations
		// from the database.
		KefuChat.getInstance().init(EMChat.getInstance().getAppContext());

		// Waits up to about 10 seconds, 100 tries of 100 ms.
		for (int i = 0; i < 100 && !KefuChatManager.getInstance().isConnected(); i++) {
			Thread.sleep(100);
		}
		assertTrue(KefuChatManager.getInstance().isConnected());
		assertEquals(user, KefuChatManager.getInstance().getCurrentUser());
		for (int i = 0; i < 100 && !KefuChatManager.getInstance().areAllConversationsLoaded(); i++) {
			Thread.sleep(100);
		}
		// The conversation is named after the sender "agent", and its one message can only have
		// come from the database, because memory was cleared before init.
		assertEquals(1, KefuChatManager.getInstance().getConversation("agent").getAllMessages().size());
	}

	/**
	 * The id is made unique with nanoTime, so repeated runs do not run into addMessage's rule that
	 * skips an id already present.
	 */
	static EMMessage received(String user, String text) {
		EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		message.setFrom("agent");
		message.setTo(user);
		message.setMsgId("m" + System.nanoTime());
		message.addBody(new TextMessageBody(text));
		return message;
	}
}
