package com.easemob.chat;

import com.easemob.chat.core.XmppConnectionManager;
import com.easemob.exceptions.EMServiceNotReadyException;
import com.easemob.util.EMLog;

import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Voice calls over Jingle: one call at a time. The SDK creates the manager once the IM connection is
 * up; an app sets its listener, then calls a user, answers, rejects or ends a call. Its inner
 * classes ($1 ... $10) are in files of their own: this file declares no nested class.
 */
public class EMVoiceCallManager {
	private static final String TAG = EMVoiceCallManager.class.getSimpleName();
	/** Milliseconds an outgoing call may ring unanswered. */
	static long callTimeout = 50 * 1000;
	private static EMVoiceCallManager instance;

	private EMCallSession currentSession;
	private EMSessionHandler incomingHandler;
	private EMSessionHandler callerHandler;
	private List<String> stunServers;
	private final EMCallStateChangeListener delegate;
	private EMCallStateChangeListener listener;
	private Timer timer = new Timer(true);
	private boolean endRequested;
	private Thread callingThread;

	private EMVoiceCallManager() {
		delegate = new EMVoiceCallManager$CallStateChangeListenerDelegate(this,
				(EMVoiceCallManager$1) null);
		EMChatManager.getInstance().addConnectionListener(new EMVoiceCallManager$7(this));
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
		callingThread = new EMVoiceCallManager$2(this, username, connection);
		callingThread.start();
	}

	public void answerCall() {
		new EMVoiceCallManager$4(this, incomingSession()).start();
	}

	public void rejectCall() {
		new EMVoiceCallManager$5(this, incomingSession()).start();
	}

	/**
	 * Ends the current call; a call still being placed is ended as soon as its session exists.
	 */
	public void endCall() {
		if (callingThread != null)
			endRequested = true;
		new EMVoiceCallManager$6(this).start();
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
		incomingHandler = new EMVoiceCallManager$1(this, connection);
	}

	private void setCallerHandler(EMSessionHandler handler) {
		if (callerHandler != null)
			XmppConnectionManager.getInstance().getConnection().removePacketListener(callerHandler);
		callerHandler = handler;
	}

	private void startCallTimer() {
		timer.cancel();
		timer = new Timer(true);
		timer.schedule(new EMVoiceCallManager$3(this), callTimeout);
	}

	// Accessors of the inner classes.
	static String _access$0() {
		return TAG;
	}

	static String _access$700() {
		return TAG;
	}

	static String _access$1000() {
		return TAG;
	}

	static EMCallSession _access$7(EMVoiceCallManager manager) {
		return manager.currentSession;
	}

	static EMCallSession _access$400(EMVoiceCallManager manager) {
		return manager.currentSession;
	}

	static void _access$2(EMVoiceCallManager manager, EMCallSession session) {
		manager.currentSession = session;
	}

	static void _access$402(EMVoiceCallManager manager, EMCallSession session) {
		manager.currentSession = session;
	}

	static EMSessionHandler _access$13(EMVoiceCallManager manager) {
		return manager.incomingHandler;
	}

	static EMSessionHandler _access$500(EMVoiceCallManager manager) {
		return manager.incomingHandler;
	}

	static void _access$14(EMVoiceCallManager manager, EMSessionHandler handler) {
		manager.incomingHandler = handler;
	}

	static void _access$502(EMVoiceCallManager manager, EMSessionHandler handler) {
		manager.incomingHandler = handler;
	}

	static void _access$15(EMVoiceCallManager manager) throws EMServiceNotReadyException {
		manager.installIncomingHandler();
	}

	static void _access$600(EMVoiceCallManager manager) throws EMServiceNotReadyException {
		manager.installIncomingHandler();
	}

	static List<String> _access$4(EMVoiceCallManager manager) {
		return manager.stunServers;
	}

	static EMCallStateChangeListener _access$5(EMVoiceCallManager manager) {
		return manager.delegate;
	}

	static EMCallStateChangeListener _access$1200(EMVoiceCallManager manager) {
		return manager.listener;
	}

	static EMCallStateChangeListener _access$100(EMVoiceCallManager manager) {
		return manager.listener;
	}

	static Timer _access$1100(EMVoiceCallManager manager) {
		return manager.timer;
	}

	static void _access$12(EMVoiceCallManager manager) {
		manager.startCallTimer();
	}

	static void _access$6(EMVoiceCallManager manager, EMSessionHandler handler) {
		manager.setCallerHandler(handler);
	}

	static EMSessionHandler _access$8(EMVoiceCallManager manager) {
		return manager.callerHandler;
	}

	static boolean _access$9(EMVoiceCallManager manager) {
		return manager.endRequested;
	}

	static void _access$10(EMVoiceCallManager manager, boolean endRequested) {
		manager.endRequested = endRequested;
	}

	static void _access$11(EMVoiceCallManager manager, Thread callingThread) {
		manager.callingThread = callingThread;
	}
}
