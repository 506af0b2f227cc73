/*
 * Wraps the APA code string given at construction; nothing can change it afterwards.
 */
package cn.telvotec.defines;

/**
 * APA信息: "00"为3DES, "01"为SM4
 */
public class ApaInfo {
	private String value;

	public ApaInfo(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
