/*
 * Wraps several eID signing channels (SMS, NFC, eSE through a wallet adapter, OMA and UICC through
 * SolsaLiaManager) behind one process-wide singleton that builds the packets a signing flow
 * exchanges. A caller first runs eID_GetInfo. It validates ReqParams, picks or probes a channel,
 * writes a channel-tagged packet from SignCmdBuilder into a StringResult and records the chosen
 * channel in the shared field chatType. Later calls read that field: eID_GetUsedChannel maps it
 * back to a TeIDChannel, and eID_ParseSignRequiringData and eID_PerformSign(String, ...) parse a
 * returned sign command and produce the answering packet. Public methods other than the static
 * helpers, eID_GetLastError and eID_GetUsedChannel report a TeIDResultCode index or a boolean and
 * leave a message in lastError. eID_ChannelAvailable returns a boolean instead of a result code.
 * No instance method is synchronized, so concurrent calls read and overwrite the same fields.
 */
package cn.telvotec.mobile.opensdk.openapi;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.text.TextUtils;

import cn.telvotec.defines.SignAlg;
import cn.telvotec.mobile.opensdk.core.channel.ChannelUtils;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.DebugLog;
import cn.telvotec.mobile.opensdk.core.eseid.ESeIdAdapterBase;
import cn.telvotec.mobile.opensdk.core.eseid.ESeIdSignResult;
import cn.telvotec.mobile.opensdk.core.eseid.TeSEeIDState;
import cn.telvotec.mobile.opensdk.core.eseid.adapter.HuaweiWalletEid;
import cn.telvotec.mobile.opensdk.core.packet.SignCmdBuilder;
import cn.telvotec.mobile.opensdk.core.solsalia.SolsaLiaManager;
import cn.telvotec.mobile.opensdk.openapi.req.ReqParams;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDChannelSelectPolicy;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDSignResult;
import cn.telvotec.mobile.opensdk.openapi.resp.SignRequiringData;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannel;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannelList;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDResultCode;

import java.util.ArrayList;

import org.solsalia.sdk.defines.SolsaLiaChannelSelectPolicy;
import org.solsalia.sdk.defines.SolsaLiaInfo;

// FUNC: 可信赖eID签名引擎

public class TeIDSignEngine
{
    // 当前版本号
    public static final String VERSION = "v3.1.14.5";
    
    // 跟踪消息标识
    private static final String LOG_TAG = "eID-Sign-Engine";
    private static final String TAG = "cn.telvotec.mobile.opensdk.openapi.TeIDSignEngine";
    // 日志开关（由eID_EnableLog设置）
    private static volatile boolean logEnabled = true;
    // 静态实例
    private static volatile TeIDSignEngine oneInstance = null;
    // 上下文
    private Context context = null;
    // eID通道选择策略
    private TeIDChannelSelectPolicy eIDChannelSelectPolicy = TeIDChannelSelectPolicy.CH_NONE;
    // 聊天类型
    private int chatType = 255;
    // 手机号
    private String strMobileNo = "";
    // 当前使用的服务ID
    private String serviceId = "";
    // eID不存在的情况下，现场申请
    private boolean createNow = false;
    // eSE eID适配器
    private ESeIdAdapterBase eSEeIDAdapter = null;
    // 关联ID
    private String strRelationId = "";
    // 上次错误信息
    private String lastError = "";
    // eSE eID操作成功
    private boolean eSEeIDOK = false;
    
    // CLASS: 构造函数
    private TeIDSignEngine()
    {
        // This constructor runs when the singleton is first created, so an eID_EnableLog(false)
        // call made before eID_GetInstance is kept here.
        DebugLog.configure(logEnabled, LOG_TAG);
        // Resets every per-session field. chatType 255 marks "no channel chosen", and the final
        // check in eID_GetInfo, eID_GetUsedChannel and both sign-command methods test for it.
        eIDChannelSelectPolicy = TeIDChannelSelectPolicy.CH_NONE;
        chatType = 255;
        strMobileNo = "";
        serviceId = "";
        createNow = false;
        eSEeIDAdapter = null;
        strRelationId = "";
        lastError = "";
        eSEeIDOK = false;
    }
    
    // CLASS: 构造函数
    private TeIDSignEngine(Context context)
    {
        // The reset in this() runs before the adapter is assigned, so it does not clear it. Every
        // engine built through eID_GetInstance therefore holds a non-null eSEeIDAdapter of the
        // wallet type, which the casts in checkReqParams and eID_GetInfo depend on.
        this();
        this.context = context;
        eSEeIDAdapter = new HuaweiWalletEid(context);
    }
    
    // FUNC: 以指定的错误代码信息，设置上次错误信息
    private String buildLastError(long nErrCode)
    {
        // Passes an empty addition, so lastError becomes just the meaning text of the code.
        return buildLastError(nErrCode, "");
    }
    
    // FUNC: 以指定的错误代码和附加信息，设置上次错误信息
    private String buildLastError(long nErrCode, String strAddition)
    {
        // With an empty channel label, the addition is appended without a channel prefix.
        return buildLastError(nErrCode, strAddition, "");
    }
    
    // FUNC: 以指定的错误代码、附加信息和使用的eID通道，设置上次错误信息
    private String buildLastError(long nErrCode, String strAddition,
            String strChannel)
    {
        // The numeric index is turned back into its enum so that getMeaning can supply the base
        // text.
        TeIDResultCode errCode = TeIDResultCode.getEnum(nErrCode);
        String strError = errCode.getMeaning();
        
        // 【说明】附加信息
        if (!TextUtils.isEmpty(strAddition))
        {
            // Example: meaning "M", addition "read failed" and channel "OMA" give "M(OMA->read
            // failed)". With no channel the result is "M(read failed)". An empty addition drops
            // the channel as well and leaves just "M".
            if (TextUtils.isEmpty(strChannel))
            {
                strError = strError + "(" + strAddition + ")";
            }
            else
            {
                strError = strError + "(" + strChannel + "->" + strAddition
                        + ")";
            }
        }
        
        // The message is stored as well as returned, so callers can ignore the return value and
        // eID_GetLastError still reads it later.
        lastError = strError;
        return lastError;
    }
    
    // FUNC: 检查参数的有效性
    private long checkReqParams(ReqParams params)
    {
        // Checks run in a fixed order and copy values into engine fields as they go. A failure
        // partway therefore still leaves the earlier fields (policy, mobile number, createNow,
        // serviceId) changed from their previous values.
        long nErrCode = TeIDResultCode.RC_00.getIndex();
        
        // 【条件】参数有效
        if (params != null)
        {
            // eID通道选择策略
            eIDChannelSelectPolicy = params.geteIDChannelSelectPolicy();
            DebugLog.debug(
                    "checkReqParams - eIDChannelSelectPolicy = " + eIDChannelSelectPolicy);
            // CH_NONE is the only policy rejected outright here; every other value, CH_AUTO
            // included, continues to the checks below.
            if (eIDChannelSelectPolicy != TeIDChannelSelectPolicy.CH_NONE)
            {
                // 【条件】通道短信
                if (TeIDChannelSelectPolicy.CH_SMS == eIDChannelSelectPolicy)
                {
                    // The mobile number is read and validated only for CH_SMS. Other policies
                    // leave strMobileNo at whatever an earlier call stored, and prepareSmsPacket
                    // uses it only under CH_SMS.
                    strMobileNo = params.getMobileNo();
                    DebugLog.debug(
                            "checkReqParams - mobileNo = " + strMobileNo);
                    // A failed phone check returns at once, before createNow and serviceId are
                    // read, so those keep their previous values.
                    if (!SignCmdBuilder.isPhoneNumber(strMobileNo))
                    {
                        nErrCode = TeIDResultCode.RC_01.getIndex();
                        buildLastError(nErrCode, "参数params的手机号无效");
                        return nErrCode;
                    }
                }
                // 现场申请eID
                createNow = params.isCreateNow();
                DebugLog.debug(
                        "checkReqParams - createNow = " + createNow);
                // 服务ID
                serviceId = params.getServiceId();
                DebugLog.debug(
                        "checkReqParams - serviceId = " + serviceId);
                
                // 【条件】eSE通道
                if (TeIDChannelSelectPolicy.CH_ESE == eIDChannelSelectPolicy)
                {
                    // Only CH_ESE demands a service ID at this point. CH_AUTO accepts a blank one,
                    // and eID_GetInfo then just skips its eSE attempt.
                    if (!ByteUtils.isNonEmptyNoSpace(serviceId))
                    {
                        nErrCode = TeIDResultCode.RC_01.getIndex();
                        // There is no return here, so control reaches the final return with RC_01
                        // and the blank ID is never given to the adapter.
                        buildLastError(nErrCode, "参数params的服务Id（serviceId）无效");
                    }
                    else
                    {
                        // The cast holds because the context constructor always installs the
                        // wallet adapter. The service ID is set here so that the getEidState and
                        // fillCardInfo calls later in eID_GetInfo run with it.
                        HuaweiWalletEid wallet = (HuaweiWalletEid) eSEeIDAdapter;
                        wallet.setServiceId(serviceId);
                    }
                }
            }
            else
            {
                nErrCode = TeIDResultCode.RC_01.getIndex();
                buildLastError(nErrCode, "参数params的eID通道选择策略无效");
            }
        }
        else
        {
            // A null params is the only failing case that leaves every engine field unchanged.
            nErrCode = TeIDResultCode.RC_01.getIndex();
            buildLastError(nErrCode, "参数params为空");
        }
        
        return nErrCode;
    }
    
    // FUNC: eSE eID是否可用
    private boolean eID_ESEAvailable()
    {
        // 【条件】不可用
        DebugLog.debug("eID_ESEAvailable - eSEeIDAdapter.eIDAvailable BEGIN");
        // Only the state TEID_EID_AND_EID_DIGID counts as available. Any other state value is
        // reported as unavailable.
        long teSEeIDState = eSEeIDAdapter.getEidState();
        DebugLog.debug("eID_ESEAvailable - eSEeIDAdapter.eIDAvailable END");
        if (TeSEeIDState.TEID_EID_AND_EID_DIGID.getValue() != teSEeIDState)
        {
            // 不可用时只记录错误信息，由调用方继续检查其他通道
            DebugLog.debug("eID_ESEAvailable：" + eSEeIDAdapter.getMessage());
            // An RC_07 message tagged "eSE" is recorded, but eID_ChannelAvailable, the only caller
            // shown, clears lastError before it returns.
            buildLastError(TeIDResultCode.RC_07.getIndex(),
                    eSEeIDAdapter.getMessage(), "eSE");
            return false;
        }
        
        return true;
    }
    
    // FUNC: 启用或禁用日志
    public static void eID_EnableLog(boolean bEnable)
    {
        // The flag is stored as well as applied, so an engine created later passes the same
        // setting to DebugLog in its constructor.
        logEnabled = bEnable;
        DebugLog.configure(bEnable, LOG_TAG);
    }
    
    // FUNC: 获得TeIDSignEngine的唯一实例
    public static TeIDSignEngine eID_GetInstance(Context context)
    {
        // Double-checked locking over the volatile field means only the first call constructs the
        // engine. The Context passed on that call is kept for the life of the process, and
        // contexts passed later are ignored.
        if (oneInstance == null)
        {
            synchronized (TeIDSignEngine.class)
            {
                if (oneInstance == null)
                {
                    oneInstance = new TeIDSignEngine(context);
                }
            }
        }
        
        return oneInstance;
    }
    
    // FUNC: 获取版本号
    public static String eID_GetVersion()
    {
        return VERSION;
    }
    
    // FUNC: NFC通道是否可用
    private boolean eID_NFCAvailable()
    {
        // Only checks that the device has an NFC adapter at all. getDefaultAdapter returns null
        // when there is none, so an adapter that is present but switched off still counts as
        // available.
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(context);
        return (mNfcAdapter != null);
    }
    
    // FUNC: 获取NFC通道的签名数据包
    private String prepareNfcPacket()
    {
        // The NFC packet is the builder's version header followed by type byte 1 and nothing else.
        // The value 1 matches the NFC chatType.
        SignCmdBuilder builder = new SignCmdBuilder();
        return builder.appendVersion().appendByte(1).build();
    }
    
    // FUNC: 获取OMA与UICC通道的签名数据包
    private long prepareOmaPacket(StringResult packetResult, String strChannel)
    {
        // Serves both OMA and UICC. strChannel only labels the error message; both channels
        // produce packets with type byte 3.
        SolsaLiaManager manager = SolsaLiaManager.getInstance(context);
        long nErrCode = 0;
        
        SolsaLiaInfo omaIdInfo = new SolsaLiaInfo();
        // Only an RC_00 result is treated as having filled idcarrier, which is then decoded from
        // Base64.
        nErrCode = manager.fillOmaIdInfo(omaIdInfo);
        // 【条件】成功
        if (TeIDResultCode.RC_00.getIndex() == nErrCode)
        {
            String strIDCarrierBase64 = omaIdInfo.idcarrier;
            DebugLog.debug(
                    "prepareOmaPacket - idcarrier base64 = \"" + strIDCarrierBase64 + "\"");
            byte[] idcarrier = ByteUtils.fromBase64(strIDCarrierBase64);
            // Packet layout: version header, type byte 3, then the raw carrier-identifier bytes
            // decoded from Base64.
            packetResult.data = new SignCmdBuilder().appendVersion().appendByte(3)
                    .appendBytes(idcarrier).build();
            
            setLastError("");
            return TeIDResultCode.RC_00.getIndex();
        }
        // 【条件】失败
        else
        {
            // Any result from the manager other than RC_00 is replaced by RC_02, and the manager's
            // own message is kept inside lastError with the channel label.
            nErrCode = TeIDResultCode.RC_02.getIndex();
            String strErrorMessage = manager.getErrorMessage();
            DebugLog.debug("读取eID载体自定义标识失败：" + strErrorMessage);
            buildLastError(nErrCode, strErrorMessage, strChannel);
            return nErrCode;
        }
    }
    
    // FUNC: 获取短信通道的签名数据包
    private String prepareSmsPacket(String strMobileNo)
    {
        DebugLog.debug("prepareSmsPacket - mobileNo = \""
                + strMobileNo + "\"");
        
        SignCmdBuilder builder = new SignCmdBuilder();
        // SMS packet layout: version header, type byte 2, then the mobile number as text. The
        // number was already checked by isPhoneNumber in checkReqParams.
        return builder.appendVersion().appendByte(2).appendText(strMobileNo).build();
    }
    
    // FUNC: 获取ESE通道的签名数据包
    private long prepareeSEPacket(StringResult packetResult)
    {
        long nErrCode = 0;
        SolsaLiaInfo eSeIdInfo = new SolsaLiaInfo();
        DebugLog.debug("prepareeSEPacket - eSEeIDAdapter.geteIDInfo BEGIN");
        // fillCardInfo reports through its return value. Example: adapter message "E" with return
        // 9 gives the addition "E(9)" and the message "meaning(eSE->E(9))", and the method returns
        // RC_02.
        nErrCode = eSEeIDAdapter.fillCardInfo(eSeIdInfo);
        DebugLog.debug("prepareeSEPacket - eSEeIDAdapter.geteIDInfo END");
        
        // 【条件】失败
        if (TeIDResultCode.RC_00.getIndex() != nErrCode)
        {
            String strErrorFromESEeIDAdapter = eSEeIDAdapter.getMessage();
            buildLastError(TeIDResultCode.RC_02.getIndex(),
                    strErrorFromESEeIDAdapter + "(" + nErrCode + ")", "eSE");
            return TeIDResultCode.RC_02.getIndex();
        }
        
        // 读取eID卡载体自定义标识
        String strIDCarrierBase64 = eSeIdInfo.idcarrier;
        DebugLog.debug("idcarrier base64 = \""
                + strIDCarrierBase64 + "\"");
        byte[] idcarrier = ByteUtils.fromBase64(strIDCarrierBase64);
        // Same layout as the OMA packet but with type byte 4, matching the eSE chatType.
        packetResult.data = new SignCmdBuilder().appendVersion().appendByte(4)
                .appendBytes(idcarrier).build();
        
        // Clears any message left by earlier calls, so a successful packet never carries a stale
        // error.
        setLastError("");
        return TeIDResultCode.RC_00.getIndex();
    }
    
    // FUNC: 设置上次错误信息
    private void setLastError(String strErrMsg)
    {
        lastError = strErrMsg;
    }
    
    // FUNC: eID通道是否可用
    public boolean eID_ChannelAvailable(TeIDChannelList channels)
    {
        // 参数检查
        if (channels == null)
        {
            // A null holder cannot be filled, so this is the only case that returns false.
            buildLastError(TeIDResultCode.RC_01.getIndex());
            return false;
        }
        
        // 清空并添加短信通道
        if (channels.channels != null)
        {
            // The caller's list object is reused: old entries are dropped, or a new list is
            // created when the field is null.
            channels.channels.clear();
        }
        else
        {
            channels.channels = new ArrayList<TeIDChannel>();
        }
        // SMS is always listed, and always first. Further entries are appended in the order eSE,
        // then OMA/UICC as the query returns them, then NFC.
        channels.channels.add(TeIDChannel.CH_SMS);
        
        // eSE eID
        if (eID_ESEAvailable())
        {
            channels.channels.add(TeIDChannel.CH_ESE);
        }
        // OMA
        SolsaLiaManager manager = SolsaLiaManager.getInstance(context);
        TeIDChannelList locaChannels = new TeIDChannelList();
        // The query is made with a null policy. Only CH_OMA and CH_UICC entries are copied from
        // its result; a failed query adds neither.
        long nErrCode = manager.queryChannels(null, locaChannels);
        // 【条件】成功
        if (TeIDResultCode.RC_00.getIndex() == nErrCode)
        {
            for (TeIDChannel ch : locaChannels.channels)
            {
                if (ch == TeIDChannel.CH_OMA)
                {
                    channels.channels.add(TeIDChannel.CH_OMA);
                }
                if (ch == TeIDChannel.CH_UICC)
                {
                    channels.channels.add(TeIDChannel.CH_UICC);
                }
            }
        }
        // NFC
        if (eID_NFCAvailable())
        {
            // NFC availability here means only that an adapter exists (see eID_NFCAvailable).
            channels.channels.add(TeIDChannel.CH_NFC);
        }
        
        // 释放通道
        ChannelUtils.releaseChannel(manager);
        
        // 设置上次错误信息
        setLastError("");
        // True only means the list was rebuilt; finding no channel beyond SMS still returns true.
        // Any eSE probe error was cleared just above.
        return true;
    }
    
    // FUNC: 获取签名引擎需要的数据
    public long eID_GetInfo(ReqParams params, StringResult packetResult)
    {
        long nErrCode = 0;

        // 参数检查
        nErrCode = checkReqParams(params);
        if (nErrCode != TeIDResultCode.RC_00.getIndex())
        {
            return nErrCode;
        }
        if (packetResult == null)
        {
            nErrCode = TeIDResultCode.RC_01.getIndex();
            buildLastError(nErrCode, "参数result为空");
            return nErrCode;
        }
        
        // 自动通道策略
        SolsaLiaManager manager = SolsaLiaManager.getInstance(context);
        // AUTO tries eSE first, then whichever of OMA or UICC the manager reports. If none yields
        // a packet it returns RC_02 with a fixed message, which overwrites any error text from the
        // individual attempts.
        if (eIDChannelSelectPolicy == TeIDChannelSelectPolicy.CH_AUTO)
        {
            // 【条件】使用eSE通道
            if (ChannelUtils.isHuaweiDevice() && ByteUtils.isNonEmptyNoSpace(serviceId))
            {
                // 设置服务ID
                HuaweiWalletEid wallet = (HuaweiWalletEid) eSEeIDAdapter;
                // AUTO reaches the adapter only when the device check passes and a non-blank
                // serviceId was given. The ID is set here because checkReqParams sets it only for
                // CH_ESE.
                wallet.setServiceId(serviceId);
                
                DebugLog.debug("eSEeIDAdapter.eIDAvailable BEGIN");
                long teSEeIDState = eSEeIDAdapter.getEidState();
                DebugLog.debug("eSEeIDAdapter.eIDAvailable END");
                // 【条件】eSE eID已存在
                if (TeSEeIDState.TEID_EID_AND_EID_DIGID.getValue() == teSEeIDState)
                {
                    // A failed eSE packet does not return here; control falls through to the
                    // OMA/UICC attempts below.
                    long eSEeIDPacket = prepareeSEPacket(packetResult);
                    if (eSEeIDPacket == TeIDResultCode.RC_00.getIndex())
                    {
                        // 设置聊天类型
                        chatType = 4;
                        // 正常设置错误信息
                        setLastError("");
                        return TeIDResultCode.RC_00.getIndex();
                    }
                }
                // 【条件】eSE eID不存在且现场申请
                else if (TeSEeIDState.TEID_NOT_AVAILABLE.getValue() == teSEeIDState)
                {
                    // Without createNow, a missing eSE eID is skipped silently. With it, a failed
                    // creation also falls through to OMA/UICC instead of reporting the adapter's
                    // error.
                    if (createNow)
                    {
                        DebugLog.debug("eSEeIDAdapter.createeID BEGIN");
                        long createResult = eSEeIDAdapter.createEid();
                        DebugLog.debug("eSEeIDAdapter.createeID END");
                        
                        // 【条件】成功
                        if (TeSEeIDState.TEID_SUCCESS.getValue() == createResult)
                        {
                            long eSEeIDPacket = prepareeSEPacket(packetResult);
                            if (eSEeIDPacket == TeIDResultCode.RC_00.getIndex())
                            {
                                // 设置聊天类型
                                chatType = 4;
                                // 正常设置错误信息
                                setLastError("");
                                return TeIDResultCode.RC_00.getIndex();
                            }
                        }
                    }
                }
            }
            
            // OMA
            TeIDChannelList verifiedLocaChannels = new TeIDChannelList();
            // OMA is preferred: when the list contains CH_OMA, UICC is not tried even if the OMA
            // packet fails, because the UICC test is an else-if.
            nErrCode = manager.queryChannels(SolsaLiaChannelSelectPolicy.CH_AUTO, verifiedLocaChannels);
            // 【条件】成功
            if (TeIDResultCode.RC_00.getIndex() == nErrCode)
            {
                if (verifiedLocaChannels.channels.contains(TeIDChannel.CH_OMA))
                {
                    nErrCode = prepareOmaPacket(packetResult, "OMA");
                    // 【条件】成功
                    if (nErrCode == TeIDResultCode.RC_00.getIndex())
                    {
                        // 释放通道
                        DebugLog.debug("releaseChannel begin");
                        // The manager's channel is released on every exit from this branch,
                        // success or failure.
                        ChannelUtils.releaseChannel(manager);
                        DebugLog.debug("releaseChannel end");
                        // 设置聊天类型
                        chatType = 3;
                        // 正常设置错误信息
                        setLastError("");
                        return TeIDResultCode.RC_00.getIndex();
                    }
                }
                else if (verifiedLocaChannels.channels.contains(TeIDChannel.CH_UICC))
                {
                    // UICC reuses the OMA packet builder, so its packet also carries type byte 3,
                    // while chatType records 5.
                    nErrCode = prepareOmaPacket(packetResult, "UICC");
                    // 【条件】成功
                    if (nErrCode == TeIDResultCode.RC_00.getIndex())
                    {
                        // 释放通道
                        DebugLog.debug("releaseChannel begin");
                        ChannelUtils.releaseChannel(manager);
                        DebugLog.debug("releaseChannel end");
                        // 设置聊天类型
                        chatType = 5;
                        // 正常设置错误信息
                        setLastError("");
                        return TeIDResultCode.RC_00.getIndex();
                    }
                }
            }
            
            // 释放通道
            DebugLog.debug("releaseChannel begin");
            // Reached when eSE and both local channels are absent or failed to give a packet.
            ChannelUtils.releaseChannel(manager);
            DebugLog.debug("releaseChannel end");

            String strMessage = "当前设备暂不支持AUTO策略";
            nErrCode = TeIDResultCode.RC_02.getIndex();
            buildLastError(nErrCode, strMessage);
            return nErrCode;
        }
        // 【条件】使用已经选定的通道
        else if (eIDChannelSelectPolicy == TeIDChannelSelectPolicy.CH_ESE)
        {
            // 检测eSE通道适配器的有效性
            if (ChannelUtils.isHuaweiDevice())
            {
                DebugLog.debug("eSEeIDAdapter.eIDAvailable BEGIN");
                // Explicit CH_ESE requires the device check to pass. Otherwise, and for any state
                // not handled below, the branch ends with RC_02 and the not-supported message.
                long teSEeIDState = eSEeIDAdapter.getEidState();
                DebugLog.debug("eSEeIDAdapter.eIDAvailable END");
                // 【条件】用户主动取消
                if (TeSEeIDState.TEID_USER_CANNCELED.getValue() == teSEeIDState)
                {
                    String strErrorMessage = eSEeIDAdapter.getMessage();
                    DebugLog.debug(strErrorMessage);
                    nErrCode = TeIDResultCode.RC_04.getIndex();
                    buildLastError(nErrCode, strErrorMessage, "eSE");
                    return nErrCode;
                }
                // 【条件】eSE eID已存在
                else if (TeSEeIDState.TEID_EID_AND_EID_DIGID.getValue() == teSEeIDState)
                {
                    long eSEeIDPacket = prepareeSEPacket(packetResult);
                    if (eSEeIDPacket != TeIDResultCode.RC_00.getIndex())
                    {
                        // Unlike AUTO, a packet failure is returned directly, with the RC_02
                        // message that prepareeSEPacket recorded.
                        return eSEeIDPacket;
                    }
                    // 设置聊天类型
                    chatType = 4;
                    // 正常设置错误信息
                    setLastError("");
                    return TeIDResultCode.RC_00.getIndex();
                }
                // 【条件】eSE eID不存在且现场申请
                else if (TeSEeIDState.TEID_NOT_AVAILABLE.getValue() == teSEeIDState)
                {
                    // When createNow is false, a missing eID is not created and falls to the
                    // not-supported error below.
                    if (createNow)
                    {
                        DebugLog.debug("eSEeIDAdapter.createeID BEGIN");
                        long createResult = eSEeIDAdapter.createEid();
                        DebugLog.debug("eSEeIDAdapter.createeID END");
                        // 【条件】成功
                        if (TeSEeIDState.TEID_SUCCESS.getValue() == createResult)
                        {
                            long eSEeIDPacket = prepareeSEPacket(packetResult);
                            if (eSEeIDPacket != TeIDResultCode.RC_00.getIndex())
                            {
                                return eSEeIDPacket;
                            }
                            // 设置聊天类型
                            chatType = 4;
                            // 正常设置错误信息
                            setLastError("");
                            return TeIDResultCode.RC_00.getIndex();
                        }
                        // 【条件】用户主动取消
                        else if (TeSEeIDState.TEID_USER_CANNCELED.getValue() == createResult)
                        {
                            String strErrorMessage = eSEeIDAdapter.getMessage();
                            DebugLog.debug(strErrorMessage);
                            nErrCode = TeIDResultCode.RC_04.getIndex();
                            buildLastError(nErrCode, strErrorMessage, "eSE");
                            return nErrCode;
                        }
                        else
                        {
                            String strErrorMessage = eSEeIDAdapter.getMessage();
                            DebugLog.debug(strErrorMessage);
                            // Any creation result other than success or cancel becomes RC_08,
                            // carrying the adapter's message.
                            nErrCode = TeIDResultCode.RC_08.getIndex();
                            buildLastError(nErrCode, strErrorMessage, "eSE");
                            return nErrCode;
                        }
                    }
                }
            }
            // Example: adapter message "X" gives "当前设备暂不支持eSE eID ：X"; an empty adapter message
            // adds nothing to the fixed text.
            String strMessage = "当前设备暂不支持eSE eID"
                    + (eSEeIDAdapter.getMessage().equals("") ? "" : " ："+eSEeIDAdapter.getMessage());
            DebugLog.debug(strMessage);
            nErrCode = TeIDResultCode.RC_02.getIndex();
            buildLastError(nErrCode, strMessage, "eSE");
            return nErrCode;
        }
        else if (eIDChannelSelectPolicy == TeIDChannelSelectPolicy.CH_OMA)
        {
            // 检测OMA通道的有效性
            StringResult channelCheckMsg = new StringResult();
            // The OMA channel is checked before the packet is built. A failed check returns RC_02
            // with the checker's message, which is placed in channelCheckMsg.
            boolean availabled = ChannelUtils.isLocalChannelAvailable(
                    SolsaLiaChannelSelectPolicy.CH_OMA, manager, channelCheckMsg);
            // 【条件】OMA通道无效，直接返回错误
            if (!availabled)
            {
                // 释放通道
                DebugLog.debug("releaseChannel begin");
                ChannelUtils.releaseChannel(manager);
                DebugLog.debug("releaseChannel end");

                nErrCode = TeIDResultCode.RC_02.getIndex();
                buildLastError(nErrCode, channelCheckMsg.data, "OMA");
                return nErrCode;
            }
            // OMA通道有效，生成签名数据包
            nErrCode = prepareOmaPacket(packetResult, "OMA");
            
            // 释放通道
            DebugLog.debug("releaseChannel begin");
            // The channel is released after the packet attempt whatever its outcome, and only then
            // is the outcome examined.
            ChannelUtils.releaseChannel(manager);
            DebugLog.debug("releaseChannel end");
            
            // 【条件】失败
            if (nErrCode != TeIDResultCode.RC_00.getIndex())
            {
                return nErrCode;
            }
            

            // 设置聊天类型
            chatType = 3;
            // 正常设置错误信息
            setLastError("");
        }
        else if (eIDChannelSelectPolicy == TeIDChannelSelectPolicy.CH_UICC)
        {
            // 检测UICC通道的有效性
            TeIDChannelList verifiedLocaChannels = new TeIDChannelList();
            // UICC availability comes from a filtered queryChannels call instead of
            // isLocalChannelAvailable. Any result other than RC_00 is returned unchanged, with the
            // manager's message.
            nErrCode = manager.queryChannels(SolsaLiaChannelSelectPolicy.CH_UICC,
                    verifiedLocaChannels);
            // 【条件】UICC通道无效，直接返回错误
            if (nErrCode != TeIDResultCode.RC_00.getIndex())
            {
                // 释放通道
                DebugLog.debug("releaseChannel begin");
                ChannelUtils.releaseChannel(manager);
                DebugLog.debug("releaseChannel end");

                buildLastError(nErrCode, manager.getErrorMessage(), "UICC");
                return nErrCode;
            }
            // UICC通道有效，生成签名数据包
            nErrCode = prepareOmaPacket(packetResult, "UICC");
            
            // 释放通道
            DebugLog.debug("releaseChannel begin");
            ChannelUtils.releaseChannel(manager);
            DebugLog.debug("releaseChannel end");
            
            // 【条件】失败
            if (nErrCode != TeIDResultCode.RC_00.getIndex())
            {
                return nErrCode;
            }

            // 设置聊天类型
            chatType = 5;
            // 正常设置错误信息
            setLastError("");
        }
        else if (eIDChannelSelectPolicy == TeIDChannelSelectPolicy.CH_NFC)
        {
            // NFC没有有效性检测，直接生成签名数据包
            packetResult.data = prepareNfcPacket();
            // 设置聊天类型
            chatType = 1;
            // 正常设置错误信息
            setLastError("");
        }
        else if (eIDChannelSelectPolicy == TeIDChannelSelectPolicy.CH_SMS)
        {
            // 短信没有有效性检测，直接生成签名数据包
            DebugLog.debug("strMobileNo = \""+strMobileNo+"\"");
            // Nothing is checked here: the number was validated in checkReqParams, so a CH_SMS
            // policy always yields a packet.
            packetResult.data = prepareSmsPacket(strMobileNo);
            // 设置聊天类型
            chatType = 2;
            // 正常设置错误信息
            setLastError("");
        }
        
        // 【条件】未选定通道或数据包为空
        if (255 == chatType || TextUtils.isEmpty(packetResult.data))
        {
            // Reached by the OMA, UICC, NFC and SMS successes, which do not return inside their
            // branches, and by any policy not handled above. chatType is assigned only on success
            // paths, so an unhandled policy keeps an earlier call's value; the empty-data test
            // catches a missing packet.
            String strErrMessage = "获取eID载体信息为空";
            DebugLog.debug(strErrMessage);
            nErrCode = TeIDResultCode.RC_02.getIndex();
            buildLastError(nErrCode, strErrMessage);
            return nErrCode;
        }
        
        return TeIDResultCode.RC_00.getIndex();
    }
    
    // FUNC: 获取上次错误信息
    public String eID_GetLastError()
    {
        return lastError;
    }
    
    // FUNC: 获取使用的eID通道
    public TeIDChannel eID_GetUsedChannel()
    {
        // Codes written by eID_GetInfo: 1 NFC, 2 SMS, 3 OMA, 4 eSE, 5 UICC. 255, the constructor's
        // value, means no channel has been chosen; it and any other value give null.
        if (255 == chatType)
        {
            return null;
        }
        switch (chatType)
        {
            case 1:
                return TeIDChannel.CH_NFC;
            case 2:
                return TeIDChannel.CH_SMS;
            case 3:
                return TeIDChannel.CH_OMA;
            case 4:
                return TeIDChannel.CH_ESE;
            case 5:
                return TeIDChannel.CH_UICC;
            default:
                return null;
        }
    }
    
    // FUNC: 解析签名指令
    public long eID_ParseSignRequiringData(String signCmd,
            SignRequiringData signRequiringData)
    {
        DebugLog.debug("eID_ParseSignRequiringData - signCmd = \"" + signCmd + "\"");
        DebugLog.debug("eID_ParseSignRequiringData - chatType = \"" + chatType + "\"");
        // 不支持的eID通道类型
        if (255 == chatType || 1 != chatType )
        {
            // Any chatType other than 1 (NFC), including the unset 255, gets RC_07 with no extra
            // message.
            buildLastError(TeIDResultCode.RC_07.getIndex());
            return TeIDResultCode.RC_07.getIndex();
        }
        
        long nErrCode = TeIDResultCode.RC_00.getIndex();
        
        // 【条件】签名指令无效
        if (!ByteUtils.isNonEmptyNoSpace(signCmd))
        {
            nErrCode = TeIDResultCode.RC_01.getIndex();
            buildLastError(nErrCode, "参数signCmd无效");
            return nErrCode;
        }
        // 【条件】参数无效
        else if (signRequiringData == null)
        {
            nErrCode = TeIDResultCode.RC_01.getIndex();
            buildLastError(nErrCode, "参数signRequiringData为空");
            return nErrCode;
        }
        else
        {
            // 【条件】签名指令解析失败
            SignCmdBuilder builder = new SignCmdBuilder();
            // chatType is passed so that SignCmdBuilder parses the command for that channel. A
            // parse failure gives RC_06 with the builder's message.
            if (!builder.parseSignCmd(chatType, signCmd))
            {
                nErrCode = TeIDResultCode.RC_06.getIndex();
                String strMessage = builder.getMessage();
                buildLastError(nErrCode, strMessage);
                return nErrCode;
            }
            String relationId = builder.getRelationId();
            DebugLog.debug("eID_PerformSign - relationId = \""
                    + relationId + "\"");
            // Only relationId and dataToSign are copied into the caller's object. Nothing is
            // stored in the engine, so strRelationId is not touched by this method.
            signRequiringData.setRelationId(relationId);
            
            // 待签名数据
            String strDataToSignFromSignCmd = builder.getDataToSign();
            DebugLog.debug("eID_PerformSign - strDataToSignFromSignCmd = \""
                    + strDataToSignFromSignCmd + "\"");
            signRequiringData.setDataToSign(strDataToSignFromSignCmd);
            
            // 设置上次错误信息
            setLastError("");
            return TeIDResultCode.RC_00.getIndex();
        }
    }
    
    // FUNC: 执行signResult签名并获得签名指令
    public long eID_PerformSign(TeIDSignResult signResult, StringResult packetResult)
    {
        // Each field is checked in turn, and the first bad one returns RC_01 with a message naming
        // it. chatType is not consulted, so this overload builds its packet whatever channel
        // eID_GetInfo chose.
        long nErrCode = TeIDResultCode.RC_00.getIndex();
        
        // 必填项检查
        if (null == signResult)
        {
            nErrCode = TeIDResultCode.RC_01.getIndex();
            buildLastError(nErrCode, "参数signResult为空");
            return nErrCode;
        }
        
        if (null == packetResult)
        {
            nErrCode = TeIDResultCode.RC_01.getIndex();
            buildLastError(nErrCode, "参数eIDSignPacket为空");
            return nErrCode;
        }

        // 关联ID
        String relationId = signResult.getRelationId();
        DebugLog.debug(
                "eID_PerformSign - relationId = \"" + relationId + "\"");
        if (!ByteUtils.isNonEmptyNoSpace(relationId))
        {
            nErrCode = TeIDResultCode.RC_01.getIndex();
            buildLastError(nErrCode, "参数signResult的关联ID无效");
            return nErrCode;
        }

        // 签名值
        String eIDSign = signResult.geteIDSign();
        DebugLog.debug("eID_PerformSign - eIDSign = \"" + eIDSign
                + "\"");
        if (!ByteUtils.isNonEmptyNoSpace(eIDSign))
        {
            nErrCode = TeIDResultCode.RC_01.getIndex();
            buildLastError(nErrCode, "参数signResult的eIDSign无效");
            return nErrCode;
        }

        // 签名算法
        String eIDSignAlg = signResult.geteIDSignAlg();
        DebugLog.debug("eID_PerformSign - eIDSignAlg = \"" + eIDSignAlg
                + "\"");
        if (!ByteUtils.isNonEmptyNoSpace(eIDSignAlg))
        {
            nErrCode = TeIDResultCode.RC_01.getIndex();
            buildLastError(nErrCode, "参数signResult的eIDSignAlg无效");
            return nErrCode;
        }
        else if (!eIDSignAlg.equals(SignAlg.TEID_ALG_SHA1_WITH_RSA.getValue())
                && !eIDSignAlg.equals(SignAlg.TEID_ALG_SM3_WITH_SM2.getValue()))
        {
            // Only the two algorithm identifiers from SignAlg are accepted, compared as exact
            // strings.
            nErrCode = TeIDResultCode.RC_01.getIndex();
            buildLastError(nErrCode, "参数signResult的eIDSignAlg不支持");
            return nErrCode;            
        }

        // 证书序列号
        String eIDCertSN = signResult.geteIDCertSN();
        DebugLog.debug("eID_PerformSign - certSN = \"" + eIDCertSN + "\"");
        if (!ByteUtils.isNonEmptyNoSpace(eIDCertSN))
        {
            nErrCode = TeIDResultCode.RC_01.getIndex();
            buildLastError(nErrCode, "参数signResult的eIDCertSN无效");
            return nErrCode;
        }

        // 证书颁发者
        String eIDCertIssuer = signResult.geteIDCertIssuer();
        // The issuer is validated differently: it must be non-empty both as given and after
        // ByteUtils.removeSpaces. The unmodified value is what goes into the packet.
        String strEIDCertIssuer = ByteUtils.removeSpaces(eIDCertIssuer);
        DebugLog.debug("eID_PerformSign - certIssuer = \"" + eIDCertIssuer + "\"");
        if (TextUtils.isEmpty(eIDCertIssuer)
                || TextUtils.isEmpty(strEIDCertIssuer))
        {
            nErrCode = TeIDResultCode.RC_01.getIndex();
            buildLastError(nErrCode, "参数signResult的eIDCertIssuer无效");
            return nErrCode;
        }

        // 证书颁发者证书序列号
        String eIDCertIssuerSN = signResult.geteIDCertIssuerSN();
        DebugLog.debug("eID_PerformSign - certIssuerSN = \""
                + eIDCertIssuerSN + "\"");
        if (!ByteUtils.isNonEmptyNoSpace(eIDCertIssuerSN))
        {
            nErrCode = TeIDResultCode.RC_01.getIndex();
            buildLastError(nErrCode, "参数signResult的eIDCertIssuerSN无效");
            return nErrCode;
        }

        // Answer packet layout: version header, type byte 1, the relation ID as UTF-8, then
        // algorithm, certificate serial, issuer, issuer serial and signature, in the order
        // appendSignFields receives them.
        packetResult.data = new SignCmdBuilder().appendVersion().appendByte(1)
                .appendUtf8(relationId)
                .appendSignFields(eIDSignAlg,
                        eIDCertSN, eIDCertIssuer, eIDCertIssuerSN, eIDSign)
                .build();
        DebugLog.debug("eID_PerformSign - CH_NFC - result.data = \""
                + packetResult.data + "\"");
        
        // 设置上次错误信息
        setLastError("");
        
        return TeIDResultCode.RC_00.getIndex();
    }
    
    // FUNC: 执行签名并获得签名指令
    public long eID_PerformSign(String signCmd, StringResult result)
    {
        DebugLog.debug("eID_PerformSign - signCmd = \""+signCmd+"\"");
        
        // 不支持的eID通道类型
        if (255 == chatType)
        {
            // A channel must have been chosen by eID_GetInfo. With none chosen this fails with
            // RC_05, where the parse method would give RC_07.
            buildLastError(TeIDResultCode.RC_05.getIndex());
            return TeIDResultCode.RC_05.getIndex();
        }
        
        long nErrCode = TeIDResultCode.RC_00.getIndex();
        
        // 【条件】签名指令无效
        if (!ByteUtils.isNonEmptyNoSpace(signCmd))
        {
            nErrCode = TeIDResultCode.RC_01.getIndex();
            buildLastError(nErrCode, "参数signCmd无效");
            return nErrCode;
        }
        // 【条件】参数无效
        else if (result == null)
        {
            nErrCode = TeIDResultCode.RC_01.getIndex();
            buildLastError(nErrCode, "参数eIDSignPacket为空");
            return nErrCode;
        }
        else
        {
            // 【条件】签名指令解析失败
            SignCmdBuilder builder = new SignCmdBuilder();
            // Parsing uses the stored chatType, so the command must match the channel chosen by
            // the last successful eID_GetInfo. A failure gives RC_06.
            if (!builder.parseSignCmd(chatType, signCmd))
            {
                nErrCode = TeIDResultCode.RC_06.getIndex();
                String strMessage = builder.getMessage();
                buildLastError(nErrCode, strMessage);
                return nErrCode;
            }
            
            // 关联ID
            strRelationId = builder.getRelationId();
            // The relation ID is kept in the engine field strRelationId and written into every
            // answer packet built below.
            DebugLog.debug("eID_PerformSign - strRelationId = \""+strRelationId+"\"");
            switch(chatType)
            {
                case 2:
                    // TYPE_SMS
                    DebugLog.debug("TYPE_SMS");
                    // The SMS answer carries only the relation ID after type byte 2; no APDU from
                    // the command is used.
                    result.data = new SignCmdBuilder().appendVersion().appendByte(2)
                            .appendUtf8(strRelationId).build();
                    DebugLog.debug("TYPE_SMS - result.data = \""+result.data+"\"");
                    break;
                case 3: // TYPE_OMA
                case 5: // TYPE_UICC
                {
                    // OMA and UICC share this path. The ternaries switch only the policy passed to
                    // the availability check and the label used in messages.
                    String apdu = builder.getOmaApdu();
                    DebugLog.debug("TYPE_"+((3==chatType)?"OMA":"UICC")+" - apdu = \""+apdu+"\"");
                    
                    SolsaLiaManager manager = SolsaLiaManager.getInstance(context);
                    StringResult channelCheckMsg = new StringResult();
                    // eID_GetInfo released the channel at its end, and availability is checked
                    // again here before the APDU is sent. A failed check gives RC_03.
                    boolean availabled = ChannelUtils.isLocalChannelAvailable(
                            ((3==chatType)?SolsaLiaChannelSelectPolicy.CH_OMA
                                    :SolsaLiaChannelSelectPolicy.CH_UICC), manager, channelCheckMsg);
                    // 【条件】通道无效，直接返回错误
                    if (!availabled)
                    {
                        nErrCode = TeIDResultCode.RC_03.getIndex();
                        buildLastError(nErrCode, channelCheckMsg.data,
                                ((3==chatType)?"OMA":"UICC"));

                        // 释放通道
                        DebugLog.debug("releaseChannel begin");
                        ChannelUtils.releaseChannel(manager);
                        DebugLog.debug("releaseChannel end");
                        return nErrCode;
                    }
                    
                    // 转成字节数组
                    byte[] apduBytes = ByteUtils.hexToBytes(apdu);

                    // APDU指令
                    StringResult signPacket = new StringResult();
                    // The APDU arrives as hex text and is converted to bytes before sending. The
                    // card's response comes back as text in signPacket.data.
                    nErrCode = manager.sendApdu(apduBytes, signPacket);
                    if(TeIDResultCode.RC_00.getIndex() == nErrCode)
                    {
                        DebugLog.debug("signPacket = "+signPacket.data);
                        // A successful send with a null or empty response still counts as failure
                        // RC_03, so the answer packet never has empty card data.
                        if (signPacket.data == null || signPacket.data.length() <= 0)
                        {
                            // 释放通道
                            DebugLog.debug("releaseChannel begin");
                            ChannelUtils.releaseChannel(manager);
                            DebugLog.debug("releaseChannel end");

                            nErrCode = TeIDResultCode.RC_03.getIndex();
                            String strErrorMessage = "执行签名指令失败：卡片响应为空。";
                            buildLastError(nErrCode, strErrorMessage,
                                    ((3==chatType)?"OMA":"UICC"));
                            return nErrCode;
                        }
                        
                        String signPacketData = signPacket.data;
                        DebugLog.debug("signPacket = \""+signPacketData+"\"");

                        // 释放通道
                        DebugLog.debug("releaseChannel begin");
                        // The channel is released on each exit of this case: unavailable channel,
                        // empty response, send failure, and here on success.
                        ChannelUtils.releaseChannel(manager);
                        DebugLog.debug("releaseChannel end");
                        
                        // OMA and UICC answers both use type byte 3, followed by the relation ID
                        // and the card response as hex data.
                        result.data = new SignCmdBuilder().appendVersion().appendByte(3)
                                .appendUtf8(strRelationId).appendHexData(signPacketData).build();
                        DebugLog.debug(((3==chatType)?"CH_OMA":"TYPE_UICC")+" - result.data = \""+result.data+"\"");
                        break;
                    }
                    else
                    {
                        nErrCode = TeIDResultCode.RC_03.getIndex();
                        String strErrorMessage = "执行签名指令失败："+manager.getErrorMessage();
                        buildLastError(nErrCode, strErrorMessage,
                                ((3==chatType)?"OMA":"UICC"));

                        // 释放通道
                        DebugLog.debug("releaseChannel begin");
                        ChannelUtils.releaseChannel(manager);
                        DebugLog.debug("releaseChannel end");
                        return nErrCode;
                    }
                }
                case 4: // TYPE_ESE
                {
                    String apdu = builder.getOmaApdu();
                    DebugLog.debug("TYPE_ESE - signCmd = \""+apdu+"\"");
                    ESeIdSignResult signResult = new ESeIdSignResult();
                    DebugLog.debug("eSEeIDAdapter.sign BEGIN");
                    // The adapter signs the APDU text directly, without the availability check or
                    // hex conversion used for OMA/UICC.
                    nErrCode = eSEeIDAdapter.sign(apdu, signResult);
                    DebugLog.debug("eSEeIDAdapter.sign END");
                    if (TeIDResultCode.RC_00.getIndex() != nErrCode)
                    {
                        // 【条件】用户主动取消
                        if (TeSEeIDState.TEID_USER_CANNCELED.getValue() == nErrCode)
                        {
                            // The adapter's return is compared with TeSEeIDState's cancel value. A
                            // cancel becomes RC_04; any other result that is not RC_00 becomes
                            // RC_03 with the adapter's message.
                            String strErrorMessage = eSEeIDAdapter.getMessage();
                            DebugLog.debug(strErrorMessage);
                            nErrCode = TeIDResultCode.RC_04.getIndex();
                            buildLastError(nErrCode, strErrorMessage, "eSE");
                            return nErrCode;
                        }
                        
                        nErrCode = TeIDResultCode.RC_03.getIndex();
                        String strErrorMessage = eSEeIDAdapter.getMessage();
                        buildLastError(nErrCode, strErrorMessage, "eSE");
                        return nErrCode;
                    }
                    String signResultData = signResult.signResultData;
                    DebugLog.debug("TYPE_ESE - signResultData = \""+signResultData+"\"");
                    // eSE answer layout: type byte 4, the relation ID, then the adapter's
                    // signResultData as hex.
                    result.data = new SignCmdBuilder().appendVersion().appendByte(4)
                            .appendUtf8(strRelationId).appendHexData(signResultData).build();
                    DebugLog.debug("TYPE_ESE - result.data = \""+result.data+"\"");
                    break;
                }
            }
            
            // 设置上次错误信息
            setLastError("");
            // Also reached by chatType values with no case above, such as 1, which leave
            // result.data as the caller passed it.
            return TeIDResultCode.RC_00.getIndex();
        }
    }
}
