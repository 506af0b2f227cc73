/*
 * Each constant is a single bit, so a hashItems value can combine several with OR; for example
 * SHA1 with SM3 gives 0x03.
 */
package cn.telvotec.card.types;

/**
 * 能力信息中摘要算法组合(hashItems)的标志位, 取GM/T 0006的算法标识(SM3 1, SHA1 2, SHA256 4)
 */
public enum HashItemFlag {
    TEID_SHA1(0x02),

    TEID_SHA256(0x04),

    TEID_SM3(0x01);

    private int value;

    private HashItemFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
