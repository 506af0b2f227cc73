/*
 * Holds the fields of a QR-code HMAC original text, all as strings. The constructor sets them in
 * the order given, and they stay public and mutable afterwards.
 */
package cn.telvotec.defines;

/**
 * 二维码HMAC原文各字段
 */
public class HmacOriginal {
	public String cipherVersion;	//密码版本
	public String idcLen;			//载体标识长度
	public String idc;				//载体标识
	public String timestamp;		//时间戳
	public String teidSN;			//序号
	public String reserve;			//保留

	public HmacOriginal(String cipherVersion, String idcLen, String idc, String timestamp, String teidSN, String reserve) {
		this.cipherVersion = cipherVersion;
		this.idcLen = idcLen;
		this.idc = idc;
		this.timestamp = timestamp;
		this.teidSN = teidSN;
		this.reserve = reserve;
	}
}
