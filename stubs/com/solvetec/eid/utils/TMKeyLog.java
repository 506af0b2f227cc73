// Stand-in for the outside SIM-channel SDK that com.solvetec.eid.manager wraps (not served by any
// registry): a plain stand-in with only the members the project calls, opening the SIM's eID applet
// over OMAPI.
package com.solvetec.eid.utils;

import android.util.Log;

public class TMKeyLog {
    private static int outputLogLevel = 0;

    /** 0 turns logging off, any other level turns it on. */
    public static void setOutputLogLevel(int level) {
        outputLogLevel = level;
    }

    public static void d(String tag, String msg) {
        if (outputLogLevel > 0) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (outputLogLevel > 0) {
            Log.e(tag, msg);
        }
    }
}
