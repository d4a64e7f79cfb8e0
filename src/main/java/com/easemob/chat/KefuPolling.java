/*
 * Polls the gateway every ten seconds for messages sent to the current user and stores new text
 * messages locally. startPolling queues a loop on a single-thread executor; each pass calls
 * KefuHttpClient.receiveMessages, whose callback parses the returned entities into received
 * EMMessage objects. A message is saved and published as a new-message event only when it carries
 * a weichat msgId that KefuDBManager has not stored yet. isCancel and the current token are shared
 * by startPolling, stopPolling and the running loop.
 */
package com.easemob.chat;

import android.text.TextUtils;
import android.util.Log;

import com.easemob.EMNotifierEvent;
import com.easemob.EMValueCallBack;
import com.easemob.util.EMLog;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class KefuPolling {

    private static final String TAG = "kefu service";
    /**
     * Seconds between passes; the sleep below waits 10 * 1000 = 10000 ms.
     */
    private static final int INTERVAL_SECOND = 10;
    private static ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();
    /**
     * Volatile so the loop thread sees stopPolling's write; startPolling sets it back to false, so
     * a later start polls again.
     */
    static volatile boolean isCancel = false;
    /**
     * The token of the loop that startPolling started last: an older loop ends at its next check.
     */
    private static volatile Object current;

    /**
     * Gives null when the weichat attribute is missing, its msgId is empty or the text "null", or
     * any lookup throws, such as a missing msgId key.
     */
    static String getEMMessageExtMsgId(EMMessage message) {
        try {
            JSONObject jsonExt = message.getJSONObjectAttribute("weichat");
            if (jsonExt == null) {
                return null;
            }

            String msgIdForAck = jsonExt.getString("msgId");
            if (TextUtils.isEmpty(msgIdForAck) || msgIdForAck.equals("null"))
                return null;
            return msgIdForAck;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 启动轮询线程
     */
    public static void startPolling(final String toUsername) {
        // A null or empty user name starts nothing and leaves the current token and isCancel
        // unchanged.
        if (TextUtils.isEmpty(toUsername)) {
            return;
        }
        EMLog.d(TAG, "startPolling");

        isCancel = false;
        final Object token = new Object();
        current = token;
        // The executor has one thread, so a second call queues its loop behind the running one.
        // The queued loop starts once the first loop, no longer current, ends after its sleep.
        singleThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Checked once per pass, after the sleep, so a stop or a newer start takes effect
                // at the next check.
                while (!isCancel && current == token) {
                    try {

                        // receiveMessages returns before the response arrives, so passes are
                        // spaced by the sleep alone, and a response slower than ten seconds can
                        // overlap the next request.
                        KefuHttpClient.receiveMessages(toUsername, new EMValueCallBack<String>() {
                            @Override
                            public void onSuccess(String value) {

                                EMLog.d("kefu receive", "message:" + value);

                                try {
                                    JSONObject jsonValue = new JSONObject(value);
                                    // A missing status defaults to "" and, like any value other
                                    // than "OK", makes the whole response ignored.
                                    String status = jsonValue.optString("status", "");
                                    if (!status.equalsIgnoreCase("OK")) {
                                        return;
                                    }

                                    JSONArray jsonEntities = jsonValue.getJSONArray("entities");

                                    if (jsonEntities == null || jsonEntities.length() == 0) {
                                        return;
                                    }

                                    // One try wraps the whole loop, so a JSONException on any
                                    // entity, such as a missing "ext", drops that entity and all
                                    // after it.
                                    for (int k = 0; k < jsonEntities.length(); k++) {

                                        JSONObject jsonEntityOne = jsonEntities.getJSONObject(k);
                                        JSONArray jsonMsgBodys = jsonEntityOne.getJSONArray("bodies");
                                        JSONObject jsonExt = jsonEntityOne.getJSONObject("ext");
                                        String fromParam = jsonEntityOne.getString("from");
                                        String toParam = jsonEntityOne.getString("to");
                                        JSONObject jsonMsgBody = null;
                                        // Only the first body of each entity is read; types other
                                        // than "txt" are skipped.
                                        jsonMsgBody = jsonMsgBodys.getJSONObject(0);
                                        String type = jsonMsgBody.getString("type");

                                        if (type.equalsIgnoreCase("txt")) {

                                            String txtMsg = jsonMsgBody.getString("msg");
                                            // Entities addressed to another user are skipped.
                                            if (toParam.equals(EMChatManager.getInstance().getCurrentUser())) {

                                                EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
                                                TextMessageBody body = new TextMessageBody(txtMsg);
                                                message.setFrom(fromParam);
                                                message.addBody(body);
                                                // The ext object becomes the attributes so the
                                                // weichat msgId can be read back, and that id
                                                // (possibly null) becomes the message id.
                                                message.attributes = KefuPolling.json2Map(jsonExt);
                                                String extMsgId = getEMMessageExtMsgId(message);
                                                message.setMsgId(extMsgId);
                                                message.status = EMMessage.Status.SUCCESS;

                                                Log.e("###", "extMsgId:" + extMsgId);
                                                // Messages with no weichat msgId are never saved,
                                                // since the duplicate check needs that id.
                                                if (extMsgId != null) {

                                                    // The same message returned on repeated polls is
                                                    // saved and published once, as later passes find its
                                                    // id already stored.
                                                    boolean isExist = KefuDBManager.getInstance().isMessageExistedByExtMsgId(extMsgId);

                                                    Log.e("###", "isExist:" + isExist);

                                                    if (!isExist) {

                                                        KefuConversationManager.getInstance().saveMessage(message);
                                                        KefuChatManager.getInstance().publishEvent(EMNotifierEvent.Event.EventNewMessage, message);
                                                    }
                                                }

                                            }

                                        }

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onError(int error, String errorMsg) {
                                // Errors are only logged; the loop carries on with its next pass.
                                EMLog.e(TAG, "" + errorMsg);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        EMLog.d(TAG, "" + e.getMessage());
                    }
                    try {
                        // An interrupt is swallowed here and the loop continues; only isCancel
                        // or a newer loop stops it.
                        Thread.sleep(INTERVAL_SECOND * 1000);

                        EMLog.d(TAG, "ping...");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static void stopPolling() {
        EMLog.d(TAG, "stopPolling");
        // Only sets the flag; the running loop exits at its next check, which can be up to ten
        // seconds later, after the current sleep.
        isCancel = true;
    }


    /**
     * Copies top-level keys only; nested objects and arrays stay as JSON values in the table.
     * Returns null if reading a key throws JSONException.
     */
    static Hashtable<String, Object> json2Map(JSONObject jsonObj) {

        try {
            Iterator<String> keyIter = jsonObj.keys();
            Hashtable<String, Object> valueMap = new Hashtable<String, Object>();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                Object value = jsonObj.get(key);
                valueMap.put(key, value);
            }
            return valueMap;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

}
