package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMChatRoomChangeListener;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.EMValueCallBack;
import com.easemob.chat.core.XmppConnectionManager;
import com.easemob.chat.http.HttpClient;
import com.easemob.chat.http.HttpRequestBuilder;
import com.easemob.chat.http.HttpResponse;
import com.easemob.exceptions.EMAuthenticationException;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.DefaultParticipantStatusListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.VCard;
import org.json.JSONObject;

/**
 * The IM core: login over XMPP, messages to and from EMMessage, events for the SDK's listeners,
 * connection listeners, chat rooms, contacts' invitations and downloads.
 */
public class EMChatManager {
	private static final String TAG = "EMChatManager";
	public static final int ERROR_UNABLE_CONNECT_TO_SERVER = -1001;
	public static final int ERROR_INVALID_PASSWORD_USERNAME = -1005;
	public static final int ERROR_CONNECTION_CLOSED = -1013;
	public static final int ERROR_CONNECTION_CONFLICT = -1014;
	private static EMChatManager instance = new EMChatManager();

	private final List<EMEventListener> eventListeners = new CopyOnWriteArrayList<EMEventListener>();
	private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
	private final List<ConnectionListener> sdkConnectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
	private final List<EMChatRoomChangeListener> chatRoomListeners = new CopyOnWriteArrayList<EMChatRoomChangeListener>();
	private final Map<String, MultiUserChat> chatRooms = new Hashtable<String, MultiUserChat>();
	private EMChatOptions chatOptions = new EMChatOptions();
	private EncryptProvider encryptProvider;
	private volatile String accessToken;
	private boolean connectedBefore;
	/** Whether the listeners were last told of a link that is up; guarded by this. */
	private boolean linkUp;

	public static EMChatManager getInstance() {
		return instance;
	}

	/**
	 * Logs the user in on a new IM connection, on a thread of its own, then gets the REST token.
	 */
	public void login(final String username, final String password, final EMCallBack callback) {
		new Thread() {
			@Override
			public void run() {
				EMChatConfig config = EMChatConfig.getInstance();
				EMSessionManager session = EMSessionManager.getInstance();
				if (XmppConnectionManager.getInstance() != null) {
					XmppConnectionManager.getInstance().disconnect();
				}
				XmppConnectionManager manager = new XmppConnectionManager(config.APPKEY + "_" + username, password,
						config.getIMServer(), EMChat.getInstance().getAppContext());
				try {
					manager.setChatConnectionListener(chatConnectionListener);
				} catch (IllegalStateException notConnectedYet) {
					// Smack takes listeners only on a connected link: connectSync adds it then.
				}
				Connection.addConnectionCreationListener(messageListenerAdder);
				session.currentUser = new EMContact(username);
				connectedBefore = false;
				try {
					manager.connectSync(true);
				} catch (EaseMobException e) {
					manager.disconnect();
					session.currentUser = null;
					if (callback != null) {
						callback.onError(e instanceof EMAuthenticationException ? ERROR_INVALID_PASSWORD_USERNAME
								: ERROR_UNABLE_CONNECT_TO_SERVER, e.getMessage());
					}
					return;
				}
				session.setLastLogin(username, password);
				accessToken = requestAccessToken(username, password);
				if (callback != null) {
					callback.onSuccess();
				}
			}
		}.start();
	}

	/** The REST token for this user, or null when no REST server gives one. */
	private String requestAccessToken(String username, String password) {
		String rest = EMChatConfig.getInstance().getRestServer();
		if (rest == null) {
			return null;
		}
		try {
			String[] app = EMChatConfig.getInstance().APPKEY.split("#");
			JSONObject body = new JSONObject().put("grant_type", "password").put("username", username)
					.put("password", password);
			HttpRequestBuilder request = new HttpClient(EMChat.getInstance().getAppContext())
					.post(rest + "/" + app[0] + "/" + app[1] + "/token");
			request.content(body.toString().getBytes("UTF-8"), "application/json");
			HttpResponse response = request.execute();
			StringBuffer buffer = new StringBuffer();
			response.read(buffer);
			if (response.getStatusCode() != 200) {
				EMLog.e(TAG, "token refused: " + response.getStatusCode());
				return null;
			}
			return new JSONObject(buffer.toString()).getString("access_token");
		} catch (Exception e) {
			EMLog.e(TAG, "cannot get token: " + e);
			return null;
		}
	}

	/**
	 * Runs after every successful login on the connection, the SDK's own re-logins included.
	 */
	public void onconnectionSuccessful() {
		EMLog.d(TAG, "connection successful");
		EMVoiceCallManager.getInstance();
		boolean again = connectedBefore;
		connectedBefore = true;
		synchronized (this) {
			linkUp = true;
		}
		for (ConnectionListener listener : sdkConnectionListeners) {
			if (again) {
				listener.onReConnected();
			} else {
				listener.onConnected();
			}
		}
		for (EMConnectionListener listener : connectionListeners) {
			listener.onConnected();
		}
	}

	private final org.jivesoftware.smack.ConnectionListener chatConnectionListener = new org.jivesoftware.smack.ConnectionListener() {
		public void connectionClosed() {
			onDisconnected(ERROR_CONNECTION_CLOSED, "connection closed");
		}

		public void connectionClosedOnError(Exception e) {
			boolean conflict = e.getMessage() != null && e.getMessage().contains("conflict");
			if (conflict) {
				// this listener runs before the connection manager's: auto-reconnect stops before
				// the app hears of the conflict
				XmppConnectionManager.getInstance().setAutoReconnect(false);
			}
			onDisconnected(conflict ? ERROR_CONNECTION_CONFLICT : ERROR_CONNECTION_CLOSED, e.getMessage());
		}

		public void reconnectingIn(int seconds) {
			for (ConnectionListener listener : sdkConnectionListeners) {
				listener.onReConnecting();
			}
		}

		public void reconnectionSuccessful() {
			// connectSync calls onconnectionSuccessful once Smack has logged in again
		}

		public void reconnectionFailed(Exception e) {
			onDisconnected(ERROR_UNABLE_CONNECT_TO_SERVER, e.getMessage());
		}
	};

	/**
	 * Smack reports one lost link from both its reader and its writer thread, the second report at
	 * times after the SDK has logged in again: a loss is told once, and not while logged in.
	 */
	private void onDisconnected(int error, String text) {
		synchronized (this) {
			if (!linkUp || isConnected()) {
				return;
			}
			linkUp = false;
		}
		for (ConnectionListener listener : sdkConnectionListeners) {
			listener.onDisConnected(text);
		}
		for (EMConnectionListener listener : connectionListeners) {
			listener.onDisconnected(error);
		}
	}

	/**
	 * Smack drops packet listeners when a connection is disconnected (as a failed reconnection
	 * round does), so the SDK's connection gets the message listener each time it opens, before login.
	 */
	private final ConnectionCreationListener messageListenerAdder = new ConnectionCreationListener() {
		public void connectionCreated(Connection connection) {
			XmppConnectionManager manager = XmppConnectionManager.getInstance();
			if (manager != null && manager.getConnection() == connection) {
				connection.addPacketListener(messageListener, new PacketTypeFilter(Message.class));
			}
		}
	};

	/**
	 * Turns each chat message from the server into an EMMessage and publishes it: cmd messages as
	 * EventNewCMDMessage, delayed (offline) ones as EventOfflineMessage, receipts as acks.
	 */
	private final PacketListener messageListener = new PacketListener() {
		public void processPacket(Packet packet) {
			Message xmppMessage = (Message) packet;
			if (xmppMessage.getType() == Message.Type.error) {
				EMLog.e(TAG, "message error from " + xmppMessage.getFrom() + ": " + xmppMessage.getError());
				return;
			}
			if (xmppMessage.getExtension("received", "urn:xmpp:receipts") != null) {
				notifyEvent(EMNotifierEvent.Event.EventDeliveryAck, xmppMessage.getPacketID());
			}
			if (xmppMessage.getExtension("displayed", "urn:xmpp:chat-markers:0") != null) {
				notifyEvent(EMNotifierEvent.Event.EventReadAck, xmppMessage.getPacketID());
			}
			if (xmppMessage.getBody() == null) {
				return;
			}
			EMMessage message = MessageEncoder.getMsgFromJson(xmppMessage.getBody());
			if (message == null) {
				return;
			}
			message.setFrom(EMContactManager.getUserNameFromEid(xmppMessage.getFrom()));
			message.setTo(getCurrentUser());
			message.direct = EMMessage.Direct.RECEIVE;
			message.status = EMMessage.Status.SUCCESS;
			if (message.getMsgId() == null) {
				message.setMsgId(xmppMessage.getPacketID());
			}
			if (encryptProvider != null && message.getBody() instanceof TextMessageBody) {
				TextMessageBody body = (TextMessageBody) message.getBody();
				body.message = encryptProvider.decrypt(body.message, message.getFrom());
			}
			if (message.getType() == EMMessage.Type.CMD) {
				notifyEvent(EMNotifierEvent.Event.EventNewCMDMessage, message);
			} else if (xmppMessage.getExtension("delay", "urn:xmpp:delay") != null
					|| xmppMessage.getExtension("x", "jabber:x:delay") != null) {
				List<EMMessage> offline = new ArrayList<EMMessage>();
				offline.add(message);
				notifyEvent(EMNotifierEvent.Event.EventOfflineMessage, offline);
			} else {
				notifyEvent(EMNotifierEvent.Event.EventNewMessage, message);
			}
		}
	};

	void notifyEvent(EMNotifierEvent.Event type, Object data) {
		for (EMEventListener listener : eventListeners) {
			EMNotifierEvent event = new EMNotifierEvent();
			event.setEvent(type);
			event.setEventData(data);
			listener.onEvent(event);
		}
	}

	public void registerEventListener(EMEventListener listener) {
		if (!eventListeners.contains(listener)) {
			eventListeners.add(listener);
		}
	}

	public void unregisterEventListener(EMEventListener listener) {
		eventListeners.remove(listener);
	}

	/**
	 * Sends the message over IM to its receiver; text bodies go through the app's EncryptProvider.
	 */
	public void sendMessage(EMMessage message, EMCallBack callback) {
		try {
			XMPPConnection connection = EMSessionManager.getInstance().getConnection();
			Message packet = new Message(EMContactManager.getEidFromUserName(message.getTo()), Message.Type.chat);
			packet.setPacketID(message.getMsgId());
			JSONObject json = new JSONObject(MessageEncoder.getJSONMsg(message, false));
			if (encryptProvider != null && message.getBody() instanceof TextMessageBody) {
				JSONObject body = json.getJSONArray("bodies").getJSONObject(0);
				body.put("msg", encryptProvider.encrypt(body.getString("msg"), message.getTo()));
			}
			packet.setBody(json.toString());
			connection.sendPacket(packet);
		} catch (Exception e) {
			EMLog.e(TAG, "send message failed: " + e);
			if (callback != null) {
				callback.onError(ERROR_UNABLE_CONNECT_TO_SERVER, "send message failed: " + e.getMessage());
			}
			return;
		}
		if (callback != null) {
			callback.onSuccess();
		}
	}

	void updateMessageState(EMMessage message) {
		EMConversationManager.getInstance().updateMessage(message);
	}

	/** In-band registration of the user on the IM server. */
	public void createAccountOnServer(String username, String password) throws EaseMobException {
		EMChatConfig config = EMChatConfig.getInstance();
		XMPPConnection connection = new XMPPConnection(
				new ConnectionConfiguration(config.getIMServer(), 5222, config.getDomain()));
		try {
			connection.connect();
			new AccountManager(connection).createAccount(config.APPKEY + "_" + username, password);
		} catch (XMPPException e) {
			throw new EaseMobException(e.getMessage());
		} finally {
			connection.disconnect();
		}
	}

	public void logout() {
		XmppConnectionManager manager = XmppConnectionManager.getInstance();
		if (manager != null) {
			if (manager.isConnected()) {
				// disconnect() takes the listeners off first: the SDK's own hear the link go while
				// it is up, so a call is ended and its peer told
				for (ConnectionListener listener : sdkConnectionListeners) {
					listener.onDisConnected("logout");
				}
			}
			manager.disconnect();
		}
		EMSessionManager session = EMSessionManager.getInstance();
		if (session.currentUser != null) {
			session.setLastLogin(session.currentUser.username, "");
		}
		session.currentUser = null;
		accessToken = null;
		chatRooms.clear();
		notifyEvent(EMNotifierEvent.Event.EventLogout, null);
	}

	/** Connected and signed in. */
	public boolean isConnected() {
		XmppConnectionManager manager = XmppConnectionManager.getInstance();
		return manager != null && manager.isConnected() && manager.isAuthentificated();
	}

	public String getCurrentUser() {
		EMContact user = EMSessionManager.getInstance().currentUser;
		return user == null ? null : user.username;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void addConnectionListener(EMConnectionListener listener) {
		if (!connectionListeners.contains(listener)) {
			connectionListeners.add(listener);
		}
	}

	public void removeConnectionListener(EMConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	void addConnectionListener(ConnectionListener listener) {
		if (!sdkConnectionListeners.contains(listener)) {
			sdkConnectionListeners.add(listener);
		}
	}

	void removeConnectionListener(ConnectionListener listener) {
		sdkConnectionListeners.remove(listener);
	}

	/**
	 * An app back in front: reconnect when logged in and not connected, unless a conflict (the
	 * user logged in elsewhere) turned auto-reconnect off.
	 */
	public void activityResumed() {
		XmppConnectionManager manager = XmppConnectionManager.getInstance();
		if (getCurrentUser() != null && manager != null && !manager.isConnected() && manager.getAutoReconnect()) {
			manager.reconnectASync();
		}
	}

	public EMChatOptions getChatOptions() {
		return chatOptions;
	}

	public void setChatOptions(EMChatOptions chatOptions) {
		this.chatOptions = chatOptions;
	}

	public void setEncryptProvider(EncryptProvider encryptProvider) {
		this.encryptProvider = encryptProvider;
	}

	/** Stores the nick name in the user's vCard on the IM server. */
	public boolean updateCurrentUserNick(String nickname) {
		try {
			XMPPConnection connection = EMSessionManager.getInstance().getConnection();
			VCard vCard = new VCard();
			vCard.load(connection);
			vCard.setNickName(nickname);
			vCard.save(connection);
			return true;
		} catch (Exception e) {
			EMLog.e(TAG, "update nick failed: " + e);
			return false;
		}
	}

	/**
	 * Downloads the URL into the file with the given headers, telling progress as it comes.
	 */
	public void downloadFile(String remoteUrl, String localFilePath, Map<String, String> headers, EMCallBack callback) {
		try {
			HttpRequestBuilder request = new HttpClient(EMChat.getInstance().getAppContext()).get(remoteUrl);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					request.header(header.getKey(), header.getValue());
				}
			}
			HttpResponse response = request.execute();
			int status = response.getStatusCode();
			if (status < 200 || status >= 300) {
				callback.onError(status, "statusCode is " + status);
				return;
			}
			long total = response.getContentLength();
			File file = new File(localFilePath);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			InputStream in = response.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long done = 0;
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				done += n;
				callback.onProgress(total > 0 ? (int) (done * 100 / total) : 0, null);
			}
			out.close();
			in.close();
			callback.onSuccess();
		} catch (Exception e) {
			callback.onError(-1, "download failed: " + e.getMessage());
		}
	}

	/**
	 * Fetches a received message's remote content into its local file, on a thread of its own,
	 * telling the message's status callback.
	 */
	public void asyncFetchMessage(final EMMessage message) {
		new Thread() {
			@Override
			public void run() {
				EMCallBack callback = message.messageStatusCallBack;
				if (!(message.getBody() instanceof FileMessageBody)) {
					if (callback != null) {
						callback.onError(-1, "message has no remote content");
					}
					return;
				}
				FileMessageBody body = (FileMessageBody) message.getBody();
				if (body.localUrl == null) {
					body.localUrl = new File(EMChat.getInstance().getAppContext().getFilesDir(), body.fileName).getPath();
				}
				Map<String, String> headers = new Hashtable<String, String>();
				if (accessToken != null) {
					headers.put("Authorization", "Bearer " + accessToken);
				}
				downloadFile(body.remoteUrl, body.localUrl, headers, callback != null ? callback : new EMCallBack() {
					public void onSuccess() {
					}

					public void onError(int code, String error) {
						EMLog.e(TAG, "fetch message failed: " + error);
					}

					public void onProgress(int progress, String status) {
					}
				});
			}
		}.start();
	}

	public void setGCMProjectNumber(String number) {
		EMPushNotificationHelper.getInstance().gcmProjectNumber = number;
	}

	public void setMipushConfig(String appId, String appKey) {
		EMPushNotificationHelper.getInstance().mipushAppId = appId;
		EMPushNotificationHelper.getInstance().mipushAppKey = appKey;
	}

	public void setHuaweiPushAppId(String appId) {
		EMPushNotificationHelper.getInstance().huaweiAppId = appId;
	}

	/** Grants the user's presence subscription request. */
	public void acceptInvitation(String username) throws EaseMobException {
		answerSubscription(username, Presence.Type.subscribed);
	}

	/** Refuses the user's presence subscription request. */
	public void refuseInvitation(String username) throws EaseMobException {
		answerSubscription(username, Presence.Type.unsubscribed);
	}

	private void answerSubscription(String username, Presence.Type type) throws EaseMobException {
		Presence presence = new Presence(type);
		presence.setTo(EMContactManager.getEidFromUserName(username));
		EMSessionManager.getInstance().getConnection().sendPacket(presence);
	}

	/**
	 * Joins the room of this id on the IM server's conference service, on a thread of its own.
	 */
	public void joinChatRoom(final String roomId, final EMValueCallBack<EMChatRoom> callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					XMPPConnection connection = EMSessionManager.getInstance().getConnection();
					String roomJid = roomId + "@conference." + EMChatConfig.getInstance().getDomain();
					MultiUserChat muc = new MultiUserChat(connection, roomJid);
					// added before the join, so no member who comes later is missed
					RoomMemberListener members = new RoomMemberListener(muc, roomId);
					muc.addParticipantStatusListener(members);
					muc.join(getCurrentUser());
					chatRooms.put(roomId, muc);
					String name = roomId;
					DiscoverInfo info = ServiceDiscoveryManager.getInstanceFor(connection).discoverInfo(roomJid);
					if (info.getIdentities().hasNext() && info.getIdentities().next().getName() != null) {
						name = info.getIdentities().next().getName();
					}
					members.roomName = name;
					callback.onSuccess(new EMChatRoom(roomId, name));
				} catch (XMPPException e) {
					callback.onError(e.getXMPPError() != null ? e.getXMPPError().getCode() : -1, e.getMessage());
				} catch (EaseMobException e) {
					callback.onError(ERROR_UNABLE_CONNECT_TO_SERVER, e.getMessage());
				}
			}
		}.start();
	}

	public void leaveChatRoom(String roomId) {
		MultiUserChat muc = chatRooms.remove(roomId);
		if (muc != null) {
			muc.leave();
		}
	}

	public void addChatRoomChangeListener(EMChatRoomChangeListener listener) {
		chatRoomListeners.add(listener);
	}

	public void removeChatRoomChangeListener(EMChatRoomChangeListener listener) {
		chatRoomListeners.remove(listener);
	}

	/** Tells the chat room listeners of members joining and leaving one room. */
	private class RoomMemberListener extends DefaultParticipantStatusListener {
		private final MultiUserChat muc;
		private final String roomId;
		/** The room's name, as joinChatRoom found it. */
		volatile String roomName;

		RoomMemberListener(MultiUserChat muc, String roomId) {
			this.muc = muc;
			this.roomId = roomId;
			this.roomName = roomId;
		}

		@Override
		public void joined(String participant) {
			// The room sends the presences of its members before the user's own: those members
			// were there already. Nor is the user's own arrival a member's.
			String self = muc.getRoom() + "/" + getCurrentUser();
			if (participant.equals(self) || muc.getOccupant(self) == null) {
				return;
			}
			for (EMChatRoomChangeListener listener : chatRoomListeners) {
				listener.onMemberJoined(roomId, participant.substring(participant.indexOf('/') + 1));
			}
		}

		@Override
		public void left(String participant) {
			for (EMChatRoomChangeListener listener : chatRoomListeners) {
				listener.onMemberExited(roomId, roomName, participant.substring(participant.indexOf('/') + 1));
			}
		}
	}
}
