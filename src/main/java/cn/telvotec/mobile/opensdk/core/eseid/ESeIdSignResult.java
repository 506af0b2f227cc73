package cn.telvotec.mobile.opensdk.core.eseid;

/**
 *  eSE eID签名结果
 */
public class ESeIdSignResult {
    public String signResultData;   //签名值，十六进制
}
