/*
 * Sends SDK debug messages to Android's Log at debug level under a configurable tag, and prints
 * nothing until a caller enables it. The flag and the tag are static, so one setting applies to
 * every caller in the process.
 */
package cn.telvotec.mobile.opensdk.core.common;

import android.util.Log;

public class DebugLog {
    private static final String CLASS_TAG = "cn.telvotec.mobile.opensdk.core.common.b";
    private static boolean debugEnabled;
    private static String tag = CLASS_TAG;

    public static void debug(String message) {
        if (debugEnabled)
            Log.d(tag, message);
    }

    public static void debugHexValue(String message, long value) {
        if (debugEnabled)
            Log.d(tag, message + ", ret = " +
                    Long.toHexString(value));
    }

    public static void debugBytes(String message, byte[] bytes) {
        if (debugEnabled)
            Log.d(tag, message + " : " + ByteUtils.toHex(bytes));
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void configure(boolean enabled, String newTag) {
        debugEnabled = enabled;
        // A new tag is taken only when enabling; disabling keeps the previous tag.
        if (debugEnabled) {
            tag = newTag;
        } else {
            setDebugEnabled(false);
        }
    }
}
