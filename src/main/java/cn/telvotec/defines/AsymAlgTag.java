/*
 * Wraps a two-character asymmetric algorithm code fixed at construction, with constants for RSA,
 * SM2, or both.
 */
package cn.telvotec.defines;

/**
 * 非对称算法标识
 */
public class AsymAlgTag{
	// 同时支持RSA和SM2算法
	public static final String TEID_ALG_RSA_AND_SM2 = "00";
	public static final String TEID_ALG_RSA = "01";
	public static final String TEID_ALG_SM2 = "02";
	
	private String value;			//当前算式标识
	
	public AsymAlgTag(String value){
		this.value = value;
	}
	
	public String getValue(){
		return value;
	}
}
