/*
 * Maps each user key pair algorithm to a short code read through getValue; the codes are 0, 1 and
 * 2 in declaration order.
 */
package cn.telvotec.card.types;

/**
 * 能力信息中的用户密钥对算法类型(shUserAsymAlgType), 编号同AsymAlgTag
 */
public enum UserAsymAlgType {
    TEID_USER_ASYM_ALG_DEFAULT(0),

    TEID_USER_ASYM_ALG_RSA(1),

    TEID_USER_ASYM_ALG_SM2(2);

    private short value;

    private UserAsymAlgType(int value) {
        this.value = (short) value;
    }

    public short getValue() {
        return value;
    }
}
