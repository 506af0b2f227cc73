package cn.telvotec.defines;

/**
 * 字符串结果
 */
public class StringResult {
	public String data;			//结果字符串
}
