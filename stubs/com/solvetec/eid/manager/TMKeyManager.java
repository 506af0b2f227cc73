// Stand-in for the outside SIM-channel SDK that com.solvetec.eid.manager wraps (not served by any
// registry): a plain stand-in with only the members the project calls, answering as a phone whose
// SIM card holds no eID applet.
package com.solvetec.eid.manager;

import android.content.Context;

import com.solvetec.eid.bean.Result;
import com.solvetec.eid.callback.OpenChannelListener;
import com.solvetec.eid.constant.ChannelType;
import com.solvetec.eid.constant.ResultStateCode;

import java.util.ArrayList;

public class TMKeyManager {
    private static final TMKeyManager INSTANCE = new TMKeyManager();
    private static String errorInfo = "";

    public static TMKeyManager getInstance() {
        return INSTANCE;
    }

    /** Records msg under the method that called Thread.getStackTrace(). */
    public static void setErrorInfo(StackTraceElement[] stackTrace, String msg) {
        errorInfo = (stackTrace.length > 1) ? stackTrace[1].getMethodName() + ": " + msg : msg;
    }

    public static String getErrorInfo() {
        return errorInfo;
    }

    /** The SIM holds no eID applet: no channel is opened and channels stays empty. */
    public void openChannel(Context context, String aid, ArrayList<ChannelType> channels, OpenChannelListener listener) {
        setErrorInfo(Thread.currentThread().getStackTrace(), "SIM卡中没有eID应用-->" + aid);
        listener.onOpenChannelResult(false, 2, errorInfo);
    }

    public Result sendApdu(ChannelType channelType, byte[] apdu) {
        setErrorInfo(Thread.currentThread().getStackTrace(), "通道未成功打开");
        Result result = new Result();
        result.setFlag(false);
        result.setStateCode(ResultStateCode.STATE_FAIL_OPEN_CHANNEL);
        result.setMessage(ResultStateCode.getResult(ResultStateCode.STATE_FAIL_OPEN_CHANNEL));
        return result;
    }

    public byte[] getOpenChannelResponse(ChannelType channelType) {
        return new byte[0];
    }

    public void close() {
    }
}
