package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

/**
 * Stand-in for the push services (GCM, MiPush, Huawei), which are not rebuilt: it keeps the push
 * settings the SDK is given, and the device token is one that the signed-in user has while a push
 * service is set, unbound at logout.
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
