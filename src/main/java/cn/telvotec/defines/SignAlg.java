/*
 * Maps each signature algorithm to its string code for the server; AUTO is "0", and the codes rise
 * in declaration order.
 */
package cn.telvotec.defines;

/**
 * 签名算法, 值为提交给服务端的算法编号
 */
public enum SignAlg {
	TEID_ALG_AUTO("0"),

	TEID_ALG_SHA1_WITH_RSA("1"),

	TEID_ALG_SHA256_WITH_RSA("2"),

	TEID_ALG_SM3_WITH_SM2("3");

	private String value;

	private SignAlg(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
