/*
 * Static helpers around the channel manager. One checks the device manufacturer against a fixed
 * name, one releases a manager, and one asks a manager for its channel list under a selection
 * policy. That last one reports availability as a boolean and passes any manager error text back
 * through a StringResult out-parameter.
 */
package cn.telvotec.mobile.opensdk.core.channel;

import android.os.Build;

import cn.telvotec.mobile.opensdk.core.common.DebugLog;
import cn.telvotec.mobile.opensdk.core.solsalia.SolsaLiaManager;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannelList;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDResultCode;

import org.solsalia.sdk.defines.SolsaLiaChannelSelectPolicy;

public class ChannelUtils {

    public static boolean isHuaweiDevice() {
        String manu = Build.MANUFACTURER;
        DebugLog.debug("isHuaweiPhone manufacturer = \"" + manu + "\"");

        // Spaces are removed before the case-insensitive comparison, so a manufacturer string with
        // inner or trailing spaces still matches.
        String manuTrim = manu.replaceAll(" ", "");
        DebugLog.debug("isHuaweiPhone manufacturer[trim] = \"" + manuTrim + "\"");

        return ("huawei".equalsIgnoreCase(manuTrim));
    }

    public static void releaseChannel(SolsaLiaManager mManager) {
        mManager.release();
    }

    public static boolean isLocalChannelAvailable(SolsaLiaChannelSelectPolicy policy, SolsaLiaManager mManager, StringResult ret) {
        TeIDChannelList teIDChannelList = new TeIDChannelList();
        int mResult = mManager.getChannelList(policy, teIDChannelList);
        // Any code other than RC_00 counts as failure and copies the manager's error text into
        // ret. Success clears ret to an empty string and then reports whether at least one channel
        // came back.
        if (mResult != TeIDResultCode.RC_00.getIndex()) {
            String error = mManager.getErrorMessage();
            DebugLog.debug("localChannelAvailable - error = " + error);
            ret.data = error;
            return false;
        }
        ret.data = "";
        return !teIDChannelList.channels.isEmpty();
    }
}
