package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

/**
 * Push settings the SDK keeps for the push services. The services themselves (GCM, MiPush,
 * Huawei) are not here: the device token is a plain stand-in that the signed-in user has while a
 * push service is set, unbound at logout.
 */
class EMPushNotificationHelper {
	private static EMPushNotificationHelper instance = new EMPushNotificationHelper();

	String gcmProjectNumber;
	String mipushAppId;
	String mipushAppKey;
	String huaweiAppId;

	static EMPushNotificationHelper getInstance() {
		return instance;
	}

	/**
	 * Unbinds the device token when asked; with a push service set and no user signed in, there
	 * is no user to unbind it from, and that fails.
	 */
	void onDestroy(boolean unbindDeviceToken) throws EaseMobException {
		boolean pushSet = gcmProjectNumber != null || mipushAppId != null || huaweiAppId != null;
		if (unbindDeviceToken && pushSet && EMSessionManager.getInstance().currentUser == null) {
			throw new EaseMobException("no signed-in user to unbind the device token from");
		}
	}
}
