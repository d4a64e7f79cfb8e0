/*
 * Wraps the underlying IM chat manager as a singleton for customer-service chats. It passes login,
 * logout and most calls through, keeps its own message store through KefuConversationManager and
 * KefuDBManager, and re-publishes IM events on a single notifier thread to listeners registered
 * per event type. Incoming messages are checked against the msgId in their weichat extension
 * before being saved and published. Outgoing text messages go over IM, and their sending thread
 * then waits on a per-message lock for an ack carrying their id; without one within WAIT_TIME_OUT
 * seconds, the message is sent over REST with one retry. After bindChatUI, scheduled pollers fetch
 * the queue wait count and the agent's typing state until a session-closed command or unBind stops
 * them.
 */
package com.easemob.chat;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.EMChatRoomChangeListener;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.EMNotifierEvent.Event;
import com.easemob.EMValueCallBack;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * kefu rest chat manager
 */

public class KefuChatManager {
	private static final String TAG=KefuChatManager.class.getSimpleName();
	/**
	 * Maps each event type to the listeners registered for it. The table's own monitor guards
	 * every change and each delivery, and a type with no entry makes publishEvent skip the event.
	 */
	Hashtable<EMNotifierEvent.Event,List<EMEventListener>> filteredEventListeners=new Hashtable<EMNotifierEvent.Event,List<EMEventListener>>();
	/**
	 * One thread, so events reach listeners in the order publishEvent was called.
	 */
	private ExecutorService notifierThread = Executors.newSingleThreadExecutor();
	/**
	 * Each send runs on its own pooled thread because a text message's thread blocks for up to
	 * WAIT_TIME_OUT seconds waiting for its ack.
	 */
	private ExecutorService sendMsgThread = Executors.newCachedThreadPool();
	/**
	 * Replaced by a new executor on each polling restart, after the previous one is shut down.
	 */
	private ScheduledExecutorService agentInputThread;
	private ScheduledExecutorService visitorWaitThread;
	/**
	 * Synchronized lists; iterating them, as the pollers do, still needs their monitor held.
	 */
	private final List<AgentInputListener> agentInputListeners = Collections.synchronizedList(new ArrayList<AgentInputListener>());
	private final List<VisitorWaitListener> visitorWaitCountListeners = Collections.synchronizedList(new ArrayList<VisitorWaitListener>());
	/**
	 * Chat bound by bindChatUI, read on the event thread when session commands restart polling;
	 * null after unBind, which keeps those commands from restarting it.
	 */
	static volatile String currentChatUsername;
	
	/**
	 * Built eagerly when the class loads, so the constructor's registration with the IM manager
	 * happens once.
	 */
	private static KefuChatManager instance = new KefuChatManager();
	/**
	 * Maps the id stored under "msg_id_for_ack" to the monitor its sending thread waits on. An
	 * entry that is present means the ack is still awaited, and removal by notifySendLock marks it
	 * received. Created lazily on the first text send.
	 */
	Hashtable<String,Object> sendLocks;
	/** 等待ack的超时时间（秒） */
	static final int WAIT_TIME_OUT = 20;
	
	/** notify and remove sendLock */
    synchronized void notifySendLock(String messageId){
    	// Acks that arrive before any text was sent, or for ids with no entry, are ignored.
    	if(sendLocks==null){
    		return;
    	}
    	EMLog.d(TAG,"notify msgid:"+messageId);
    	// Removing before notifying is what tells the sender the ack came: after waking it finds
    	// no entry and treats the send as succeeded.
    	Object lock=sendLocks.remove(messageId);
    	if(lock!=null){
    		// notify requires holding the lock's own monitor.
    		synchronized(lock){
    			lock.notify();
    		}
    	}
    }
    
	synchronized void addSendLock(String messageId,Object lock){
		if(sendLocks==null){
    		sendLocks=new Hashtable<String,Object>();
    	}
		sendLocks.put(messageId, lock);
	}
	
	/**
	 * 得到动态聊天管理对象
	 * 
	 * @return
	 */
	public synchronized static KefuChatManager getInstance() {
		return instance;
	}

	/**
	 * 登录动作
	 * 
	 * @param username
	 * @param password
	 * @param callback
	 */
	public void login(final String username, String password,
			final EMCallBack callback) {
		// 如果用户没有设置kefu rest的租户id，表示无法使用kefu rest 功能，直接返回错误
		if(KefuChat.getInstance().getTenantId()<=0){
			if (callback != null) {
				callback.onError(-1,"tenant is not set, please set tenantid first");
			}
			return;
		}
		// An empty username skips opening the local database. Otherwise the per-user database is
		// opened before the IM login begins.
		if (!TextUtils.isEmpty(username)) {
			initDB(username);
		}
		EMChatManager.getInstance().login(username, password, new EMCallBack() {

			@Override
			public void onSuccess() {
				EMChat.getInstance().setAppInited();
				// 会话列表启动加载
				loadDB();
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onProgress(int progress, String status) {
				if (callback != null) {
					callback.onProgress(progress, status);
				}
			}

			@Override
			public void onError(int code, String error) {
				if (callback != null) {
					callback.onError(code, error);
				}
			}
		});
	}

	/**
	 * 登出动作
	 */
	public void logout() {
		// Order: IM logout, then in-memory conversations cleared, then the database closed. A
		// failure while closing the database is only printed.
		EMChatManager.getInstance().logout();
		KefuConversationManager.getInstance().clear();
		//关掉db
		try {
			if(KefuDBManager.getInstance()!=null){
				KefuDBManager.getInstance().closeDatabase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs logout on a new thread at priority 9 and ends with onSuccess; this variant has no error
	 * path.
	 */
	public void logout(final EMCallBack callback) {
		Thread logoutThread = new Thread() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onProgress(0, null);
				}
				logout();
				if (callback != null) {
					callback.onSuccess();
				}
			}
		};
		logoutThread.setPriority(9);
		logoutThread.start();

	}

	/**
	 * 登出，可选择解绑device token
	 * 
	 * @param unbindDeviceToken
	 *            unbindDeviceToken : if need unbindDeviceToken
	 * @param callback
	 *            callback
	 */
	public void logout(final boolean unbindDeviceToken, final EMCallBack callback) {
		// A null callback throws here on the caller's thread before any work. Otherwise results
		// are reported only through the callback, from the background thread.
		if (callback == null) {
			throw new RuntimeException("callback is null");
		}
		Thread logoutThread = new Thread() {
			@Override
			public void run() {
				callback.onProgress(0, null);
				// 0 means push cleanup and logout both ran; any other value is reported as -3000.
				int emError = logout(unbindDeviceToken);
				if (emError == 0) {
					callback.onSuccess();
				} else {
					callback.onError(-3000, "unbind devicetoken failed");
				}
			}
		};
		logoutThread.setPriority(9);
		logoutThread.start();

	}

	/**
	 * 登出，可选择解绑device token
	 * 
	 * @param unbindDeviceToken
	 *            unbindDeviceToken : if need unbindDeviceToken
	 */
	public int logout(boolean unbindDeviceToken) {
		// If push cleanup throws, -3000 is returned and logout() is not called, so the IM session
		// and the local database stay open.
		try {
			EMPushNotificationHelper.getInstance().onDestroy(unbindDeviceToken);
		} catch (EaseMobException e) {
			return -3000;
		} catch (Exception e) {
			return -3000;
		}
		logout();
		return 0;
	}

	/**
	 * 创建账号
	 * 
	 * @param username
	 * @param pwd
	 * @throws EaseMobException
	 */
	public void createAccountOnServer(String username,String pwd) throws EaseMobException{
		EMChatManager.getInstance().createAccountOnServer(username, pwd);
	}
	
	public boolean isConnected() {
		return EMChatManager.getInstance().isConnected();
	}

	/**
	 * Subscribes to the seven default event types. EventDeliveryAck, which the forwarding listener
	 * also republishes, is not among them and needs the array overload. A null listener is
	 * ignored.
	 */
	public void registerEventListener(EMEventListener listener) {
		if(listener==null){
			return;
		}
		registerEventListener(listener,new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage,EMNotifierEvent.Event.EventNewCMDMessage,EMNotifierEvent.Event.EventReadAck,
				EMNotifierEvent.Event.EventOfflineMessage,EMNotifierEvent.Event.EventConversationListChanged,EMNotifierEvent.Event.EventMessageChanged,EMNotifierEvent.Event.EventLogout});
	}

	/**
	 * Unregister EMEventListener
	 *
	 * @param listener
	 */
	public void unregisterEventListener(EMEventListener listener) {
		// Removal is by identity from every type's list. Lists left empty stay in the table, so
		// publishEvent still queues a delivery for their types.
		if (listener == null) {
			return;
		}
		synchronized(filteredEventListeners){
			Collection<List<EMEventListener>> c=filteredEventListeners.values();
			if(c!=null){
				Iterator<List<EMEventListener>> iter=c.iterator();
				while(iter.hasNext()){
					remove(iter.next(),listener);
				}
			}
		}
	}

	/**
	 * The private overload takes no lock itself and relies on this one; holding it across the loop
	 * makes a multi-type registration visible to deliveries all at once.
	 */
	public void registerEventListener(EMEventListener listener,Event[] events) {
		synchronized(filteredEventListeners){
			for(Event type:events){
				registerEventListener(listener,type);
			}
		}
	}

	/**
	 * A type's first listener creates its list; later new listeners go to the front, so the most
	 * recently registered runs first. Duplicates are detected with contains, which uses equals,
	 * while removal compares identity. Example: registering A and then B for EventNewMessage gives
	 * [B, A].
	 */
	private void registerEventListener(EMEventListener listener,Event type) {
		if(!filteredEventListeners.containsKey(type)){
			List<EMEventListener> listeners=new ArrayList<EMEventListener>();
			listeners.add(listener);
			
			filteredEventListeners.put(type, listeners);
		}else{
			List<EMEventListener> listeners=filteredEventListeners.get(type);
			if(!listeners.contains(listener)){
				listeners.add(0, listener);
			}
		}
	}
	private void remove(List<EMEventListener> eventList, EMEventListener eventListener) {
		Iterator<EMEventListener> iter = eventList.iterator();
		while (iter.hasNext()) {
			EMEventListener obj = iter.next();
			if (obj == eventListener) {
				iter.remove();
			}
		}
	}

	private boolean containsType(Event type){
		return filteredEventListeners.containsKey(type);
	}
	
	
	/**
	 * Returns whether a list existed for the type at call time, not whether any listener ran.
	 * Delivery happens later on the notifier thread, which checks the table again.
	 */
	boolean publishEvent(final Event event,final Object obj) {
		EMLog.d(TAG, "publish event, event type: " + event.toString());
		if (containsType(event)) {
			notifierThread.submit(new Runnable() {
				public void run() {
					// Listeners run while this lock is held, so register and unregister calls from
					// other threads wait until the current delivery finishes. A copy is walked, so
					// a listener may unregister itself in onEvent.
					synchronized(filteredEventListeners){
						if (containsType(event)) {
							List<EMEventListener> filterListeners=filteredEventListeners.get(event);
							if (filterListeners != null) {
								Iterator<EMEventListener> iter = new ArrayList<EMEventListener>(filterListeners).iterator();
								publishEvent(iter, event, obj);
							}
						}
					}
				}
			});
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each listener gets its own EMNotifierEvent carrying the same data object, and null entries
	 * are skipped. An exception thrown by one listener ends delivery of that event to the rest.
	 */
	private void publishEvent(Iterator<EMEventListener> iter,Event type,Object obj) {
		while (iter.hasNext()) {
			EMNotifierEvent event = new EMNotifierEvent();
			event.setEventData(obj);
			event.setEvent(type);
			EMEventListener listener = iter.next();
			if (listener != null) {
				listener.onEvent(event);
			}
		}
	}
	/**
	 * Field initializers, including eventListener, run before this body, so the listener handed to
	 * the IM manager is not null here.
	 */
	private KefuChatManager(){
		EMChatManager.getInstance().registerEventListener(eventListener);
	}

	/**
	 * Returns the id an incoming ack refers to, from "ack_for_msg_id" in the "weichat" extension.
	 * A missing extension or key, any exception, an empty value or the text "null" all give null,
	 * which callers read as "not an ack". Example: {"ack_for_msg_id":"m1"} gives "m1".
	 */
	public String checkKefuMessageAck(EMMessage message){
		String msgIdForAck=null;
		try{
			JSONObject jsonExt=message.getJSONObjectAttribute("weichat");
			if(jsonExt==null){
				return null;
			}
			msgIdForAck=jsonExt.getString("ack_for_msg_id");
			if((msgIdForAck==null) || TextUtils.isEmpty(msgIdForAck) || msgIdForAck.equals("null")){
				msgIdForAck=null;
			}
		}catch(Exception e){
		}
		return msgIdForAck;
	}
	
	/**
	 * Same lookup for "msgId", the server-side id used to spot a message already received by
	 * another route.
	 */
	public String getKefuExtMsgId(EMMessage message){
		String msgIdForAck=null;
		try{
			JSONObject jsonExt=message.getJSONObjectAttribute("weichat");
			if(jsonExt==null){
				return null;
			}
			msgIdForAck=jsonExt.getString("msgId");
			if((msgIdForAck==null) || TextUtils.isEmpty(msgIdForAck) || msgIdForAck.equals("null")){
				msgIdForAck=null;
			}
		}catch(Exception e){
		}
		return msgIdForAck;
	}
	
	/**
	 * Same lookup for "msg_id_for_ack", the id sendMessage writes into outgoing text messages; it
	 * is the key of sendLocks.
	 */
	public String getEMMessageExtMsgId(EMMessage message){
		String msgIdForAck=null;
		try{
			JSONObject jsonExt=message.getJSONObjectAttribute("weichat");
			if(jsonExt==null){
				return null;
			}
			msgIdForAck=jsonExt.getString("msg_id_for_ack");
			if((msgIdForAck==null) || TextUtils.isEmpty(msgIdForAck) || msgIdForAck.equals("null")){
				msgIdForAck=null;
			}
		}catch(Exception e){
		}
		return msgIdForAck;
	}
	
	/**
	 * An ack wakes its sender and is neither saved nor published. A message whose weichat msgId is
	 * already in the database is dropped as a duplicate, and one without that id is saved and
	 * published every time.
	 */
	private void checkAndPublishEvent(EMMessage message){
		//检查ack消息
		String ackForMsgId=checkKefuMessageAck(message);
		if(ackForMsgId!=null){
			notifySendLock(ackForMsgId);
		}else{
			//检查正文消息是否接收过
			String kefuExtMsgId=getKefuExtMsgId(message);
			if(kefuExtMsgId!=null){
				//判断消息是否已经存在过（通过im 和 rest收到），已存在则不处理
				boolean isExists=KefuDBManager.getInstance().isMessageExistedByExtMsgId(kefuExtMsgId);
				if(!isExists){
					KefuConversationManager.getInstance().saveMessage(message);
					publishEvent(EMNotifierEvent.Event.EventNewMessage,message);
				}
			}else{
				KefuConversationManager.getInstance().saveMessage(message);
				publishEvent(EMNotifierEvent.Event.EventNewMessage,message);
			}
		}
	}
	/**
	 * Receives IM events and routes them. New and offline messages go through
	 * checkAndPublishEvent, command messages may steer polling, and the four ack, list and logout
	 * types pass through unchanged. Other types are not forwarded.
	 */
	private EMEventListener eventListener=new EMEventListener(){
		@Override
		public void onEvent(EMNotifierEvent event) {
			switch(event.getEvent()){
			case EventNewMessage:
			{
				EMMessage message = (EMMessage) event.getData();
				checkAndPublishEvent(message);
				break;
			}
			// Offline messages are handled one by one, so listeners see each of them as
			// EventNewMessage rather than the batch.
			case EventOfflineMessage:
			{
				List<EMMessage> messages=(List<EMMessage>)event.getData();
				if(messages!=null){
					for(EMMessage msg:messages){
						checkAndPublishEvent(msg);
					}
				}
				break;
			}
			
			case EventNewCMDMessage:
			{
				EMLog.d(TAG, "receive cmd message");
				EMMessage cmdMsg = (EMMessage) event.getData();
				// Command acks are consumed here like text acks and are not republished.
				String ackForMsgId=checkKefuMessageAck(cmdMsg);
				EMLog.d(TAG, "receive cmd message ackForMsgId:"+ackForMsgId);
				if(ackForMsgId!=null){
					notifySendLock(ackForMsgId);
				}else{
					EMCmdMessageBody cmdBody = (EMCmdMessageBody)cmdMsg.getBody();
					String action = cmdBody.action;
					if(!TextUtils.isEmpty(action)){
						// Opened, transferred and moved-to-queue all restart both pollers, and
						// only when a chat is bound; closed stops them. Matching ignores case, and
						// other actions are only republished.
						if(action.equalsIgnoreCase("ServiceSessionOpenedEvent")){
							//会话开启后，重新开启轮询坐席输入状态和等待人数
							if(!TextUtils.isEmpty(KefuChatManager.currentChatUsername)){
								showVisitorWaitCountAndAgentInputState(KefuChatManager.currentChatUsername);
							}
						}else if(action.equalsIgnoreCase("ServiceSessionTransferedEvent")){
							if(!TextUtils.isEmpty(KefuChatManager.currentChatUsername)){
								showVisitorWaitCountAndAgentInputState(KefuChatManager.currentChatUsername);
							}
						}else if(action.equalsIgnoreCase("ServiceSessionTransferedToAgentQueueEvent")){
							if(!TextUtils.isEmpty(KefuChatManager.currentChatUsername)){
								showVisitorWaitCountAndAgentInputState(KefuChatManager.currentChatUsername);
							}
						}else if(action.equalsIgnoreCase("ServiceSessionClosedEvent")){
							//会话结束不再轮询坐席和等待
							shutdownWaitAndInput(); 
						}
					}
					// Every non-ack command is republished, whether or not its action was
					// recognised.
					publishEvent(event.getEvent(),event.getData());
				}
				break;
			}
			case EventConversationListChanged:
			case EventLogout:
			case EventDeliveryAck:
			case EventReadAck:
				publishEvent(event.getEvent(),event.getData());
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * 发送消息，不带回调
	 */
	public void sendMessage(final EMMessage msg) throws EaseMobException {
		sendMessage(msg, null);
	}

	/**
	 * 发送消息，带回调
	 * 
	 * @param message
	 * @param callback
	 */
	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		// A missing id is generated first because the id is copied into the weichat extension,
		// saved, and used as the database key below.
		if(message.msgId==null){
			message.msgId = EMMessageUtils.getUniqueMessageId();
		}
        //如果是文本消息，在扩展属性weichat里面设置消息的id，在消息ack时使用这个id判断消息有没有发送到服务器
		if(message.getType()==EMMessage.Type.TXT){
			JSONObject jsonWeichat=null;
			try {
				jsonWeichat=message.getJSONObjectAttribute("weichat");
			} catch (EaseMobException e) {
			}
			if(jsonWeichat==null){
				jsonWeichat=new JSONObject();
			}
			try {
				jsonWeichat.put("msg_id_for_ack", message.getMsgId());
			} catch (JSONException e) {
			}
			message.setAttribute("weichat", jsonWeichat);
		}
		// cmd命令消息不保存，其他消息先保存起来
		if (message.getType() != EMMessage.Type.CMD) {
			// Saved before validation, so an invalid or group message still appears in the
			// conversation and is then marked FAIL in the database.
			KefuConversationManager.getInstance().saveMessage(message);
		}
				
		// The inner callback also notifies message.messageStatusCallBack, so every result below
		// reaches both.
		final EMCallBack innerCallBack=getInnerCallBack(callback, message);
		// 检查消息是否有错误
		int msgErrorCode = EMMessageUtils.checkMessageError(message);
		// Failures are reported through EMMessageUtils.asyncCallback and this method returns
		// without throwing; callers learn the outcome only through callbacks.
		if (msgErrorCode != 0) {
			message.status = EMMessage.Status.FAIL;
			ContentValues values = new ContentValues();
			values.put("status", message.status.ordinal()+"");
			KefuDBManager.getInstance().updateMessage(message.msgId, values);
			if (innerCallBack != null) {
				EMMessageUtils.asyncCallback(innerCallBack, msgErrorCode, "send message error");
			}
			return;
		}
		
		//发送消息
		if (message.getChatType() == EMMessage.ChatType.GroupChat 
				|| message.getChatType()==EMMessage.ChatType.ChatRoom) {
			// Group and chat-room messages are refused with ERROR_INVALID_MESSAGE after being
			// stored and marked FAIL.
			message.status = EMMessage.Status.FAIL;
			updateMessageState(message);
			if (innerCallBack != null) {
				EMMessageUtils.asyncCallback(innerCallBack, EMMessageUtils.ERROR_INVALID_MESSAGE, "no support GroupChat and chatRoom");
			}
			return;
		}else{
			message.status = EMMessage.Status.INPROGRESS;
			// The sender is set to the logged-in user before the hand-off to the send thread.
			message.from = EMSessionManager.getInstance().currentUser;
			sendIMEMMessage(message,innerCallBack);
		}
	}
	
	/**
	 * On success both the IM store and the local database get the new status. After the retry also
	 * fails, the message is marked FAIL and -1004 is reported whatever error the server gave.
	 */
	private void sendRESTMessage(final EMMessage message,
			final EMCallBack callback) {
		KefuHttpClient.sendMessageByKefuRest(message, new EMValueCallBack<String>() {
			@Override
			public void onSuccess(String value) {
				// 成功，标记为发送成功
				message.status = EMMessage.Status.SUCCESS;
				EMChatManager.getInstance().updateMessageState(message);
				updateMessageState(message);
				try {
					// The callback, when given, is the inner one, which tells the status callback.
					if (callback == null && message.messageStatusCallBack != null) {
						message.messageStatusCallBack.onSuccess();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (callback != null) {
					callback.onSuccess();
				}
			}
			@Override
			public void onError(int error, String errorMsg) {
				// 失败，再通过REST重试一次
				KefuHttpClient.sendMessageByKefuRest(message,
						new EMValueCallBack<String>() {
							@Override
							public void onSuccess(String value) {
								EMLog.d(TAG, "send kefu message by rest:" + value);
								message.status = EMMessage.Status.SUCCESS;
								EMChatManager.getInstance().updateMessageState(message);
								updateMessageState(message);
								try {
									if (callback == null && message.messageStatusCallBack != null) {
										message.messageStatusCallBack.onSuccess();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (callback != null) {
									callback.onSuccess();
								}
							}

							@Override
							public void onError(int error, String errorMsg) {
								EMLog.d(TAG, "send kefu message:" + errorMsg);
								message.status = EMMessage.Status.FAIL;
								EMChatManager.getInstance().updateMessageState(message);
								updateMessageState(message);
								if (callback != null) {
									callback.onError(-1004,"do not connect network ");
								}
							}
						});
				
			}
		});
	}
	/**
	 * Non-text messages finish when the IM callback fires. For text, the IM callbacks never
	 * complete the send: the thread waits for an ack, which means success, while a timeout leads
	 * to the REST fallback. The callback fires only after that.
	 */
	private void sendIMEMMessage(final EMMessage message,final EMCallBack callback){
		//通过异步线程发送消息
		sendMsgThread.submit(new Runnable(){
			@Override
			public void run() {
				// Captured before the IM send because the IM layer may give the message a new id;
				// onSuccess swaps it in the local store.
				final String oldMsgId=message.getMsgId();
				// A text's ack lock is registered before the IM send, so an ack that comes at once
				// finds it. The id under "msg_id_for_ack" was written by sendMessage, so it stays
				// the same even when the IM layer replaces the message id. Acks quote it back as
				// "ack_for_msg_id". notifySendLock holds the manager's monitor and then takes the
				// mutex, so addSendLock is called without holding the mutex.
				final Object mutex=new Object();
				final String extMsgId=getEMMessageExtMsgId(message);
				if(message.getType()==EMMessage.Type.TXT){
					addSendLock(extMsgId, mutex);
				}
				//先通过IM发送
				EMChatManager.getInstance().sendMessage(message,new EMCallBack(){
					@Override
					public void onSuccess() {
						//替换消息id
						KefuConversationManager.getInstance().replaceMessageId(oldMsgId, message.getMsgId());
						//对于其他类型的消息，直接标记为成功，不需要等待ack
						if(message.getType()!=EMMessage.Type.TXT){
							message.status = EMMessage.Status.SUCCESS;
							updateMessageState(message);
							if (callback != null) {
								callback.onSuccess();
							}
							return;
						}
						//对于文本消息，到达服务器不算发送成功，需要等到ack才能算发送成功
						synchronized(message){
							// Read under the message's monitor, the same one held when the ack
							// path writes em_state; with no value set, the message stays
							// INPROGRESS. No callback fires here for text.
							int state = message.getIntAttribute("em_state",KefuHttpClient.MSG_STATE_INPROGRESS);
							EMLog.d(TAG, "sendMessage: onSuccess state:" + state+";oldMsgId:"+oldMsgId);
							switch(state){
							case KefuHttpClient.MSG_STATE_INPROGRESS:
								message.status = EMMessage.Status.INPROGRESS;
								break;
							case KefuHttpClient.MSG_STATE_FAIL:
								message.status = EMMessage.Status.FAIL;
								break;
							default: 
								message.status = EMMessage.Status.SUCCESS;
								break;
							}
						}
					}
		
					@Override
					public void onProgress(int progress, String status) {
						if (callback != null) {
							callback.onProgress(progress, status);
						}
					}
		
					@Override
					public void onError(int code, String error) {
						EMLog.d(TAG, "sendMessage: onError oldMsgId:"+oldMsgId);
						if(message.getType()!=EMMessage.Type.TXT){
							// Non-text messages only fail when the server cannot be reached. Other error
							// codes leave the status and the callback untouched.
							if(code==EMChatManager.ERROR_UNABLE_CONNECT_TO_SERVER){
								message.status=EMMessage.Status.FAIL;
								updateMessageState(message);
								if (callback != null) {
									callback.onError(code, error);
								}
							}
						}else{
							synchronized(message){
								// Same mapping on IM failure; the text message still goes on to
								// the ack wait and, without an ack, to REST.
								int state = message.getIntAttribute("em_state",KefuHttpClient.MSG_STATE_INPROGRESS);
								EMLog.d(TAG, "sendMessage: onError state:"+state);
								switch(state){
								case KefuHttpClient.MSG_STATE_INPROGRESS:
									message.status = EMMessage.Status.INPROGRESS;
									break;
								case KefuHttpClient.MSG_STATE_FAIL:
									message.status = EMMessage.Status.FAIL;
									break;
								default: 
									message.status = EMMessage.Status.SUCCESS;
									break;
								}
							}
						}
					}
					
				});
				//对于文本消息，等待ack，最多WAIT_TIME_OUT秒
				if(message.getType()!=EMMessage.Type.TXT){
					// Non-text threads end here; their outcome comes from the IM callback.
					return ;
				}else{
					// The wait is bounded at 20 × 1000 = 20000 ms. An interrupt ends it early,
					// which then counts as a timeout unless the ack already removed the entry.
					synchronized(mutex){
						// An ack that arrived since the lock was registered has already removed the
						// entry and notified nobody, so the wait is skipped instead of running the full
						// timeout. Holding the mutex here means a later notify cannot slip in
						// between this check and the wait.
						if(sendLocks.containsKey(extMsgId)){
							try {
								mutex.wait(KefuChatManager.WAIT_TIME_OUT*1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// Whichever side removes the entry decides the outcome: a non-null result
					// below means notifySendLock never did, so the ack is counted as missing.
					EMLog.d(TAG, "exit from wait:extMsgId:"+extMsgId);
					//判断是否在时间内正常收到ack
					if(sendLocks.remove(extMsgId)!=null){
						//超时仍未收到ack，则重新通过REST方式发送消息
						EMLog.d(TAG, "did not receive ack from server for msg:"+message.getMsgId()+" then send by rest");
						// The same callback is reused, so the REST result reaches the caller and,
						// through the inner callback, the status callback.
						sendRESTMessage(message, callback);
					}else{
						//收到ack，发送成功
						synchronized(message){
							// Recording em_state as success under the message's monitor matches
							// the IM callbacks' reads, which then map it to SUCCESS.
							message.attributes.put("em_state", KefuHttpClient.MSG_STATE_SUCCESS);
							message.status = EMMessage.Status.SUCCESS;
							updateMessageState(message);
							EMChatManager.getInstance().updateMessageState(message);
						}
						if (callback != null) {
							callback.onSuccess();
						}
					}
				}
			}
		});
	}

	/**
	 * Wraps the caller's callback so each event also reaches message.messageStatusCallBack, read
	 * at the time of the call; a null callback only skips the first half.
	 */
	private EMCallBack getInnerCallBack(final EMCallBack callback,
			final EMMessage message) {
		EMCallBack innerCallBack = new EMCallBack() {
			@Override
			public void onSuccess() {
				if (callback != null) {
					callback.onSuccess();
				}
				if (message.messageStatusCallBack != null) {
					message.messageStatusCallBack.onSuccess();
				}
			}

			@Override
			public void onProgress(int progress, String status) {
				if (callback != null) {
					callback.onProgress(progress, status);
				}

				if (message.messageStatusCallBack != null) {
					message.messageStatusCallBack.onProgress(progress, status);
				}
			}

			@Override
			public void onError(int code, String error) {
				if (callback != null) {
					callback.onError(code, error);
				}
				if (message.messageStatusCallBack != null) {
					message.messageStatusCallBack.onError(code, error);
				}
			}
		};
		return innerCallBack;
	}
	
	/**
	 * 设置消息已听
	 * 
	 * @param message
	 */
	public void setMessageListened(EMMessage message) {
		// The in-memory flag and the local Kefu database row are updated separately.
		message.setListened(true);
		KefuDBManager.getInstance().updateMessageListened(message.getMsgId(), true);
	}

	/**
	 * 注册连接监听
	 * 
	 * @param listener
	 */
	public void addConnectionListener(EMConnectionListener listener) {
		EMChatManager.getInstance().addConnectionListener(listener);
	}

	/**
	 * 移除连接监听
	 * 
	 * @param listener
	 */

	public void removeConnectionListener(EMConnectionListener listener) {
		EMChatManager.getInstance().removeConnectionListener(listener);
	}

	/**
	 * 根据消息id得到消息
	 * 
	 * @param messageId
	 * @return
	 */
	public EMMessage getMessage(String messageId) {
		return KefuConversationManager.getInstance().getMessage(messageId);
	}

	void replaceMessageId(final String oldId, final String newId) {
		KefuConversationManager.getInstance().replaceMessageId(oldId, newId);
	}

	void addMessage(final EMMessage msg) {
		KefuConversationManager.getInstance().addMessage(msg);
	}

	void addMessage(final EMMessage msg, boolean unreadcountIncrease) {
		KefuConversationManager.getInstance().addMessage(msg, unreadcountIncrease);
	}

	/**
	 * 获取用户username的会话
	 * 
	 * @param username
	 * @return
	 */
	public KefuConversation getConversation(String username) {
		return KefuConversationManager.getInstance().getConversation(username);
	}

	/**
	 * 删除和用户username的整个会话
	 * 
	 * @param username
	 * @return
	 */
	public boolean deleteConversation(String username){
		// Deletes from the IM store as well, but the result reflects only the local Kefu store.
		EMConversationManager.getInstance().deleteConversation(username);
		return KefuConversationManager.getInstance().deleteConversation(username);
	}
	
	/**
	 * 删除所有会话
	 * 
	 */
	public void deleteAllConversation(){
		EMConversationManager.getInstance().deleteAllConversations();
		KefuConversationManager.getInstance().deleteAllConversations();
	}
	/**
	 * 重置所有会话的未读数
	 * 
	 */
	public void resetAllUnreadMsgCount(){
		KefuConversationManager.getInstance().resetAllUnreadMsgCount();
	}
	/**
	 * 标记所有会话的为已读
	 * 
	 */
	public void markAllConversationsAsRead(){
		// Same effect as resetAllUnreadMsgCount.
		KefuConversationManager.getInstance().resetAllUnreadMsgCount();
	}
	/**
	 * 清空某个会话的消息
	 * 
	 * @param username
	 * @return
	 */
	public boolean clearConversation(String username) {
		EMConversationManager.getInstance().clearConversation(username);
		return KefuConversationManager.getInstance().clearConversation(username);
	}

	public void asyncLoadAllConversations(EMCallBack callback) {
		// The number of messages loaded per conversation comes from the current chat options.
		asyncLoadAllConversations(callback, getChatOptions().getNumberOfMessagesLoaded());
	}

	void asyncLoadAllConversations(final EMCallBack callback, final int initMessagesToBeLoaded) {
		KefuConversationManager.getInstance().asyncloadAllConversations(callback, initMessagesToBeLoaded);
	}

	/**
	 * 加载所有会话到内存
	 */
	public void loadAllConversations() {
		KefuConversationManager.getInstance().loadAllConversations(getChatOptions().getNumberOfMessagesLoaded());
	}

	/**
	 * 获取所有的会话
	 * 
	 * @return
	 */
	public Hashtable<String, KefuConversation> getAllConversations() {
		return KefuConversationManager.getInstance().getAllConversations();
	}

	/**
	 * 获取未读消息条数
	 * 
	 * @return
	 */
	public int getUnreadMsgsCount() {
		return KefuConversationManager.getInstance().getUnreadMsgsCount();
	}
	
	public void activityResumed(){
		EMChatManager.getInstance().activityResumed();
	}
	
	/**
	 * 保存消息
	 * 
	 * @param message
	 */
	public void saveMessage(final EMMessage message) {
		EMConversationManager.getInstance().saveMessage(message);
		KefuConversationManager.getInstance().saveMessage(message);
	}

	/**
	 * 保存消息
	 * 
	 * @param message
	 * @param unreadcountIncrease
	 *            是否增加到未读消息计数
	 */
	public void saveMessage(final EMMessage message, boolean unreadcountIncrease) {
		KefuConversationManager.getInstance().saveMessage(message, unreadcountIncrease);
		EMConversationManager.getInstance().saveMessage(message, unreadcountIncrease);
	}

	public boolean updateMessageBody(EMMessage message) {
		return KefuDBManager.getInstance().updateMessageBody(message);
	}

	/**
	 * Writes only the status column, as the enum's ordinal in text; a status with ordinal 2 is
	 * stored as "2".
	 */
	void updateMessageState(EMMessage message) {
		ContentValues values = new ContentValues();
		values.put("status", message.status.ordinal()+"");
		KefuDBManager.getInstance().updateMessage(message.msgId, values);
	}

	/**
	 * 获取current user
	 * 
	 * @return
	 */
	public String getCurrentUser() {
		return EMChatManager.getInstance().getCurrentUser();
	}

	public EMChatOptions getChatOptions() {
		return EMChatManager.getInstance().getChatOptions();
	}

	public void setChatOptions(EMChatOptions chatOptions) {
		EMChatManager.getInstance().setChatOptions(chatOptions);
	}

	public void setEncryptProvider(EncryptProvider encryptProvider){
		EMChatManager.getInstance().setEncryptProvider(encryptProvider);
	}

	/**
	 * 用户收到一条大消息时，调用此方法来下载真实内容
	 * 
	 * @param message
	 */
	public void asyncFetchMessage(EMMessage message) {
		EMChatManager.getInstance().asyncFetchMessage(message);
	}

	/**
	 * Writes to the database first and to memory only when asked; the returned id is whatever the
	 * message carries afterwards.
	 */
	public String importMessage(EMMessage message, boolean addToMemory) {
		KefuDBManager.getInstance().importMessage(message);
		if (addToMemory) {
			addMessage(message);
		}
		return message.getMsgId();
	}

	public synchronized void importMessages(final List<EMMessage> msgs) {
		KefuDBManager.getInstance().importMessages(msgs);
	}

	public boolean updateCurrentUserNick(final String nickname) {
		return EMChatManager.getInstance().updateCurrentUserNick(nickname);
	}

	void initDB(String userName) {
		Context context = EMChat.getInstance().getAppContext();
		// Without an application context the database is not opened and no error is raised.
		if (context == null) {
			return;
		}
		KefuDBManager.initDB(userName);
	}

	void loadDB() {
		// Clearing first keeps conversations from a previous login out of the set being loaded on
		// the new thread.
		KefuConversationManager.getInstance().clear();
		Thread thread = new Thread() {
			@Override
			public void run() {
				loadAllConversations();
			}
		};
		thread.setPriority(9);
		thread.start();
	}
	
	public String getAccessToken(){
		return EMChatManager.getInstance().getAccessToken();
	}
	
	/**
	 * 获取所有未读消息的会话
	 *
	 * @return
	 */
	public List<String> getConversationsUnread(){
		return KefuConversationManager.getInstance().getConversationsUnread();
	}
	
	/**
	 * 查询是否加载完毕所有会话
	 * 
	 * @return
	 */
	public boolean areAllConversationsLoaded() {
		return KefuConversationManager.getInstance().areAllConversationsLoaded();
	}
	
	/**
	 * 判断是否是slient消息
	 * @param message
	 * @return
	 */
	public boolean isSlientMessage(EMMessage message){
		// Reads "em_ignore_notification", false when absent.
		return message.getBooleanAttribute("em_ignore_notification",false);
	}
	
	
	public void downloadFile(String remoteUrl, String localFilePath, Map<String, String> headers, EMCallBack callback){
		EMChatManager.getInstance().downloadFile(remoteUrl, localFilePath, headers, callback);
	}
	
	/**
	 * pass GCM number to SDK: use your own project_id
	 * 
	 * @param GCMNumber
	 */
	public void setGCMProjectNumber(String GCMNumber) {
		EMChatManager.getInstance().setGCMProjectNumber(GCMNumber);
	}

	/**
	 * pass mipush config to SDK: set mipush appid and appkey
	 * 
	 * @param mipushAppid
	 * @param mipushAppkey
	 */
	public void setMipushConfig(String mipushAppid, String mipushAppkey) {
		EMChatManager.getInstance().setMipushConfig(mipushAppid, mipushAppkey);
	}
	
	/**
	 * pass huawei push appid to SDK: set huawei push appid
	 * @param appId
	 */
	public void setHuaweiPushAppId(String appId) {
		EMChatManager.getInstance().setHuaweiPushAppId(appId);
	}
	
	
	public void acceptInvitation(String username) throws EaseMobException{
		EMChatManager.getInstance().acceptInvitation(username);
	}
	
	public void refuseInvitation(String username) throws EaseMobException{
		EMChatManager.getInstance().refuseInvitation(username);
	}
	
	public void ackMessageRead(String username, String messageId) throws EaseMobException{
		// Does nothing; no read ack is sent from this manager.
		return;
	}
	
	public EMChatRoom getChatRoom(String roomId) {
		//在kefu模式下本方法不返回chatRoom
		return null;
	}
	
	public void leaveChatRoom(String roomId) {
		EMChatManager.getInstance().leaveChatRoom(roomId);
	}
	
	public void removeChatRoomChangeListener(EMChatRoomChangeListener listener){
		EMChatManager.getInstance().removeChatRoomChangeListener(listener);
	}
	
	public void joinChatRoom(String roomId, EMValueCallBack<EMChatRoom> callBack){
		EMChatManager.getInstance().joinChatRoom(roomId, callBack);
	}
	
	public void addChatRoomChangeListener(EMChatRoomChangeListener listener){
		EMChatManager.getInstance().addChatRoomChangeListener(listener);
		
	}
	
	/**
	 * 执行聊天界面绑定操作，开始正常轮询和显示坐席、轮训坐席是否输入和轮训等待人数
	 * 
	 * @param toChatUsername
	 */
	public void bindChatUI(final String toChatUsername) {
		// An empty name is logged and ignored, leaving any current binding and polling as they
		// were.
		if(TextUtils.isEmpty(toChatUsername)){
			EMLog.e(TAG, "tousername is null");
			return;
		}
		// Starts message polling plus the wait-count and agent-input pollers for this chat; unBind
		// stops them. Session events restart the pollers for this name.
		currentChatUsername = toChatUsername;
		KefuPolling.startPolling(toChatUsername);
		showVisitorWaitCountAndAgentInputState(toChatUsername);
	}
	
	private void showVisitorWaitCountAndAgentInputState(final String toChatUsername){
		// Each poller runs only if its KefuChat flag is on. A restart shuts down the previous
		// executor, so its periodic task is not run again, and creates a new one bound to this
		// chat name.
		if(KefuChat.getInstance().isShowVisitorWaitCount){
			if (visitorWaitThread != null && !visitorWaitThread.isShutdown()) {
				visitorWaitThread.shutdown();
			}
			visitorWaitThread = Executors.newScheduledThreadPool(1);
			// First query after 1 s, then every 5 s while the executor lives.
			visitorWaitThread.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					// With no listeners the tick skips the HTTP call but keeps the schedule.
					if(visitorWaitCountListeners.isEmpty()){
						return;
					}
					KefuHttpClient.getWaitCountByKefuRest(toChatUsername,new EMValueCallBack<String>(){
						@Override
						public void onSuccess(String number) {
							// A digits-only reply such as "3" is passed on as 3. Anything else,
							// such as "" or "null", reports 0 and stops this poller until the next
							// restart.
							if(!TextUtils.isEmpty(number) && TextUtils.isDigitsOnly(number)){
								//通过listener来设置等待的人数
								synchronized (visitorWaitCountListeners) {
									for (VisitorWaitListener listener : visitorWaitCountListeners) {
										if (listener != null) {
											listener.waitCount(Integer.parseInt(number));
										}
									}
								}
							}else{
								//通过listener来设置等待的人数
								synchronized (visitorWaitCountListeners) {
									for (VisitorWaitListener listener : visitorWaitCountListeners) {
										if (listener != null) {
											listener.waitCount(0);
										}
									}
								}
								if (visitorWaitThread != null && !visitorWaitThread.isShutdown()) {
									visitorWaitThread.shutdown();
								}
							}

						}
						@Override
						public void onError(int code, String error) {
							Log.e(TAG, "getWaitCountByKefuRest - error ->" + error);
						}
					});
				}
			}, 1000, 5000, TimeUnit.MILLISECONDS);
		}
		if(KefuChat.getInstance().isShowAgentInputState){
			if (agentInputThread != null && !agentInputThread.isShutdown()) {
				agentInputThread.shutdown();
			}
			agentInputThread = Executors.newScheduledThreadPool(1);
			// First query after 3 s, then every 3 s; with no listeners a tick does nothing.
			agentInputThread.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					if(agentInputListeners.isEmpty()){
						return;
					}
					KefuHttpClient.getAgentInputByKefuRest(toChatUsername, new EMValueCallBack<String>(){
						@Override
						public void onSuccess(String input) {
							// A non-empty reply other than "null" is handed on as is; otherwise
							// listeners get null, which clears the typing state.
							if(!TextUtils.isEmpty(input) && !input.equalsIgnoreCase("null")){
								//通过listener来设置输入状态
								synchronized (agentInputListeners) {
									for (AgentInputListener listener : agentInputListeners) {
										if (listener != null) {
											listener.onInputState(input);
										}
									}
								}
							}else{
								//通过listener来取消输入状态
								synchronized (agentInputListeners) {
									for (AgentInputListener listener : agentInputListeners) {
										if (listener != null) {
											listener.onInputState(null);
										}
									}
								}
							}
						}
						@Override
						public void onError(int code, String error) {
							Log.e(TAG, "getAgentInputByKefuRest - error ->" + error);
							if(code==403){//判断当前是否会话已结束
								//若结束，则取消定时任务调用
								if (agentInputThread != null && !agentInputThread.isShutdown()) {
									agentInputThread.shutdown();
								}
							}
						}
					});
				}
			}, 3000, 3000, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * 接收到坐席正在输入的时候回调
	 */
	public interface AgentInputListener {
		/**
		 * 接镇到对方正在输入事件
		 * 
		 * @param input
		 *            ,非空输入是显示，否则不显示
		 */
		void onInputState(String input);
	}
	
	/**
	 * 接收到等待人数时回调
	 */
	public interface VisitorWaitListener {
		/**
		 * 接镇到对方等待的人数事件
		 * 
		 * @param number
		 *            等待的人数
		 */
		void waitCount(int number);
	}
	
	/**
	 * Each listener is kept once, compared by equals, and null is ignored. The pollers call
	 * listeners on their executor threads.
	 */
	public void addAgentInputListener(AgentInputListener l) {
		if (l == null) {
			return;
		}
		if (!agentInputListeners.contains(l)) {
			agentInputListeners.add(l);
		}
	}

	public void removeAgentInputListener(AgentInputListener l) {
		if (l == null) {
			return;
		}
		if (agentInputListeners.contains(l)) {
			agentInputListeners.remove(l);
		}
	}
	
	public void addVisitorWaitListener(VisitorWaitListener l) {
		if (l == null) {
			return;
		}
		if (!visitorWaitCountListeners.contains(l)) {
			visitorWaitCountListeners.add(l);
		}
	}

	public void removeVisitorWaitListener(VisitorWaitListener l) {
		if (l == null) {
			return;
		}
		if (visitorWaitCountListeners.contains(l)) {
			visitorWaitCountListeners.remove(l);
		}
	}
	
	/**
	 * 停止轮询和关闭定时器
	 */
	public void unBind() {
		// Cleared so later session commands no longer restart polling for this chat.
		currentChatUsername = null;
		// 停止轮询
		KefuPolling.stopPolling();
		//停止轮询坐席输入状态和等待人数
		shutdownWaitAndInput();
	}
	
	/**
	 * 会话结束和解绑时调用
	 */
	private void shutdownWaitAndInput(){
		// A poller whose flag was switched off after it started is not stopped here.
		if (KefuChat.getInstance().isShowAgentInputState && agentInputThread != null && !agentInputThread.isShutdown()) {
			agentInputThread.shutdown();
		}
		if (KefuChat.getInstance().isShowVisitorWaitCount && visitorWaitThread != null && !visitorWaitThread.isShutdown()) {
			visitorWaitThread.shutdown();
		}
	}
}
