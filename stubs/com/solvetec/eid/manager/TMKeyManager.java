// Stand-in for the outside SIM-channel SDK that com.solvetec.eid.manager wraps (not served by any
// registry): a plain stand-in with only the members the project calls, opening the SIM's eID applet
// over OMAPI.
package com.solvetec.eid.manager;

import android.content.Context;

import com.solvetec.eid.bean.Result;
import com.solvetec.eid.callback.OpenChannelListener;
import com.solvetec.eid.constant.ChannelType;
import com.solvetec.eid.constant.ResultStateCode;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;

import java.io.IOException;
import java.util.ArrayList;

public class TMKeyManager {
    private static final TMKeyManager INSTANCE = new TMKeyManager();
    private static String errorInfo = "";
    private final OMAManager manager = new OMAManager();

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

    /**
     * Opens a logical channel to aid on a SIM reader over OMAPI and selects the applet, adding its
     * channel type to channels; with no SIM reader or no applet, channels stays empty. Reports the
     * end of the attempt with errorCode 2.
     */
    public void openChannel(Context context, String aid, ArrayList<ChannelType> channels, OpenChannelListener listener) {
        boolean open = manager.open(context, aid);
        if (open) {
            channels.add(ChannelType.OMA);
        } else {
            setErrorInfo(Thread.currentThread().getStackTrace(), "SIM卡中没有eID应用-->" + aid);
        }
        listener.onOpenChannelResult(open, 2, open ? "" : errorInfo);
    }

    /** Sends through the open channel; refused before it is open or outside the SDK's INS filter. */
    public Result sendApdu(ChannelType channelType, byte[] apdu) {
        try {
            return manager.sendDataApdu(ByteUtils.toHex(apdu));
        } catch (IOException e) {
            Result result = new Result();
            result.setFlag(false);
            result.setStateCode(ResultStateCode.STATE_FAIL_SEND_DATA);
            result.setMessage(ResultStateCode.getResult(ResultStateCode.STATE_FAIL_SEND_DATA));
            return result;
        }
    }

    /** The answer to the last successful SELECT of the applet, empty before any. */
    public byte[] getOpenChannelResponse(ChannelType channelType) {
        return ByteUtils.hexToBytes(SIMBaseManager.cardInfo);
    }

    /** Closes the channel, the session and the OMAPI service. */
    public void close() {
        manager.close();
    }
}
