package com.easemob.chat;

import android.app.Application;
import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.http.HttpClient;
import com.easemob.chat.http.HttpRequestBuilder;
import com.easemob.chat.http.HttpResponse;
import com.easemob.util.EMLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * The SDK's set-up: app context, app key, servers, log and login modes.
 */
public class EMChat {
	private static final String TAG = "EMChat";
	private static final String VERSION = "1.0.3";
	private static EMChat instance = new EMChat();

	private Context appContext;
	private boolean autoLogin = true;
	private boolean appInited = false;
	private boolean initSingleProcess = false;

	public static EMChat getInstance() {
		return instance;
	}

	/**
	 * Keeps the context and opens the log file; with auto-login on and a last login saved, logs
	 * that user in again in the background. With init in a single process, only the app's main
	 * process inits.
	 */
	public void init(Context context) {
		if (initSingleProcess && !appInited && !context.getPackageName().equals(Application.getProcessName())) {
			EMLog.w(TAG, "init skipped outside the app's main process");
			return;
		}
		appContext = context.getApplicationContext();
		EMLog.setLogFile(new File(appContext.getFilesDir(), "easemob/easemob.log"));
		EMLog.d(TAG, "init with app key " + getAppkey());
		if (autoLogin && isLoggedIn() && !EMChatManager.getInstance().isConnected()) {
			EMSessionManager session = EMSessionManager.getInstance();
			EMChatManager.getInstance().login(session.getLastLoginUser(), session.getLastLoginPwd(), null);
		}
	}

	public Context getAppContext() {
		return appContext;
	}

	public void setDebugMode(boolean debugMode) {
		EMChatConfig.debugMode = debugMode;
		EMLog.debugMode = debugMode;
	}

	public void setLogMode(EMLog.ELogMode mode) {
		EMLog.logMode = mode;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	/** Marks this process as the app's main process. */
	public void setAppInited() {
		appInited = true;
	}

	public void setInitSingleProcess(boolean value) {
		initSingleProcess = value;
	}

	public void setAppkey(String appkey) {
		EMChatConfig.getInstance().APPKEY = appkey;
	}

	public String getAppkey() {
		return EMChatConfig.getInstance().APPKEY;
	}

	public void setServerAddress(String[] imServers, String[] restServers) {
		EMChatConfig.getInstance().imServers = imServers;
		EMChatConfig.getInstance().restServers = restServers;
	}

	public String getVersion() {
		return VERSION;
	}

	/**
	 * Logged in: a user is signed in now, or auto-login has a saved user and password to sign in
	 * with.
	 */
	public boolean isLoggedIn() {
		if (EMSessionManager.getInstance().currentUser != null) {
			return true;
		}
		if (appContext == null || !autoLogin) {
			return false;
		}
		EMSessionManager session = EMSessionManager.getInstance();
		return session.getLastLoginUser().length() > 0 && session.getLastLoginPwd().length() > 0;
	}

	/**
	 * Sends the log file to the REST server as the signed-in user.
	 */
	public void uploadLog(final EMCallBack callback) {
		new Thread() {
			@Override
			public void run() {
				String token = EMChatManager.getInstance().getAccessToken();
				File log = EMLog.getLogFile();
				if (token == null || EMSessionManager.getInstance().currentUser == null) {
					callback.onError(-1, "please login first");
					return;
				}
				try {
					String[] app = getAppkey().split("#");
					String url = EMChatConfig.getInstance().getRestServer() + "/" + app[0] + "/" + app[1] + "/users/"
							+ EMChatManager.getInstance().getCurrentUser() + "/logs";
					HttpRequestBuilder request = new HttpClient(appContext).post(url);
					request.header("Authorization", "Bearer " + token);
					request.content(readAll(log), "text/plain");
					HttpResponse response = request.execute();
					int status = response.getStatusCode();
					if (status >= 200 && status < 300) {
						callback.onSuccess();
					} else {
						callback.onError(status, "upload log failed, status " + status);
					}
				} catch (Exception e) {
					callback.onError(-1, "upload log failed: " + e.getMessage());
				}
			}
		}.start();
	}

	private static byte[] readAll(File file) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (file != null && file.exists()) {
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
		}
		return out.toByteArray();
	}
}
