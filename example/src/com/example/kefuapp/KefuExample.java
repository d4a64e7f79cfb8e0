/*
 * Runs one chat with the Kefu service as a Robolectric test. It configures the SDK from example.*
 * system properties, creates the account, logs in and waits for the login callback. It then prints
 * incoming events, visitor wait counts and agent typing, binds to the service, sends one text,
 * sleeps, prints the message's status and logs out.
 */
package com.example.kefuapp;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMMessage;
import com.easemob.chat.KefuChat;
import com.easemob.chat.KefuChatManager;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app writes to chat with the Kefu service, run under Robolectric (the Android host
 * here): mvn test -Dtest=KefuExample -Dexample.text="hello" (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class KefuExample {
	/**
	 * Reads the system property example.<name>, else the fallback; with -Dexample.text="hello",
	 * setting("text", ...) gives hello.
	 */
	static String setting(String name, String fallback) {
		return System.getProperty("example." + name, fallback);
	}

	@Test
	public void chatWithKefu() throws Exception {
		String user = setting("user", "visitor1");
		String password = setting("password", "123456");
		String service = setting("service", "kefuchannel");
		String text = setting("text", "hello");
		KefuChat kefu = KefuChat.getInstance();
		kefu.setAppkey(setting("appkey", "org#app"));
		kefu.setServerAddress(new String[] { setting("im", "127.0.0.1") }, new String[] { setting("rest", "http://127.0.0.1:8089") });
		kefu.setKefuServerAddress(setting("kefu", "http://127.0.0.1:8089"));
		kefu.initWithOptions(RuntimeEnvironment.getApplication(),
				new KefuChat.Options().setTenantId(1).showAgentInputState().showVisitorWaitCount());

		final KefuChatManager chat = KefuChatManager.getInstance();
		try {
			// A failed account creation is only printed; the run still logs in with the same user
			// and password.
			chat.createAccountOnServer(user, password);
		} catch (EaseMobException e) {
			System.out.println("account: " + e.getMessage());
		}
		// Lets the test thread wait for the login callback, which printing counts down on success
		// and on error alike.
		final CountDownLatch loggedIn = new CountDownLatch(1);
		chat.login(user, password, printing("login", loggedIn));
		// Stops after 30 seconds without a callback, or when a callback came but the manager is
		// not connected, as after a login error.
		if (!loggedIn.await(30, TimeUnit.SECONDS) || !chat.isConnected()) {
			System.out.println("not logged in");
			return;
		}
		chat.registerEventListener(new EMEventListener() {
			public void onEvent(EMNotifierEvent event) {
				// Text messages print as sender and text; any other event, including one with null
				// data, prints its kind and data.
				if (event.getData() instanceof EMMessage && ((EMMessage) event.getData()).getBody() instanceof TextMessageBody) {
					EMMessage message = (EMMessage) event.getData();
					System.out.println(message.getFrom() + ": " + ((TextMessageBody) message.getBody()).getMessage());
				} else {
					System.out.println("event " + event.getEvent() + " " + event.getData());
				}
			}
		});
		chat.addVisitorWaitListener(new KefuChatManager.VisitorWaitListener() {
			public void waitCount(int number) {
				System.out.println("visitors before you: " + number);
			}
		});
		chat.addAgentInputListener(new KefuChatManager.AgentInputListener() {
			public void onInputState(String input) {
				// A null input means the agent is not typing.
				System.out.println(input == null ? "agent is not typing" : "agent: " + input);
			}
		});
		chat.bindChatUI(service);

		final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(text));
		message.setReceipt(service);
		// No latch here: the send result is only printed.
		chat.sendMessage(message, printing("send \"" + text + "\"", null));

		// Waits example.seconds seconds for replies, 60 by default (60000 ms); a non-numeric value
		// makes parseInt throw.
		Thread.sleep(1000L * Integer.parseInt(setting("seconds", "60")));
		System.out.println("message " + message.getMsgId() + ": " + message.status);
		chat.unBind();
		chat.logout();
	}

	/**
	 * Prints each result under the label and, when a latch is given, releases it on success or
	 * error; progress is ignored.
	 */
	static EMCallBack printing(final String what, final CountDownLatch done) {
		return new EMCallBack() {
			public void onSuccess() {
				System.out.println(what + ": SUCCESS");
				if (done != null) {
					done.countDown();
				}
			}

			public void onError(int code, String error) {
				System.out.println(what + ": error " + code + " " + error);
				if (done != null) {
					done.countDown();
				}
			}

			public void onProgress(int progress, String status) {
			}
		};
	}
}
