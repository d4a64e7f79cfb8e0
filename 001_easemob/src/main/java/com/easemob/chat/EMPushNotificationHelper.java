package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

/**
 * Push settings the SDK keeps for the push services. The services themselves (GCM, MiPush,
 * Huawei) are not here: the device token is a plain stand-in that is bound while a push service
 * is set and unbound at logout.
 */
class EMPushNotificationHelper {
	private static EMPushNotificationHelper instance = new EMPushNotificationHelper();

	String gcmProjectNumber;
	String mipushAppId;
	String mipushAppKey;
	String huaweiAppId;
	String deviceToken;

	static EMPushNotificationHelper getInstance() {
		return instance;
	}

	/**
	 * Unbinds the device token when asked; without a REST server to tell, that fails.
	 */
	void onDestroy(boolean unbindDeviceToken) throws EaseMobException {
		if (unbindDeviceToken && deviceToken != null) {
			if (EMChatConfig.getInstance().getRestServer() == null) {
				throw new EaseMobException("no server to unbind the device token");
			}
			deviceToken = null;
		}
	}
}
