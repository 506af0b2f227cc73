package cn.telvotec.defines;

/**
 * PIN码验证结果
 */
public class PinResult {
	public boolean isLock;		//是否已锁定
	public int retryNum;		//剩余重试次数
}
