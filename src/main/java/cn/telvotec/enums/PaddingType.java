/*
 * Names two padding types; the code given to each is not kept.
 */
package cn.telvotec.enums;

public enum PaddingType {
	TEID_PADDING_TYPE_1(1),

	TEID_PADDING_TYPE_2(2);

	private PaddingType(int i) {
	}

}
