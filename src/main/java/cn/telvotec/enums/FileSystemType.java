package cn.telvotec.enums;

/**
 * 文件系统类型
 * 
 *
 */
public enum FileSystemType {
    /**
     * 文件系统类型 101
     */
    TEID_FS_101(0, 0x0101),

    /**
     * 文件系统类型 103
     */
    TEID_FS_103(1, 0x0103);

    /**
     * 与枚举绑定的实际值
     */
    private int code;

    /**
     * 私有构造函数值
     * 
     * @param order
     *            枚举类型的序号值
     * @param value
     *            与枚举绑定的实际值
     */
    private FileSystemType(int order, int value) {
        this.code = value;

    }

    /**
     * 返回与枚举类型绑定的实际常量值
     * 
     * @return
     */
    public final int getCode() {
        return code;
    }

}
