package cn.telvotec.defines;

/**
 * PIN码长度范围
 */
public class PinLenRange {
	public long min;			//最小长度
	public long max;			//最大长度

	/**
	 * 重置
	 */
	public void reset() {
		min = 0;
		max = 0;
	}
}
