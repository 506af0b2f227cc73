package cn.telvotec.apdu;

import android.util.Log;

public class DebugLog {
	/**
	 * Starts false and nothing here sets it true, so the log methods print nothing.
	 */
	private static boolean enabled = false;
	private static String TAG = "cn.telvotec.a.b.c";

	/**
	 * <p>
	 * Comments: log debug information.
	 * </p>
	 * 
	 * @param debugInfo
	 */
	public static void log(String debugInfo) {
		if (enabled) {
			Log.d(TAG, debugInfo);
		}
	}

	/**
	 * <p>
	 * Comments: log debug information.
	 * </p>
	 * 
	 * @param debugInfo
	 * @param number
	 */
	public static void logLong(String debugInfo, long number) {
		if (enabled) {
			// Printed in hex without a prefix, so 255 gives "ff".
			Log.d(TAG, debugInfo + ", ret = " + Long.toHexString(number));
		}
	}

	/**
	 * <p>
	 * Comments: log debug information.
	 * </p>
	 * 
	 * @param debugInfo
	 * @param data
	 */
	public static void logBytes(String debugInfo, byte[] data) {
		if (enabled) {
			Log.d(TAG, debugInfo + " : " + ByteUtils.toHex(data));
		}
	}

	/**
	 * <p>
	 * Comments: Turns debug logging off; the argument is not used.
	 * </p>
	 * 
	 * @param enable
	 */
	public static void disable(boolean enable) {
		DebugLog.enabled = false;
	}
}
