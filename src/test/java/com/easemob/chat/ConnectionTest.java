/*
 * Drives the SDK's XMPP connection through abrupt link losses, a failing reconnection round, a
 * resource conflict and an unreachable server, and checks the notifications and packets that
 * follow. The KefuChatManager listener and the EMChatManager listener both write tagged strings
 * into one queue, so a test can assert the exact order of sdk and app callbacks. A
 * connection-creation listener records version IQs and available presences as the connection sends
 * them, and an event listener collects received texts. login() registers all of these before
 * logging in, and tearDown removes them before logging out. Private fields are reached by
 * reflection to close the socket, change the configured port and watch the reconnection thread.
 */
package com.easemob.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.a.a.PingIQ;
import com.easemob.chat.core.VersionIQ;
import com.easemob.chat.core.XmppConnectionManager;
import com.easemob.exceptions.EMNetworkUnconnectedException;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The IM connection's upkeep against Prosody. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	/**
	 * Holds notifications from both connection listeners, so their relative order is kept and can
	 * be asserted one poll at a time.
	 */
	private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * Written from whichever thread sends a packet and read whole by the test; the copy-on-write
	 * list lets toString run without extra locking.
	 */
	private final List<String> sent = new CopyOnWriteArrayList<String>();
	private final LinkedBlockingQueue<String> texts = new LinkedBlockingQueue<String>();

	private final EMEventListener textListener = new EMEventListener() {
		public void onEvent(EMNotifierEvent event) {
			// Assumes each event delivered here carries an EMMessage whose body is a
			// TextMessageBody; any other body type would throw a ClassCastException in the
			// callback.
			texts.add(((TextMessageBody) ((EMMessage) event.getData()).getBody()).getMessage());
		}
	};

	private final EMConnectionListener app = new EMConnectionListener() {
		public void onConnected() {
			events.add("app connected");
		}

		public void onDisconnected(int error) {
			// The error code is part of the string, so tests can tell a closed link from a
			// conflict.
			events.add("app disconnected " + error);
		}
	};

	private final ConnectionListener sdk = new ConnectionListener() {
		public void onConnected() {
			events.add("sdk connected");
		}

		// Records nothing, so progress reports never interleave with the sequences the tests
		// assert.
		public void onConnecting(String progress) {
		}

		public void onDisConnected(String error) {
			events.add("sdk disconnected");
		}

		public void onReConnected() {
			events.add("sdk reconnected");
		}

		public void onReConnecting() {
			events.add("sdk reconnecting");
		}
	};

	/** Records the version IQs and available presences that the SDK's connection sends. */
	private final ConnectionCreationListener recorder = new ConnectionCreationListener() {
		public void connectionCreated(Connection connection) {
			// With a null filter, Smack hands every sent packet to this listener, and the listener
			// keeps only the two kinds it checks.
			connection.addPacketSendingListener(new PacketListener() {
				public void processPacket(Packet packet) {
					if (packet instanceof VersionIQ) {
						sent.add("version");
					} else if (packet instanceof Presence && ((Presence) packet).isAvailable()) {
						sent.add("presence");
					}
				}
			}, null);
		}
	};

	@After
	public void tearDown() {
		// Listeners come off before logout, so the logout's own disconnect callbacks land in no
		// queue of a later test.
		Connection.removeConnectionCreationListener(recorder);
		KefuChatManager.getInstance().unregisterEventListener(textListener);
		KefuChatManager.getInstance().removeConnectionListener(app);
		EMChatManager.getInstance().removeConnectionListener(sdk);
		KefuChatManager.getInstance().logout();
	}

	private String login() throws Exception {
		// Registered before logging in, so the first connection's version IQ and presence are
		// counted as well.
		Connection.addConnectionCreationListener(recorder);
		KefuChatManager.getInstance().addConnectionListener(app);
		EMChatManager.getInstance().addConnectionListener(sdk);
		String user = TestSupport.login("upkeep");
		// The SDK listener is told first, then the app listener; each poll waits up to 5 s.
		assertEquals("sdk connected", events.poll(5, TimeUnit.SECONDS));
		assertEquals("app connected", events.poll(5, TimeUnit.SECONDS));
		return user;
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		// Needed because the fields read through this helper are private.
		field.setAccessible(true);
		return field;
	}

	/** Drops the link abruptly, as a lost network does. */
	private static void close(XMPPConnection connection) throws Exception {
		((Socket) field(XMPPConnection.class, "socket").get(connection)).close();
	}

	/** Another user sends the user a text over IM. */
	private static void textFrom(String user, String text) throws Exception {
		// A fresh sender each call, so no earlier roster state or session affects delivery.
		String sender = TestSupport.newUser("upkeep");
		XMPPConnection other = TestSupport.client(sender, "other");
		// The body is the JSON envelope the SDK parses; System.nanoTime in msg_id gives each
		// message its own id, so none is taken for a duplicate.
		Message message = new Message(EMContactManager.getEidFromUserName(user), Message.Type.chat);
		message.setBody("{\"msg_id\":\"m" + System.nanoTime() + "\",\"from\":\"" + sender + "\",\"to\":\"" + user
				+ "\",\"bodies\":[{\"type\":\"txt\",\"msg\":\"" + text + "\"}],\"ext\":{}}");
		other.sendPacket(message);
		// Disconnecting right after sending is fine, because the server holds the message for the
		// recipient.
		other.disconnect();
	}

	@Test
	public void droppedConnectionIsLoggedInAgain() throws Exception {
		String user = login();
		KefuChatManager.getInstance().registerEventListener(textListener);
		// Eight drops in a row check that repeated losses do not pile up extra callbacks or stop
		// reconnection.
		for (int drop = 0; drop < 8; drop++) {
			// The socket is closed under the connection rather than through disconnect(), so the
			// SDK meets a broken link and not a logout.
			close(XmppConnectionManager.getInstance().getConnection());
			// each loss is told once, before the re-login
			assertEquals("sdk disconnected", events.poll(10, TimeUnit.SECONDS));
			assertEquals("app disconnected " + EMChatManager.ERROR_CONNECTION_CLOSED, events.poll(5, TimeUnit.SECONDS));
			assertEquals("sdk reconnected", events.poll(10, TimeUnit.SECONDS));
			assertEquals("app connected", events.poll(5, TimeUnit.SECONDS));
			// a link lost while the reconnection thread ends its round waits out the round's delay
			((Thread) field(XmppConnectionManager.class, "reconnectionThread").get(XmppConnectionManager.getInstance())).join(5000);
		}
		// A one-second quiet period shows no stray notification came after the last round.
		assertNull(events.poll(1, TimeUnit.SECONDS));
		assertTrue(KefuChatManager.getInstance().isConnected());
		// One login plus eight re-logins gives 9 pairs, so the expected string is "[version,
		// presence, ...]" with 18 entries in strict alternation.
		assertEquals("[" + String.join(", ", Collections.nCopies(9, "version, presence")) + "]", sent.toString());
		textFrom(user, "still here");
		// After all the drops, incoming messages still reach the event listener.
		assertEquals("still here", texts.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void failedRoundWaitsThenLogsInAfreshWithMessagesKept() throws Exception {
		String user = login();
		KefuChatManager.getInstance().registerEventListener(textListener);
		XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
		// The configuration is read from the private config field of the live connection, so a
		// changed port is used by the reconnection rounds.
		Object config = field(Connection.class, "config").get(connection);
		Field port = field(ConnectionConfiguration.class, "port");
		port.set(config, 1); // nothing listens: the first round fails
		close(connection);
		assertEquals("sdk disconnected", events.poll(10, TimeUnit.SECONDS));
		assertEquals("app disconnected " + EMChatManager.ERROR_CONNECTION_CLOSED, events.poll(5, TimeUnit.SECONDS));
		// The failed first round is reported as "sdk reconnecting" within 3 s.
		assertEquals("sdk reconnecting", events.poll(3, TimeUnit.SECONDS));
		// Restoring the port only affects rounds started after this point.
		port.set(config, 5222);

		// sent while the user is away: the server keeps it for him
		textFrom(user, "while away");
		// Four more "sdk reconnecting" reports, five in all, each within 3 s, come before the
		// round that succeeds.
		for (int i = 1; i < 5; i++) {
			assertEquals("sdk reconnecting", events.poll(3, TimeUnit.SECONDS));
		}
		assertEquals("sdk reconnected", events.poll(10, TimeUnit.SECONDS));
		assertEquals("app connected", events.poll(5, TimeUnit.SECONDS));
		// The message sent while offline arrives after the fresh login.
		assertEquals("while away", texts.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void pingIsAnsweredAndConflictStopsReconnecting() throws Exception {
		String user = login();
		String jid = EMContactManager.getEidFromUserName(user);
		XMPPConnection other = TestSupport.client(user, "other");
		PingIQ ping = new PingIQ();
		// The SDK's resource is "mobile", so the ping is addressed to its full JID.
		ping.setTo(jid + "/mobile");
		// The collector exists before the ping is sent, so a fast reply cannot be missed.
		PacketCollector collector = other.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
		other.sendPacket(ping);
		// nextResult returns null after 10 s with no reply, which the next assertion catches.
		IQ pong = (IQ) collector.nextResult(10000);
		assertNotNull(pong);
		assertEquals(IQ.Type.RESULT, pong.getType());
		assertEquals(jid + "/mobile", pong.getFrom());
		// The same client object is disconnected here and reconnected below for the conflicting
		// login.
		other.disconnect();

		// the same user logs in from another place with the SDK's resource
		other.connect();
		// Logging in as appkey_user with the resource "mobile" makes the server close the SDK's
		// session with a conflict.
		other.login(TestSupport.APPKEY + "_" + user, TestSupport.PASSWORD, "mobile");
		assertEquals("sdk disconnected", events.poll(10, TimeUnit.SECONDS));
		assertEquals("app disconnected " + EMChatManager.ERROR_CONNECTION_CONFLICT, events.poll(5, TimeUnit.SECONDS));
		// After a conflict, automatic reconnection is switched off.
		assertFalse(XmppConnectionManager.getInstance().getAutoReconnect());
		KefuChatManager.getInstance().activityResumed(); // no reconnect that throws the other out
		// activityResumed must not start a reconnect either: three quiet seconds, and the other
		// login stays authenticated.
		assertEquals(null, events.poll(3, TimeUnit.SECONDS));
		assertFalse(KefuChatManager.getInstance().isConnected());
		assertTrue(other.isAuthenticated());
		other.disconnect();
	}

	@Test
	public void connectErrorAndDisconnectStopsReconnecting() throws Exception {
		// Options are set up again without logging in, so the login below runs against the changed
		// server address.
		TestSupport.init(new KefuChat.Options().setTenantId(1));
		// Prosody listens on 127.0.0.1 only
		KefuChat.getInstance().setServerAddress(new String[] { "127.0.0.2" }, new String[] { TestSupport.KEFU });
		TestSupport.Result result = new TestSupport.Result();
		KefuChatManager.getInstance().login("nobody", TestSupport.PASSWORD, result);
		// Result.take yields the error code, a space and the error text.
		assertEquals(EMChatManager.ERROR_UNABLE_CONNECT_TO_SERVER + " 无法连接服务器", result.take());

		// Built directly against the unreachable address, apart from the SDK's own manager.
		XmppConnectionManager manager = new XmppConnectionManager("org#app_nobody", "x", "127.0.0.2",
				EMChat.getInstance().getAppContext());
		try {
			// reconnectSync throws EMNetworkUnconnectedException when no connection can be made.
			manager.reconnectSync();
			fail("connected where nothing listens");
		} catch (EMNetworkUnconnectedException expected) {
		}
		Thread reconnection = (Thread) field(XmppConnectionManager.class, "reconnectionThread").get(manager);
		// The reconnection thread outlives the failed attempt and keeps running until disconnect()
		// stops it, here within 2 s.
		assertTrue(reconnection.isAlive());
		manager.disconnect();
		reconnection.join(2000);
		assertFalse(reconnection.isAlive());
	}
}
