/*
 * Keeps the signed-in user in a public field and the last login name and password in private
 * preferences. Both are read back as an empty string when never saved. getConnection hands out the
 * IM connection only while it is connected.
 */
package com.easemob.chat;

import android.content.Context;
import android.content.SharedPreferences;

import com.easemob.chat.core.XmppConnectionManager;
import com.easemob.exceptions.EMServiceNotReadyException;

import org.jivesoftware.smack.XMPPConnection;

/**
 * The signed-in user and the last login, kept in the app's preferences for auto-login.
 */
public class EMSessionManager {
	private static final String PREFS = "easemob.chat.session";
	private static final String KEY_USER = "easemob.chat.loginuser";
	private static final String KEY_PWD = "easemob.chat.loginpwd";
	private static EMSessionManager instance = new EMSessionManager();

	public EMContact currentUser;

	public static EMSessionManager getInstance() {
		return instance;
	}

	private SharedPreferences prefs() {
		return EMChat.getInstance().getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public String getLastLoginUser() {
		return prefs().getString(KEY_USER, "");
	}

	String getLastLoginPwd() {
		return prefs().getString(KEY_PWD, "");
	}

	void setLastLogin(String user, String pwd) {
		// commit writes synchronously, and both keys go in one edit, so user and password are
		// saved together.
		prefs().edit().putString(KEY_USER, user).putString(KEY_PWD, pwd).commit();
	}

	/** The SDK's connection while it is up. */
	public XMPPConnection getConnection() throws EMServiceNotReadyException {
		XmppConnectionManager manager = XmppConnectionManager.getInstance();
		// A missing manager and a dropped connection both surface as EMServiceNotReadyException.
		if (manager == null || !manager.isConnected()) {
			throw new EMServiceNotReadyException("connection is not ready");
		}
		return manager.getConnection();
	}
}
