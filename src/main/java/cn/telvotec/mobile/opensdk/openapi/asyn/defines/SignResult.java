/*
 * Pairs a signature value with the algorithm that produced it.
 */
package cn.telvotec.mobile.opensdk.openapi.asyn.defines;

import cn.telvotec.defines.SignAlg;

/**
 * 签名结果
 */
public class SignResult {
	public SignAlg alg;		//签名算法
	public byte[] data;		//签名值
}
