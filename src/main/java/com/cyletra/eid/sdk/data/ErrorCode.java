/*
 * Defines numeric result codes and turns them into Chinese description text. A full code may carry
 * a layer base in its upper 16 bits, taken from the ERR_BASE_* constants, and a detail code in its
 * lower 16 bits. getErrorDescription splits the two parts, asks getLayerDescription for the layer
 * name, and then matches the detail against the constants. Among those constants, small values are
 * SDK-side errors, and five-digit values are card status words such as 0x6D00 for ERR_INS_WRONG.
 */
package com.cyletra.eid.sdk.data;

public class ErrorCode
{

    /**
     * Values 0 to 68 are SDK-side detail codes; getErrorDescription reads them from the low 16
     * bits of a code that carries a layer base, so ERR_BASE_CARDDEVICE plus ERR_NO_DEV (25) gives
     * 0xE0130019.
     */
    public static final long ERROR_PADDING_DATA_LENGTH = 52L;
    public static final long ERROR_PADDING_TYPE = 51L;
    public static final long ERROR_READ_EID_NUM_FAILED = 50L;
    public static final long ERROR_READ_HASHMAP_FAILED = 49L;
    public static final long ERROR_UNPADDING_DATA = 53L;
    /**
     * The five-digit values equal ISO 7816 status words written in decimal, for example 37889 is
     * 0x9401 and 27904 is 0x6D00; all of them fit in the low 16 bits.
     */
    public static final long ERR_ABNORMAL_CODE = 37889L;
    public static final long ERR_APP_LOCK = 37635L;
    public static final long ERR_ASYM_ALG_NOT_SUPPORTED = 66L;
    public static final long ERR_AUTHEN_METHOD_LOCKED = 27011L;
    public static final long ERR_BAD_ALG = 7L;
    public static final long ERR_BAD_CARDDEV_OBJ = 4L;
    public static final long ERR_BAD_CARD_NAME = 36L;
    public static final long ERR_BAD_CARD_OBJ = 3L;
    public static final long ERR_BAD_DIR_NAME = 14L;
    public static final long ERR_BAD_FILESYSTEM = 37L;
    public static final long ERR_BAD_FILE_ID = 13L;
    public static final long ERR_BAD_FILE_OFFSET = 30L;
    public static final long ERR_BAD_IV = 9L;
    public static final long ERR_BAD_KEY = 10L;
    public static final long ERR_BAD_KEY_TYPE = 17L;
    public static final long ERR_BAD_LEN = 6L;
    public static final long ERR_BAD_MODE = 11L;
    public static final long ERR_BAD_PADDING = 8L;
    public static final long ERR_BAD_PIN_LEN = 29L;
    public static final long ERR_BAD_ROLE = 12L;
    /**
     * The ERR_BASE_* values are 0xE0100000 to 0xE0150000 in hex; each has its low 16 bits at zero
     * so a detail code can sit underneath, and they differ only in bits 16 to 23.
     */
    public static final long ERR_BASE_CARD = 3759144960L;
    public static final long ERR_BASE_CARDDEVICE = 3759341568L;
    public static final long ERR_BASE_CONTEXT = 3759210496L;
    public static final long ERR_BASE_IDSP = 3759407104L;
    public static final long ERR_BASE_UAI = 3759276032L;
    public static final long ERR_BASE_USER = 3759472640L;
    public static final long ERR_CALC = 40L;
    public static final long ERR_CARD_LOCK = 56L;
    public static final long ERR_CLA_WRONG = 28160L;
    public static final long ERR_CMD_FILE_INCOM = 27009L;
    public static final long ERR_CMD_UN_ACCEPT = 26881L;
    public static final long ERR_CONDITION_INVALID = 27013L;
    public static final long ERR_CONTAINER_EXIST = 18L;
    public static final long ERR_CONTAINER_NOT_EXIST = 19L;
    public static final long ERR_DATA_INVALID = 27012L;
    public static final long ERR_DATA_MISSING = 27272L;
    public static final long ERR_DATA_PARAM_WRONG = 27264L;
    public static final long ERR_DATA_WRONG = 28416L;
    public static final long ERR_DEVICE_OPEN = 26L;
    public static final long ERR_DEV_DISABLE = 48L;
    public static final long ERR_DEV_HANDLE = 23L;
    public static final long ERR_DEV_NAME = 24L;
    public static final long ERR_DEV_NOT_OPEN = 54L;
    public static final long ERR_DEV_OPEN_FAILED = 55L;
    public static final long ERR_FCI_P2_INVALID = 25220L;
    public static final long ERR_FILE_EXIST = 15L;
    public static final long ERR_FILE_INVALID = 25219L;
    public static final long ERR_FILE_MISSING = 27266L;
    public static final long ERR_FILE_NOT_EXIST = 16L;
    public static final long ERR_FILE_SHORT = 25218L;
    public static final long ERR_FUNC_ADDRESS = 27L;
    public static final long ERR_FUN_NOT_SUPPORT = 27265L;
    public static final long ERR_GREATER_THAN_EF = 27392L;
    public static final long ERR_HASH_ALG_NOT_SUPPORTED = 65L;
    public static final long ERR_HASH_NOT_INIT = 67L;
    public static final long ERR_HASH_NOT_UPDATE = 68L;
    public static final long ERR_INS_WRONG = 27904L;
    public static final long ERR_INVALID_CONTAINER = 20L;
    public static final long ERR_INVALID_PARAM = 5L;
    public static final long ERR_KEYTYPE_NO_SUITE = 38L;
    public static final long ERR_KEY_NOTFOUND = 37891L;
    public static final long ERR_LC_OR_LE = 26368L;
    public static final long ERR_LE_WRONG = 27648L;
    public static final long ERR_LIST_DEV = 22L;
    public static final long ERR_MAC_WRONG = 37634L;
    public static final long ERR_MEMORY = 25985L;
    public static final long ERR_MULTI_DEVICE = 39L;
    public static final long ERR_NODATA_OR_INVALID = 25344L;
    public static final long ERR_NOT_EF = 27014L;
    public static final long ERR_NOT_EID_CARD = 64L;
    public static final long ERR_NOT_INIT = 21L;
    public static final long ERR_NOT_SAFE = 27010L;
    public static final long ERR_NOT_SUPPORT = 2L;
    public static final long ERR_NO_ABILITY_DATA = 35L;
    public static final long ERR_NO_DEV = 25L;
    public static final long ERR_NO_MEMORY = 28L;
    public static final long ERR_NO_OPEN_DEV = 34L;
    public static final long ERR_NO_SN_BIND = 41L;
    public static final long ERR_NO_SPACE = 27268L;
    public static final long ERR_OPEN_MUTEX = 33L;
    public static final long ERR_P1_P2_WRONG = 27270L;
    public static final long ERR_PIN_FAILED = 57L;
    public static final long ERR_RECORD_MISSING = 27267L;
    public static final long ERR_SAFE_MSG_MISSING = 27015L;
    public static final long ERR_SAFE_MSG_NOT_SUPPORT = 26754L;
    public static final long ERR_SAFE_MSG_WRONG = 27016L;
    public static final long ERR_SESSION_INDEX = 31L;
    public static final long ERR_SUCCESS = 0L;
    public static final long ERR_UNKNOWN = 1L;
    public static final long ERR_USER_CANCEL = 32L;

    /**
     * Returns the display name of the layer whose base equals the masked code, or an empty string
     * when no base matches; getErrorDescription treats the empty result as an unknown layer. The
     * int literal 0xFFFF0000 is negative, so when it is widened to long it also keeps any bits
     * above bit 31, and a code with such bits set matches no base.
     */
    private static String getLayerDescription(long layerErrCode) {
        if ((layerErrCode & 0xFFFF0000) == ERR_BASE_CARD) {
            return "卡片应用层 ";
        }
        else if ((layerErrCode & 0xFFFF0000) == ERR_BASE_CARDDEVICE) {
            return "卡设备层 ";
        }
        else if ((layerErrCode & 0xFFFF0000) == ERR_BASE_CONTEXT) {
            return "应用上下文环境层";
        }
        else if ((layerErrCode & 0xFFFF0000) == ERR_BASE_IDSP) {
            return "IDSP层错误";
        }
        else if ((layerErrCode & 0xFFFF0000) == ERR_BASE_UAI) {
            return "统一应用接口层 ";
        }
        else if ((layerErrCode & 0xFFFF0000) == ERR_BASE_USER) {
            return "用户层错误";
        }
        else
            return "";
    }

    /**
     * Builds the text for a full result code. Zero gives the plain success text, and a code with
     * no known layer gives its own decimal value. The user layer gives its detail number, and
     * every other layer gives its name followed by the detail text from the chain below, or an
     * unknown-code text. Example: 0xE0130019 splits into ERR_BASE_CARDDEVICE and 25, so the result
     * is the card device layer name, " ： " and the text for ERR_NO_DEV.
     */
    public static String getErrorDescription(long errCode) {
        String description;
        // This is checked before the split because a bare 0 has no layer and would otherwise come
        // out as "结果码 ： 0".
        if (0 == errCode)
            return "操作成功";
        // The mask is the same widened negative int as in getLayerDescription, while baseErrCode
        // keeps only the low 16 bits, so it always lies in 0 to 0xFFFF.
        long layerErrCode = errCode & 0xFFFF0000;
        long baseErrCode = errCode & 0xFFFF;
        // An unknown layer, including a bare detail passed without a base such as 0x6D00, is
        // reported as the whole code in decimal, for example "结果码 ： 27904".
        if (getLayerDescription(layerErrCode).length() <= 0)
            return "结果码 ： " + errCode;
        // User-layer codes are never looked up in the table; for example, ERR_BASE_USER + 5 yields
        // the user layer name followed by "结果码 ： 5".
        if (layerErrCode == ErrorCode.ERR_BASE_USER)
            return getLayerDescription(layerErrCode) + "结果码 ： " + baseErrCode;
        // From here on the layer is one of the five remaining bases, and one detail text is
        // appended after this separator.
        description = getLayerDescription(layerErrCode) + " ： ";
        if (0 == baseErrCode) {
            // A known base with a zero detail still reports success, placed after the layer name.
            description += "操作成功";
        }
        else if (ERR_NOT_SUPPORT == baseErrCode) {
            // Each branch from here on compares the 16-bit detail for equality with one constant,
            // except for two masked range tests further down.
            description += "函数不支持";
        }
        else if (ERR_UNKNOWN == baseErrCode) {
            description += "未知错误";
        }
        else if (ERR_BAD_CARD_OBJ == baseErrCode) {
            description += "卡对象错误";
        }
        else if (ERR_BAD_CARDDEV_OBJ == baseErrCode) {
            description += "卡设备对象错误";
        }
        else if (ERR_INVALID_PARAM == baseErrCode) {
            description += "参数错误";
        }
        else if (ERR_BAD_LEN == baseErrCode) {
            description += "数据长度错误";
        }
        else if (ERR_BAD_ALG == baseErrCode) {
            description += "算法错误";
        }
        else if (ERR_BAD_PADDING == baseErrCode) {
            description += "填充或反填充错误";
        }
        else if (ERR_BAD_IV == baseErrCode) {
            description += "初始化向量错误";
        }
        else if (ERR_BAD_KEY == baseErrCode) {
            description += "密钥错误";
        }
        else if (ERR_BAD_MODE == baseErrCode) {
            description += "对称算法模式错误";
        }
        else if (ERR_BAD_ROLE == baseErrCode) {
            description += "错误的角色";
        }
        else if (ERR_BAD_FILE_ID == baseErrCode) {
            description += "文件ID错误";
        }
        else if (ERR_BAD_DIR_NAME == baseErrCode) {
            description += "目录名错误";
        }
        else if (ERR_FILE_EXIST == baseErrCode) {
            description += "指定的文件已存在";
        }
        else if (ERR_FILE_NOT_EXIST == baseErrCode) {
            description += "指定的文件不存在";
        }
        else if (ERR_BAD_KEY_TYPE == baseErrCode) {
            description += "密钥类型错误";
        }
        else if (ERR_CONTAINER_EXIST == baseErrCode) {
            description += "指定的容器已存在";
        }
        else if (ERR_CONTAINER_NOT_EXIST == baseErrCode) {
            description += "指定的容器不存在";
        }
        else if (ERR_INVALID_CONTAINER == baseErrCode) {
            description += "无效的容器";
        }
        else if (ERR_NOT_INIT == baseErrCode) {
            description += "未完成初始化";
        }
        else if (ERR_LIST_DEV == baseErrCode) {
            description += "枚举设备错误";
        }
        else if (ERR_DEV_HANDLE == baseErrCode) {
            description += "设备句柄错误";
        }
        else if (ERR_DEV_NAME == baseErrCode) {
            description += "设备名错误";
        }
        else if (ERR_NO_DEV == baseErrCode) {
            description += "无法找到设备";
        }
        else if (ERR_DEVICE_OPEN == baseErrCode) {
            description += "打开设备失败";
        }
        else if (ERR_FUNC_ADDRESS == baseErrCode) {
            description += "加载函数地址错误";
        }
        else if (ERR_NO_MEMORY == baseErrCode) {
            description += "没有足够的内存";
        }
        else if (ERR_BAD_PIN_LEN == baseErrCode) {
            description += "PIN码长度错误";
        }
        else if (ERR_BAD_FILE_OFFSET == baseErrCode) {
            description += "文件偏移错误";
        }
        else if (ERR_SESSION_INDEX == baseErrCode) {
            description += "会话密钥索引错误";
        }
        else if (ERR_USER_CANCEL == baseErrCode) {
            description += "用户已取消";
        }
        else if (ERR_OPEN_MUTEX == baseErrCode) {
            description += "打开互斥错误";
        }
        else if (ERR_NO_OPEN_DEV == baseErrCode) {
            description += "无法找到已打开的设备";
        }
        else if (ERR_NO_ABILITY_DATA == baseErrCode) {
            description += "未找到能力文件";
        }
        else if (ERR_BAD_CARD_NAME == baseErrCode) {
            // ERR_BAD_CARD_NAME (36) has its own branch, separate from ERR_DEV_NAME (24), although
            // the appended text is the same.
            description += "设备名错误";
        }
        else if (ERR_BAD_FILESYSTEM == baseErrCode) {
            description += "文件系统错误";
        }
        else if (ERR_KEYTYPE_NO_SUITE == baseErrCode) {
            description += "指定的算法与密钥类型不匹配";
        }
        else if (ERR_MULTI_DEVICE == baseErrCode) {
            description += "不允许插入多个设备";
        }
        else if (ERR_CALC == baseErrCode) {
            description += "计算错误";
        }
        else if (ERR_NO_SN_BIND == baseErrCode) {
            description += "没有绑定SN";
        }
        else if (ERR_DEV_DISABLE == baseErrCode) {
            description += "设备错误";
        }
        else if (ERROR_READ_HASHMAP_FAILED == baseErrCode) {
            description += "读取HashMap错误";
        }
        else if (ERROR_READ_EID_NUM_FAILED == baseErrCode) {
            description += "读取eID号错误";
        }
        else if (ERROR_PADDING_TYPE == baseErrCode) {
            description += "填充类型错误";
        }
        else if (ERROR_PADDING_DATA_LENGTH == baseErrCode) {
            description += "填充数据长度错误";
        }
        else if (ERROR_UNPADDING_DATA == baseErrCode) {
            description += "反填充数据错误";
        }
        else if (ERR_DEV_NOT_OPEN == baseErrCode) {
            description += "设备未打开";
        }
        else if (ERR_DEV_OPEN_FAILED == baseErrCode) {
            description += "设备打开失败";
        }
        else if (ERR_CARD_LOCK == baseErrCode) {
            description += "eID卡已被锁定";
        }
        else if (ERR_PIN_FAILED == baseErrCode) {
            description += "PIN校验失败";
        }
        else if (ERR_NOT_EID_CARD == baseErrCode) {
            description += "不是eID卡";
        }
        else if ((baseErrCode & 0xFFF0) == 0x63C0) {
            // the low nibble holds the remaining retry count
            long index = (baseErrCode & 0xf);
            // 0x63C3 gives index 3 and appends the text with the count 3, while 0x63C0 gives index
            // 0 and appends nothing, leaving only the layer name and separator. This range does
            // not include ERR_NODATA_OR_INVALID (0x6300), which has a lower third hex digit and is
            // matched further down.
            if (0 == index)
                description += "";
            else
                description += "剩余错误次数为" + String.format("%d", index);
        }
        else if (ERR_FILE_SHORT == baseErrCode) {
            // From this branch on the details are card status words, for example ERR_FILE_SHORT is
            // 0x6282; only the last four branches return to the SDK codes 65 to 68.
            description += "文件长度小于Le";
        }
        else if (ERR_FILE_INVALID == baseErrCode) {
            description += "选择文件无效";
        }
        else if (ERR_FCI_P2_INVALID == baseErrCode) {
            description += "FCI格式与P2指定的不符";
        }
        else if (ERR_NODATA_OR_INVALID == baseErrCode) {
            // 0x6300 reaches this branch because the range test above requires 0xC in the third
            // hex digit.
            description += "无数据或导入的数据无效";
        }
        else if (ERR_MEMORY == baseErrCode) {
            description += "内存错误";
        }
        else if (ERR_LC_OR_LE == baseErrCode) {
            description += "Lc或Le有错";
        }
        else if (ERR_SAFE_MSG_NOT_SUPPORT == baseErrCode) {
            description += "不支持安全报文";
        }
        else if (ERR_CMD_UN_ACCEPT == baseErrCode) {
            description += "（命令不接受）无效状态";
        }
        else if (ERR_CMD_FILE_INCOM == baseErrCode) {
            description += "命令与文件结构不相容";
        }
        else if (ERR_NOT_SAFE == baseErrCode) {
            description += "安全状态不满足";
        }
        else if (ERR_AUTHEN_METHOD_LOCKED == baseErrCode) {
            description += "认证方法（个人密码）锁定";
        }
        else if (ERR_DATA_INVALID == baseErrCode) {
            description += "引用数据无效";
        }
        else if (ERR_CONDITION_INVALID == baseErrCode) {
            description += "使用条件不满足";
        }
        else if (ERR_NOT_EF == baseErrCode) {
            description += "不满足命令执行的条件（不是当前的EF）";
        }
        else if (ERR_SAFE_MSG_MISSING == baseErrCode) {
            description += "安全报文数据项丢失";
        }
        else if (ERR_SAFE_MSG_WRONG == baseErrCode) {
            description += "安全报文数据项不正确";
        }
        else if (ERR_DATA_PARAM_WRONG == baseErrCode) {
            description += "数据域参数不正确";
        }
        else if (ERR_FUN_NOT_SUPPORT == baseErrCode) {
            description += "功能不支持";
        }
        else if (ERR_FILE_MISSING == baseErrCode) {
            description += "没有找到文件";
        }
        else if (ERR_RECORD_MISSING == baseErrCode) {
            description += "没有找到记录";
        }
        else if (ERR_NO_SPACE == baseErrCode) {
            description += "没有足够的空间";
        }
        else if (ERR_P1_P2_WRONG == baseErrCode) {
            description += "P1，P2参数不正确";
        }
        else if (ERR_DATA_MISSING == baseErrCode) {
            description += "未找到引用数据";
        }
        else if (ERR_GREATER_THAN_EF == baseErrCode) {
            description += "参数错误（偏移地址超出了EF）";
        }
        else if ((baseErrCode & 0xFF00) == 0x6C00) {
            // Any detail from 0x6C00 to 0x6CFF gets this same fixed text, and the XX byte is not
            // inserted into the message, so 0x6C10 and 0x6C20 read alike. This test comes before
            // the ERR_INS_WRONG check but cannot catch it, because 0x6D00 has a different high
            // byte.
            description += "6CXX长度错误（Le不正确，‘XX’表示实际长度）";
        }
        else if (ERR_INS_WRONG == baseErrCode) {
            description += "不正确的INS";
        }
        else if (ERR_CLA_WRONG == baseErrCode) {
            description += "不正确的CLA";
        }
        else if (ERR_DATA_WRONG == baseErrCode) {
            description += "数据无效";
        }
        else if (ERR_MAC_WRONG == baseErrCode) {
            // ERR_MAC_WRONG, ERR_APP_LOCK, ERR_ABNORMAL_CODE and ERR_KEY_NOTFOUND are the status
            // words 0x9302, 0x9303, 0x9401 and 0x9403.
            description += "MAC无效";
        }
        else if (ERR_APP_LOCK == baseErrCode) {
            description += "应用已被永久锁定";
        }
        else if (ERR_ABNORMAL_CODE == baseErrCode) {
            description += "功能（算法或其它）不支持";
        }
        else if (ERR_KEY_NOTFOUND == baseErrCode) {
            description += "密钥未找到";
        }
        else if (ERR_HASH_ALG_NOT_SUPPORTED == baseErrCode) {
            // The hash and asymmetric-algorithm codes 65 to 68 are SDK errors again; their place
            // at the end of the chain does not matter, because no earlier equality or range test
            // can match them.
            description += "指定的Hash算法不支持";
        }
        else if (ERR_ASYM_ALG_NOT_SUPPORTED == baseErrCode) {
            description += "指定的非对称算法不支持";
        }
        else if (ERR_HASH_NOT_INIT == baseErrCode) {
            description += "Hash未init";
        }
        else if (ERR_HASH_NOT_UPDATE == baseErrCode) {
            description += "Hash未update";
        }
        else
            description += "未知错误码";
        return description;
    }
}
