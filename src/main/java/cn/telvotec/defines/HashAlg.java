/*
 * Hash algorithm choices with no code attached; their ordinals follow declaration order, with AUTO
 * first.
 */
package cn.telvotec.defines;

/**
 * 哈希算法
 */
public enum HashAlg {
	TEID_ALG_AUTO,

	TEID_ALG_SHA1,

	TEID_ALG_SHA256,

	TEID_ALG_SM3
}
