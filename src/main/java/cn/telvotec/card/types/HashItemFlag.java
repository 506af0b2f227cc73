package cn.telvotec.card.types;

/**
 * 能力信息中摘要算法组合(hashItems)的标志位
 */
public enum HashItemFlag {
    TEID_SHA1(0x01),

    TEID_SHA256(0x02),

    TEID_SM3(0x04);

    private int value;

    private HashItemFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
