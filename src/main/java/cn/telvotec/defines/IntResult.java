package cn.telvotec.defines;

/**
 * 整数结果
 */
public class IntResult {
	public int result;			//结果
}
