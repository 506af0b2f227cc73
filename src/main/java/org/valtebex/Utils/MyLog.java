/*
 * Routes log calls to android.util.Log under one fixed tag and prefixes each message with the
 * caller's tag. d, v and i are silenced when flag is false, while e and w always write.
 */
package org.valtebex.Utils;

import android.util.Log;

public class MyLog {
    /**
     * Gates only the d, v and i methods.
     */
    private static boolean flag = true;
    private static String Tag = "ceshi";

    public static void d(String tag, String msg) {
        if (flag) {
            Log.d(Tag, tag + ":" + msg);
        }
    }

    public static void v(String tag, String msg) {
        if (flag) {
            Log.v(Tag, tag + ":" + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (flag) {
            Log.i(Tag, tag + ":" + msg);
        }
    }

    public static void e(String tag, String msg) {
        // e and w skip the flag check, so they write even when flag is false.
        Log.e(Tag, tag + ":" + msg);
    }

    public static void w(String tag, String msg) {
        Log.w(Tag, tag + ":" + msg);
    }
}
