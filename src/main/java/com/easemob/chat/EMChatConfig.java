package com.easemob.chat;

import com.easemob.cloud.HttpClientConfig;

/**
 * The SDK's settings: app key, XMPP domain, and the IM and REST servers that setServerAddress
 * names.
 */
public class EMChatConfig {
	public static boolean debugMode = false;
	public static boolean debugTrafficMode = false;
	private static EMChatConfig instance = new EMChatConfig();

	public String APPKEY;
	String[] imServers;
	String[] restServers;

	public static EMChatConfig getInstance() {
		return instance;
	}

	public String getDomain() {
		return HttpClientConfig.getEaseMobUserServerDomainId();
	}

	/** The IM server's host; without one set, the domain itself. */
	String getIMServer() {
		return imServers != null && imServers.length > 0 ? imServers[0] : getDomain();
	}

	/** The REST server's base URL, or null when none is set. */
	String getRestServer() {
		return restServers != null && restServers.length > 0 ? restServers[0] : null;
	}
}
