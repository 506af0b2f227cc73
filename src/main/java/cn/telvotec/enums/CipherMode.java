/*
 * Names block cipher modes; copyValues hands back a cloned array that callers may modify.
 */
package cn.telvotec.enums;

public enum CipherMode {
	TEID_MODE_ECB(1),

	TEID_MODE_CBC(2),

	TEID_MODE_CFB(3),

	TEID_MODE_OFB(4);

	// 取常量数据
	public static CipherMode[] copyValues() {
		return values().clone();
	}

	// 构造函数
	private CipherMode(int i) {
	}
}
