/*
 * Writes log lines to Android logcat and appends them, with a timestamp, to a file. d logs only in
 * debug mode, while w and e always log. logMode chooses console, file or both, and the file part
 * is skipped until setLogFile sets a file.
 */
package com.easemob.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: debug lines only in debug mode; every line to logcat and/or the log file, as the
 * log mode says. The file is the one uploadLog sends.
 */
public class EMLog {
	public enum ELogMode {
		KLogConsoleOnly, KLogFileOnly, KLogConsoleFile
	}

	public static boolean debugMode = false;
	public static ELogMode logMode = ELogMode.KLogConsoleFile;
	private static File logFile;

	public static void setLogFile(File file) {
		logFile = file;
	}

	public static File getLogFile() {
		return logFile;
	}

	public static void d(String tag, String msg) {
		if (debugMode) {
			log(Log.DEBUG, tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		log(Log.WARN, tag, msg);
	}

	public static void w(String tag, String msg, Throwable e) {
		log(Log.WARN, tag, msg + ": " + e);
	}

	public static void e(String tag, String msg) {
		log(Log.ERROR, tag, msg);
	}

	private static void log(int priority, String tag, String msg) {
		if (logMode != ELogMode.KLogFileOnly) {
			// String.valueOf turns a null message into "null" before it reaches logcat.
			Log.println(priority, tag, String.valueOf(msg));
		}
		if (logMode != ELogMode.KLogConsoleOnly && logFile != null) {
			// Locking on the class keeps lines from different threads from mixing in the file.
			synchronized (EMLog.class) {
				try {
					logFile.getParentFile().mkdirs();
					// The file is opened in append mode and closed after each line, so nothing
					// stays open between calls.
					FileWriter writer = new FileWriter(logFile, true);
					// For example, a line reads as "MM-dd HH:mm:ss.SSS encoder: decode message:
					// ...".
					writer.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " "
							+ tag + ": " + msg + "\n");
					writer.close();
				} catch (IOException e) {
					// A failed file write goes only to logcat and is not thrown to the caller.
					Log.e("EMLog", "cannot write log file: " + e);
				}
			}
		}
	}
}
