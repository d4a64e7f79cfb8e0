/*
 * Tests sending a text from a logged-in visitor through KefuChatManager.sendMessage and
 * KefuHttpClient.sendMessageByKefuRest. Each test checks the callback outcome, the message status
 * in memory and in KefuDBManager, and what the gateway's query endpoint has stored. Each test logs
 * in a fresh user through TestSupport.login, and outcomes come back through TestSupport.Result as
 * "ok", as "ok " plus a value, or as the error code and text. tearDown restores the appkey and
 * server address that restSendRules changes, then logs out.
 */
package com.easemob.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A text to the Kefu service, acked over IM or sent through the REST gateway. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

	/**
	 * Restoring here rather than only inside restSendRules keeps the appkey and server address
	 * right for later tests, even when an assertion there throws before its own reset.
	 */
	@After
	public void tearDown() {
		KefuChat.getInstance().setAppkey(TestSupport.APPKEY);
		KefuChat.getInstance().setKefuServerAddress(TestSupport.KEFU);
		KefuChatManager.getInstance().logout();
	}

	/**
	 * Builds an outgoing TXT message to the given receiver: the service account, a fresh name
	 * nobody answers, or a group id.
	 */
	static EMMessage text(String to, String text) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(text));
		message.setReceipt(to);
		return message;
	}

	/** What the gateway stand-in holds from this visitor. */
	static String stored(String visitor) throws Exception {
		return TestSupport.http("GET", "/v1/imgateway/messages?orgName=org&appName=app&easemobId=" + visitor
				+ "&visitorEasemobId=" + visitor, null);
	}

	/** A text is acked over IM well before the REST fallback's WAIT_TIME_OUT; the gateway holds it once. */
	@Test
	public void textIsAckedOverIm() throws Exception {
		String user = TestSupport.login("send");
		// Runs once with a single text and once with three texts. In the second run all three
		// sends are in flight at once, and each must still be acked within the wait.
		for (String[] texts : new String[][] { { "hello kefu" }, { "one", "two", "three" } }) {
			EMMessage[] messages = new EMMessage[texts.length];
			TestSupport.Result[] results = new TestSupport.Result[texts.length];
			for (int i = 0; i < texts.length; i++) {
				messages[i] = text(TestSupport.SERVICE, texts[i]);
				results[i] = new TestSupport.Result();
				KefuChatManager.getInstance().sendMessage(messages[i], results[i]);
			}
			for (int i = 0; i < texts.length; i++) {
				// The wait is half of WAIT_TIME_OUT, passed as seconds, so an "ok" that only came
				// from the REST fallback after the full timeout would arrive too late and fail
				// here.
				assertEquals("ok", results[i].take(KefuChatManager.WAIT_TIME_OUT / 2));
				assertEquals(EMMessage.Status.SUCCESS, messages[i].status);
				assertEquals(EMMessage.Status.SUCCESS, KefuDBManager.getInstance().getMessage(messages[i].getMsgId()).status);
				// Splitting the stored body on the quoted text gives 2 pieces exactly when the
				// text appears once. For example, "one" stored twice splits into 3 and fails, and
				// a text missing from the body gives 1.
				assertEquals(2, stored(user).split("\"" + texts[i] + "\"").length);
			}
		}
	}

	@Test
	public void silentServiceFallsBackToRest() throws Exception {
		String user = TestSupport.login("send");
		// The test expects no IM ack for this fresh receiver name, so success has to come through
		// the REST path; take() waits its default 60 seconds to cover the fallback delay.
		EMMessage message = text("silent" + System.nanoTime(), "anyone there?");
		TestSupport.Result result = new TestSupport.Result();
		KefuChatManager.getInstance().sendMessage(message, result);
		assertEquals("ok", result.take());
		assertEquals(EMMessage.Status.SUCCESS, KefuDBManager.getInstance().getMessage(message.getMsgId()).status);
		assertTrue(stored(user).contains("anyone there?"));
	}

	@Test
	public void restSendRules() throws Exception {
		TestSupport.login("send");
		EMMessage message = text(TestSupport.SERVICE, "twice");
		// msg_id_for_ack is made unique per run, so the first REST send is new and the second,
		// carrying the same id, is reported as a duplicate.
		message.setAttribute("weichat", new JSONObject().put("msg_id_for_ack", "ack" + System.nanoTime()));
		TestSupport.Result first = new TestSupport.Result();
		KefuHttpClient.sendMessageByKefuRest(message, first);
		// The REST send reports success through the value callback, so Result records "ok "
		// followed by the response.
		assertTrue(first.take().startsWith("ok "));
		TestSupport.Result duplicate = new TestSupport.Result();
		KefuHttpClient.sendMessageByKefuRest(message, duplicate);
		assertTrue(duplicate.take().contains("duplicated message"));
		// The duplicate error leaves the status at SUCCESS, as set by the first send.
		assertEquals(EMMessage.Status.SUCCESS, message.status);

		// An appkey that names no channel is answered with -998 and the server's text.
		KefuChat.getInstance().setAppkey("other#app");
		TestSupport.Result unknown = new TestSupport.Result();
		KefuHttpClient.sendMessageByKefuRest(text(TestSupport.SERVICE, "lost"), unknown);
		assertEquals("-998 Can NOT find channel", unknown.take());
		KefuChat.getInstance().setAppkey(TestSupport.APPKEY);

		// The extra path segment makes the gateway URL unknown, which is reported as -998 with the
		// HTTP status code.
		KefuChat.getInstance().setKefuServerAddress(TestSupport.KEFU + "/nowhere");
		TestSupport.Result notFound = new TestSupport.Result();
		KefuHttpClient.sendMessageByKefuRest(text(TestSupport.SERVICE, "lost"), notFound);
		assertEquals("-998 statuscode is 404", notFound.take());

		// The REST path takes only text bodies, so a CMD message is refused with -1.
		EMMessage cmd = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmd.addBody(new EMCmdMessageBody("action"));
		TestSupport.Result notText = new TestSupport.Result();
		KefuHttpClient.sendMessageByKefuRest(cmd, notText);
		assertEquals("-1 only support text message", notText.take());
	}

	@Test
	public void sendRefusals() throws Exception {
		TestSupport.login("send");
		// Group chat is refused with -1008 rather than being sent.
		EMMessage group = text("group1", "to all");
		group.setChatType(EMMessage.ChatType.GroupChat);
		TestSupport.Result refused = new TestSupport.Result();
		KefuChatManager.getInstance().sendMessage(group, refused);
		assertEquals("-1008 no support GroupChat and chatRoom", refused.take());

		// A message with no receipt set fails with -1008, and its status becomes FAIL.
		EMMessage nobody = EMMessage.createSendMessage(EMMessage.Type.TXT);
		nobody.addBody(new TextMessageBody("to nobody"));
		TestSupport.Result failed = new TestSupport.Result();
		KefuChatManager.getInstance().sendMessage(nobody, failed);
		assertEquals("-1008 send message error", failed.take());
		assertEquals(EMMessage.Status.FAIL, nobody.status);

		// A CMD to the service succeeds, but it is not kept in the local database, so getMessage
		// returns null.
		EMMessage cmd = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmd.addBody(new EMCmdMessageBody("hi"));
		cmd.setReceipt(TestSupport.SERVICE);
		TestSupport.Result sent = new TestSupport.Result();
		KefuChatManager.getInstance().sendMessage(cmd, sent);
		assertEquals("ok", sent.take());
		assertNull(KefuDBManager.getInstance().getMessage(cmd.getMsgId()));
	}
}
