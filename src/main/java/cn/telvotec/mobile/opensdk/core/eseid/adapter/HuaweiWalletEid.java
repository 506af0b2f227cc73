/*
 * Adapts the Huawei wallet eID SDK to the ESeIdAdapterBase contract. Each operation calls
 * EIDAuthApi, turns the wallet's result code into a TeSEeIDState value, and records a readable
 * reason in the shared message field. getMessage returns that reason until the next call
 * overwrites it. fillCardInfo and sign send the service ID stored by setServiceId, so it should be
 * set before them; otherwise an empty string is sent. Before submitting, sign wraps the caller's
 * data into a JSON pass document built by packSignData.
 */
package cn.telvotec.mobile.opensdk.core.eseid.adapter;

import android.content.Context;

import cn.telvotec.mobile.opensdk.core.common.DebugLog;
import cn.telvotec.mobile.opensdk.core.eseid.ESeIdAdapterBase;
import cn.telvotec.mobile.opensdk.core.eseid.ESeIdSignResult;
import cn.telvotec.mobile.opensdk.core.eseid.TeSEeIDState;

import com.huawei.wallet.eidsdk.BaseResult;
import com.huawei.wallet.eidsdk.EIDAuthApi;
import com.huawei.wallet.eidsdk.SigneIDApplyRequest;
import com.huawei.wallet.eidsdk.SigneIDApplyResult;
import com.huawei.wallet.eidsdk.SigneIDInfo;
import com.huawei.wallet.eidsdk.SigneIDRequest;
import com.huawei.wallet.eidsdk.SigneIDResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.solsalia.sdk.defines.COSVer;
import org.solsalia.sdk.defines.SolsaLiaInfo;

/**
 *  华为钱包eID适配器
 */
public class HuaweiWalletEid extends ESeIdAdapterBase {
    /**
     * Sent with every signApply and sign request, and empty until setServiceId replaces it.
     */
    private String serviceId    = "";   //服务ID
    /**
     * Every branch of getEidState, fillCardInfo, sign and createEid overwrites this, so it only
     * ever describes the most recent of those calls.
     */
    private String message          = "";   //调用返回结果消息
    /**
     * Created once in the constructor and used by every operation afterwards.
     */
    private EIDAuthApi authApi;         //华为钱包SDK

    /**
     * 创建华为钱包eID适配器
     * @param context   应用上下文
     */
    public HuaweiWalletEid(Context context) {
        authApi = new EIDAuthApi(context);
        DebugLog.debug("eSE: WalletEidSDK-8.1.8.205.aar");
        // The version query only feeds the debug log: a nonzero code is logged and construction
        // still completes normally.
        BaseResult result = authApi.getWalletVersion();
        int resultCode = result.getResultCode();
        if(resultCode == 0) {
            DebugLog.debug("eSE: HuaWei Wallet Verison: " + result.getResultDesc());
        }
        else {
            DebugLog.debug("eSE: getWalletVersion failed : "
                    + result.getResultDesc()
                    + "(" + resultCode + ")");
        }
    }

    /**
     * 打包签名数据到PASS
     * @param signData  待打包的原始签名数据
     * @return  返回打包后的签名数据
     */
    private String packSignData(String signData) {
        // If any put throws JSONException, the stack trace is printed and the partly filled object
        // is still serialized. The caller then receives only the keys added before the failure.
        JSONObject packedSignData = new JSONObject();
        String ProtocolDetailId     = "https://XXXX";
        String ProtocolStyle  = "XXXX";
        try {
            packedSignData.put("formatVersion", "1");
            packedSignData.put("passTypeIdentifier", "pass.type.eid.protocol");
            packedSignData.put("passStyleIdentifier", "pass.style.eid.protocol.public");
            packedSignData.put("organizationName", "issuer.example");
            packedSignData.put("organizationPassId", "YOUR_ORGANIZATION_PASS_ID");
            // The caller's data is stored as a JSON string value, so it is escaped inside the pass
            // rather than nested as an object.
            packedSignData.put("authData", signData);

            // Holds two one-element arrays, appendFields and commonFields, and each entry is a
            // key/value/label object.
            JSONObject fields               = new JSONObject();
            JSONObject append_protocol_detail = new JSONObject();
            append_protocol_detail.put("key", "protocolDetail");
            append_protocol_detail.put("value", ProtocolDetailId);
            append_protocol_detail.put("label", "协议详情");
            JSONArray  array3 = new JSONArray();
            array3.put(append_protocol_detail);
            fields.put("appendFields", array3);

            JSONObject protocol_style_obj = new JSONObject();
            protocol_style_obj.put("key", "protocolStyle");
            protocol_style_obj.put("value", ProtocolStyle);
            protocol_style_obj.put("label", "电子协议");
            JSONArray  array4 = new JSONArray();
            array4.put(protocol_style_obj);
            fields.put("commonFields", array4);

            packedSignData.put("fields", fields);
        }
        catch (JSONException exp) {
            exp.printStackTrace();
        }

        return packedSignData.toString();
    }


    @Override
    public long getEidState() {
        // Wallet codes map as follows: 0 is not opened, 1 is digital identity only, 2 is both, and
        // 1010 is user cancel. Any other value becomes a common error. Only 2 leaves message
        // empty. For example, 1010 yields TEID_USER_CANNCELED with "(1010)" embedded in the
        // message.
        int teid_state = authApi.eIDAvailable();

        TeSEeIDState state;
        if(teid_state == 0) {
            message = "未开通eID（" + teid_state + "）";
            state = TeSEeIDState.TEID_NOT_AVAILABLE;
        } else if(teid_state == 1) {
            message = "仅开通eID数字身份（" + teid_state + "）";
            state = TeSEeIDState.TEID_EID_DIGID_ONLY;
        } else if(teid_state == 2) {
            message = "";
            state = TeSEeIDState.TEID_EID_AND_EID_DIGID;
        } else if(teid_state == 1010) {
            message = "用户主动取消（" + teid_state + "）";
            state = TeSEeIDState.TEID_USER_CANNCELED;
        } else {
            message = "通用错误（" + teid_state + "）";
            state = TeSEeIDState.TEID_COMMON_ERROR;
        }

        return state.getValue();
    }

    @Override
    public long fillCardInfo(SolsaLiaInfo info) {
        SigneIDApplyRequest request = new SigneIDApplyRequest();
        request.setServiceId(serviceId);
        // This result code is a String, unlike the int codes returned by eIDAvailable and
        // createeID.
        SigneIDApplyResult signApplyResult = authApi.signApply(request);
        String resultCode = signApplyResult.getResultCode();
        DebugLog.debug("resultCode = \"" + resultCode + "\"");

        // Any code other than "0" is treated as an error and leaves info untouched. The raw wallet
        // code is returned as a base-10 number instead of a TeSEeIDState value, so "1012" returns
        // 1012. A non-numeric code would throw NumberFormatException.
        if(!resultCode.equals("0")) {   //if error
            message = signApplyResult.getResultDesc() + "(" + resultCode + ")";
            return Integer.parseInt(signApplyResult.getResultCode(), 10);
        }

        SigneIDInfo eidInfo = signApplyResult.geteIDInfo();
        // Copies the card fields into the caller's info object; cosVer is constructed from the
        // wallet's COS version string.
        info.appletVer = eidInfo.getAppletVersion();
        info.carrierType = eidInfo.getCarrierType();
        info.cosVer = new COSVer(eidInfo.getCosVersion());
        info.developer = eidInfo.getDeveloper();
        info.fwVer = eidInfo.getFwVersion();
        info.idcarrier = eidInfo.getIdcarrier();
        info.issuerOrg = eidInfo.getIssuerOrg();
        DebugLog.debug("AppletVersion = \"" + eidInfo.getAppletVersion() + "\"");
        DebugLog.debug("CarrierType = \"" + eidInfo.getCarrierType() + "\"");
        DebugLog.debug("CosVersion = \"" + eidInfo.getCosVersion() + "\"");
        DebugLog.debug("Developer = \"" + eidInfo.getDeveloper() + "\"");
        DebugLog.debug("FwVersion = \"" + eidInfo.getFwVersion() + "\"");
        DebugLog.debug("IssuerOrg = \"" + eidInfo.getIssuerOrg() + "\"");

        message = "";
        return TeSEeIDState.TEID_SUCCESS.getValue();
    }

    @Override
    public long sign(String signData, ESeIdSignResult result) {
        DebugLog.debug("sign - signData = \"" + signData + "\"");
        // The packed pass JSON is built from the raw data, and both forms are logged for
        // comparison.
        String signDataPkged = packSignData(signData);
        DebugLog.debug("sign - signDataPkged = \"" + signDataPkged + "\"");

        SigneIDRequest request = new SigneIDRequest();
        request.setServiceId(serviceId);
        request.setSignData(signData);
        request.setSignData(signDataPkged);
        SigneIDResult signResult = authApi.sign(request);
        String resultCode = signResult.getResultCode();
        DebugLog.debug("sign - resultCode = \"" + resultCode + "\"");

        TeSEeIDState state;
        // Only "1010" (compared case-insensitively) maps to user cancel, and its message is
        // replaced with cancellation text. Every other failure keeps the wallet description
        // followed by the code.
        if (!resultCode.equals("0")) {//errorCode != 0
            message = signResult.getResultDesc() + "(" + resultCode + ")";
            if(resultCode.equalsIgnoreCase("1010")) { //Cancel
                state = TeSEeIDState.TEID_USER_CANNCELED;
                message = "用户主动取消操作" + "(" + resultCode + ")";
            } else {
                state = TeSEeIDState.TEID_COMMON_ERROR;
            }
        }
        else {
            // result is written only on success; on any failure its signResultData keeps its
            // previous value.
            result.signResultData = signResult.getSignResultData();
            message = "";
            state = TeSEeIDState.TEID_SUCCESS;
        }

        return state.getValue();
    }


    /**
     * 设置服务ID
     * @param serviceId   服务ID
     * @return  返回当前对象本身，支持链式调用
     */
    public HuaweiWalletEid setServiceId(String serviceId) {
        // Returning this allows chaining, for example new HuaweiWalletEid(ctx).setServiceId(id).
        this.serviceId = serviceId;
        return this;
    }

    @Override
    public long createEid() {
        // A code equal to the success state's value is success. Codes 1008, 1010, 1012, 1013 and
        // 1014 each map to a specific state, and anything else is a common error. Every
        // non-success message embeds the numeric code in full-width parentheses.
        int resultCode = authApi.createeID();
        TeSEeIDState state;
        if(resultCode == TeSEeIDState.TEID_SUCCESS.getValue()) {
            message = "";
            state = TeSEeIDState.TEID_SUCCESS;
        }
        else if(resultCode == 1008) {
            message = "华为钱包接口不支持（" + resultCode + "）";
            state = TeSEeIDState.TEID_ESE_APP_NOT_COMPATIBLE;
        }
        else if(resultCode == 1010) {
            message = "eID开通阶段用户主动取消（" + resultCode + "）";
            state = TeSEeIDState.TEID_USER_CANNCELED;
        }
        else if(resultCode == 1012) {
            message = "华为钱包账户登录失败（" + resultCode + "）";
            state = TeSEeIDState.TEID_ESE_APP_ACCOUNT_ERROR;
        }
        else if(resultCode == 1013) {
            message = "当前设备不支持开通eID（" + resultCode + "）";
            state = TeSEeIDState.TEID_ESE_APP_NOT_SUPPORT_TO_CREATE_EID;
        }
        else if(resultCode == 1014) {
            message = "华为钱包未安装（" + resultCode + "）";
            state = TeSEeIDState.TEID_ESE_APP_NO_INSTALLED;
        }
        else {
            message = "通用错误（" + resultCode + "）";
            state = TeSEeIDState.TEID_COMMON_ERROR;
        }

        return state.getValue();
    }

    @Override
    public String getMessage() {
        // Returns an empty string before any operation has run and after any successful one.
        return message;
    }
}
