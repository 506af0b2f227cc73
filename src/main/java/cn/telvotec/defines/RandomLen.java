/*
 * Limits requests for random data to 8 or 16 bytes, read through getValue.
 */
package cn.telvotec.defines;

/**
 * 随机数长度
 */
public enum RandomLen {
	TEID_LENGTH_8(8),

	TEID_LENGTH_16(16);

	private int value;

	private RandomLen(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
