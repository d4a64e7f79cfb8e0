/*
 * Drives EMVoiceCallManager against a second XMPP client, the phone, which exchanges Jingle IQs
 * directly. setUp logs in a new SDK user and records each call state change as "STATE ERROR" text
 * in states. It also has the phone answer every Jingle SET request with a result and queue it in
 * phoneGot. Tests alternate an SDK call or a phoneSends request with phoneTakes, which checks what
 * the phone received, and state(), which checks what the app heard; both queues are read in the
 * order events happen. tearDown restores the static call timeout that one test shortens,
 * disconnects the phone and logs the SDK out.
 */
package com.easemob.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.easemob.exceptions.EMServiceNotReadyException;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.ContentPacketExtension;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleAction;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.Reason;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Voice calls between the SDK and another phone, a plain Smack client speaking Jingle. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
	/**
	 * Filled by the state listener with entries such as "CONNECTING ERROR_NONE"; read through
	 * state() with a ten-second wait.
	 */
	private final BlockingQueue<String> states = new LinkedBlockingQueue<String>();
	/**
	 * Jingle SET requests the phone got from the SDK, in arrival order.
	 */
	private final BlockingQueue<JingleIQ> phoneGot = new LinkedBlockingQueue<JingleIQ>();
	private EMVoiceCallManager calls;
	private String sdkJid;
	private String phoneUser;
	private XMPPConnection phone;

	@Before
	public void setUp() throws Exception {
		// The SDK side is addressed with resource "mobile"; logoutEndsTheCall recomputes this
		// after logging in as a new user.
		sdkJid = EMContactManager.getEidFromUserName(TestSupport.login("voice")) + "/mobile";
		calls = EMVoiceCallManager.getInstance();
		calls.setCallStateChangeListener(new EMCallStateChangeListener() {
			public void onCallStateChanged(CallState callState, CallError callError) {
				states.add(callState + " " + callError);
			}
		});
		phoneUser = TestSupport.newUser("phone");
		phone = TestSupport.client(phoneUser, "mobile");
		phone.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				// The packet filter passes only JingleIQ packets, so the cast holds. Results and
				// errors are ignored; only requests are answered and queued.
				JingleIQ jiq = (JingleIQ) packet;
				if (jiq.getType() == IQ.Type.SET) {
					// An IQ request must get a reply, so the phone sends its result before handing
					// the request to the test.
					phone.sendPacket(IQ.createResultIQ(jiq));
					phoneGot.add(jiq);
				}
			}
		}, new PacketTypeFilter(JingleIQ.class));
	}

	@After
	public void tearDown() {
		// callTimeout is static, so the 1000 set in noAnswerTimesOut would otherwise carry into
		// later tests; it is put back to 50 * 1000.
		EMVoiceCallManager.callTimeout = 50 * 1000;
		phone.disconnect();
		KefuChatManager.getInstance().logout();
	}

	@Test
	public void callPlacedAnsweredAndEnded() throws Exception {
		// The phone's session-accept moves the outgoing call to CONNECTED and its call-accept to
		// ACCEPTED; endCall then sends a terminate with reason SUCCESS.
		calls.makeVoiceCall(phoneUser);
		JingleIQ initiate = phoneTakes(JingleAction.SESSION_INITIATE);
		// The initiate carries one audio content with one candidate, built by
		// EMJingleStreamManager from the ICE agent's single host socket.
		assertEquals("audio", initiate.getContentList().get(0).getName());
		assertEquals(1, initiate.getContentList().get(0).getCandidates().size());
		assertEquals("CONNECTING ERROR_NONE", state());
		assertEquals(IQ.Type.RESULT, phoneSends(JingleAction.SESSION_ACCEPT, initiate.getSID(), null));
		assertEquals("CONNECTED ERROR_NONE", state());
		assertEquals(IQ.Type.RESULT, phoneSends(JingleAction.CALL_ACCEPT, initiate.getSID(), null));
		assertEquals("ACCEPTED ERROR_NONE", state());

		calls.endCall();
		assertEquals(Reason.SUCCESS, phoneTakes(JingleAction.SESSION_TERMINATE).getReason());
		assertEquals("DISCONNNECTED ERROR_NONE", state());
	}

	@Test
	public void incomingCallAnswered() throws Exception {
		// The phone opens with a fresh SID. The SDK acks it, reports RINGING, and sends a
		// session-accept on the same SID before the app answers; answerCall then sends
		// call-accept.
		String sid = JingleIQ.generateSID();
		assertEquals(IQ.Type.RESULT, phoneSends(JingleAction.SESSION_INITIATE, sid, null));
		assertEquals("RINGING ERROR_NONE", state());
		JingleIQ accept = phoneTakes(JingleAction.SESSION_ACCEPT);
		assertEquals(sid, accept.getSID());
		assertEquals(1, accept.getContentList().get(0).getCandidates().size());

		calls.answerCall();
		assertEquals(sid, phoneTakes(JingleAction.CALL_ACCEPT).getSID());
		assertEquals("ACCEPTED ERROR_NONE", state());
		// The phone ending the call with SUCCESS is reported as a disconnect with no error.
		phoneSends(JingleAction.SESSION_TERMINATE, sid, Reason.SUCCESS);
		assertEquals("DISCONNNECTED ERROR_NONE", state());
	}

	@Test
	public void rejectAndBusy() throws Exception {
		String first = JingleIQ.generateSID();
		phoneSends(JingleAction.SESSION_INITIATE, first, null);
		assertEquals("RINGING ERROR_NONE", state());
		phoneTakes(JingleAction.SESSION_ACCEPT);
		// a second call (here relayed) while one rings is answered busy, the app hears nothing
		String second = JingleIQ.generateSID();
		// The relayed second call gets a BUSY terminate on its own SID, and the app hears nothing
		// about it: the next state read is already the REJECTED from the reject below.
		phoneSends(JingleAction.CALLER_RELAY, second, null);
		JingleIQ busy = phoneTakes(JingleAction.SESSION_TERMINATE);
		assertEquals(second, busy.getSID());
		assertEquals(Reason.BUSY, busy.getReason());
		// rejectCall declines the first, still-ringing call with reason DECLINE.
		calls.rejectCall();
		JingleIQ decline = phoneTakes(JingleAction.SESSION_TERMINATE);
		assertEquals(first, decline.getSID());
		assertEquals(Reason.DECLINE, decline.getReason());
		assertEquals("DISCONNNECTED ERROR_REJECTED", state());

		// placing a call while one rings ends the ringing one busy
		String third = JingleIQ.generateSID();
		phoneSends(JingleAction.SESSION_INITIATE, third, null);
		assertEquals("RINGING ERROR_NONE", state());
		phoneTakes(JingleAction.SESSION_ACCEPT);
		// Placing a call while one rings first ends the ringing call BUSY and reports ERROR_BUSY,
		// and only then sends its own initiate.
		calls.makeVoiceCall(phoneUser);
		busy = phoneTakes(JingleAction.SESSION_TERMINATE);
		assertEquals(third, busy.getSID());
		assertEquals(Reason.BUSY, busy.getReason());
		assertEquals("DISCONNNECTED ERROR_BUSY", state());
		String outgoing = phoneTakes(JingleAction.SESSION_INITIATE).getSID();
		assertEquals("CONNECTING ERROR_NONE", state());
		// the callee declining reaches the caller
		phoneSends(JingleAction.SESSION_TERMINATE, outgoing, Reason.DECLINE);
		assertEquals("DISCONNNECTED ERROR_REJECTED", state());
	}

	@Test
	public void noAnswerTimesOut() throws Exception {
		// Set to 1000 so the unanswered call ends with a TIMEOUT terminate and ERROR_NORESPONSE
		// well within the ten-second waits.
		EMVoiceCallManager.callTimeout = 1000;
		calls.makeVoiceCall(phoneUser);
		phoneTakes(JingleAction.SESSION_INITIATE);
		assertEquals("CONNECTING ERROR_NONE", state());
		assertEquals(Reason.TIMEOUT, phoneTakes(JingleAction.SESSION_TERMINATE).getReason());
		assertEquals("DISCONNNECTED ERROR_NORESPONSE", state());

		// an answered call does not time out
		calls.makeVoiceCall(phoneUser);
		String sid = phoneTakes(JingleAction.SESSION_INITIATE).getSID();
		assertEquals("CONNECTING ERROR_NONE", state());
		phoneSends(JingleAction.CALL_ACCEPT, sid, null);
		assertEquals("ACCEPTED ERROR_NONE", state());
		// After CALL_ACCEPT, two seconds pass, twice the shortened timeout, with no further state.
		assertNull(states.poll(2, TimeUnit.SECONDS));
		calls.endCall();
		assertEquals("DISCONNNECTED ERROR_NONE", state());
	}

	@Test
	public void handlersTakeOnlyTheirActions() throws Exception {
		XMPPConnection connection = EMSessionManager.getInstance().getConnection();
		EMSessionHandler callee = new EMVoiceCallManager.IncomingCallHandler(calls, connection);
		EMSessionHandler caller = new EMVoiceCallManager.CallerHandler(
				new EMVoiceCallManager.CallingThread(calls, phoneUser, connection), connection, null, null, null);
		connection.removePacketListener(callee);
		connection.removePacketListener(caller);
		// For every JingleAction, the callee handler accepts only SESSION_INITIATE and
		// CALLER_RELAY, and the caller handler only CALL_ACCEPT and SESSION_ACCEPT. The action
		// name is the assertion message, so a failure names it.
		for (JingleAction action : JingleAction.values()) {
			JingleIQ jiq = new JingleIQ(action);
			assertEquals(action.toString(), action == JingleAction.SESSION_INITIATE
					|| action == JingleAction.CALLER_RELAY, callee.jiqAccepted(jiq));
			assertEquals(action.toString(), action == JingleAction.CALL_ACCEPT
					|| action == JingleAction.SESSION_ACCEPT, caller.jiqAccepted(jiq));
		}
		// with no call, an answer to a call is taken by no handler
		assertNull(phoneSends(JingleAction.CALL_ACCEPT, JingleIQ.generateSID(), null));
		// The null above means no reply reached the phone within three seconds; a zero-wait poll
		// then confirms that no state change was queued either.
		assertNull(states.poll(0, TimeUnit.SECONDS));
	}

	@Test
	public void lostConnectionEndsTheCall() throws Exception {
		calls.makeVoiceCall(phoneUser);
		String sid = phoneTakes(JingleAction.SESSION_INITIATE).getSID();
		assertEquals("CONNECTING ERROR_NONE", state());
		phoneSends(JingleAction.CALL_ACCEPT, sid, null);
		assertEquals("ACCEPTED ERROR_NONE", state());

		// Closing the connection's private socket through reflection cuts the transport without a
		// logout, which the call manager reports as ERROR_TRANSPORT.
		Field socket = XMPPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		((Socket) socket.get(EMSessionManager.getInstance().getConnection())).close();
		assertEquals("DISCONNNECTED ERROR_TRANSPORT", state());

		// After logout, makeVoiceCall throws EMServiceNotReadyException instead of placing a call.
		KefuChatManager.getInstance().logout();
		try {
			calls.makeVoiceCall(phoneUser);
			fail("a call was placed with no connection");
		} catch (EMServiceNotReadyException expected) {
		}
	}

	@Test
	public void logoutEndsTheCall() throws Exception {
		calls.makeVoiceCall(phoneUser);
		String sid = phoneTakes(JingleAction.SESSION_INITIATE).getSID();
		assertEquals("CONNECTING ERROR_NONE", state());
		// Logging out during a connecting call sends the phone a terminate on that SID and reports
		// ERROR_TRANSPORT.
		KefuChatManager.getInstance().logout();
		assertEquals(sid, phoneTakes(JingleAction.SESSION_TERMINATE).getSID());
		assertEquals("DISCONNNECTED ERROR_TRANSPORT", state());

		// the next call rings, not answered busy
		sdkJid = EMContactManager.getEidFromUserName(TestSupport.login("voice")) + "/mobile";
		// sdkJid was reset for the newly logged-in user, and an incoming initiate now rings, so
		// the ended call left nothing behind that would answer busy.
		phoneSends(JingleAction.SESSION_INITIATE, JingleIQ.generateSID(), null);
		assertEquals("RINGING ERROR_NONE", state());
	}

	/**
	 * Returns null when no state arrives in ten seconds, so assertEquals fails with null as the
	 * actual value.
	 */
	private String state() throws InterruptedException {
		return states.poll(10, TimeUnit.SECONDS);
	}

	/**
	 * When nothing arrives in ten seconds, the failure message names the expected action.
	 * Otherwise the next queued request must be that action, and a request of another kind fails
	 * the test rather than being skipped.
	 */
	private JingleIQ phoneTakes(JingleAction action) throws InterruptedException {
		JingleIQ jiq = phoneGot.poll(10, TimeUnit.SECONDS);
		assertNotNull("the phone got no " + action, jiq);
		assertEquals(action, jiq.getAction());
		return jiq;
	}

	/** Sends a request from the phone to the SDK; returns the type of its answer (null: none). */
	private IQ.Type phoneSends(JingleAction action, String sid, Reason reason) {
		// Addressed to the SDK's full JID with the given SID; a null reason is set as given.
		JingleIQ jiq = new JingleIQ(action);
		jiq.setSID(sid);
		jiq.setTo(sdkJid);
		jiq.setReason(reason);
		// Only the two call-opening actions get an initiator and an audio content, which an
		// incoming call needs.
		if (action == JingleAction.SESSION_INITIATE || action == JingleAction.CALLER_RELAY) {
			jiq.setInitiator(phone.getUser());
			jiq.addContent(new ContentPacketExtension(ContentPacketExtension.CreatorEnum.initiator,
					"audio"));
		}
		// The collector is created before sending so a fast reply is not missed, and it is
		// cancelled afterwards so it stops collecting.
		PacketCollector replies = phone.createPacketCollector(new PacketIDFilter(jiq.getPacketID()));
		phone.sendPacket(jiq);
		// Waits up to three seconds for a reply with the request's packet id.
		IQ reply = (IQ) replies.nextResult(3000);
		replies.cancel();
		return reply == null ? null : reply.getType();
	}
}
