/*
 * Converts an EMMessage to and from the message JSON described below. getJSONMsg writes a single
 * body whose "type" is chosen by the body's class. getMsgFromJson rebuilds a message from the
 * first body's "type" and works out the direction by comparing the sender with the current user.
 * Both methods log any exception and return null.
 */
package com.easemob.chat;

import com.easemob.util.EMLog;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The message JSON that goes over IM and into the database:
 * {"msg_id", "from", "to", "bodies":[{"type":"txt","msg"} | {"type":"cmd","action"} |
 * {"type":"file","filename","url"}], "ext":{...}}.
 */
public class MessageEncoder {
	private static final String TAG = "encoder";

	/**
	 * @param withLocalData also writes what only this device knows (a file body's local path), as
	 *            the database keeps it
	 */
	public static String getJSONMsg(EMMessage message, boolean withLocalData) {
		try {
			JSONObject json = new JSONObject();
			json.put("msg_id", message.getMsgId());
			json.put("from", message.getFrom());
			json.put("to", message.getTo());
			JSONObject body = new JSONObject();
			// A body of any other class leaves the body object empty, with no "type";
			// getMsgFromJson then fails on getString("type") and returns null.
			if (message.getBody() instanceof TextMessageBody) {
				body.put("type", "txt");
				body.put("msg", ((TextMessageBody) message.getBody()).getMessage());
			} else if (message.getBody() instanceof EMCmdMessageBody) {
				body.put("type", "cmd");
				body.put("action", ((EMCmdMessageBody) message.getBody()).action);
			} else if (message.getBody() instanceof FileMessageBody) {
				FileMessageBody file = (FileMessageBody) message.getBody();
				body.put("type", "file");
				body.put("filename", file.fileName);
				body.put("url", file.remoteUrl);
				if (withLocalData) {
					body.put("localurl", file.localUrl);
				}
			}
			json.put("bodies", new JSONArray().put(body));
			json.put("ext", new JSONObject(message.attributes));
			return json.toString();
		} catch (Exception e) {
			EMLog.e(TAG, "encode message: " + e);
			return null;
		}
	}

	/**
	 * Returns null for a text that is no message JSON.
	 */
	public static EMMessage getMsgFromJson(String text) {
		try {
			JSONObject json = new JSONObject(text);
			// Only the first body is read; a missing "bodies" or an empty array throws, and null
			// is returned.
			JSONObject body = json.getJSONArray("bodies").getJSONObject(0);
			String type = body.getString("type");
			EMMessage message;
			if (type.equals("cmd")) {
				message = new EMMessage(EMMessage.Type.CMD);
				message.addBody(new EMCmdMessageBody(body.optString("action")));
			} else if (type.equals("file")) {
				message = new EMMessage(EMMessage.Type.FILE);
				FileMessageBody file = new FileMessageBody(body.optString("filename"), body.optString("url"));
				// The null default keeps an absent localurl null rather than "".
				file.localUrl = body.optString("localurl", null);
				message.addBody(file);
			} else {
				message = new EMMessage(EMMessage.Type.TXT);
				message.addBody(new TextMessageBody(body.optString("msg")));
			}
			// The null defaults keep absent id, from and to fields null instead of "".
			message.setMsgId(json.optString("msg_id", null));
			message.setFrom(json.optString("from", null));
			message.setTo(json.optString("to", null));
			// Direction is not stored in the JSON but worked out here: a sender equal to the
			// current user gives SEND, and anything else, including no sender, gives RECEIVE.
			message.direct = message.getFrom() != null
					&& message.getFrom().equals(EMChatManager.getInstance().getCurrentUser())
							? EMMessage.Direct.SEND : EMMessage.Direct.RECEIVE;
			JSONObject ext = json.optJSONObject("ext");
			if (ext != null) {
				Iterator<String> keys = ext.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Values are copied as org.json gives them, so a nested object stays a
					// JSONObject.
					message.attributes.put(key, ext.get(key));
				}
			}
			return message;
		} catch (Exception e) {
			EMLog.e(TAG, "decode message: " + e);
			return null;
		}
	}
}
