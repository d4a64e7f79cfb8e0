/*
 * Sends and fetches customer-service chat data over HTTP for the signed-in visitor: polling
 * messages, reading the agent's typing state and the visitor's place in the wait queue, and
 * posting text messages. Each public method builds its target URL on the calling thread from the
 * server address, the app key or tenant id, and the current user. It then runs the request on a
 * background thread and reports back through the optional EMValueCallBack, so most results arrive
 * on that worker thread. The agent-input, wait-count and send requests share one fixed pool of
 * three threads, while message polling starts its own thread per call. Sending also writes the
 * outcome into the message's status and its em_state attribute.
 */
package com.easemob.chat;

import com.easemob.EMValueCallBack;
import com.easemob.chat.http.HttpClient;
import com.easemob.chat.http.HttpRequestBuilder;
import com.easemob.chat.http.HttpResponse;
import com.easemob.util.EMLog;

import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state; every request makes a fresh HttpClient from the app context and the two
 * timeout fields, so the thread pool is the only object shared between calls.
 */
class KefuHttpClient {

    private static final String TAG="httpclient";
    
    /**
     * Values written into a message's em_state attribute; the send path here writes only SUCCESS
     * and FAIL, always together with the matching EMMessage.Status.
     */
    public static final int MSG_STATE_INPROGRESS = 0;
    public static final int MSG_STATE_SUCCESS = 1;
    public static final int MSG_STATE_FAIL = 2;

    /**
     * Public and not final, so other code may change them; each request reads both when it builds
     * its client, so a change affects only clients built afterwards. Both evaluate to 20000.
     */
    public static int DEFAULT_CONNECTION_TIMEOUT = 20 * 1000;
    public static int DEFAULT_READ_TIMEOUT = 20 * 1000;

    /**
     * With three worker threads, at most three agent-input, wait-count or send requests run at
     * once, and further ones wait in the pool's queue in submission order.
     */
    private static ExecutorService sendThreadPool = Executors.newFixedThreadPool(3);


    /**
     * Polls messages between the visitor and toUserName with a plain GET. On a 2xx reply the raw
     * body text goes to onSuccess unparsed, any other code goes to onError with that code, and an
     * exception gives onError(-1, message).
     */
    public static void receiveMessages(final String toUserName,final EMValueCallBack<String> callback) {
        String kefuHost = KefuChat.getInstance().getKefuServerAddress();
        String appKey = KefuChat.getInstance().getAppkey();
        // The app key is split at '#', so "myorg#myapp" yields orgName "myorg" and appName
        // "myapp"; a key without '#' makes index 1 throw here on the caller's thread, before any
        // request starts and without calling the callback.
        String orgName = appKey.split("#")[0];
        String appName = appKey.split("#")[1];
        final String visitorId = EMChatManager.getInstance().getCurrentUser();
        
        // Values fill the query string in order, so host H, org o, app a, target t and visitor v
        // give H/v1/imgateway/messages?orgName=o&appName=a&easemobId=t&visitorEasemobId=v.
        final String remoteUrl = String.format("%1$s/v1/imgateway/messages?orgName=%2$s&appName=%3$s&easemobId=%4$s&visitorEasemobId=%5$s",
                kefuHost, orgName, appName, toUserName, visitorId);
        
        // A new thread is started for every call instead of using the shared pool, so polling is
        // not held to the three-thread cap, and the callback runs on this thread.
        Thread receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient httpClient = new HttpClient(KefuChat.getInstance().getAppContext());
                    httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder httpRequestBuilder = httpClient.get(remoteUrl);
                    HttpResponse httpResponse = httpRequestBuilder.execute();
                    int status_code = httpResponse.getStatusCode();
                    
                    // Only codes 200 to 299 count as success; for example 204 reads the body,
                    // while 304 or 401 passes the code itself to onError.
                    if(status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        if (callback != null) {
                            callback.onSuccess(buffer.toString());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(status_code, "statusCode is :" + status_code);
                        }
                    }
                } catch (Exception e) {
                    EMLog.d(TAG, "e: " + e.getMessage());
                    if (callback != null) {
                        callback.onError(-1, e.getMessage());
                    }
                }
            }
        });
        receiveThread.start();
    }

    /**
     * Asks for the agent's typing state in the session reached through toChatUsername. onSuccess
     * gets the tips text, or null when the session is processing but has no tips; every other
     * outcome reaches onError.
     */
    public static void getAgentInputByKefuRest(final String toChatUsername, final EMValueCallBack<String> callBack){
        String kefuhost = KefuChat.getInstance().getKefuServerAddress();
        final long tenantId = KefuChat.getInstance().getTenantId();
        final String currentUser = KefuChatManager.getInstance().getCurrentUser();
        // Tenant id and visitor are captured at call time, so tenant 42 and visitor v give
        // H/v1/webimplugin/tenants/42/visitors/v/agent-input-state, even if the current user
        // changes before the task runs.
        final String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/visitors/%3$s/agent-input-state", kefuhost,tenantId,currentUser);
    	sendThreadPool.execute(new Runnable() {
	        @Override
	        public void run() {
	        	// The login check runs when a pool thread picks up the task, not at submission, so
	        	// a logout while the request is queued still stops it here with onError(-1).
	        	if(!KefuChat.getInstance().isLoggedIn()) {
	        		if(callBack != null) {
	        			callBack.onError(-1, "please login first");
	        		}
	        		return;
	        	}
	            try {
	            	String appKey = KefuChat.getInstance().getAppkey();
	            	String orgName = appKey.split("#")[0];
	            	String appName = appKey.split("#")[1];
                    // Joins the full app key with the target name, so app key o#a and target t
                    // give techChannelInfo o#a#t.
                    String techChannelInfo = appKey + "#" + toChatUsername;
	                HttpClient httpClient = new HttpClient(KefuChat.getInstance().getAppContext());
	                httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
	                httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
	                HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
	                requestBuilder.header("Content-Type", "application/json");
	                requestBuilder.param("orgName", orgName);
	                requestBuilder.param("appName",appName);
	                requestBuilder.param("userName",currentUser);
	                requestBuilder.param("token",EMChatManager.getInstance().getAccessToken());
                    requestBuilder.param("techChannelInfo",techChannelInfo);
	                HttpResponse httpResponse = requestBuilder.execute();
	                int status_code = httpResponse.getStatusCode();
	                EMLog.d(TAG,"rest status_code:" + status_code);
	                if (status_code >= 200 && status_code < 300) {
	                    StringBuffer buffer = new StringBuffer();
	                    httpResponse.read(buffer);
	                    		
	                    String result = buffer.toString();
	                    JSONObject jsonResult = new JSONObject(result);
	                    String statusParam = jsonResult.getString("status");
	                    // Matched ignoring case, so "ok" and "OK" both pass; a reply without a
	                    // status key throws and ends in the catch.
	                    if(statusParam.equalsIgnoreCase("OK")) {
	                    	JSONObject enttyJson = jsonResult.getJSONObject("entity");
	                    	// Only a service_state of Processing, in any letter case, yields a
	                    	// result; a missing or JSON-null state falls to the 403 error below.
	                    	if(enttyJson.has("service_state") && !enttyJson.isNull("service_state") && enttyJson.getString("service_state").equalsIgnoreCase("Processing")){
	                    		String input = null;
	                    		// isNull is also true when the key is absent, so a reply with no
	                    		// input_state_tips still succeeds, with a null value.
	                    		if(!enttyJson.isNull("input_state_tips")){
	                    			input = enttyJson.getString("input_state_tips");
		                    		if (callBack != null) {
				                        callBack.onSuccess(input);
				                    }
	                    		}else{
	                    			if (callBack != null) {
				                        callBack.onSuccess(null);
				                    }
	                    		}
	                    	}else{
	                    		if (callBack != null) {
			                        callBack.onError(403,"service state is not processing state");
			                    }
	                    	}
	                    	// Returning here keeps the fallback error below from firing after a
	                    	// callback has already run.
	                    	return;
	                    	
	                    } 
	                }
                    // Reached when the HTTP code is outside 2xx or the status is not OK; both
                    // cases share this message.
                    if (callBack != null) {
                        callBack.onError(-1,"result is null");
                    }
	            } catch (Exception e) {
	            	if (callBack != null) {
                       // Prefixing an empty string turns a null exception message into the text
                       // "null".
                       callBack.onError(-1,""+e.getMessage());
                    }
	            }
	        }
	       
	    });
    }
    
    /**
     * Fetches the visitor's position in the waiting queue for the session reached through
     * toChatUsername. Unlike the agent-input request, it sends techChannelInfo as its only
     * parameter and names the tenant and visitor in the path alone.
     */
    public static void getWaitCountByKefuRest(final String toChatUsername, final EMValueCallBack<String> callBack){
        String kefuhost = KefuChat.getInstance().getKefuServerAddress();
        final long tenantId = KefuChat.getInstance().getTenantId();
        final String currentUser = KefuChatManager.getInstance().getCurrentUser();
        // With tenant 42 and visitor v the path is H/v1/tenants/42/visitors/v/waitings/data; both
        // values are fixed at call time, as in the agent-input request.
        final String remoteUrl = String.format("%1$s/v1/tenants/%2$s/visitors/%3$s/waitings/data", kefuhost,tenantId,currentUser);
    	sendThreadPool.execute(new Runnable() {
	        @Override
	        public void run() {
	        	if(!KefuChat.getInstance().isLoggedIn()) {
	        		if(callBack != null) {
	        			callBack.onError(-1, "please login first");
	        		}
	        		return;
	        	}
	            try {
	            	String appKey = KefuChat.getInstance().getAppkey();
	            	String techChannelInfo = appKey + "#" + toChatUsername;
	                HttpClient httpClient = new HttpClient(KefuChat.getInstance().getAppContext());
	                httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
	                httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
	                HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
	                requestBuilder.header("Content-Type", "application/json");
	                requestBuilder.param("techChannelInfo",techChannelInfo);
	                HttpResponse httpResponse = requestBuilder.execute();
	                int status_code = httpResponse.getStatusCode();
	                EMLog.d(TAG,"rest status_code:" + status_code);
	                if (status_code >= 200 && status_code < 300) {
	                    StringBuffer buffer = new StringBuffer();
	                    httpResponse.read(buffer);
	                    String result = buffer.toString();
	                    JSONObject jsonResult = new JSONObject(result);
	                    String statusParam = jsonResult.getString("status");
	                    // The count is passed to the callback as the string taken from
	                    // entity.visitorUserWaitingNumber. A status other than OK is an error.
	                    if(statusParam.equalsIgnoreCase("OK")) {
	                    	// getJSONObject and getString throw when entity or
	                    	// visitorUserWaitingNumber is missing, so such a reply reaches the
	                    	// catch as onError(-1) with the parser's message.
	                    	JSONObject enttyJson = jsonResult.getJSONObject("entity");
	                    	String number = enttyJson.getString("visitorUserWaitingNumber");
	                		if (callBack != null) {
			                     callBack.onSuccess(number);
			                }
	                    } else if (callBack != null) {
	                        callBack.onError(-1, "status is " + statusParam);
	                    }
	                } else {
	                    if (callBack != null) {
	                       // A non-2xx reply uses the same text as the agent-input request and
	                       // does not pass the HTTP code on.
	                       callBack.onError(-1,"result is null");
	                    }
	                }
	            } catch (Exception e) {
	            	if (callBack != null) {
                       callBack.onError(-1,e.getMessage());
                    }
	            }
	        }
	       
	    });
    }
    
    /**
     * Posts a text message to the gateway and records the outcome on the message itself, so
     * besides the callback, callers can read message.status and em_state once the pool task
     * finishes.
     */
    public static void sendMessageByKefuRest(final EMMessage message, final EMValueCallBack<String> callback) {
    	// Non-text bodies are rejected at once on the caller's thread with code -1, and the
    	// message's status and em_state stay as they were.
    	if(!(message.getBody() instanceof TextMessageBody)) {
    		if (callback != null) {
                callback.onError(-1, "only support text message");
            }
    		return;
    	}
    	final TextMessageBody textMessageBody = (TextMessageBody) message.getBody();
    	
        String kefuHost = KefuChat.getInstance().getKefuServerAddress();
        final String remoteUrl = String.format("%1$s/v1/imgateway/messages", kefuHost);
        EMLog.d(TAG,"sendMessageByKefuRest msgId:" + message.msgId);
        // Only the URL is built before submission; the app key, current user and message content
        // are read when the task runs, so changes made to the message in between are what gets
        // sent.
        sendThreadPool.execute(new Runnable() {
	        @Override
	        public void run() {
	            try {
	            	String appKey = KefuChat.getInstance().getAppkey();
	            	String orgName = appKey.split("#")[0];
	            	String appName = appKey.split("#")[1];
	                JSONObject bodyJson = new JSONObject();
	                // Built from message.attributes, so an em_state written by an earlier send of
	                // the same message goes out in ext as well.
	                JSONObject extJson = new JSONObject(message.attributes);
	                
	                bodyJson.put("from", EMChatManager.getInstance().getCurrentUser());
	                bodyJson.put("to", message.to.username);
	                //bodies ,array
	                JSONArray jsonMsgBodyArr = new JSONArray();
	                // The body takes the shape {from, to, bodies:[{type:txt, msg}],
	                // originType:app, orgName, appName, ext}, with a single entry in bodies
	                // holding the text.
	                JSONObject jsonMsgBody = new JSONObject();
	                jsonMsgBody.put("type", "txt");
	                jsonMsgBody.put("msg", textMessageBody.getMessage());
	                jsonMsgBodyArr.put(jsonMsgBody);
	                bodyJson.put("bodies", jsonMsgBodyArr);
	                bodyJson.put("originType", "app");
	                bodyJson.put("orgName", orgName);
	                bodyJson.put("appName", appName);
	                bodyJson.put("ext", extJson);
	                
	                HttpClient httpClient = new HttpClient(KefuChat.getInstance().getAppContext());
	                httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
	                httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
	                HttpRequestBuilder requestBuilder = httpClient.post(remoteUrl);
	                requestBuilder.header("Content-Type", "application/json");
	                
	                // String.getBytes() with no argument encodes the JSON text in the platform's
	                // default charset.
	                requestBuilder.content(bodyJson.toString().getBytes(), "application/json");
	                HttpResponse httpResponse = requestBuilder.execute();
	                int status_code = httpResponse.getStatusCode();
	                EMLog.d(TAG,"rest status_code:" + status_code);
	                // Only an OK status, or a FAIL that matches the duplicate markers, marks the
	                // message SUCCESS; every other path in this task, exceptions included, marks
	                // it FAIL and calls onError with -998.
	                if (status_code >= 200 && status_code < 300) {
	                    StringBuffer buffer = new StringBuffer();
	                    httpResponse.read(buffer);
	                    		
	                    String result = buffer.toString();
	                    JSONObject jsonResult = new JSONObject(result);
	                    String statusParam = jsonResult.getString("status");
	                    if(statusParam.equalsIgnoreCase("OK")){
	                    	
	                        EMLog.d(TAG,"rest status_code :ok");
	                        // Like the branches below, this locks on the message while changing
	                        // status and em_state together.
	                        synchronized (message) {
	                            message.status = EMMessage.Status.SUCCESS;
	                            message.attributes.put("em_state", MSG_STATE_SUCCESS);
	                        }
	                        if (callback != null) {
	                            callback.onSuccess(result);
	                        }
	                        return;
	                    } else if(statusParam.equalsIgnoreCase("FAIL")) {
		                    // Matching looks for substrings anywhere in the raw reply, and this
		                    // check runs first, so a reply naming both partner_002 and partner_001
		                    // counts as success; a repeated send is treated as already delivered.
		                    if(result.contains("duplicated message") || result.contains("im_routeway_partner_002")) {
		                    	//ignore duplicated message error
		                    	EMLog.d(TAG,"rest status_code: duplicated message");
		                    	synchronized (message) {
		                            message.status = EMMessage.Status.SUCCESS;
		                            message.attributes.put("em_state", MSG_STATE_SUCCESS);
		                        }
		                    	if (callback != null) {
		                            callback.onSuccess(result);
		                        }
		                    }else if (result.contains("im_routeway_partner_001")) {
	                    		synchronized (message) {
	                                message.status = EMMessage.Status.FAIL;
	                                message.attributes.put("em_state", MSG_STATE_FAIL);
	                            }
	    	                    if (callback != null) {
	    	                        callback.onError(-998, "Can NOT find channel");
	    	                    }
	    	                    return;
	                    	} else if(result.contains("im_routeway_partner_003")) {
	                    		synchronized (message) {
	                                message.status = EMMessage.Status.FAIL;
	                                message.attributes.put("em_state", MSG_STATE_FAIL);
	                            }
	    	                    if (callback != null) {
	    	                        callback.onError(-998, "Server Got an exception");
	    	                    }
	    	                    return;
	                    	} else {
	                    		synchronized (message) {
	                                message.status = EMMessage.Status.FAIL;
	                                message.attributes.put("em_state", MSG_STATE_FAIL);
	                            }
	    	                    if (callback != null) {
	    	                        callback.onError(-998, "result is " + result);
	    	                    }
	    	                    return;
	                    	}
	                        
	                    } else {
	                    	// A status that is neither OK nor FAIL in any letter case is also a
	                    	// failure, and the whole reply text is passed on.
	                    	synchronized (message) {
	                            message.status = EMMessage.Status.FAIL;
	                            message.attributes.put("em_state", MSG_STATE_FAIL);
	                        }
		                    if (callback != null) {
		                        callback.onError(-998, ""+result);
		                    }
	                    }
	                } else {
                		// A non-2xx code fails the message without reading the body, so the
                		// server's reply text is not passed on.
                		EMLog.d(TAG,"rest status_code: FAIL :" + status_code);
                		synchronized (message) {
                            message.status = EMMessage.Status.FAIL;
                            message.attributes.put("em_state", MSG_STATE_FAIL);
                        }
	                    if (callback != null) {
	                        callback.onError(-998, "statuscode is " + status_code);
	                    }
	                }
	            } catch (Exception e) {
	            	e.printStackTrace();
	            	EMLog.e(TAG,"rest status_code: FAIL :" + e.getMessage());
	            	// Exceptions from building the JSON, the request, or parsing the reply all end
	            	// here, so a reply that is not JSON or lacks status also marks the message
	            	// FAIL.
	            	synchronized (message) {
                        message.status = EMMessage.Status.FAIL;
                        message.attributes.put("em_state", MSG_STATE_FAIL);
                    }
	            	if (callback != null) {
                       callback.onError(-998,e.getMessage());
                    }
	            }
	        }
	       
	    });

    }

    /**
     * Converts a Hashtable into a JSONObject key by key; null or empty input gives an empty
     * object, never null.
     */
    private static JSONObject map2json(Hashtable<String, Object>extAttrs){
        JSONObject jsonObject = new JSONObject();
        if(extAttrs == null || extAttrs.size() == 0){
            return jsonObject;
        }

        for(String key : extAttrs.keySet()){
            try {
                jsonObject.put(key,extAttrs.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

}
