/*
 * Wraps android.util.Log behind a constant isDebug switch. With it false, as here, every call
 * drops its message, so these helpers produce no log output.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.util.Log;

public class LoggerUtil {
	private static final boolean isDebug = false;
	
	public static void LogE(String tag, String message) {
		if (isDebug) {
			Log.e(tag, message);
		}
	}

	public static void LogW(String tag, String message) {
		if (isDebug) {
			Log.w(tag, message);
		}
	}

	public static void LogD(String tag, String message) {
		if (isDebug) {
			Log.d(tag, message);
		}
	}

	public static void LogI(String tag, String message) {
		if (isDebug) {
			Log.i(tag, message);
		}
	}
}
