// Stand-in for the Umeng push SDK (com.umeng.message): the click statistics, written to the log
// since there is no statistics server.
package com.umeng.message;

import android.content.Context;

import com.umeng.common.message.Log;
import com.umeng.message.entity.UMessage;

public class UTrack {
    private static UTrack instance;

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack();
        }
        return instance;
    }

    public void trackMsgClick(UMessage msg) {
        Log.d("UTrack", "message clicked: " + msg.title);
    }
}
