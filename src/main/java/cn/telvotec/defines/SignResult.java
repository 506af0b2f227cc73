/*
 * Carries a signature value and its algorithm as public fields, both null until set and null again
 * after reset.
 */
package cn.telvotec.defines;

import cn.telvotec.enums.AlgorithmId;

public class SignResult {
    public AlgorithmId alg; // 签名结果算法
    public byte[] data; // 签名值

    // 构造函数
    public SignResult() {
        reset();
    }

    /**
     * 重置对象
     */
    public void reset() {
        alg = null;
        data = null;
    }
}
