/*
 * Exercises calls that KefuChatManager and KefuChat pass on to the IM and HTTP layers: nickname
 * update, reconnect on resume, chat rooms, contact invitations, file download and fetch, log
 * upload and device-token unbinding. Plain Smack clients made by client() play the other side.
 * They are kept in a list, so tearDown can disconnect them after the SDK logs out. Asynchronous
 * callbacks write strings into the heard queue. poll() reads that queue with a 20-second limit, so
 * a missing event comes back as null and fails the assertEquals that follows.
 */
package com.easemob.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.easemob.EMChatRoomChangeListener;
import com.easemob.EMValueCallBack;
import com.easemob.chat.core.XmppConnectionManager;
import com.easemob.chat.http.HttpClient;
import com.easemob.chat.http.HttpRequestBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.DefaultParticipantStatusListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The IM calls that KefuChatManager passes on, against Prosody and the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ImCallsTest {
	/**
	 * Every client opened by client() is kept here, so tearDown disconnects it even when a test
	 * fails.
	 */
	private final List<XMPPConnection> clients = new ArrayList<XMPPConnection>();
	/**
	 * Room callbacks, join results and participant listeners all add plain strings here, in
	 * arrival order.
	 */
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

	@After
	public void tearDown() {
		KefuChatManager.getInstance().logout();
		for (XMPPConnection client : clients) {
			client.disconnect();
		}
	}

	/** A plain Smack client logged in as a new SDK user U; its resource is "U". */
	private XMPPConnection client(String prefix) throws Exception {
		String user = TestSupport.newUser(prefix);
		XMPPConnection client = TestSupport.client(user, user);
		clients.add(client);
		return client;
	}

	private static String user(XMPPConnection client) {
		// Returns the resource after the first '/', which client() sets to the user name; for
		// "x@host/u1" it gives "u1", and with no '/' indexOf gives -1, so the whole string is
		// returned.
		return client.getUser().substring(client.getUser().indexOf('/') + 1);
	}

	private String poll() throws InterruptedException {
		return heard.poll(20, TimeUnit.SECONDS);
	}

	@Test
	public void nickname() throws Exception {
		String user = TestSupport.login("nick");
		// The update succeeds while logged in.
		assertTrue(KefuChatManager.getInstance().updateCurrentUserNick("Nick"));
		VCard vCard = new VCard();
		// The nickname is read back through a separate client's vCard request, showing the server
		// stored it.
		vCard.load(client("nick"), EMContactManager.getEidFromUserName(user));
		assertEquals("Nick", vCard.getNickName());
		KefuChatManager.getInstance().logout();
		// After logout the same call returns false.
		assertFalse(KefuChatManager.getInstance().updateCurrentUserNick("Nick"));
	}

	@Test
	public void activityResumedReconnects() throws Exception {
		TestSupport.login("resume");
		// Only the underlying connection is closed; the SDK stays logged in, so resuming has a
		// session to restore.
		XmppConnectionManager.getInstance().getConnection().disconnect();
		assertFalse(KefuChatManager.getInstance().isConnected());
		KefuChatManager.getInstance().activityResumed();
		// Waits up to 100 × 100 ms = 10 s for the reconnect.
		for (int i = 0; i < 100 && !KefuChatManager.getInstance().isConnected(); i++) {
			Thread.sleep(100);
		}
		assertTrue(KefuChatManager.getInstance().isConnected());
	}

	/**
	 * Turns the join result into "room <id> <name>" on success or "error <text>" on failure.
	 */
	private class Joined implements EMValueCallBack<EMChatRoom> {
		public void onSuccess(EMChatRoom room) {
			heard.add("room " + room.getId() + " " + room.getName());
		}

		public void onError(int code, String error) {
			heard.add("error " + error);
		}
	}

	@Test
	public void chatRooms() throws Exception {
		String user = TestSupport.login("room");
		EMChatRoomChangeListener listener = new EMChatRoomChangeListener() {
			public void onMemberJoined(String roomId, String participant) {
				heard.add("joined " + roomId + " " + participant);
			}

			public void onMemberExited(String roomId, String roomName, String participant) {
				heard.add("exited " + roomId + " " + roomName + " " + participant);
			}
		};
		KefuChatManager.getInstance().addChatRoomChangeListener(listener);
		// The nanoTime id gives each run a room that does not exist yet.
		String id = "r" + System.nanoTime();
		String jid = id + "@conference.easemob.com";
		// ann's client creates the room by joining first, then names it "Lobby" through the
		// configuration form.
		MultiUserChat ann = new MultiUserChat(client("room"), jid);
		ann.join("ann");
		Form form = ann.getConfigurationForm().createAnswerForm();
		form.setAnswer("muc#roomconfig_roomname", "Lobby");
		ann.sendConfigurationForm(form);
		KefuChatManager.getInstance().joinChatRoom(id, new Joined());
		// The join result carries the name set in the room's configuration.
		assertEquals("room " + id + " Lobby", poll());

		// ann was there before the user: she is not told as joining, bob who comes later is
		XMPPConnection other = client("room");
		MultiUserChat muc = new MultiUserChat(other, jid);
		muc.join("bob");
		assertEquals("joined " + id + " bob", poll());
		muc.leave();
		// The exit notice includes the room name as well as the participant.
		assertEquals("exited " + id + " Lobby bob", poll());

		muc = new MultiUserChat(other, jid);
		// bob's own listener hears the SDK user leave, since leaveChatRoom sends no callback to
		// the SDK listener here.
		muc.addParticipantStatusListener(new DefaultParticipantStatusListener() {
			@Override
			public void left(String participant) {
				heard.add("left " + participant);
			}
		});
		muc.join("bob");
		assertEquals("joined " + id + " bob", poll());
		KefuChatManager.getInstance().leaveChatRoom(id);
		// The SDK user's nickname in the room is the user name, so the full occupant address is
		// jid/user.
		assertEquals("left " + jid + "/" + user, poll());
		KefuChatManager.getInstance().removeChatRoomChangeListener(listener);
	}

	@Test
	public void roomThatCannotBeJoined() throws Exception {
		TestSupport.login("closed");
		String id = "c" + System.nanoTime();
		MultiUserChat muc = new MultiUserChat(client("closed"), id + "@conference.easemob.com");
		muc.join("owner");
		Form form = muc.getConfigurationForm().createAnswerForm();
		// A members-only room refuses anyone not on its member list.
		form.setAnswer("muc#roomconfig_membersonly", true);
		muc.sendConfigurationForm(form);

		KefuChatManager.getInstance().joinChatRoom(id, new Joined());
		String error = poll();
		// The error text starts with the XMPP condition for a members-only room.
		assertTrue(error, error.startsWith("error registration-required"));
	}

	@Test
	public void invitations() throws Exception {
		String user = TestSupport.login("inv");
		String[] answers = { "accept", "refuse" };
		// The same steps run once for each answer, each time with a new requesting user.
		for (String answer : answers) {
			XMPPConnection other = client("inv");
			// Created before the subscribe is sent, so no presence sent back is missed.
			PacketCollector presences = other.createPacketCollector(new PacketTypeFilter(Presence.class));
			Presence subscribe = new Presence(Presence.Type.subscribe);
			subscribe.setTo(EMContactManager.getEidFromUserName(user));
			other.sendPacket(subscribe);
			new VCard().load(other); // a round trip: the request is on the server now
			if (answer.equals("accept")) {
				// user(other) is the requester's user name, because its resource equals it.
				KefuChatManager.getInstance().acceptInvitation(user(other));
			} else {
				KefuChatManager.getInstance().refuseInvitation(user(other));
			}
			Presence reply = (Presence) presences.nextResult(20000);
			// Other presences, such as availability, are skipped until a subscribed or
			// unsubscribed reply comes.
			while (reply.getType() != Presence.Type.subscribed && reply.getType() != Presence.Type.unsubscribed) {
				reply = (Presence) presences.nextResult(20000);
			}
			assertEquals(answer.equals("accept") ? Presence.Type.subscribed : Presence.Type.unsubscribed, reply.getType());
			// startsWith allows a resource after the bare JID.
			assertTrue(reply.getFrom().startsWith(EMContactManager.getEidFromUserName(user)));
		}
	}

	/** Keeps the last progress as well as the outcome. */
	private static class Download extends TestSupport.Result {
		/**
		 * Written by onProgress and read by the test after take(); volatile makes the last write
		 * visible to the test thread.
		 */
		volatile int progress;

		@Override
		public void onProgress(int progress, String status) {
			this.progress = progress;
		}
	}

	@Test
	public void downloadFile() throws Exception {
		String user = TestSupport.login("dl");
		String auth = "Bearer " + KefuChatManager.getInstance().getAccessToken();
		// Uploads "hello" with the user's bearer token; the JSON reply gives the file's uri.
		HttpRequestBuilder post = new HttpClient(null).post(TestSupport.KEFU + "/org/app/users/" + user + "/logs");
		StringBuffer reply = new StringBuffer();
		post.header("Authorization", auth).content("hello".getBytes("UTF-8"), "text/plain").execute().read(reply);
		String uri = new JSONObject(reply.toString()).getString("uri");
		Map<String, String> headers = new Hashtable<String, String>();
		headers.put("Authorization", auth);
		File file = File.createTempFile("download", ".txt");

		Download download = new Download();
		KefuChatManager.getInstance().downloadFile(uri, file.getPath(), headers, download);
		assertEquals("ok", download.take());
		// The last progress reported for a finished download is 100.
		assertEquals(100, download.progress);
		assertEquals("hello", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

		// A received file message is fetched through the same download path; the fetch sets the
		// body's localUrl.
		EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.FILE);
		FileMessageBody body = new FileMessageBody("log.txt", uri);
		message.addBody(body);
		TestSupport.Result fetched = new TestSupport.Result();
		message.setMessageStatusCallback(fetched);
		KefuChatManager.getInstance().asyncFetchMessage(message);
		assertEquals("ok", fetched.take());
		// localUrl now points at a file holding the uploaded bytes.
		assertEquals("hello", new String(Files.readAllBytes(new File(body.localUrl).toPath()), "UTF-8"));

		// Appending "x" makes an unknown uri; the error is the status code, then "statusCode is"
		// and the code.
		KefuChatManager.getInstance().downloadFile(uri + "x", file.getPath(), headers, download);
		assertEquals("404 statusCode is 404", download.take());
		// Without the Authorization header the server answers 401.
		KefuChatManager.getInstance().downloadFile(uri, file.getPath(), null, download);
		assertEquals("401 statusCode is 401", download.take());
	}

	@Test
	public void uploadLog() throws Exception {
		// Options are set up without logging in, so uploadLog fails first with -1.
		TestSupport.init(new KefuChat.Options().setTenantId(1));
		TestSupport.Result result = new TestSupport.Result();
		KefuChat.getInstance().uploadLog(result);
		assertEquals("-1 please login first", result.take());

		TestSupport.login("log");
		KefuChat.getInstance().uploadLog(result);
		assertEquals("ok", result.take());
	}

	@Test
	public void logoutUnbindsTheDeviceToken() throws Exception {
		// A project number is set, so logout(true, ...) goes through unbinding the device token.
		KefuChatManager.getInstance().setGCMProjectNumber("1234");
		try {
			TestSupport.login("push");
			TestSupport.Result result = new TestSupport.Result();
			KefuChatManager.getInstance().logout(true, result);
			assertEquals("ok", result.take());
			KefuChatManager.getInstance().logout(true, result);
			// A second unbind after logging out fails with -3000.
			assertEquals("-3000 unbind devicetoken failed", result.take());
		} finally {
			// Reset in finally, so later tests log out without unbinding.
			KefuChatManager.getInstance().setGCMProjectNumber(null);
		}
	}
}
