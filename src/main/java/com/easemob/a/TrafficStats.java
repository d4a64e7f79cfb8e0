package com.easemob.a;

import com.easemob.util.EMLog;

/**
 * Debug traffic mode: logs the bytes this process has sent and received since monitoring began.
 */
public class TrafficStats {
	private static long startRx;
	private static long startTx;

	public static void startMonitoring() {
		int uid = android.os.Process.myUid();
		startRx = android.net.TrafficStats.getUidRxBytes(uid);
		startTx = android.net.TrafficStats.getUidTxBytes(uid);
		EMLog.d("TrafficStats", "start monitoring, rx:" + startRx + " tx:" + startTx);
	}
}
