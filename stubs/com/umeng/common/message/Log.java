// Stand-in for the Umeng push SDK's logger (com.umeng.common.message): writes to Android's log.
package com.umeng.common.message;

public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
