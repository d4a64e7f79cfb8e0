/*
 * Manages one Smack XMPP client connection for the chat SDK. It builds the connection
 * configuration and registers packet providers, then connects, attaches listeners and logs in, and
 * keeps the link alive with its own retry thread. connectSync runs the required order connect,
 * initConnection, login; on failure reConnect drops the socket and starts a daemon thread that
 * calls connectSync again with a back-off. The isDone flag is set by disconnect and cleared by
 * reuse; connectSync, reConnect and the retry thread all read it and stop once it is set. A
 * partial wake lock may be held while logged in, and the most recently constructed instance is
 * exposed as a static singleton.
 */
package com.easemob.chat.core;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatConfig;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.a.a.PingIQ;
import com.easemob.exceptions.EMAuthenticationException;
import com.easemob.exceptions.EMNetworkUnconnectedException;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;
import com.easemob.util.NetUtils;
import com.xonami.javaBells.JingleManager;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.PrivacyProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.entitycaps.EntityCapsManager;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.packet.OfflineMessageRequest;
import org.jivesoftware.smackx.provider.DataFormProvider;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.provider.MUCAdminProvider;
import org.jivesoftware.smackx.provider.MUCOwnerProvider;
import org.jivesoftware.smackx.provider.MUCUserProvider;
import org.jivesoftware.smackx.provider.VCardProvider;

public class XmppConnectionManager {

	private static final String TAG = XmppConnectionManager.class
			.getSimpleName();
	private static final String PERF = "perf";
	/**
	 * Sent to connection.login together with the fixed resource from getXmppResource.
	 */
	private final String bareJid;
	private final String password;
	private final String host;

	private XMPPConnection connection;
	private final PingListener pingListener = new PingListener();
	private ConnectionConfiguration connectionConfig;
	private final XmppConnectionListener connectionListener = new XmppConnectionListener();
	private Context context;
	/**
	 * Set true only by disconnect and reset to false at each connectSync; onDisconnected reads it.
	 */
	private boolean isForcedDisconnect = false;

	private ConnectionListener chatConnectionListener = null;

	/**
	 * Holds the most recently constructed manager; it is null before the first construction and
	 * after resetInstance.
	 */
	private static XmppConnectionManager instance = null;
	/**
	 * 5222 is the standard XMPP client port. It is read only while the constructor builds
	 * connectionConfig, so changing it later does not affect this instance.
	 */
	int XMPP_PORT = 5222;
	private static String xmppResource = null;
	/**
	 * Once true, connectSync, reconnectSync, reconnectASync, reConnect and the retry loop all
	 * stop; only reuse clears it.
	 */
	boolean isDone = false;
	/**
	 * Read only in login; when false, no wake lock is ever taken.
	 */
	boolean enableWakeLock = false;
	PowerManager.WakeLock wakeLock = null;
	private static final String LOCK = "easemoblock";

	/**
	 * Counts failed retry rounds for timeDelay; resetAttempts sets it back to zero.
	 */
	private int attempts = 0;

	private Thread reconnectionThread = null;
	boolean autoreconnect = false;

	private static final String RESOURCE = "mobile";

	public XmppConnectionManager(String bareJid, String password, String host,
			Context context) {
		this.bareJid = bareJid;
		this.password = password;
		this.host = host;
		this.context = context;
		// Must run before the XMPPConnection is created, because it fills connectionConfig.
		initConnectionConfig();
		this.connection = new XMPPConnection(connectionConfig);
		// Entity caps stay off until initFeatures turns them on for a connected link.
		EntityCapsManager.getInstanceFor(connection).disableEntityCaps();
		instance = this;
	}

	public static XmppConnectionManager getInstance() {
		return instance;
	}

	public static void resetInstance() {
		instance = null;
	}

	private void initConnectionConfig() {
		// Provider registration runs on every call, even when a configuration already exists.
		configure(ProviderManager.getInstance());
		
		// The configuration is built once per instance, because the constructor is the only caller
		// and the field starts null.
		if (connectionConfig == null) {
			Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
			SASLAuthentication.supportSASLMechanism("PLAIN");
			XMPPConnection.DEBUG_ENABLED = EMChatConfig.debugMode;

			// 超过60S得不到回复抛出异常，在connect中会抛出异常

			SmackConfiguration.setPacketReplyTimeout(60000);

			this.connectionConfig = new ConnectionConfiguration(host,
					XMPP_PORT, EMChatConfig.getInstance().getDomain());
			this.connectionConfig.setRosterLoadedAtLogin(false);
			this.connectionConfig.setSendPresence(false);
			// Smack's own reconnection stays off; the autoreconnect flag belongs to this class and
			// is independent of it.
			this.connectionConfig.setReconnectionAllowed(false);
			this.autoreconnect = true;
			this.connectionConfig.setCompressionEnabled(true);

			// API 14 and later use the system CA store. Older devices use a BKS file named by
			// javax.net.ssl.trustStore or, when that is unset, java.home/etc/security/cacerts.bks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				connectionConfig.setTruststoreType("AndroidCAStore");
				connectionConfig.setTruststorePassword(null);
				connectionConfig.setTruststorePath(null);
			} else {
				connectionConfig.setTruststoreType("BKS");
				String path = System.getProperty("javax.net.ssl.trustStore");
				if (path == null)
					path = System.getProperty("java.home") + File.separator
							+ "etc" + File.separator + "security"
							+ File.separator + "cacerts.bks";
				connectionConfig.setTruststorePath(path);
			}
		}
	}

	public void setChatConnectionListener(ConnectionListener listener) {
		this.chatConnectionListener = listener;
		// Registers only on the current connection; setupConnection and reuse register it again on
		// the connection they work with.
		connection.addConnectionListener(chatConnectionListener);
	}

	/**
	 * Does nothing if the link is already connected. Otherwise each socket failure is turned into
	 * an EMNetworkUnconnectedException with a message that names the cause.
	 */
	public void connect() throws EMNetworkUnconnectedException {
		EMLog.d(TAG, "connection manager:connect");
		if (connection == null) {
			EMLog.d(TAG, "connection manager:setupConnection");
			setupConnection();
		}
		if (connection == null) {
			EMLog.e(TAG, "fail to setup connection");
			throw new EMNetworkUnconnectedException("fail to setup connection");
		}

		if (connection.isConnected()) {
			EMLog.d(TAG, "connection is connected, skip reconnect");
			return;
		}

		try {
			EMLog.d(TAG, "before connect");
			connectUnwrapped();
			EMLog.d(TAG, "after connect");
		} catch (UnknownHostException e) {
			EMLog.e(TAG, "unknow host exception:" + e.toString());
			// An unknown host is reported as no network when the device has none, and as a DNS
			// failure otherwise.
			if (!NetUtils.hasNetwork(context)) {
				throw new EMNetworkUnconnectedException("网络不可用");
			} else {
				throw new EMNetworkUnconnectedException("DNS 错误，无法连接到服务器");
			}
		} catch (NoRouteToHostException e) {
			EMLog.e(TAG, "NoRouteToHostException:" + e.toString());
			throw new EMNetworkUnconnectedException("无法连接到服务器");
		} catch (ConnectException e) {
			EMLog.e(TAG, "ConnectException:" + e.toString());
			throw new EMNetworkUnconnectedException("无法连接服务器");
		} catch (SocketException e) {
			EMLog.e(TAG, "SocketException:" + e.toString());
			throw new EMNetworkUnconnectedException("无法与服务器建立连接");
		} catch (SocketTimeoutException e) {
			EMLog.e(TAG, "SocketTimeoutException:" + e.toString());
			throw new EMNetworkUnconnectedException("连接服务器超时");
		} catch (Exception e) {
			e.printStackTrace();
			// The message is getMessage when it is non-empty; for a null or empty message it falls
			// back to toString, which at least gives the class name.
			String msg = null;
			if (e.getMessage() != null && !"".equals(e.getMessage()))
				msg = e.getMessage();
			else {
				msg = e.toString();
			}
			EMLog.e(TAG, "connection.connect() failed: " + msg);
			throw new EMNetworkUnconnectedException(msg);
		}

	}

	/**
	 * Smack wraps a socket failure in an XMPPException; it is thrown as it is, so connect() can
	 * tell the causes apart.
	 */
	private void connectUnwrapped() throws IOException, XMPPException {
		try {
			connection.connect();
		} catch (XMPPException e) {
			// Only an IOException cause is unwrapped; any other XMPPException is rethrown and
			// reaches connect's generic catch.
			if (e.getWrappedThrowable() instanceof IOException) {
				throw (IOException) e.getWrappedThrowable();
			}
			throw e;
		}
	}

	/**
	 * Requires an open socket. It attaches the listeners, advertises the client's features and
	 * starts answering server pings.
	 */
	private void initConnection() throws EMNetworkUnconnectedException {
		EMLog.d(TAG, "enter initConnection()");
		if (!this.connection.isConnected()) {
			EMLog.e(TAG, "Connection is not connected as expected");
			throw new EMNetworkUnconnectedException(
					"Connection is not connected as expected");
		}
		// The chat listener comes first, so a lost link is told before the reconnection starts.
		this.connection.addConnectionListener(this.chatConnectionListener);
		this.connection.addConnectionListener(this.connectionListener);

		initFeatures();
		PacketTypeFilter pingFilter = new PacketTypeFilter(PingIQ.class);
		this.connection.addPacketListener(pingListener, pingFilter);
	}

	/**
	 * Requires a connected link. It authenticates, may take the wake lock, then announces the
	 * client version and available presence.
	 */
	private synchronized void login() throws EaseMobException {
		long timestmp = System.currentTimeMillis();

		if (connection == null)
			setupConnection();

		try {
			// An already authenticated link returns here without sending the version IQ or
			// presence again.
			if (connection.isAuthenticated()) {
				EMLog.d(TAG, "already login. skip");
				return;
			}

			if (!connection.isConnected()) {
				EMLog.e(TAG, "Connection is not connected as expected");
				throw new EMNetworkUnconnectedException(
						"Connection is not connected as expected");
			}
			EMLog.d(TAG, "try to login with barejid" + bareJid);
			connection.login(bareJid, password,
					getXmppResource(this.context));
			EMLog.d(TAG, "login successfully");
			PowerManager powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);

			// The wake lock is acquired only when enableWakeLock is set and none is held. It is
			// released, and the field cleared, in onDisconnected and disconnect(), so the next
			// login acquires it again.
			if (wakeLock == null && this.enableWakeLock) {
				wakeLock = powerManager
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK);
				wakeLock.acquire();
				EMLog.d(TAG, "acquire lock");
			}

		} catch (IllegalStateException e) {
			EMLog.d(TAG, "illegalState in connection.login:" + e.toString());
			if (e.toString().indexOf(" Already logged in to server") < 0) {
				throw new EaseMobException(e.toString());
			}

		} catch (Exception e) {

			EMLog.e(TAG, "Failed to login to xmpp server. Caused by: "
					+ e.getMessage());
			// The message is checked in order and the first match wins: a message containing both
			// "401" and "not-authorized" gives EMAuthenticationException("401"). With no match, or
			// a null message, a plain EaseMobException is thrown.
			String loginError = "401";
			String loginErrorStr = "not-authorized";
			String loginErrorStr2 = "SASL authentication failed using mechanism PLAIN";
			String exceptionMsg = e.getMessage();
			if (exceptionMsg != null) {
				if (exceptionMsg.contains(loginError)) {
					throw new EMAuthenticationException(loginError);
				} else if (exceptionMsg.contains(loginErrorStr)) {
					throw new EMAuthenticationException(loginErrorStr);
				} else if (exceptionMsg.contains(loginErrorStr2)) {
					throw new EMAuthenticationException(loginErrorStr2);
				}
			}
			throw new EaseMobException(exceptionMsg);
		}

		// Failures from here on are only printed; the login itself has already succeeded.
		try {
			EMLog.d(TAG, "send version iq");
			VersionIQ versionIQ = new VersionIQ(
					EMChat.getInstance().getVersion());
			versionIQ.setTo(EMChatConfig.getInstance().getDomain());
			// The sender is built as APPKEY_user@domain from the current user.
			versionIQ
					.setFrom(EMChatConfig.getInstance().APPKEY
							+ "_"
							+ EMChatManager.getInstance().getCurrentUser()
							+ "@"
							+ EMChatConfig.getInstance()
									.getDomain());
			connection.sendPacket(versionIQ);
			EMLog.d(TAG, "send available presence");
			// Needed because the configuration turns off Smack's automatic presence at login.
			Presence presence = new Presence(Presence.Type.available);
			connection.sendPacket(presence);
			long time = System.currentTimeMillis();
			EMLog.d(PERF, "[perf] login time(ms)" + (time - timestmp));
			if (EMChatConfig.debugTrafficMode) {
				com.easemob.a.TrafficStats.startMonitoring();
			}

			// A failure to activate the privacy list is ignored, so login still completes.
			try {
				setBlackListActive();
			} catch (Exception e) {

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// create and initialize and add ConnectionListener
	private void setupConnection() {
		try {
			// Replaces the previous connection object, with entity caps off as in the constructor.
			this.connection = new XMPPConnection(this.connectionConfig);
			EntityCapsManager.getInstanceFor(this.connection)
					.disableEntityCaps();
			this.connection.addConnectionListener(this.chatConnectionListener);

			this.connection.addConnectionListener(this.connectionListener);

			PacketTypeFilter pingFilter = new PacketTypeFilter(PingIQ.class);
			this.connection.addPacketListener(pingListener, pingFilter);
		} catch (Throwable ex) {
			this.connection.disconnect();
		}
	}

	/**
	 * Undoes disconnect on the same connection: clears isDone so connectSync works again and
	 * restores the two listeners that disconnect removed.
	 */
	public void reuse() {
		this.isDone = false;
		this.connection.addConnectionListener(this.connectionListener);
		this.connection.addConnectionListener(this.chatConnectionListener);
	}

	/**
	 * Serialised on this manager, so only one connect-and-login runs at a time. The retry thread
	 * calls back into it, and the nested reConnect and startReconnectionThread take the same
	 * monitor again.
	 */
	public synchronized void connectSync(boolean skipReconnectOnError)
			throws EaseMobException {
		if (this.isDone)
			return;
		EMLog.d(TAG, "enter connectSync");
		isForcedDisconnect = false;
		// A link that is connected and authenticated makes this a no-op.
		if ((!connection.isConnected())
				|| (!connection.isAuthenticated())) {
			try {
				connect();// 初始化connection
				initConnection();// 向connection添加listener
				login();// 真正进行login
				EMChatManager.getInstance().onconnectionSuccessful();
			} catch (EaseMobException emge) {
				EMLog.e(TAG, "connectSync with error = " + emge.getMessage());
				// With skipReconnectOnError true the caller gets the exception and no retry thread
				// starts; either way the exception is rethrown.
				if (!skipReconnectOnError)
					reConnect();
				throw emge;
			}
		}
	}

	/**
	 * Smack reports one lost link twice at times, the second report after the re-login: a link
	 * that is logged in is kept.
	 */
	private synchronized void reConnect() {
		EMLog.d(TAG, "enter reConnect");
		if (connection.isAuthenticated())
			return;
		// The half-open link is closed before a retry, so the next connect starts from a fresh
		// socket.
		connection.disconnect();

		if (!isDone)
			startReconnectionThread();
	}

	/**
	 * Blocking retry used by the retry thread and by reconnectASync; it always allows reConnect on
	 * failure.
	 */
	public void reconnectSync() throws EaseMobException {
		if (isDone) {
			return;
		}

		EMLog.d(TAG, "try to reconnectSync");

		connectSync(false);
	}

	public void reconnectASync() {
		if (isDone)
			return;
		EMLog.d(TAG, "try to reconnectASync");
		// Runs the retry on a new thread; its exceptions are only printed.
		new Thread() {
			@Override
			public void run() {
				try {
					reconnectSync();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Returns true once the teardown finishes, or false if any step throws.
	 */
	public synchronized boolean disconnect() {
		EMLog.d(TAG, hashCode() + " : enter disconnect()");
		try {

			// Set first, so the retry thread's loops and any concurrent startReconnectionThread
			// stop.
			this.isDone = true;

			if (reconnectionThread != null) {
				reconnectionThread.interrupt();
			}
			setAutoReconnect(false);
			autoreconnect = false;
			if (this.connection != null) {
				// The listeners are removed before the socket closes, so connectionClosed never
				// reaches onDisconnected here; that is why the wake lock is released directly
				// below.
				this.connection.removeConnectionListener(connectionListener);
				this.connection
						.removeConnectionListener(chatConnectionListener);
				EMLog.d(TAG, "trying to disconnect connection （"
						+ connection.hashCode() + ")");
				isForcedDisconnect = true;
				this.connection.disconnect();
			}
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	/**
	 * Null-safe: a missing connection counts as not authenticated.
	 */
	public boolean isAuthentificated() {
		if (this.connection == null)
			return false;
		return this.connection.isAuthenticated();
	}

	public boolean isConnected() {
		if (this.connection == null)
			return false;
		return this.connection.isConnected();
	}

	private void initFeatures() {
		ServiceDiscoveryManager sdm = ServiceDiscoveryManager
				.getInstanceFor(connection);
		// The discovery manager is created if Smack has none for this connection yet.
		if (sdm == null) {
			sdm = new ServiceDiscoveryManager(connection);
		}
		sdm.setIdentityName("EaseMob");

		sdm.setIdentityType("phone");
		sdm.addFeature("http://jabber.org/protocol/disco#info");
		sdm.addFeature("jabber:iq:privacy");
		// Add Avatar metadata, metadata+notify feature support
		sdm.addFeature("urn:xmpp:avatar:metadata");
		sdm.addFeature("urn:xmpp:avatar:metadata+notify");
		// Add Avatar data feature support
		sdm.addFeature("urn:xmpp:avatar:data");
		// Add user nick name support
		sdm.addFeature("http://jabber.org/protocol/nick");
		sdm.addFeature("http://jabber.org/protocol/nick+notify");
		// Add group chat(multi-user chat)
		sdm.addFeature("http://jabber.org/protocol/muc");
		sdm.addFeature("http://jabber.org/protocol/muc#rooms");
		
		// Add ping request
		sdm.addFeature("urn:xmpp:ping");
	
		// Entity caps are turned on only here, after the link is connected.
		EntityCapsManager.getInstanceFor(connection).enableEntityCaps();
		sdm.addFeature("http://jabber.org/protocol/disco#info");
		// 音视频 xep 0166
		sdm.addFeature("urn:xmpp:jingle:1");
		sdm.addFeature("urn:xmpp:jingle:transports:ice-udp:1");
		sdm.addFeature("urn:xmpp:jingle:apps:rtp:1");
		sdm.addFeature("urn:xmpp:jingle:apps:rtp:audio");
		sdm.addFeature("urn:xmpp:jingle:apps:rtp:video");
	}

	private void discoverServerFeatures() {
		try {
			// Asks the server for its disco info; a failure is logged and not thrown.
			ServiceDiscoveryManager.getInstanceFor(connection).discoverInfo(
					connection.getServiceName());
		} catch (XMPPException e) {
			EMLog.w(TAG, "Unable to discover server features", e);
		}
	}

	/**
	 * Registers parsers for incoming IQs and extensions, each keyed by element name and namespace,
	 * in Smack's process-wide ProviderManager.
	 */
	private void configure(ProviderManager pm) {

		EMLog.d(TAG, "configure");

		// touching the class makes sure ReconnectionManager is loaded
		ReconnectionManager.class.getConstructors();
		try {
			// If the Jingle class cannot be loaded, the Throwable is swallowed and Jingle stays
			// off.
			if (Class.forName("com.xonami.javaBells.JingleManager") != null) {
				JingleManager.enableJingle();
			}
		} catch (Throwable e) {

		}
		// disco
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#items", new DiscoverItemsProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());
		pm.addIQProvider("query", "jabber:iq:privacy", new PrivacyProvider());
		pm.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInfoProvider());
		pm.addIQProvider("query","http://jabber.org/protocol/disco#items", new DiscoverItemsProvider());
        pm.addIQProvider("query","http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());
        
        // Chat State
        ChatStateExtension.Provider chatStateExtension = new ChatStateExtension.Provider();
        pm.addExtensionProvider("active", "http://jabber.org/protocol/chatstates", chatStateExtension);
        pm.addExtensionProvider("composing", "http://jabber.org/protocol/chatstates", chatStateExtension);
        pm.addExtensionProvider("paused", "http://jabber.org/protocol/chatstates", chatStateExtension);
        pm.addExtensionProvider("inactive", "http://jabber.org/protocol/chatstates", chatStateExtension);
        pm.addExtensionProvider("gone", "http://jabber.org/protocol/chatstates",  chatStateExtension);
        
		
		// add ping support
		pm.addIQProvider("ping", "urn:xmpp:ping", PingIQ.class);
		// add vCard(XEP-0054) support
		ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());
		
		pm.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/muc#admin", new MUCAdminProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/muc#owner", new MUCOwnerProvider());
		
		pm.addExtensionProvider("x", "jabber:x:conference", new GroupChatInvitation.Provider());
		// Offline Message Requests
		pm.addIQProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageRequest.Provider());
		// Offline Message Indicator
		pm.addExtensionProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageInfo.Provider());
		pm.addExtensionProvider("x", "jabber:x:data", new DataFormProvider());
		pm.addIQProvider(ConferenceIQ.QUERY_ELEMENT, ConferenceIQ.CONFERENCE_NAMESPACE, new ConferenceIQProvider());
	}

	/**
	 * Changes only the class's own flag; Smack's reconnection is set off again on every call.
	 */
	public void setAutoReconnect(boolean reconnect) {
		this.autoreconnect = reconnect;
		EMLog.d(TAG, "set autoreconnect to:" + reconnect);
		this.connectionConfig.setReconnectionAllowed(false);
	}

	public boolean getAutoReconnect() {
		return this.autoreconnect;
	}

	private void resetAttempts() {
		attempts = 0;
	}

	/**
	 * Each call counts one failed round: calls 1 to 9 return 5 seconds, and from the tenth call on
	 * (attempts 10 and above) it returns 15.
	 */
	private int timeDelay() {
		int delay = 5;
		attempts++;
		if (attempts > 9) {
			delay = delay * 3;
		}
		return delay;
	}

	/**
	 * Does nothing after disconnect(). If a retry thread is already running, a call from another
	 * thread only resets the back-off counter instead of starting a second thread; the retry
	 * thread's own failed rounds keep counting.
	 */
	private synchronized void startReconnectionThread() {
		if(isDone){
			return;
		}
		EMLog.d(TAG, hashCode() + " : enter startReconnectionThread()");
		// A new thread starts only when none exists or the previous one has ended.
		if ((reconnectionThread == null) || (!reconnectionThread.isAlive())) {
			EMLog.d(TAG, "start reconnectionThread()");
			resetAttempts();
			// This loop runs until the connection is up, disconnect() sets isDone, or the thread
			// is interrupted. Each round calls connectSync(false), whose failure path lands back
			// in startReconnectionThread. While this thread is alive, that call does nothing, so
			// the delay grows after nine failed rounds.
			reconnectionThread = new Thread() {
				public void run() {

					EMLog.d(TAG, "enter reconnectionThread");
					// Each round is one connect-and-login attempt followed by a wait; a successful
					// attempt ends the loop at the next check.
					while ((!isConnected()) && (!isDone) && (!interrupted())) {
						try {
							EMLog.d(TAG, "run in reconnectionThread with connection "
									+ connection.hashCode());

							reconnectSync();
						} catch (EaseMobException e) {
							e.printStackTrace();
						}
						int time = timeDelay();

						// Waits one second per step and stops early if the link comes up or
						// disconnect runs.
						while ((!isConnected()) && (!XmppConnectionManager.this.isDone)
								&& (time > 0)) {
							try {
								sleep(1000);
								time--;
								// The chat listener sees the seconds left: a 5-second wait reports
								// 4, 3, 2, 1, 0.
								if (chatConnectionListener != null) {
									chatConnectionListener
											.reconnectingIn(time);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								// An interrupt, as sent by disconnect, ends the thread during a
								// wait.
								return;
							}
						}
					}
				}
			};
			reconnectionThread.setName("EASEMOB Reconnection Thread");
			// Marked daemon, so it does not keep the process alive.
			reconnectionThread.setDaemon(true);

			reconnectionThread.start();
		} else if (Thread.currentThread() != reconnectionThread) {
			resetAttempts();
		}
	}

	/**
	 * Runs on every close and on reconnection failure. It releases the wake lock and clears the
	 * field, so a lock is released once and the next login acquires a new one.
	 */
	private void onDisconnected() {
		EMLog.d(TAG, "on disconnected");
		// Releasing and clearing together means a second close event finds null and does nothing.
		if (this.wakeLock != null) {
			this.wakeLock.release();
			this.wakeLock = null;
			EMLog.d(TAG, "lock release");
		}

		if (this.context == null) {
			return;
		}

		if (isForcedDisconnect)
			return;
	}

	/**
	 * Every call returns the same fixed resource, cached in a static field on first use.
	 */
	public static String getXmppResource(Context context) {
		if (XmppConnectionManager.xmppResource == null) {
			XmppConnectionManager.xmppResource = RESOURCE;
		}
		return XmppConnectionManager.xmppResource;
	}

	/**
	 * Reacts to Smack's connection events for this manager.
	 */
	private class XmppConnectionListener implements ConnectionListener {
		private XmppConnectionListener() {
		}

		public void connectionClosed() {
			EMLog.e(XmppConnectionManager.TAG, "connectionClosed");
			XmppConnectionManager.this.onDisconnected();
		}

		public void connectionClosedOnError(Exception e) {
			EMLog.e(XmppConnectionManager.TAG, "connectionClosedOnError in "	+ e);
			// A "conflict" close turns autoreconnect off and starts no reconnection thread. Any
			// other error drops the connection, so the late threads of the lost link cannot touch
			// the next one, and starts one.
			if ((e != null) && (e.getMessage() != null) && (e.getMessage().contains("conflict"))) {
				XmppConnectionManager.this.setAutoReconnect(false);
				EMLog.e(XmppConnectionManager.TAG, "connection closed caused by conflict. set autoreconnect to false");
			} else {
				XmppConnectionManager.this.reConnect();
			}
			// Runs after either branch, so the wake lock is released on every error close.
			XmppConnectionManager.this.onDisconnected();
		}

		public void reconnectingIn(int seconds) {
		}

		public void reconnectionFailed(Exception e) {
			EMLog.e(XmppConnectionManager.TAG, "xmpp con mgr reconnectionFailed:" + e);
			XmppConnectionManager.this.onDisconnected();
		}

		public void reconnectionSuccessful() {
			EMLog.d(XmppConnectionManager.TAG,"reconnectionSuccessful");
			EMLog.d(XmppConnectionManager.TAG, "send available presence after reconnected");
			Presence presence = new Presence(Presence.Type.available);
			// Announces availability again, because the configuration turns off Smack's automatic
			// presence.
			XmppConnectionManager.this.connection.sendPacket(presence);
		}
	}

	/**
	 * Answers server pings so the server keeps the session.
	 */
	private class PingListener implements PacketListener {
		public void processPacket(Packet packet) {
			EMLog.d(XmppConnectionManager.TAG, "received ping packet from :"
					+ packet.getFrom());
			if (!(packet instanceof PingIQ))
				return;
			PingIQ ping = (PingIQ) packet;
			// Only GET pings are answered; the reply goes back to the sender with the same packet
			// ID, so the server can match it to its request.
			if (ping.getType() == IQ.Type.GET) {
				PingIQ pingRes = new PingIQ();
				pingRes.setType(IQ.Type.RESULT);
				pingRes.setTo(ping.getFrom());
				pingRes.setPacketID(ping.getPacketID());
				connection.sendPacket(pingRes);
			}

		}

	}

	/**
	 * Makes the privacy list named "special" active on the current connection; login calls it and
	 * ignores any failure.
	 */
	void setBlackListActive() throws XMPPException {
		PrivacyListManager.getInstanceFor(this.connection).setActiveListName(
				"special");
	}

}
