package cn.telvotec.enums;

/**
 * 密钥用途
 * 
 *
 */
public enum KeyUsage {
    /**
     * 用于密钥交换
     */
    TEID_KEY_EXCHANGE(1),

    /**
     * 用于签名验签
     */
    TEID_SIGN(2);

    /**
     * 将常量值转换到枚举数组
     * 
     * @return
     */
    public static KeyUsage[] copyValues() {
        return values().clone();
    }

    /**
     * 私有构造函数
     * 
     * @param value
     */
    private KeyUsage(int value) {

    }

}
