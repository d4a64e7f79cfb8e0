package com.easemob.chat;

import com.easemob.EMConnectionListener;
import com.easemob.chat.core.XmppConnectionManager;
import com.easemob.exceptions.EMServiceNotReadyException;
import com.easemob.util.EMLog;
import com.xonami.javaBells.IceAgent;
import com.xonami.javaBells.JingleSession;
import com.xonami.javaBells.StunTurnAddress;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.ContentPacketExtension;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleAction;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.Reason;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Voice calls over Jingle: one call at a time. The SDK creates the manager once the IM connection is
 * up; an app sets its listener, then calls a user, answers, rejects or ends a call. The threads,
 * handlers and listeners a call runs through are the nested classes below.
 */
public class EMVoiceCallManager {
	private static final String TAG = EMVoiceCallManager.class.getSimpleName();
	/** Milliseconds an outgoing call may ring unanswered. */
	static long callTimeout = 50 * 1000;
	private static EMVoiceCallManager instance;

	/** The call in progress; EMReceiverJingleSession reads and sets it too. */
	EMCallSession currentSession;
	private EMSessionHandler incomingHandler;
	private EMSessionHandler callerHandler;
	private List<String> stunServers;
	private final EMCallStateChangeListener delegate;
	private EMCallStateChangeListener listener;
	private Timer timer = new Timer(true);
	private boolean endRequested;
	private Thread callingThread;

	private EMVoiceCallManager() {
		delegate = new CallStateChangeListenerDelegate(this);
		EMChatManager.getInstance().addConnectionListener(new CallConnectionListener(this));
		try {
			installIncomingHandler();
		} catch (EMServiceNotReadyException e) {
			EMLog.w(TAG, e.getMessage());
		}
	}

	public static synchronized EMVoiceCallManager getInstance() {
		if (instance == null)
			instance = new EMVoiceCallManager();
		return instance;
	}

	public void setCallStateChangeListener(EMCallStateChangeListener listener) {
		this.listener = listener;
	}

	public void makeVoiceCall(String username) throws EMServiceNotReadyException {
		XMPPConnection connection = EMSessionManager.getInstance().getConnection();
		endRequested = false;
		callingThread = new CallingThread(this, username, connection);
		callingThread.start();
	}

	public void answerCall() {
		new AnswerThread(this, incomingSession()).start();
	}

	public void rejectCall() {
		new RejectThread(this, incomingSession()).start();
	}

	/**
	 * Ends the current call; a call still being placed is ended as soon as its session exists.
	 */
	public void endCall() {
		if (callingThread != null)
			endRequested = true;
		new EndCallThread(this).start();
	}

	/**
	 * The STUN/TURN servers offered to the ICE agents: the IM host's (the agents reach none).
	 */
	void getStunServerAddresses() {
		XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
		stunServers = Collections.singletonList(connection.getHost() + ":3478");
	}

	private EMReceiverJingleSession incomingSession() {
		if (currentSession instanceof EMReceiverJingleSession)
			return (EMReceiverJingleSession) currentSession;
		return null;
	}

	private void installIncomingHandler() throws EMServiceNotReadyException {
		XMPPConnection connection = EMSessionManager.getInstance().getConnection();
		getStunServerAddresses();
		incomingHandler = new IncomingCallHandler(this, connection);
	}

	private void setCallerHandler(EMSessionHandler handler) {
		if (callerHandler != null)
			XmppConnectionManager.getInstance().getConnection().removePacketListener(callerHandler);
		callerHandler = handler;
	}

	private void startCallTimer() {
		timer.cancel();
		timer = new Timer(true);
		timer.schedule(new CallTimeoutTask(this), callTimeout);
	}

	/**
	 * Handler for incoming calls; it accepts only requests that start a session.
	 */
	static class IncomingCallHandler extends EMSessionHandler {
		final EMVoiceCallManager manager;

		IncomingCallHandler(EMVoiceCallManager manager,
				XMPPConnection connection) {
			super(connection);
			this.manager = manager;
		}

		/**
		 * Only session-initiate and caller-relay requests are accepted here; every other Jingle action
		 * returns false.
		 */
		protected boolean jiqAccepted(JingleIQ jingleIQ) {
			JingleAction action = jingleIQ.getAction();
			return (action == JingleAction.SESSION_INITIATE)
					|| (action == JingleAction.CALLER_RELAY);
		}

		public JingleSession createJingleSession(String sdpContent,
				JingleIQ jingleIQ) {
			// Builds the receiver-side session with the manager's STUN/TURN servers, then registers
			// the manager's delegate listener before returning it.
			return new EMReceiverJingleSession(this, sdpContent, this.connection)
					.build(this.manager.stunServers)
					.registerCallStateListener(this.manager.delegate);
		}
	}

	/**
	 * Places an outgoing call to the given user on its own thread.
	 */
	static class CallingThread extends Thread {
		final EMVoiceCallManager manager;
		private final String user;
		private final XMPPConnection connection;

		CallingThread(EMVoiceCallManager manager,
				String user, XMPPConnection connection) {
			this.manager = manager;
			this.user = user;
			this.connection = connection;
		}

		public void run() {
			// the callee is reached on its mobile resource
			String toJid = EMContactManager.getEidFromUserName(this.user) + "/mobile";
			// This is called before the STUN/TURN address is built from the manager's servers.
			this.manager.getStunServerAddresses();
			StunTurnAddress stunTurnAddress = StunTurnAddress
					.getAddress(this.manager.stunServers,
							this.manager.stunServers);
			IceAgent iceAgent = new IceAgent(true, stunTurnAddress);
			EMJingleStreamManager streamManager = new EMJingleStreamManager(
					ContentPacketExtension.CreatorEnum.initiator);
			// If stream creation fails, the thread returns before any handler or session is installed,
			// so no call is placed.
			try {
				iceAgent.createStreams(streamManager
						.getMediaNames());
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// The new caller handler is handed to the manager before the session is created below.
			this.manager.setCallerHandler(new CallerHandler(this, this.connection,
					toJid, streamManager,
					iceAgent));
			// An incoming call held as the current session is sent busy before the outgoing session
			// is created.
			if ((this.manager.currentSession != null)
					&& (this.manager.currentSession
							.getCallDirection() == EMCallDirection.INCOMING))
				this.manager.currentSession.onBusy();
			// A fresh session ID from generateSID identifies this call.
			EMCallerJingleSession session = (EMCallerJingleSession) this.manager.callerHandler
					.createInitateJingleSession(JingleIQ.generateSID());
			this.manager.currentSession = session;
			// If endCall was asked for by now, the call is ended instead of placed and the request is
			// reset to false.
			if (this.manager.endRequested) {
				session.endCall();
				this.manager.endRequested = false;
				return;
			}
			session.makeCall();
			// These steps run only after makeCall; the early-exit paths skip them.
			this.manager.callingThread = null;
			this.manager.startCallTimer();
		}
	}

	/**
	 * Caller-side handler. It keeps the callee JID, stream manager and ICE agent that the dialing
	 * thread created for this outgoing call.
	 */
	static class CallerHandler extends EMSessionHandler {
		final CallingThread owner;
		private final String toJid;
		private final EMJingleStreamManager streamManager;
		private final IceAgent iceAgent;

		CallerHandler(CallingThread owner,
				XMPPConnection connection, String toJid,
				EMJingleStreamManager streamManager,
				IceAgent iceAgent) {
			super(connection);
			this.owner = owner;
			this.toJid = toJid;
			this.streamManager = streamManager;
			this.iceAgent = iceAgent;
		}

		/**
		 * Only call-accept and session-accept replies are accepted, which are the answers to an
		 * outgoing call.
		 */
		protected boolean jiqAccepted(JingleIQ jingleIQ) {
			JingleAction action = jingleIQ.getAction();
			return (action == JingleAction.CALL_ACCEPT)
					|| (action == JingleAction.SESSION_ACCEPT);
		}

		public JingleSession createJingleSession(String sdpContent,
				JingleIQ jingleIQ) {
			// Reuses the peer, stream manager and ICE agent from the dialing thread, so the session
			// answers on the streams already created there.
			return new EMCallerJingleSession(this, sdpContent, this.connection)
					.buildPeer(this.toJid)
					.build(this.streamManager)
					.build(this.iceAgent)
					.build(this.owner.manager.stunServers)
					.registerCallStateListener(this.owner.manager.delegate);
		}
	}

	/**
	 * Timeout task for unanswered calls. It does nothing if no session is held when it fires.
	 */
	static class CallTimeoutTask extends TimerTask {
		final EMVoiceCallManager manager;

		CallTimeoutTask(EMVoiceCallManager manager) {
			this.manager = manager;
		}

		public void run() {
			if (this.manager.currentSession != null) {
				EMCallStateChangeListener.CallState callState = this.manager.currentSession.getCallState();
				// only time out calls that are neither accepted nor disconnected
				if ((callState != EMCallStateChangeListener.CallState.ACCEPTED)
						&& (callState != EMCallStateChangeListener.CallState.DISCONNNECTED))
					this.manager.currentSession.onTimerOut();
			}
		}
	}

	/**
	 * Runs answerCall on its own thread; a null receiver makes this a no-op.
	 */
	static class AnswerThread extends Thread {
		final EMVoiceCallManager manager;
		private final EMReceiverJingleSession receiver;

		AnswerThread(EMVoiceCallManager manager,
				EMReceiverJingleSession receiver) {
			this.manager = manager;
			this.receiver = receiver;
		}

		public void run() {
			if (this.receiver != null)
				this.receiver.answerCall();
		}
	}

	/**
	 * Runs rejectCall on its own thread; a null receiver makes this a no-op.
	 */
	static class RejectThread extends Thread {
		final EMVoiceCallManager manager;
		private final EMReceiverJingleSession receiver;

		RejectThread(EMVoiceCallManager manager,
				EMReceiverJingleSession receiver) {
			this.manager = manager;
			this.receiver = receiver;
		}

		public void run() {
			if (this.receiver != null)
				this.receiver.rejectCall();
		}
	}

	static class EndCallThread extends Thread {
		final EMVoiceCallManager manager;

		EndCallThread(EMVoiceCallManager manager) {
			this.manager = manager;
		}

		/**
		 * Ends the current session if there is one, then always clears the current session. The
		 * session is read once, as the delegate may clear it on another thread.
		 */
		public void run() {
			EMCallSession session = this.manager.currentSession;
			if (session != null)
				session.endCall();
			this.manager.currentSession = null;
		}
	}

	/**
	 * Connection listener that resets call handling when the connection comes up and ends the call
	 * when it drops.
	 */
	static class CallConnectionListener implements ConnectionListener {
		final EMVoiceCallManager manager;

		CallConnectionListener(EMVoiceCallManager manager) {
			this.manager = manager;
		}

		public void onConnected() {
			try {
				// Removes the incoming-call handler from the current connection, clears it and
				// installs a new one. onReConnected repeats the same steps.
				XMPPConnection connection = XmppConnectionManager
						.getInstance().getConnection();
				if ((connection != null)
						&& (this.manager.incomingHandler != null))
					connection
							.removePacketListener(this.manager.incomingHandler);
				this.manager.incomingHandler = null;
				this.manager.installIncomingHandler();
			} catch (EMServiceNotReadyException e) {
				e.printStackTrace();
				EMLog.w(TAG,
						e.getMessage());
			}
		}

		public void onConnecting(String progress) {
		}

		/**
		 * A lost connection closes the current session with CONNECTIVITY_ERROR and reports
		 * DISCONNNECTED with ERROR_TRANSPORT. With no session, nothing happens.
		 */
		public void onDisConnected(String error) {
			if (this.manager.currentSession != null) {
				this.manager.currentSession
						.closeSession(Reason.CONNECTIVITY_ERROR);
				this.manager.currentSession
						.changeState(
								EMCallStateChangeListener.CallState.DISCONNNECTED,
								EMCallStateChangeListener.CallError.ERROR_TRANSPORT);
			}
		}

		public void onReConnected() {
			try {
				XMPPConnection connection = XmppConnectionManager
						.getInstance().getConnection();
				if ((connection != null)
						&& (this.manager.incomingHandler != null))
					connection
							.removePacketListener(this.manager.incomingHandler);
				this.manager.incomingHandler = null;
				this.manager.installIncomingHandler();
			} catch (EMServiceNotReadyException e) {
				e.printStackTrace();
				EMLog.w(TAG,
						e.getMessage());
			}
		}

		public void onReConnecting() {
		}
	}

	static class DisconnectedReportThread extends Thread {
		final EMVoiceCallManager manager;

		DisconnectedReportThread(EMVoiceCallManager manager) {
			super();
			this.manager = manager;
		}

		/**
		 * Reports DISCONNNECTED with ERROR_NONE; the app's listener is not null-checked, so it must
		 * be set.
		 */
		public void run() {
			this.manager.listener.onCallStateChanged(EMCallStateChangeListener.CallState.DISCONNNECTED, EMCallStateChangeListener.CallError.ERROR_NONE);
		}
	}

	static class EndSessionThread extends Thread {
		final EMVoiceCallManager manager;

		EndSessionThread(EMVoiceCallManager manager) {
			super();
			this.manager = manager;
		}

		/**
		 * Ends the current session if one exists; otherwise does nothing. The session is read once,
		 * as the delegate may clear it on another thread.
		 */
		public void run() {
			EMCallSession session = this.manager.currentSession;
			if(session != null) {
				session.endCall();
			}

		}
	}

	static class IncomingHandlerResetListener implements EMConnectionListener {
		final EMVoiceCallManager manager;

		IncomingHandlerResetListener(EMVoiceCallManager manager) {
			this.manager = manager;
		}

		/**
		 * Removes the old incoming-call handler from the current connection, clears the field even
		 * when no connection exists, then installs a new one.
		 */
		public void onConnected() {
			try {
				XMPPConnection connection = EMSessionManager.getInstance().getConnection();
				if(connection != null && this.manager.incomingHandler != null) {
					connection.removePacketListener(this.manager.incomingHandler);
				}

				this.manager.incomingHandler = null;
				this.manager.installIncomingHandler();
			} catch (EMServiceNotReadyException e) {
				e.printStackTrace();
				EMLog.w(TAG, e.getMessage());
			}

		}

		public void onDisconnected(int error) {
		}
	}

	/**
	 * Wraps the app's listener: it logs each change, cancels the pending timeout on accept or
	 * disconnect, then forwards the change.
	 */
	private static class CallStateChangeListenerDelegate implements EMCallStateChangeListener {
		final EMVoiceCallManager manager;

		private CallStateChangeListenerDelegate(EMVoiceCallManager manager) {
			this.manager = manager;
		}

		public void onCallStateChanged(CallState callState, CallError callError) {
			EMLog.d(TAG, "onCallStateChanged with callState = " + callState + " callError = " + callError);
			if(callState == CallState.ACCEPTED) {
				// Once a call is accepted, the pending timeout is cancelled so it cannot end a live call.
				this.manager.timer.cancel();
			}

			if(callState == CallState.DISCONNNECTED) {
				// The session is cleared before the app's listener runs, so the listener already sees
				// no current session.
				this.manager.currentSession = null;
				this.manager.timer.cancel();
			}

			// The app's listener is optional; with none set, state changes are only logged.
			if(this.manager.listener != null) {
				this.manager.listener.onCallStateChanged(callState, callError);
			}

		}
	}
}
