/*
 * Sends and fetches customer-service chat messages over HTTP against the imgateway messages
 * endpoint on the kefu server address. receiveMessages does a GET on a new thread for each call
 * and passes the raw body or the status code to the callback. sendMessageByKefuRest posts one text
 * message as JSON on a shared pool, then writes the outcome into the message's status and em_state
 * attribute before calling back. Both split the app key at "#" for orgName and appName, use the
 * static timeouts, and read the body only for a 2xx status; callbacks run on the worker thread,
 * not the caller's.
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

class KefuHttpClient {

    private static final String TAG = "httpclient";
    /**
     * Values stored in a message's em_state attribute; this class writes only SUCCESS and FAIL,
     * never INPROGRESS.
     */
    public static final int MSG_STATE_INPROGRESS = 0;
    public static final int MSG_STATE_SUCCESS = 1;
    public static final int MSG_STATE_FAIL = 2;

    /**
     * Public and not final, so a change applies to every request whose client is built afterwards;
     * 20 * 1000 gives 20000 ms.
     */
    public static int DEFAULT_CONNECTION_TIMEOUT = 20 * 1000; // 默认连接超时时间
    public static int DEFAULT_READ_TIMEOUT = 20 * 1000; // 默认读取超时时间

    /**
     * Shared by all sends, so at most three posts run at once and further sends wait in the pool's
     * queue.
     */
    private static ExecutorService sendThreadPool = Executors.newFixedThreadPool(3);

    /**
     * Returns at once; the result arrives only through the callback, on the thread started below.
     */
    public static void receiveMessages(final String toUserName, final EMValueCallBack<String> callback) {
        final String kefuHost = KefuChat.getInstance().getKefuServerAddress();
        String appKey = KefuChat.getInstance().getAppkey();
        // An app key "org#app" gives orgName "org" and appName "app"; a key with no "#" throws at
        // index 1 here, on the caller's thread, before any thread starts or the callback is
        // called.
        String orgName = appKey.split("#")[0];
        String appName = appKey.split("#")[1];
        String visitorId = EMChatManager.getInstance().getCurrentUser();
        // toUserName fills easemobId and the current user fills visitorEasemobId, giving for host
        // "h" a URL like
        // "h/v1/imgateway/messages?orgName=org&appName=app&easemobId=..&visitorEasemobId=..".
        final String receiveRemoteUrl = String.format("%1$s/v1/imgateway/messages?orgName=%2$s&appName=%3$s&easemobId=%4$s&visitorEasemobId=%5$s", kefuHost, orgName, appName, toUserName, visitorId);
        Thread receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    HttpClient client = new HttpClient(KefuChat.getInstance().getAppContext());
                    // 设置连接超时时间已经读取超时时间

                    client.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                    client.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder builder = client.get(receiveRemoteUrl);
                    HttpResponse httpResponse = builder.execute();
                    int status_code = httpResponse.getStatusCode();
                    // Any code from 200 to 299 counts as success and the body is returned as text;
                    // any other, say 404, becomes the error code itself.
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer sb = new StringBuffer();
                        httpResponse.read(sb);
                        if (callback != null) {
                            callback.onSuccess(sb.toString());
                        }

                    } else {
                        if (callback != null) {
                            callback.onError(status_code, "statusCode is :" + status_code);
                        }
                    }
                } catch (Exception e) {

                    // Network failures and timeouts end here and reach the callback with code -1
                    // and the exception's message.
                    EMLog.d(TAG, "e: " + e.getMessage());
                    if (callback != null) {
                        callback.onError(-1, e.getMessage());
                    }
                }
            }
        });
        receiveThread.start();
    }


    public static void sendMessageByKefuRest(final EMMessage message, final EMValueCallBack<String> callback) {

        // Non-text bodies are rejected synchronously on the caller's thread with code -1; the
        // message status is left unchanged.
        if (!(message.getBody() instanceof TextMessageBody)) {

            if (callback != null) {
                callback.onError(-1, "only support text message");
            }

            return;
        }
        final TextMessageBody textMessageBody = (TextMessageBody) message.getBody();

        final String kefuHost = KefuChat.getInstance().getKefuServerAddress();
        final String sendRemoteUrl = String.format("%1$s/v1/imgateway/messages", kefuHost);

        EMLog.e(TAG, "sendMessageByKefuRest msgId:" + message.msgId);
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The key is split inside the worker, so a key with no "#" lands in the catch
                    // below and marks the message FAIL, unlike in receiveMessages.
                    String appKey = KefuChat.getInstance().getAppkey();
                    String orgName = appKey.split("#")[0];
                    String appName = appKey.split("#")[1];
                    // Builds {"from": current user, "to": recipient, "bodies": [{"type": "txt",
                    // "msg": text}], "originType": "app", "orgName", "appName", "ext": message
                    // attributes}.
                    JSONObject bodyJson = new JSONObject();
                    // The attributes are read when the task runs, not when sendMessageByKefuRest
                    // is called.
                    JSONObject extJson = new JSONObject(message.attributes);
                    bodyJson.put("from", EMChatManager.getInstance().getCurrentUser());
                    bodyJson.put("to", message.to.username);
                    JSONArray jsonMsgBodyArr = new JSONArray();
                    JSONObject jsonMsgBody = new JSONObject();
                    jsonMsgBody.put("type", "txt");
                    jsonMsgBody.put("msg", textMessageBody.getMessage());
                    jsonMsgBodyArr.put(jsonMsgBody);
                    bodyJson.put("bodies", jsonMsgBodyArr);
                    bodyJson.put("originType", "app");
                    bodyJson.put("orgName", orgName);
                    bodyJson.put("appName", appName);
                    bodyJson.put("ext", extJson);

                    HttpClient client = new HttpClient(KefuChat.getInstance().getAppContext());
                    // 设置连接超时时间已经读取超时时间

                    client.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                    client.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder builder = client.post(sendRemoteUrl);

                    builder.header("Content-Type", "application/json");
                    builder.content(bodyJson.toString().getBytes(), "application/json");

                    HttpResponse httpResponse = builder.execute();
                    int status_code = httpResponse.getStatusCode();
                    EMLog.d(TAG, "rest status_code:" + status_code);
                    if (status_code >= 200 && status_code < 300) {

                        StringBuffer sb = new StringBuffer();
                        httpResponse.read(sb);

                        String result = sb.toString();

                        // A body that is not JSON, or one with no "status" key, throws
                        // JSONException and is handled by the catch: status FAIL and code -998.
                        JSONObject jsonResult = new JSONObject(result);
                        if (jsonResult != null) {
                            // "OK" counts as success; "FAIL" is sorted further by text in the
                            // body; any other value counts as failure, with the raw body as the
                            // error message.
                            String statusParam = jsonResult.getString("status");
                            //该条消息已经发送成功
                            if (statusParam.equalsIgnoreCase("OK")) {
                                EMLog.d(TAG, "rest status_code :ok");
                                // em_state mirrors status using the MSG_STATE constants, so the
                                // state is also kept in the attributes, changed under the message
                                // lock as in the other branches.
                                synchronized (message) {
                                    message.status = EMMessage.Status.SUCCESS;
                                    message.attributes.put("em_state", MSG_STATE_SUCCESS);
                                }

                                if (callback != null) {
                                    callback.onSuccess(result);
                                }
                                return;
                            } else if (statusParam.equalsIgnoreCase("FAIL")) {
                                // Both checks match substrings anywhere in the whole response
                                // text, not a specific field.
                                if (result.contains("duplicated message") || result.contains("im_routeway_partner_002")) {
                                    //重复消息走成功的逻辑
                                    EMLog.d(TAG, "rest status_code: duplicated message");
                                    synchronized (message) {
                                        message.status = EMMessage.Status.SUCCESS;
                                        message.attributes.put("em_state", MSG_STATE_SUCCESS);
                                    }
                                    if (callback != null) {
                                        callback.onSuccess(result);
                                    }

                                    return;
                                } else if (result.contains("im_routeway_partner_001")) {
                                    synchronized (message) {
                                        message.status = EMMessage.Status.FAIL;
                                        message.attributes.put("em_state", MSG_STATE_FAIL);
                                    }

                                    if (callback != null) {
                                        callback.onError(-998, "Can NOT find channel");
                                    }

                                    return;
                                } else if (result.contains("im_routeway_partner_003")) {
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
                                synchronized (message) {
                                    message.status = EMMessage.Status.FAIL;
                                    message.attributes.put("em_state", MSG_STATE_FAIL);
                                }

                                if (callback != null) {
                                    callback.onError(-998, "" + result);
                                }
                                return;
                            }
                        }
                    }

                    // Reached only for a status outside 2xx, because every 2xx path above either
                    // returns or throws.
                    EMLog.d(TAG, "rest status_code: FAIL :" + status_code);
                    synchronized (message) {
                        message.status = EMMessage.Status.FAIL;
                        message.attributes.put("em_state", MSG_STATE_FAIL);
                    }

                    if (callback != null) {
                        callback.onError(-998, "statuscode is " + status_code);
                    }

                } catch (Exception e) {
                    // Any exception, including a failed request or a bad response, marks the
                    // message FAIL and reports -998.
                    e.printStackTrace();
                    EMLog.e(TAG, "rest status_code: FAIL :" + e.getMessage());
                    synchronized (message) {
                        message.status = EMMessage.Status.FAIL;
                        message.attributes.put("em_state", MSG_STATE_FAIL);
                    }

                    if (callback != null) {
                        callback.onError(-998, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * A null or empty table gives an empty object; a key whose put throws is skipped after
     * printing the trace, and the other keys are still copied.
     */
    private static JSONObject map2json(Hashtable<String, Object> extAttrs) {

        JSONObject jsonObject = new JSONObject();

        if (extAttrs == null || extAttrs.size() == 0) {
            return jsonObject;
        }

        for (String key : extAttrs.keySet()) {
            try {
                jsonObject.put(key, extAttrs.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return jsonObject;
    }
}
