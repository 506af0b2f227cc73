package cn.telvotec.mobile.opensdk.core.eseid;

import org.solsalia.sdk.defines.SolsaLiaInfo;

/**
 *  eSE eID适配器
 */
public abstract class ESeIdAdapterBase {
    /**
     * @return  TeSEeIDState的值
     */
    public abstract long getEidState();

    /**
     * 读取eID载体信息
     * @return  成功时为TeSEeIDState.TEID_SUCCESS的值
     */
    public abstract long fillCardInfo(SolsaLiaInfo info);

    /**
     * 签名，成功时把签名值（十六进制）写入result
     * @return  TeSEeIDState的值
     */
    public abstract long sign(String signData, ESeIdSignResult result);

    /**
     * 开通eID
     * @return  TeSEeIDState的值
     */
    public abstract long createEid();

    /**
     * @return  上次调用的结果消息，成功时为空
     */
    public abstract String getMessage();
}
