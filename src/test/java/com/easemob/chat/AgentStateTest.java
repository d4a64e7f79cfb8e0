/*
 * Robolectric tests of the two pollers that bindChatUI starts, one for the visitor's place in the
 * queue and one for the agent's typing state. Heard listens to both and queues each event as a
 * string; tests take these in order with a 10-second wait. The server is driven through
 * TestSupport.http and agentSays, and one test serves a non-OK status from a local HttpServer.
 * tearDown removes the listeners, unbinds and logs out.
 */
package com.easemob.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The visitor's wait count and the agent's typing state, polled from the gateway. */
@RunWith(RobolectricTestRunner.class)
public class AgentStateTest {
	/**
	 * JUnit makes a new instance for each test method, so each test gets an empty queue.
	 */
	private final Heard heard = new Heard();

	/**
	 * A blocking queue passes events from the pollers' threads to the test thread in the order
	 * they arrive.
	 */
	static class Heard extends LinkedBlockingQueue<String>
			implements KefuChatManager.AgentInputListener, KefuChatManager.VisitorWaitListener {
		public void onInputState(String input) {
			add("typing " + input);
		}

		public void waitCount(int number) {
			add("waiting " + number);
		}

		String next() throws InterruptedException {
			// Returns null when nothing arrives within 10 seconds, which makes the following
			// assertEquals fail.
			return poll(10, TimeUnit.SECONDS);
		}
	}

	@After
	public void tearDown() {
		KefuChatManager.getInstance().removeAgentInputListener(heard);
		KefuChatManager.getInstance().removeVisitorWaitListener(heard);
		KefuChatManager.getInstance().unBind();
		KefuChatManager.getInstance().logout();
	}

	static String login() throws Exception {
		// The options turn on both pollers for tenant 1.
		return TestSupport.login("wait", new KefuChat.Options().setTenantId(1).showAgentInputState().showVisitorWaitCount());
	}

	static void write(String text) throws InterruptedException {
		TestSupport.Result sent = new TestSupport.Result();
		// Sends to the service account and waits until the callback reports "ok".
		KefuChatManager.getInstance().sendMessage(SendTest.text(TestSupport.SERVICE, text), sent);
		assertEquals("ok", sent.take());
	}

	@Test
	public void secondVisitorHearsWaitCount() throws Exception {
		String first = "first" + System.nanoTime();
		// Another visitor writes straight to the gateway, so it waits ahead of the visitor logged
		// in below.
		TestSupport.http("POST", "/v1/imgateway/messages", "{\"from\":\"" + first + "\",\"to\":\"" + TestSupport.SERVICE
				+ "\",\"bodies\":[{\"type\":\"txt\",\"msg\":\"me first\"}],\"ext\":{},\"orgName\":\"org\",\"appName\":\"app\"}");
		// visitors of earlier tests may still wait before the first one
		String place = new JSONObject(TestSupport.http("GET", "/v1/tenants/1/visitors/" + first + "/waitings/data", null))
				.getJSONObject("entity").getString("visitorUserWaitingNumber");
		login();
		write("and me");
		KefuChatManager.getInstance().addVisitorWaitListener(heard);
		KefuChatManager.getInstance().bindChatUI(TestSupport.SERVICE);
		// The logged-in visitor queues behind first, so for example a place of "2" expects
		// "waiting 3".
		assertEquals("waiting " + (Integer.parseInt(place) + 1), heard.next());
		// An agent reply to first ends its wait, so later tests do not count it.
		TestSupport.agentSays(first, "{\"type\":\"txt\",\"msg\":\"done with you\"}");
	}

	@Test
	public void agentTypingReachesListener() throws Exception {
		String user = login();
		write("hello");
		TestSupport.agentSays(user, "{\"type\":\"txt\",\"msg\":\"hi, one moment\"}");
		// Sets a typing tip for this visitor, which the poller then reports.
		TestSupport.http("POST", "/v1/webimplugin/tenants/1/visitors/" + user + "/agent-input-state",
				"{\"input_state_tips\":\"agent is typing\"}");
		KefuChatManager.getInstance().addAgentInputListener(heard);
		KefuChatManager.getInstance().bindChatUI(TestSupport.SERVICE);
		assertEquals("typing agent is typing", heard.next());
		// An empty body clears the tip.
		TestSupport.http("POST", "/v1/webimplugin/tenants/1/visitors/" + user + "/agent-input-state", "{}");
		String state;
		// The poller may report the old tip a few more times before the clear shows up; after that
		// the listener gets null, heard as "typing null".
		do {
			state = heard.next();
		} while ("typing agent is typing".equals(state));
		assertEquals("typing null", state);
	}

	@Test
	public void waitCountStatusOtherThanOkIsAnError() throws Exception {
		login();
		// Port 0 lets the system choose a free port.
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gateway.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The HTTP status is 200, but the JSON status is not OK.
				byte[] reply = "{\"status\":\"FAIL\"}".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		gateway.start();
		// Points the client at the stub; the real address is restored before the stub is stopped.
		KefuChat.getInstance().setKefuServerAddress("http://127.0.0.1:" + gateway.getAddress().getPort());
		TestSupport.Result result = new TestSupport.Result();
		KefuHttpClient.getWaitCountByKefuRest(TestSupport.SERVICE, result);
		// A status other than OK in the reply comes back as error -1 with "status is FAIL".
		assertEquals("-1 status is FAIL", result.take(10));
		KefuChat.getInstance().setKefuServerAddress(TestSupport.KEFU);
		gateway.stop(0);
	}

	@Test
	public void pollersStop() throws Exception {
		login();
		// no listener, no request: a visitor who is not waiting does not stop the count poller
		KefuChatManager.getInstance().bindChatUI(TestSupport.SERVICE);
		// Gives the pollers time to run before checking that they are still alive.
		Thread.sleep(3500);
		// TestSupport.stopped checks each poller by the name of its thread.
		assertFalse(TestSupport.stopped("visitorWaitThread") || TestSupport.stopped("agentInputThread"));

		// not waiting: 0 and the count poller stops; session not processed: 403 stops typing
		KefuChatManager.getInstance().addVisitorWaitListener(heard);
		KefuChatManager.getInstance().addAgentInputListener(heard);
		// This visitor is not waiting, so the count is 0.
		assertEquals("waiting 0", heard.next());
		Thread.sleep(3500);
		assertTrue(TestSupport.stopped("visitorWaitThread") && TestSupport.stopped("agentInputThread"));
		// The typing poller stops without calling its listener.
		assertTrue(heard.isEmpty());

		// Binding again and then unbinding still leaves both pollers stopped.
		KefuChatManager.getInstance().bindChatUI(TestSupport.SERVICE);
		KefuChatManager.getInstance().unBind();
		assertTrue(TestSupport.stopped("visitorWaitThread") && TestSupport.stopped("agentInputThread"));
	}
}
