package com.easemob.chat;

import com.easemob.EMCallBack;

import java.util.UUID;

class EMMessageUtils {
	/**
	 * A message that cannot be sent: no receiver, no body, or an empty text; in Kefu also a group
	 * or chat-room message.
	 */
	static final int ERROR_INVALID_MESSAGE = -1008;

	static String getUniqueMessageId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Returns 0 for a message that can be sent, else the error code.
	 */
	static int checkMessageError(EMMessage message) {
		if (message.to == null || message.to.username == null || message.getBody() == null) {
			return ERROR_INVALID_MESSAGE;
		}
		if (message.getBody() instanceof TextMessageBody
				&& ((TextMessageBody) message.getBody()).getMessage() == null) {
			return ERROR_INVALID_MESSAGE;
		}
		return 0;
	}

	/**
	 * Calls back on another thread, so the caller's send returns first.
	 */
	static void asyncCallback(final EMCallBack callback, final int code, final String error) {
		new Thread() {
			@Override
			public void run() {
				callback.onError(code, error);
			}
		}.start();
	}
}
