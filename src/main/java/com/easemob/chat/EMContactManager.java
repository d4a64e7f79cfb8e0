package com.easemob.chat;

/**
 * Maps SDK user names to XMPP ids: user U of app key K is K_U@domain.
 */
public class EMContactManager {
	public static String getEidFromUserName(String username) {
		return EMChatConfig.getInstance().APPKEY + "_" + username + "@" + EMChatConfig.getInstance().getDomain();
	}

	/** The user name of a bare or full XMPP id: the local part less the app key prefix. */
	public static String getUserNameFromEid(String eid) {
		String local = eid.contains("@") ? eid.substring(0, eid.indexOf('@')) : eid;
		String prefix = EMChatConfig.getInstance().APPKEY + "_";
		return local.startsWith(prefix) ? local.substring(prefix.length()) : local;
	}
}
