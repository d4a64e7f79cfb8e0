/*
 * Tests that KefuChat keeps the settings an app makes and uses them. It covers the server address,
 * the options given at init, the appkey, app context, version and current user, and a gateway
 * receive call made with them. It also covers how init options reset the tenant id, and how debug
 * and log modes decide which lines reach the log file. Both tests change settings held on the
 * KefuChat singleton, so tearDown turns debug mode off, restores console-and-file logging and logs
 * out.
 */
package com.easemob.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.easemob.util.EMLog;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings an app makes, and the servers they name. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	@After
	public void tearDown() {
		KefuChat.getInstance().setDebugMode(false);
		KefuChat.getInstance().setLogMode(EMLog.ELogMode.KLogConsoleFile);
		KefuChatManager.getInstance().logout();
	}

	@Test
	public void settingsReachTheirServers() throws Exception {
		KefuChat.getInstance().setKefuServerAddress("127.0.0.1:" + System.getProperty("kefu.port", "8089"));
		assertEquals(TestSupport.KEFU, KefuChat.getInstance().getKefuServerAddress());
		KefuChat.getInstance().setDebugMode(true); // Smack's debugger must not stop the login
		// Tenant 42 and the visitor wait count are turned on through chained Options calls; agent
		// input state stays false because it was not asked for.
		String user = TestSupport.login("setup", new KefuChat.Options().setTenantId(42).showVisitorWaitCount());
		assertEquals(42, KefuChat.getInstance().getTenantId());
		assertTrue(KefuChat.getInstance().isShowVisitorWaitCount);
		assertFalse(KefuChat.getInstance().isShowAgentInputState);
		assertEquals("org#app", KefuChat.getInstance().getAppkey());
		assertEquals(RuntimeEnvironment.getApplication(), KefuChat.getInstance().getAppContext());
		assertEquals("1.0.3", KefuChat.getInstance().getVersion());
		assertEquals(user, KefuChatManager.getInstance().getCurrentUser());

		TestSupport.Result gateway = new TestSupport.Result();
		KefuHttpClient.receiveMessages(TestSupport.SERVICE, gateway);
		// receiveMessages answers through the value callback, so a working gateway yields "ok "
		// followed by its JSON with status OK.
		assertTrue(gateway.take().startsWith("ok {\"status\":\"OK\""));
	}

	@Test
	public void optionsAndLogModes() throws Exception {
		// Null options leave the tenant id set by changeTenantId at 5, while a fresh Options
		// resets it to 0.
		KefuChat.getInstance().changeTenantId(5);
		KefuChat.getInstance().initWithOptions(RuntimeEnvironment.getApplication(), null);
		assertEquals(5, KefuChat.getInstance().getTenantId());
		KefuChat.getInstance().initWithOptions(RuntimeEnvironment.getApplication(), new KefuChat.Options());
		assertEquals(0, KefuChat.getInstance().getTenantId());

		// The file is deleted first so that only lines written in this test are read back.
		File log = EMLog.getLogFile();
		log.delete();
		// With debug mode off, d() lines stay out of the file; after setDebugMode(true) they are
		// written, and KLogConsoleOnly keeps even e() lines out.
		EMLog.d("setup", "quiet debug line");
		KefuChat.getInstance().setDebugMode(true);
		EMLog.d("setup", "loud debug line");
		KefuChat.getInstance().setLogMode(EMLog.ELogMode.KLogConsoleOnly);
		EMLog.e("setup", "console only line");
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text.contains("loud debug line"));
		assertFalse(text.contains("quiet debug line") || text.contains("console only line"));
	}
}
