package com.easemob.chat;

import static org.junit.Assert.assertEquals;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * Sets the SDK up as an app does, against Prosody and the Kefu stand-in on this machine.
 */
public class TestSupport {
	public static final String APPKEY = "org#app";
	public static final String PASSWORD = "secret";
	/** The Kefu service account that the stand-in is logged in as. */
	public static final String SERVICE = "kefuchannel";
	public static final String KEFU = "http://127.0.0.1:" + System.getProperty("kefu.port", "8089");

	public static void init(KefuChat.Options options) {
		KefuChat.getInstance().setAppkey(APPKEY);
		KefuChat.getInstance().setServerAddress(new String[] { "127.0.0.1" }, new String[] { KEFU });
		KefuChat.getInstance().setKefuServerAddress(KEFU);
		KefuChat.getInstance().initWithOptions(RuntimeEnvironment.getApplication(), options);
	}

	public static String newUser(String prefix) throws EaseMobException {
		String user = prefix + System.nanoTime();
		KefuChatManager.getInstance().createAccountOnServer(user, PASSWORD);
		return user;
	}

	/** Inits with a tenant, registers a new user and logs him in; returns his name. */
	public static String login(String prefix) throws Exception {
		init(new KefuChat.Options().setTenantId(1));
		String user = newUser(prefix);
		Result result = new Result();
		KefuChatManager.getInstance().login(user, PASSWORD, result);
		assertEquals("ok", result.take());
		return user;
	}

	/** A callback whose outcome a test takes: "ok" or the error code and text. */
	public static class Result implements EMCallBack {
		private final BlockingQueue<String> outcome = new ArrayBlockingQueue<String>(4);

		public void onSuccess() {
			outcome.add("ok");
		}

		public void onError(int code, String error) {
			outcome.add(code + " " + error);
		}

		public void onProgress(int progress, String status) {
		}

		public String take() throws InterruptedException {
			return outcome.poll(60, TimeUnit.SECONDS);
		}
	}
}
