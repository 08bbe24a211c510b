/*
 * Wraps android.util.Log with level prefixes. Debug output appears only when the native pub flag,
 * read once at class load, is false, so the native library must be loaded before first use.
 */
package com.melrilio.wbs;

import android.util.Log;

public class EasyLog {
	private static boolean sDebugLogMode = (TrHeroMain.nativeIsPub() == false);

	public static boolean isDebugLogMode() {
		logInfo("EasyLog","isDebugLogMode() called. return="+sDebugLogMode);
		return sDebugLogMode;
	}
	public static void logDebug(String tag, String msg) {
		if (sDebugLogMode) {
			Log.d(tag, "[EL::Dbg] " + msg);
		}
	}
	
	public static void logInfo(String tag, String msg) {
		Log.i(tag, "[EL::Inf] " + msg);
	}
	
	public static void logWarn(String tag, String msg) {
		Log.w(tag, "[EL::Wrn] " + msg);
	}
	
	public static void logError(String tag, String msg) {
		Log.e(tag, "[EL::Err] " + msg);
	}
}
