package cn.telvotec.defines;

/**
 * 签名算法信息
 */
public class SignAlgInfo {
	public SignAlg alg;			//签名算法
}
