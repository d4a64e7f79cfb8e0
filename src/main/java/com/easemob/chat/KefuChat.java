/*
 * Singleton facade over EMChat for a customer-service chat client: most methods forward straight
 * to EMChat.getInstance(), while this class keeps its own kefu server host, tenant id and two
 * display flags. init starts EMChat and, if a session is already logged in, has KefuChatManager
 * open and load the last user's database. initWithOptions runs init first and then copies values
 * from an Options builder. The kefu host is normalized when set and falls back to a default when
 * read.
 */
package com.easemob.chat;

import android.content.Context;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.util.EMLog;

public class KefuChat {

    private static final String TAG = KefuChat.class.getSimpleName();
    private static final String DEFAULT_KEFU_HOST = "https://kefu.easemob.com";

    /**
     * Created eagerly when the class loads, so getInstance returns this same object on every call.
     */
    private static KefuChat instance = new KefuChat();

    private String kefuHost;
    private long tenantId;

    /**
     * Package-private flags that only initWithOptions sets, from Options; both stay false
     * otherwise.
     */
    boolean isShowAgentInputState;
    boolean isShowVisitorWaitCount;

    public static KefuChat getInstance() {
        return instance;
    }

    /**
     * # SDK设置
     */

    /**
     * debugMode flag. if setDebugMode it will print more debug log
     */
    public void setDebugMode(boolean debugMode) {
        EMChat.getInstance().setDebugMode(debugMode);
    }

    /**
     * 设置log模式
     */
    public void setLogMode(EMLog.ELogMode mode) {
        EMChat.getInstance().setLogMode(mode);
    }

    /**
     * 此属性表示是否自动登录
     */
    public void setAutoLogin(boolean autoLogin) {
        EMChat.getInstance().setAutoLogin(autoLogin);
    }

    /**
     * 设置自己是app主进程
     */
    public void setAppInited() {
        EMChat.getInstance().setAppInited();
    }

    /**
     * 设置init是否在单一进程中
     */
    public void setInitSingleProcess(boolean value) {
        EMChat.getInstance().setInitSingleProcess(value);
    }

    /**
     * change tenant id
     */
    public void changeTenantId(long tenantId) {
        // initWithOptions with non-null options also overwrites this field, so whichever of the
        // two runs last wins.
        this.tenantId = tenantId;
    }

    public long getTenantId() {
        return tenantId;
    }

    /**
     * 上传log文件至服务器
     */
    public void uploadLog(final EMCallBack listener) {
        EMChat.getInstance().uploadLog(listener);
    }

    /**
     * 获取本版本sdk版本号
     */
    public String getVersion() {
        return "1.0.3";
    }

    /**
     * 获取context
     */
    public Context getAppContext() {
        return EMChat.getInstance().getAppContext();
    }

    /**
     * 设置Appkey
     */
    public void setAppkey(String appkey) {
        EMChat.getInstance().setAppkey(appkey);
    }

    public String getAppkey() {
        return EMChat.getInstance().getAppkey();
    }

    /**
     * 判断SDK是否已登录
     */
    public boolean isLoggedIn() {
        return EMChat.getInstance().isLoggedIn();
    }

    /**
     * init EM and, if already logged in, load the last login user's database
     *
     * @param appContext application context
     */
    public void init(Context appContext) {
        EMChat.getInstance().init(appContext);
        if (EMChat.getInstance().isLoggedIn()) {
            String currentUserName = EMSessionManager.getInstance().getLastLoginUser();
            // A null or empty last-user name skips the database step; initDB must run before
            // loadDB for the same user.
            if (currentUserName != null && !currentUserName.equals("")) {
                KefuChatManager.getInstance().initDB(currentUserName);
                KefuChatManager.getInstance().loadDB();
            }
        }
    }

    public void initWithOptions(Context appContext, Options options) {
        init(appContext);
        // With null options, init has still run and the flags and tenant id keep their earlier
        // values.
        if (options == null) {
            return;
        }
        isShowAgentInputState = options.showAgentInputState;
        isShowVisitorWaitCount = options.showVisitorWaitCount;
        // Copied even if setTenantId was never called, so an Options without it writes 0 over an
        // earlier changeTenantId value.
        tenantId = options.tenantId;
    }


    /**
     * Set Environment
     */

    /**
     * set Server address.
     *
     * @param imServers   im server addresses
     * @param restServers rest server addresses
     */
    public void setServerAddress(String[] imServers, String[] restServers) {
        EMChat.getInstance().setServerAddress(imServers, restServers);
    }

    /**
     * 设置Kefu服务器地址
     */
    public void setKefuServerAddress(String ipAddress) {
        if (!ipAddress.contains("http")) {
            kefuHost = "http://" + ipAddress;
        } else {
            kefuHost = ipAddress;
        }
        EMLog.d(TAG, "set kefu host:" + kefuHost);
    }

    public String getKefuServerAddress() {
        // Until setKefuServerAddress runs, the first read stores DEFAULT_KEFU_HOST, so later reads
        // return it too.
        if (TextUtils.isEmpty(kefuHost)) {
            kefuHost = DEFAULT_KEFU_HOST;
        }
        return kefuHost;
    }

    /**
     * Chainable builder: each method changes this object and returns it, and the two flags can
     * only be switched on.
     */
    public static class Options {

        private boolean showAgentInputState;

        private boolean showVisitorWaitCount;

        private long tenantId;

        public Options showAgentInputState() {
            showAgentInputState = true;
            return this;
        }

        public Options setTenantId(long tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Options showVisitorWaitCount() {
            showVisitorWaitCount = true;
            return this;
        }
    }

}
