/*
 * Names asymmetric key algorithm constants; the constructor keeps neither the number nor the hex
 * string.
 */
package cn.telvotec.enums;

public enum AlgorithmId {
	TEID_ALG_AUTO(0, "00"),

	TEID_ALG_RSA1024(1, "01"),

	TEID_ALG_RSA1280(2, "02"),

	TEID_ALG_RSA2048(4, "04"),

	TEID_ALG_SM2(8, "08");

	public static AlgorithmId[] copyValues() {
		return values().clone();
	}

	private AlgorithmId(int i, String hex) {
	}
}
