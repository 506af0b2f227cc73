/*
 * Maps each HMAC hash choice to the one-character code carried in the QR code.
 */
package cn.telvotec.defines;

/**
 * 二维码HMAC签名类型, 值为二维码第40个字符
 */
public enum HmacSignType {
	TEID_ALG_SHA1("1"),

	TEID_ALG_SHA256("2"),

	TEID_ALG_SM3("3");

	private String value;

	private HmacSignType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
