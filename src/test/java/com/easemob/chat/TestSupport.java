package com.easemob.chat;

import static org.junit.Assert.assertEquals;

import com.easemob.EMCallBack;
import com.easemob.EMValueCallBack;
import com.easemob.chat.http.HttpClient;
import com.easemob.chat.http.HttpRequestBuilder;
import com.easemob.exceptions.EaseMobException;

import java.util.concurrent.ArrayBlockingQueue;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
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
		return login(prefix, new KefuChat.Options().setTenantId(1));
	}

	public static String login(String prefix, KefuChat.Options options) throws Exception {
		init(options);
		String user = newUser(prefix);
		Result result = new Result();
		KefuChatManager.getInstance().login(user, PASSWORD, result);
		assertEquals("ok", result.take());
		// login loads the stored conversations on a thread of its own
		for (int i = 0; i < 100 && !KefuChatManager.getInstance().areAllConversationsLoaded(); i++) {
			Thread.sleep(50);
		}
		return user;
	}

	/** A plain Smack client logged in as SDK user U with the given resource: the other side. */
	public static XMPPConnection client(String user, String resource) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "easemob.com");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection client = new XMPPConnection(config);
		client.connect();
		client.login(APPKEY + "_" + user, PASSWORD, resource);
		return client;
	}

	/** The agent side: a message from the Kefu service to the visitor, POSTed to the gateway. */
	public static String agentSays(String visitor, String body) throws Exception {
		String json = "{\"from\":\"" + SERVICE + "\",\"to\":\"" + visitor + "\",\"bodies\":[" + body
				+ "],\"ext\":{},\"orgName\":\"org\",\"appName\":\"app\"}";
		return http("POST", "/v1/imgateway/messages", json);
	}

	public static String http(String method, String path, String json) throws Exception {
		HttpRequestBuilder request = method.equals("POST") ? new HttpClient(null).post(KEFU + path)
				: new HttpClient(null).get(KEFU + path);
		if (json != null) {
			request.content(json.getBytes("UTF-8"), "application/json");
		}
		StringBuffer buffer = new StringBuffer();
		request.execute().read(buffer);
		return buffer.toString();
	}

	/** Whether a poller of KefuChatManager ("agentInputThread", "visitorWaitThread") is stopped. */
	public static boolean stopped(String poller) throws Exception {
		Field field = KefuChatManager.class.getDeclaredField(poller);
		field.setAccessible(true);
		ExecutorService executor = (ExecutorService) field.get(KefuChatManager.getInstance());
		return executor == null || executor.isShutdown();
	}

	/** A callback whose outcome a test takes: "ok" (with the value of a value callback) or the error code and text. */
	public static class Result implements EMCallBack, EMValueCallBack<String> {
		private final BlockingQueue<String> outcome = new ArrayBlockingQueue<String>(4);

		public void onSuccess() {
			outcome.add("ok");
		}

		public void onSuccess(String value) {
			outcome.add("ok " + value);
		}

		public void onError(int code, String error) {
			outcome.add(code + " " + error);
		}

		public void onProgress(int progress, String status) {
		}

		public String take() throws InterruptedException {
			return take(60);
		}

		public String take(int seconds) throws InterruptedException {
			return outcome.poll(seconds, TimeUnit.SECONDS);
		}
	}
}
