package cn.telvotec.defines;

/**
 * 哈希结果
 */
public class HashResult {
	public HashAlg alg;			//哈希算法
	public byte[] data;			//摘要值
}
