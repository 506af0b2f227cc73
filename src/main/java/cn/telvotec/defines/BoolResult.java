package cn.telvotec.defines;

/**
 * 布尔结果
 */
public class BoolResult {
	public boolean result;		//结果
}
