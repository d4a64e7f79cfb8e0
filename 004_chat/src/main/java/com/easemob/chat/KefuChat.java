package com.easemob.chat;

import android.content.Context;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.util.EMLog;

/**
 * SDK入口类 负责SDK初始化、设置账号连接环境、设置调试日志开关等
 */
public class KefuChat {
	private static final String TAG = KefuChat.class.getSimpleName();

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and every caller
	 * shares the same kefuHost.
	 */
	private static KefuChat instance = new KefuChat();
	
	private static final String DEFAULT_KEFU_HOST = "http://kefu.easemob.com";

	/**
	 * Null until setKefuServerAddress or getKefuServerAddress assigns it.
	 */
	private String kefuHost;
	
	public static KefuChat getInstance() {
		return instance;
	}

	/**
	 * 设置调试开关，true为打开，false为关闭
	 * @param debugMode
	 */
	public void setDebugMode(boolean debugMode) {
		EMChat.getInstance().setDebugMode(debugMode);
	}

	/**
	 * 设置日志模式
	 */
	public void setLogMode(EMLog.ELogMode mode){
		EMChat.getInstance().setLogMode(mode);
	}
	
	/**
	 * 设置自动登录开关
	 * @param autoLogin true为自动登录
	 */
	public void setAutoLogin(boolean autoLogin){
		EMChat.getInstance().setAutoLogin(autoLogin);
	}

    /**
     * 表示application已经全部初始化完毕,此时所有资源都已经初始化完毕，可以开始加载UI
     */
	public void setAppInited(){
	    EMChat.getInstance().setAppInited();
	}

	/**
	 * 设置是否只在单一进程中初始化
	 * @param isInitSingle
	 */
	public void setInitSingleProcess(boolean isInitSingle){
		EMChat.getInstance().setInitSingleProcess(isInitSingle);
	}

	/**
	 * 上传集成情况日志
	 */
	public void uploadLog(EMCallBack callback){
	    EMChat.getInstance().uploadLog(callback);
    }

	/**
	 * 获取版本id
	 */
	public String getVersion() {
		return EMChat.getInstance().getVersion();
	}
	
	/**
	 * 获取app的context
	 */
	public Context getAppContext() {
		return EMChat.getInstance().getAppContext();
	}

	/**
	 * 设置appkey
	 */
	public void setAppkey(String appkey) {
		EMChat.getInstance().setAppkey(appkey);
	}

	/**
	 * 获取appkey
	 */
	public String getAppkey() {
		return EMChat.getInstance().getAppkey();
	}


	/**
	 * 判断是否可以自动登录
	 * 
	 * @return true表示当前登录用户已经登录过并且没有退出登录
	 */
	public boolean isLoggedIn() {
		return EMChat.getInstance().isLoggedIn();
	}
	
	/**
	 * 初始化 需要在Application的onCreate中调用， 并传入application的context
	 * 
	 * @param context
	 *            application的上下文
	 */
	public void init(Context context) {
		EMChat.getInstance().init(context);
		// 已登录时为上次登录的用户初始化并加载数据库
		if (!EMChat.getInstance().isLoggedIn()) {
            return;
        }
		String currentUser = EMSessionManager.getInstance().getLastLoginUser();
		// A null or empty last user skips database setup; initDB runs before loadDB so the data is
		// read from that user's database.
		if (currentUser != null && !currentUser.equals("")) {
            KefuChatManager.getInstance().initDB(currentUser);
            KefuChatManager.getInstance().loadDB();
        }
	}

	/**
	 * 设置使用环信IM服务器
	 * 
	 * @param imServers
	 *            传入你要指定的IM服务器地址
	 * @param restServers
	 *            传入你要指定的REST SERVER地址
	 */
	public void setServerAddress(String[] imServers, String[] restServers) {
	    EMChat.getInstance().setServerAddress(imServers, restServers);
	}
	
	/**
	 * 设置客服服务器
	 * 
	 * @param restServer
	 */
	public void setKefuServerAddress(String restServer) {
		if(!restServer.contains("http")){
			kefuHost = "http://" + restServer;
		}else{
			kefuHost = restServer;
		}
		EMLog.d(TAG, "set kefu host:" + kefuHost);
	}
	
	/**
	 * 获取客服服务器地址，未设置时返回默认地址
	 */
	public String getKefuServerAddress() {
		// Fills in the default on the first read while unset and stores it, so later calls return
		// the same value.
		if (TextUtils.isEmpty(kefuHost)) {
			kefuHost = DEFAULT_KEFU_HOST;
		}
		return kefuHost;
	}
}
