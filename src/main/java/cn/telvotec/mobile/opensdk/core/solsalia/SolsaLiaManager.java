/*
 * Opens a logical channel to the eID application on the SIM and sends hex APDUs over it, using
 * either the OMA secure element service or TelephonyManager. queryChannels opens the channels and
 * keeps them in the shared fields. exchange is used by both fillOmaIdInfo and sendApdu; it sends
 * on the OMA channel when one is open, and otherwise on the UICC channel. release closes both
 * channels and resets the fields so that they can be opened again. errorMessage holds the text of
 * the most recent failure. The methods that touch the channels run under the instance lock, so
 * only one call uses them at a time.
 */
package cn.telvotec.mobile.opensdk.core.solsalia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.DebugLog;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannel;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannelList;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDResultCode;

import java.io.IOException;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.solsalia.sdk.defines.SolsaLiaChannelSelectPolicy;
import org.solsalia.sdk.defines.SolsaLiaInfo;

/**
 * SIM卡eID通道管理：OMA通道经android.se.omapi，UICC通道经TelephonyManager的逻辑通道，
 * 两者都打开SIM卡上的eID应用。通道由queryChannels或getChannelList打开，由release关闭。
 * 结果码取TeIDResultCode的值。
 */
public class SolsaLiaManager {
    private static final String EID_AID = "A000000003454944";      // eID应用
    private static final String SELECT_ABILITY = "00A40000024000"; // 选择能力信息文件
    private static final String READ_ABILITY = "00B0000040";        // 读取能力信息，64字节
    /**
     * The single instance, created lazily by getInstance; it is volatile so that the unlocked
     * first check sees a fully built object.
     */
    private static volatile SolsaLiaManager oneInstance = null;

    private final Context context;
    private String errorMessage = "";
    /**
     * Open-channel state. A non-null omaChannel means the OMA path is open, and a non-null
     * telephonyManager means uiccChannel holds an open channel number. seService is kept across
     * calls so that a later openOmaChannel reuses the connection.
     */
    private SEService seService = null;
    private Channel omaChannel = null;
    private TelephonyManager telephonyManager = null;
    private int uiccChannel = IccOpenLogicalChannelResponse.INVALID_CHANNEL;

    /**
     * Keeps the application context, so the long-lived instance holds no reference to a
     * shorter-lived context such as the caller's.
     */
    private SolsaLiaManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; every later call returns the same instance, whatever
     * context it passes.
     */
    public static SolsaLiaManager getInstance(Context context) {
        if (oneInstance == null) {
            synchronized (SolsaLiaManager.class) {
                if (oneInstance == null) {
                    oneInstance = new SolsaLiaManager(context);
                }
            }
        }
        return oneInstance;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * 打开策略允许的通道，把打开的通道列入channels。null与CH_AUTO都尝试OMA与UICC。
     */
    public synchronized long queryChannels(SolsaLiaChannelSelectPolicy policy, TeIDChannelList channels) {
        // The list is cleared first, so it reports only the channels open after this call; a
        // channel that was already open still counts.
        channels.channels.clear();
        String omaError = "";
        // This stays the result when UICC is not tried, as under CH_OMA.
        long uiccResult = TeIDResultCode.RC_0A.getIndex();
        if (policy != SolsaLiaChannelSelectPolicy.CH_UICC) {
            if (openOmaChannel()) {
                channels.channels.add(TeIDChannel.CH_OMA);
            }
            // The OMA error text is saved here because openUiccChannel may overwrite errorMessage.
            omaError = errorMessage;
        }
        if (policy != SolsaLiaChannelSelectPolicy.CH_OMA) {
            uiccResult = openUiccChannel();
            if (TeIDResultCode.RC_00.getIndex() == uiccResult) {
                channels.channels.add(TeIDChannel.CH_UICC);
            }
        }
        // Any open channel counts as success and clears the message.
        if (!channels.channels.isEmpty()) {
            errorMessage = "";
            return TeIDResultCode.RC_00.getIndex();
        }
        // Under CH_UICC alone, the UICC code (RC_0B, RC_0C or RC_0A) is returned as it is.
        if (policy == SolsaLiaChannelSelectPolicy.CH_UICC) {
            return uiccResult;
        }
        // When both paths were tried and both failed, as under CH_AUTO, the message joins the two
        // errors. Under CH_OMA, the OMA message is left alone.
        if (policy != SolsaLiaChannelSelectPolicy.CH_OMA) {
            errorMessage = "OMA：" + omaError + "；UICC：" + errorMessage;
        }
        return TeIDResultCode.RC_0A.getIndex();
    }

    /**
     * Behaves like queryChannels, with the code cast to int.
     */
    public int getChannelList(SolsaLiaChannelSelectPolicy policy, TeIDChannelList channels) {
        return (int) queryChannels(policy, channels);
    }

    /**
     * 从打开的通道读取eID载体标识（能力信息第8至15字节），以Base64写入info.idcarrier
     */
    public synchronized long fillOmaIdInfo(SolsaLiaInfo info) {
        // Selects the ability file, then reads 64 bytes; the read is sent only if the select
        // answered 9000. The same StringResult is reused, so its data ends up holding the read
        // response.
        StringResult ability = new StringResult();
        long nErrCode = exchange(SELECT_ABILITY, ability);
        if (TeIDResultCode.RC_00.getIndex() == nErrCode) {
            nErrCode = exchange(READ_ABILITY, ability);
        }
        // Any channel or card failure becomes RC_02, while errorMessage keeps the text set by
        // exchange.
        if (TeIDResultCode.RC_00.getIndex() != nErrCode) {
            return TeIDResultCode.RC_02.getIndex();
        }
        byte[] data = ByteUtils.hexToBytes(ability.data);
        // At least 16 bytes are needed because the carrier id is bytes 8 to 15; a 64-byte reply
        // yields those 8 bytes.
        if (data.length < 16) {
            errorMessage = "eID能力信息长度不够";
            return TeIDResultCode.RC_02.getIndex();
        }
        info.idcarrier = ByteUtils.toBase64(Arrays.copyOfRange(data, 8, 16));
        return TeIDResultCode.RC_00.getIndex();
    }

    /**
     * 在打开的通道上发送APDU，response.data为去掉状态字9000的响应（十六进制）
     */
    public synchronized long sendApdu(byte[] apdu, StringResult response) {
        // Every failure, including a channel that is not open (RC_0A from exchange), is reported
        // as RC_03.
        long nErrCode = exchange(ByteUtils.toHex(apdu), response);
        return (TeIDResultCode.RC_00.getIndex() == nErrCode) ? nErrCode : TeIDResultCode.RC_03.getIndex();
    }

    /**
     * Each part is closed only if it is open, and its field is reset. A second call therefore does
     * nothing, and a later queryChannels opens new channels.
     */
    public synchronized void release() {
        if (omaChannel != null) {
            // Closing the session also closes the logical channel opened on it.
            omaChannel.getSession().close();
            omaChannel = null;
        }
        if (seService != null) {
            seService.shutdown();
            seService = null;
        }
        if (telephonyManager != null) {
            telephonyManager.iccCloseLogicalChannel(uiccChannel);
            telephonyManager = null;
            uiccChannel = IccOpenLogicalChannelResponse.INVALID_CHANNEL;
        }
    }

    /**
     * Returns true at once when a channel is already open. Otherwise it needs Android Q and the
     * OMAPI UICC feature, connects the service if needed, and waits up to 3 seconds. It then opens
     * the eID application on a SIM reader. Each failure leaves its reason in errorMessage.
     */
    private boolean openOmaChannel() {
        if (omaChannel != null) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SE_OMAPI_UICC)) {
            errorMessage = "设备不支持OMA通道";
            return false;
        }
        final CountDownLatch connected = new CountDownLatch(1);
        if (seService == null) {
            seService = connect(context, connected);
        }
        try {
            // The connection is reported on the main thread, so this must run on another one.
            if (!seService.isConnected() && !connected.await(3, TimeUnit.SECONDS)) {
                errorMessage = "OMA服务连接超时";
                return false;
            }
            omaChannel = openSimChannel(seService, ByteUtils.hexToBytes(EID_AID));
            if (omaChannel != null) {
                return true;
            }
            errorMessage = "SIM卡中没有eID应用";
        } catch (Exception e) {
            DebugLog.debug("openOmaChannel - " + e);
            errorMessage = "OMA通道打开失败：" + e.getMessage();
        }
        return false;
    }

    /** An OMA service on context that counts connected down once it is connected, on the main thread. */
    public static SEService connect(Context context, final CountDownLatch connected) {
        // The executor runs each callback inline, on whatever thread delivers it.
        return new SEService(context, new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        }, new SEService.OnConnectedListener() {
            @Override
            public void onConnected() {
                connected.countDown();
            }
        });
    }

    /** A logical channel to aid on the first SIM reader that holds it (its session closes with it), else null. */
    public static Channel openSimChannel(SEService service, byte[] aid) throws IOException {
        for (Reader reader : service.getReaders()) {
            // Skips readers whose name does not start with SIM, and readers with no secure element
            // present.
            if (!reader.getName().startsWith("SIM") || !reader.isSecureElementPresent()) {
                continue;
            }
            Session session = reader.openSession();
            Channel channel;
            try {
                channel = session.openLogicalChannel(aid);
            } catch (NoSuchElementException e) {
                channel = null;
            } catch (IOException | RuntimeException e) {
                session.close();
                throw e;
            }
            if (channel != null) {
                return channel;
            }
            // This reader has no channel, so its session is closed before the next reader is
            // tried.
            session.close();
        }
        return null;
    }

    /**
     * Returns RC_00 at once if a UICC channel is already open. Otherwise it returns RC_0B without
     * telephony, RC_0C when the SIM is not ready or the app lacks carrier privilege, and RC_0A
     * when the application cannot be opened.
     */
    private long openUiccChannel() {
        if (telephonyManager != null) {
            return TeIDResultCode.RC_00.getIndex();
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            errorMessage = TeIDResultCode.RC_0B.getMeaning();
            return TeIDResultCode.RC_0B.getIndex();
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Logical channels need the carrier privilege, granted by the SIM for the hash of this
        // app's signing certificate.
        if (manager.getSimState() != TelephonyManager.SIM_STATE_READY || !manager.hasCarrierPrivileges()) {
            errorMessage = TeIDResultCode.RC_0C.getMeaning();
            return TeIDResultCode.RC_0C.getIndex();
        }
        IccOpenLogicalChannelResponse response = manager.iccOpenLogicalChannel(EID_AID);
        if (response.getStatus() != IccOpenLogicalChannelResponse.STATUS_NO_ERROR) {
            errorMessage = "SIM卡中没有eID应用";
            return TeIDResultCode.RC_0A.getIndex();
        }
        // The fields are set only after a successful open, so a failure leaves the state
        // unchanged.
        telephonyManager = manager;
        uiccChannel = response.getChannel();
        return TeIDResultCode.RC_00.getIndex();
    }

    /**
     * 发送一条APDU（十六进制），状态字为9000时把其余响应写入response.data
     */
    private long exchange(String apdu, StringResult response) {
        String reply;
        try {
            // OMA takes precedence when both channels are open.
            if (omaChannel != null) {
                reply = ByteUtils.toHex(omaChannel.transmit(ByteUtils.hexToBytes(apdu)));
            } else if (telephonyManager != null) {
                byte[] cmd = ByteUtils.hexToBytes(apdu);
                // Splits the hex command into CLA, INS, P1, P2 and P3, with P3 bytes of data taken
                // from hex position 10. For example, 00A40000024000 gives P3 2 and data "4000".
                // 00B0000040 has no data, so 64 goes as P3 with empty data. A 4-byte command gets
                // P3 -1.
                reply = telephonyManager.iccTransmitApduLogicalChannel(uiccChannel, cmd[0] & 0xFF,
                        cmd[1] & 0xFF, cmd[2] & 0xFF, cmd[3] & 0xFF, (cmd.length > 4) ? (cmd[4] & 0xFF) : -1,
                        (cmd.length > 5) ? apdu.substring(10, 10 + 2 * (cmd[4] & 0xFF)) : "");
            } else {
                errorMessage = "通道未打开";
                return TeIDResultCode.RC_0A.getIndex();
            }
        } catch (Exception e) {
            DebugLog.debug("exchange - " + e);
            errorMessage = "发送APDU失败：" + e.getMessage();
            return TeIDResultCode.RC_03.getIndex();
        }
        // The last four hex digits are the status word. A null reply, a reply shorter than a
        // status word, or any status other than 9000 fails.
        if (reply == null || reply.length() < 4 || !reply.toUpperCase().endsWith("9000")) {
            errorMessage = "卡片响应错误：" + reply;
            return TeIDResultCode.RC_03.getIndex();
        }
        // Removes the status word and uppercases the rest; for example, a reply of "0a0b9000"
        // gives data "0A0B".
        response.data = reply.substring(0, reply.length() - 4).toUpperCase();
        return TeIDResultCode.RC_00.getIndex();
    }
}
