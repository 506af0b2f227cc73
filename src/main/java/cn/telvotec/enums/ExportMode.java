/*
 * Selects what a key pair export contains; the constructor drops each number, so only the constant
 * names and their order carry meaning.
 */
package cn.telvotec.enums;

/**
 * 密钥对导出模式
 */
public enum ExportMode {
    /**
     * 只导出公钥
     */
    TEID_EXPORT_PUBLIC_KEY(1),

    /**
     * 导出公钥、随机数、Hash值及签名
     */
    TEID_EXPORT_PUBLIC_KEY_RANDOM_HASH_AND_SIGH(2),

    /**
     * 导出公钥+随机数+Hash值输出
     */
    TEID_EXPORT_PUBLIC_KEY_RANDOM_HASH(3);

    /**
     * 将常量值转换到枚举数组
     * 
     * @return
     */
    public static ExportMode[] copyValues() {
        // A clone, so edits never touch the enum's constants.
        return values().clone();
    }

    /**
     * 私有构造函数
     * 
     * @param value
     */
    private ExportMode(int value) {

    }

}
