/*
 * Turns numeric result codes into Chinese description strings. A full code is split into an upper
 * part and a low 16-bit part. The upper part must equal one of the six ERR_BASE_* layer values.
 * The low part is either a general code from 0x00 to 0x52 or a two-byte card status word such as
 * 0x6982. getErrorDescription does the split, gets the layer prefix from getLayerDescription and
 * then walks an if-else chain over the low part, so both halves must be recognised to get a
 * specific message. The class keeps no state: every field is a static constant and both methods
 * are static.
 */
package cn.telvotec.defines;

public class ErrorCode {
    // 结果码定义
    public static final long ERR_SUCCESS = 0x00000000L; // 操作成功
    /**
     * This is distinct from the final fallback in getErrorDescription: a low part of 0x01 yields
     * 未知错误, while an unlisted low part yields 未知错误码.
     */
    public static final long ERR_UNKNOWN = 0x00000001L; // 未知错误
    public static final long ERR_NOT_SUPPORT = 0x00000002L; // 函数不支持
    public static final long ERR_BAD_CARD_OBJ = 0x00000003L; // 卡对象错误
    public static final long ERR_BAD_CARDDEV_OBJ = 0x00000004L; // 卡设备对象错误
    public static final long ERR_INVALID_PARAM = 0x00000005L; // 参数错误
    public static final long ERR_BAD_LEN = 0x00000006L; // 数据长度错误
    public static final long ERR_BAD_ALG = 0x00000007L; // 算法错误
    public static final long ERR_BAD_PADDING = 0x00000008L; // 填充或反填充错误
    public static final long ERR_BAD_IV = 0x00000009L; // 初始化向量错误
    public static final long ERR_BAD_KEY = 0x0000000AL; // 密钥错误
    public static final long ERR_BAD_MODE = 0x0000000BL; // 对称算法模式错误
    public static final long ERR_BAD_ROLE = 0x0000000CL; // 错误的角色
    public static final long ERR_BAD_FILE_ID = 0x0000000DL; // 文件ID错误
    public static final long ERR_BAD_DIR_NAME = 0x0000000EL; // 目录名错误
    public static final long ERR_FILE_EXIST = 0x0000000FL; // 指定的文件已存在
    public static final long ERR_FILE_NOT_EXIST = 0x00000010L; // 指定的文件不存在
    public static final long ERR_BAD_KEY_TYPE = 0x00000011L; // 密钥类型错误
    public static final long ERR_CONTAINER_EXIST = 0x00000012L; // 指定的容器已存在
    public static final long ERR_CONTAINER_NOT_EXIST = 0x00000013L; // 指定的容器不存在
    public static final long ERR_INVALID_CONTAINER = 0x00000014L; // 无效的容器
    public static final long ERR_NOT_INIT = 0x00000015L; // 未完成初始化
    public static final long ERR_LIST_DEV = 0x00000016L; // 枚举设备错误
    public static final long ERR_DEV_HANDLE = 0x00000017L; // 设备句柄错误
    public static final long ERR_DEV_NAME = 0x00000018L; // 设备名错误
    public static final long ERR_NO_DEV = 0x00000019L; // 无法找到设备
    public static final long ERR_DEVICE_OPEN = 0x0000001AL; // 打开设备失败
    public static final long ERR_FUNC_ADDRESS = 0x0000001BL; // 加载函数地址错误
    public static final long ERR_NO_MEMORY = 0x0000001CL; // 没有足够的内存
    public static final long ERR_BAD_PIN_LEN = 0x0000001DL; // PIN码长度错误
    public static final long ERR_BAD_FILE_OFFSET = 0x0000001EL; // 文件偏移错误
    public static final long ERR_SESSION_INDEX = 0x0000001FL; // 会话密钥索引错误
    public static final long ERR_USER_CANCEL = 0x00000020L; // 用户已取消
    public static final long ERR_OPEN_MUTEX = 0x00000021L; // 打开互斥错误
    public static final long ERR_NO_OPEN_DEV = 0x00000022L; // 无法找到已打开的设备
    public static final long ERR_NO_ABILITY_DATA = 0x00000023L; // 未找到能力文件
    public static final long ERR_BAD_CARD_NAME = 0x00000024L; // 卡片名错误
    public static final long ERR_BAD_FILESYSTEM = 0x00000025L; // 文件系统错误
    public static final long ERR_KEYTYPE_NO_SUITE = 0x00000026L; // 指定的算法与密钥类型不匹配
    public static final long ERR_MULTI_DEVICE = 0x00000027L; // 不允许插入多个设备
    public static final long ERR_CALC = 0x00000028L; // 计算错误
    public static final long ERR_NO_SN_BIND = 0x00000029L; // 没有绑定SN
    public static final long ERR_DEV_DISABLE = 0x00000030L; // 设备错误
    /**
     * This constant and the ones down to ERR_VERIFY_NOT_UPDATE have no inline text; their messages
     * exist only in getErrorDescription, so a code added here also needs a branch there or it
     * falls to 未知错误码.
     */
    public static final long ERR_DEV_NOT_OPEN = 0x00000036L;
    public static final long ERR_DEV_OPEN_FAILED = 0x00000037L;
    public static final long ERR_CARD_LOCK = 0x00000038L;
    public static final long ERR_PIN_FAILED = 0x00000039L;
    public static final long ERR_NOT_EID_CARD = 0x00000040L;
    public static final long ERR_HASH_ALG_NOT_SUPPORTED = 0x00000041L;
    public static final long ERR_ASYM_ALG_NOT_SUPPORTED = 0x00000042L;
    /**
     * Hash, sign and verify each have a not-init and a not-update code; here they are only mapped
     * to text, checked in getErrorDescription like the rest.
     */
    public static final long ERR_HASH_NOT_INIT = 0x00000043L;
    public static final long ERR_HASH_NOT_UPDATE = 0x00000044L;
    public static final long ERR_SIGN_NOT_INIT = 0x00000045L;
    public static final long ERR_SIGN_NOT_UPDATE = 0x00000046L;
    public static final long ERR_VERIFY_NOT_INIT = 0x00000047L;
    public static final long ERR_VERIFY_NOT_UPDATE = 0x00000048L;
    /**
     * These values are hexadecimal, so ERR_NOT_FOUND_SUPPORTED_SIGN_ALG is 80, not 50.
     * getErrorDescription matches them by name.
     */
    public static final long ERR_NOT_FOUND_SUPPORTED_HASH_ALG = 0x00000049L;
    public static final long ERR_NOT_FOUND_SUPPORTED_SIGN_ALG = 0x00000050L;
    /**
     * 0x51 and 0x52 are 81 and 82 in decimal; their branches are the last ones before the fallback
     * in getErrorDescription.
     */
    public static final long ERR_INVALID_APP_INFO = 0x00000051L;
    public static final long ERR_NOT_SUPPORTED_RANDOM_LEN = 0x00000052L;

    // SW1SW2
    public final static long ERR_FILE_SHORT = 0x00006282;
    public final static long ERR_FILE_INVALID = 0x00006283;
    public final static long ERR_FCI_P2_INVALID = 0x00006284;
    /**
     * This matches 0x6300 exactly; 0x63C0 to 0x63CF are handled separately as a retry counter in
     * getErrorDescription, and the mask there keeps them from colliding with this value.
     */
    public final static long ERR_NODATA_OR_INVALID = 0x00006300;
    /**
     * Status word 0x6581 gives the text 内存错误; it is separate from the general code ERR_NO_MEMORY
     * (0x1C), which yields 没有足够的内存.
     */
    public final static long ERR_MEMORY = 0x00006581;
    public final static long ERR_LC_OR_LE = 0x00006700;
    public final static long ERR_SAFE_MSG_NOT_SUPPORT = 0x00006882;
    public final static long ERR_MAC_WRONG = 0x00009302;
    public final static long ERR_APP_LOCK = 0x00009303;
    public final static long ERR_ABNORMAL_CODE = 0x00009401;
    public final static long ERR_KEY_NOTFOUND = 0x00009403;
    public final static long ERR_AUTHEN_METHOD_LOCKED = 0x00006983;
    public final static long ERR_CMD_UN_ACCEPT = 0x00006901;
    public final static long ERR_NOT_SAFE = 0x00006982;
    public final static long ERR_CMD_FILE_INCOM = 0x00006981;
    public final static long ERR_DATA_INVALID = 0x00006984;
    public final static long ERR_NOT_EF = 0x00006986;
    public final static long ERR_CONDITION_INVALID = 0x00006985;
    public final static long ERR_SAFE_MSG_MISSING = 0x00006987;
    public final static long ERR_SAFE_MSG_WRONG = 0x00006988;
    public final static long ERR_DATA_PARAM_WRONG = 0x00006a80;
    public final static long ERR_FUN_NOT_SUPPORT = 0x00006a81;
    public final static long ERR_FILE_MISSING = 0x00006a82;
    public final static long ERR_RECORD_MISSING = 0x00006a83;
    public final static long ERR_NO_SPACE = 0x00006a84;
    public final static long ERR_P1_P2_WRONG = 0x00006a86;
    public final static long ERR_DATA_MISSING = 0x00006a88;
    public final static long ERR_GREATER_THAN_EF = 0x00006b00;
    /**
     * This stands for the whole 0x6C00 to 0x6CFF family: getErrorDescription compares it with the
     * low part masked to its high byte, so 0x6C10 matches too.
     */
    public final static long ERR_LE_WRONG = 0x00006c00;
    public final static long ERR_INS_WRONG = 0x00006d00;
    public final static long ERR_CLA_WRONG = 0x00006e00;
    public final static long ERR_DATA_WRONG = 0x00006f00;

    /**
     * 错误信息
     * 
     * @param errorCode 错误码
     * @return 错误信息
     */
    public static String getErrorDescription(long errorCode) {

        // Zero is answered here because its upper part, 0, matches no layer and would otherwise
        // get the generic 结果码 text.
        if (0 == errorCode) {
            return "操作成功";// NON-NLS
        }

        // The mask clears only the low 16 bits and keeps all 48 upper ones, so a negative code or
        // one above 0xFFFFFFFF matches no layer: -1 masks to 0xFFFFFFFFFFFF0000 and gets the
        // generic message. Callers must pass 32-bit codes zero-extended; an int such as 0xE0100039
        // cast straight to long becomes 0xFFFFFFFFE0100039 and lands there too.
        long higherCode = errorCode & 0xFFFFFFFFFFFF0000L;
        // The low part ranges from 0 to 0xFFFF and is compared with both the small general codes
        // and the status words; for example, 0xE0106982 gives 0x6982.
        long lowerCode = errorCode & 0x000000000000FFFFL;
        // An empty layer text signals an unknown upper part, and the whole code is then printed in
        // decimal, so a bare 0x6982 gives 结果码 ： 27010.
        if (getLayerDescription(higherCode).length() <= 0) {
            return "结果码 ： " + errorCode;// NON-NLS
        }

        // For the user layer the low part is not looked up but printed in decimal: 0xE0150005
        // gives 用户层错误结果码 ： 5.
        if (higherCode == ERR_BASE_USER) {
            return getLayerDescription(higherCode) + "结果码 ： " + lowerCode;// NON-NLS
        }

        // Every later return starts with this prefix; for the card layer it reads 卡片应用层 with two
        // spaces before the colon, because that layer text already ends in a space.
        String defaultErrorCode = getLayerDescription(higherCode) + " ： ";
        // The branches return on the first match. No two constants share a low value, so order
        // matters only for a new value inside 0x63C0 to 0x63CF or 0x6C00 to 0x6CFF, which the two
        // masked tests would claim if its branch came after them.
        if (ERR_SUCCESS == lowerCode) {
            // A low part of 0 is reached here only under a known layer, since a whole code of 0
            // returned earlier; for example, 0xE0100000 gives the card-layer prefix followed by
            // 操作成功.
            return defaultErrorCode += "操作成功";// NON-NLS
        } else if (ERR_UNKNOWN == lowerCode) {
            return defaultErrorCode += "未知错误";// NON-NLS
        } else if (ERR_NOT_SUPPORT == lowerCode) {
            return defaultErrorCode += "函数不支持";// NON-NLS
        } else if (ERR_BAD_CARD_OBJ == lowerCode) {
            return defaultErrorCode += "卡对象错误";// NON-NLS
        } else if (ERR_BAD_CARDDEV_OBJ == lowerCode) {
            return defaultErrorCode += "卡设备对象错误";// NON-NLS
        } else if (ERR_INVALID_PARAM == lowerCode) {
            return defaultErrorCode += "参数错误";// NON-NLS
        } else if (ERR_BAD_LEN == lowerCode) {
            return defaultErrorCode += "数据长度错误";// NON-NLS
        } else if (ERR_BAD_ALG == lowerCode) {
            return defaultErrorCode += "算法错误";// NON-NLS
        } else if (ERR_BAD_PADDING == lowerCode) {
            return defaultErrorCode += "填充或反填充错误";// NON-NLS
        } else if (ERR_BAD_IV == lowerCode) {
            return defaultErrorCode += "初始化向量错误";// NON-NLS
        } else if (ERR_BAD_KEY == lowerCode) {
            return defaultErrorCode += "密钥错误";// NON-NLS
        } else if (ERR_BAD_MODE == lowerCode) {
            return defaultErrorCode += "对称算法模式错误";// NON-NLS
        } else if (ERR_BAD_ROLE == lowerCode) {
            return defaultErrorCode += "错误的角色";// NON-NLS
        } else if (ERR_BAD_FILE_ID == lowerCode) {
            return defaultErrorCode += "文件ID错误";// NON-NLS
        } else if (ERR_BAD_DIR_NAME == lowerCode) {
            return defaultErrorCode += "目录名错误";// NON-NLS
        } else if (ERR_FILE_EXIST == lowerCode) {
            return defaultErrorCode += "指定的文件已存在";// NON-NLS
        } else if (ERR_FILE_NOT_EXIST == lowerCode) {
            return defaultErrorCode += "指定的文件不存在";// NON-NLS
        } else if (ERR_BAD_KEY_TYPE == lowerCode) {
            return defaultErrorCode += "密钥类型错误";// NON-NLS
        } else if (ERR_CONTAINER_EXIST == lowerCode) {
            return defaultErrorCode += "指定的容器已存在";// NON-NLS
        } else if (ERR_CONTAINER_NOT_EXIST == lowerCode) {
            return defaultErrorCode += "指定的容器不存在";// NON-NLS
        } else if (ERR_INVALID_CONTAINER == lowerCode) {
            return defaultErrorCode += "无效的容器";// NON-NLS
        } else if (ERR_NOT_INIT == lowerCode) {
            return defaultErrorCode += "未完成初始化";// NON-NLS
        } else if (ERR_LIST_DEV == lowerCode) {
            return defaultErrorCode += "枚举设备错误";// NON-NLS
        } else if (ERR_DEV_HANDLE == lowerCode) {
            return defaultErrorCode += "设备句柄错误";// NON-NLS
        } else if (ERR_DEV_NAME == lowerCode) {
            return defaultErrorCode += "设备名错误";// NON-NLS
        } else if (ERR_NO_DEV == lowerCode) {
            return defaultErrorCode += "无法找到设备";// NON-NLS
        } else if (ERR_DEVICE_OPEN == lowerCode) {
            return defaultErrorCode += "打开设备失败";// NON-NLS
        } else if (ERR_FUNC_ADDRESS == lowerCode) {
            return defaultErrorCode += "加载函数地址错误";// NON-NLS
        } else if (ERR_NO_MEMORY == lowerCode) {
            return defaultErrorCode += "没有足够的内存";// NON-NLS
        } else if (ERR_BAD_PIN_LEN == lowerCode) {
            return defaultErrorCode += "PIN码长度错误";// NON-NLS
        } else if (ERR_BAD_FILE_OFFSET == lowerCode) {
            return defaultErrorCode += "文件偏移错误";// NON-NLS
        } else if (ERR_SESSION_INDEX == lowerCode) {
            return defaultErrorCode += "会话密钥索引错误";// NON-NLS
        } else if (ERR_USER_CANCEL == lowerCode) {
            return defaultErrorCode += "用户已取消";// NON-NLS
        } else if (ERR_OPEN_MUTEX == lowerCode) {
            return defaultErrorCode += "打开互斥错误";// NON-NLS
        } else if (ERR_NO_OPEN_DEV == lowerCode) {
            return defaultErrorCode += "无法找到已打开的设备";// NON-NLS
        } else if (ERR_NO_ABILITY_DATA == lowerCode) {
            return defaultErrorCode += "未找到能力文件";// NON-NLS
        } else if (ERR_BAD_CARD_NAME == lowerCode) {
            return defaultErrorCode += "卡片名错误";// NON-NLS
        } else if (ERR_BAD_FILESYSTEM == lowerCode) {
            return defaultErrorCode += "文件系统错误";// NON-NLS
        } else if (ERR_KEYTYPE_NO_SUITE == lowerCode) {
            return defaultErrorCode += "指定的算法与密钥类型不匹配";// NON-NLS
        } else if (ERR_MULTI_DEVICE == lowerCode) {
            return defaultErrorCode += "不允许插入多个设备";// NON-NLS
        } else if (ERR_CALC == lowerCode) {
            return defaultErrorCode += "计算错误";// NON-NLS
        } else if (ERR_NO_SN_BIND == lowerCode) {
            return defaultErrorCode += "没有绑定SN";// NON-NLS
        } else if (ERR_DEV_DISABLE == lowerCode) {
            return defaultErrorCode += "设备错误";// NON-NLS
        } else if (ERROR_READ_HASHMAP_FAILED == lowerCode) {
            return defaultErrorCode += "读取HashMap错误";// NON-NLS
        } else if (ERROR_READ_EID_NUM_FAILED == lowerCode) {
            return defaultErrorCode += "读取eID号错误";// NON-NLS
        } else if (ERROR_PADDING_TYPE == lowerCode) {
            return defaultErrorCode += "填充类型错误";// NON-NLS
        } else if (ERROR_PADDING_DATA_LENGTH == lowerCode) {
            return defaultErrorCode += "填充数据长度错误";// NON-NLS
        } else if (ERROR_UNPADDING_DATA == lowerCode) {
            return defaultErrorCode += "反填充数据错误";// NON-NLS
        } else if (ERR_DEV_NOT_OPEN == lowerCode) {
            return defaultErrorCode += "设备未打开";// NON-NLS
        } else if (ERR_DEV_OPEN_FAILED == lowerCode) {
            return defaultErrorCode += "设备打开失败";// NON-NLS
        } else if (ERR_CARD_LOCK == lowerCode) {
            return defaultErrorCode += "eID卡已被锁定";// NON-NLS
        } else if (ERR_PIN_FAILED == lowerCode) {
            return defaultErrorCode += "PIN校验失败";// NON-NLS
        } else if (ERR_NOT_EID_CARD == lowerCode) {
            return defaultErrorCode += "不是eID卡";// NON-NLS
        } else if ((lowerCode & 0xfff0) == 0x63c0) {
            long retry = lowerCode & 0x0000000F;
            // The nibble limits the count to 0 through 15, printed in decimal.
            return defaultErrorCode += retry == 0 ? "" : ("剩余错误次数为" + String.format("%d", retry));// NON-NLS
        } else if (ERR_FILE_SHORT == lowerCode) {
            return defaultErrorCode += "文件长度小于Le";// NON-NLS
        } else if (ERR_FILE_INVALID == lowerCode) {
            return defaultErrorCode += "选择文件无效";// NON-NLS
        } else if (ERR_FCI_P2_INVALID == lowerCode) {
            return defaultErrorCode += "FCI格式与P2指定的不符";// NON-NLS
        } else if (ERR_NODATA_OR_INVALID == lowerCode) {
            return defaultErrorCode += "无数据或导入的数据无效";// NON-NLS
        } else if (ERR_MEMORY == lowerCode) {
            return defaultErrorCode += "内存错误";// NON-NLS
        } else if (ERR_LC_OR_LE == lowerCode) {
            return defaultErrorCode += "Lc或Le有错";// NON-NLS
        } else if (ERR_SAFE_MSG_NOT_SUPPORT == lowerCode) {
            return defaultErrorCode += "不支持安全报文";// NON-NLS
        } else if (ERR_CMD_UN_ACCEPT == lowerCode) {
            return defaultErrorCode += "（命令不接受）无效状态";// NON-NLS
        } else if (ERR_CMD_FILE_INCOM == lowerCode) {
            return defaultErrorCode += "命令与文件结构不相容";// NON-NLS
        } else if (ERR_NOT_SAFE == lowerCode) {
            return defaultErrorCode += "安全状态不满足";// NON-NLS
        } else if (ERR_AUTHEN_METHOD_LOCKED == lowerCode) {
            return defaultErrorCode += "认证方法（个人密码）锁定";// NON-NLS
        } else if (ERR_DATA_INVALID == lowerCode) {
            return defaultErrorCode += "引用数据无效";// NON-NLS
        } else if (ERR_CONDITION_INVALID == lowerCode) {
            return defaultErrorCode += "使用条件不满足";// NON-NLS
        } else if (ERR_NOT_EF == lowerCode) {
            return defaultErrorCode += "不满足命令执行的条件（不是当前的EF）";// NON-NLS
        } else if (ERR_SAFE_MSG_MISSING == lowerCode) {
            return defaultErrorCode += "安全报文数据项丢失";// NON-NLS
        } else if (ERR_SAFE_MSG_WRONG == lowerCode) {
            return defaultErrorCode += "安全报文数据项不正确";// NON-NLS
        } else if (ERR_DATA_PARAM_WRONG == lowerCode) {
            return defaultErrorCode += "数据域参数不正确";// NON-NLS
        } else if (ERR_FUN_NOT_SUPPORT == lowerCode) {
            return defaultErrorCode += "功能不支持";// NON-NLS
        } else if (ERR_FILE_MISSING == lowerCode) {
            return defaultErrorCode += "没有找到文件";// NON-NLS
        } else if (ERR_RECORD_MISSING == lowerCode) {
            return defaultErrorCode += "没有找到记录";// NON-NLS
        } else if (ERR_NO_SPACE == lowerCode) {
            return defaultErrorCode += "没有足够的空间";// NON-NLS
        } else if (ERR_P1_P2_WRONG == lowerCode) {
            return defaultErrorCode += "P1，P2参数不正确";// NON-NLS
        } else if (ERR_DATA_MISSING == lowerCode) {
            return defaultErrorCode += "未找到引用数据";// NON-NLS
        } else if (ERR_GREATER_THAN_EF == lowerCode) {
            return defaultErrorCode += "参数错误（偏移地址超出了EF）";// NON-NLS
        } else if (ERR_LE_WRONG == (lowerCode & 0xff00)) {
            return defaultErrorCode += "6CXX长度错误（Le不正确，‘XX’表示实际长度）";// NON-NLS
        } else if (ERR_INS_WRONG == lowerCode) {
            return defaultErrorCode += "不正确的INS";// NON-NLS
        } else if (ERR_CLA_WRONG == lowerCode) {
            return defaultErrorCode += "不正确的CLA";// NON-NLS
        } else if (ERR_DATA_WRONG == lowerCode) {
            return defaultErrorCode += "数据无效";// NON-NLS
        } else if (ERR_MAC_WRONG == lowerCode) {
            return defaultErrorCode += "MAC无效";// NON-NLS
        } else if (ERR_APP_LOCK == lowerCode) {
            return defaultErrorCode += "应用已被永久锁定";// NON-NLS
        } else if (ERR_ABNORMAL_CODE == lowerCode) {
            return defaultErrorCode += "功能（算法或其它）不支持";// NON-NLS
        } else if (ERR_KEY_NOTFOUND == lowerCode) {
            return defaultErrorCode += "密钥未找到";// NON-NLS
        } else if (ERR_HASH_ALG_NOT_SUPPORTED == lowerCode) {
            return defaultErrorCode += "指定的Hash算法不支持";// NON-NLS
        } else if (ERR_ASYM_ALG_NOT_SUPPORTED == lowerCode) {
            return defaultErrorCode += "指定的非对称算法不支持";// NON-NLS
        } else if (ERR_HASH_NOT_INIT == lowerCode) {
            return defaultErrorCode += "Hash未init";// NON-NLS
        } else if (ERR_HASH_NOT_UPDATE == lowerCode) {
            return defaultErrorCode += "Hash未update";// NON-NLS
        } else if (ERR_SIGN_NOT_INIT == lowerCode) {
            return defaultErrorCode += "签名未init";// NON-NLS
        } else if (ERR_SIGN_NOT_UPDATE == lowerCode) {
            return defaultErrorCode += "签名未update";// NON-NLS
        } else if (ERR_VERIFY_NOT_INIT == lowerCode) {
            return defaultErrorCode += "验签未init";// NON-NLS
        } else if (ERR_VERIFY_NOT_UPDATE == lowerCode) {
            return defaultErrorCode += "验签未update";// NON-NLS
        } else if (ERR_NOT_FOUND_SUPPORTED_HASH_ALG == lowerCode) {
            return defaultErrorCode += "未找到支持的Hash算法";// NON-NLS
        } else if (ERR_NOT_FOUND_SUPPORTED_SIGN_ALG == lowerCode) {
            return defaultErrorCode += "未找到支持的签名算法";// NON-NLS
        } else if (ERR_INVALID_APP_INFO == lowerCode) {
            return defaultErrorCode += "应用专用信息对象未初始化";// NON-NLS
        } else if (ERR_NOT_SUPPORTED_RANDOM_LEN == lowerCode) {
            return defaultErrorCode += "不支持的随机数长度";// NON-NLS
        } else {
            return defaultErrorCode + "未知错误码";// NON-NLS
        }
    }

    /**
     * 错误层描述
     * 
     * @param layerFlag 层描述标志位
     * 
     * @return 返回层描述
     */
    private static String getLayerDescription(long layerFlag) {
        // The test is exact equality, so the argument must already have its low 16 bits cleared,
        // as getErrorDescription does before calling.
        if (layerFlag == ERR_BASE_CARD) {
            return "卡片应用层 ";// NON-NLS
        }
        if (layerFlag == ERR_BASE_CONTEXT) {
            return "应用上下文环境层";// NON-NLS
        }
        if (layerFlag == ERR_BASE_UAI) {
            return "统一应用接口层 ";// NON-NLS
        }
        if (layerFlag == ERR_BASE_CARDDEVICE) {
            return "卡设备层 ";// NON-NLS
        }
        if (layerFlag == ERR_BASE_EID) {
            return "eID层错误";// NON-NLS
        }
        if (layerFlag == ERR_BASE_USER) {
            return "用户层错误";// NON-NLS
        }

        // The empty string is the only failure result; getErrorDescription tests its length to
        // reject unknown layers, so each layer text added here must be non-empty.
        return "";
    }

    /**
     * Layer bases use bits 16 to 31 with zero low bits, so a full code is a base plus a low code:
     * ERR_BASE_EID + ERR_PIN_FAILED = 0xE0140039. The L suffix keeps them positive; as int
     * literals they would be negative and never equal the masked upper part of a zero-extended
     * code.
     */
    public final static long ERR_BASE_CARD = 0xE0100000L;
    public final static long ERR_BASE_CONTEXT = 0xE0110000L;
    public final static long ERR_BASE_UAI = 0xE0120000L;
    public final static long ERR_BASE_CARDDEVICE = 0xE0130000L;
    public final static long ERR_BASE_EID = 0xE0140000L;
    /**
     * This is the only base that makes getErrorDescription skip the message chain and print the
     * low part as a number.
     */
    public final static long ERR_BASE_USER = 0xE0150000L;
    /**
     * These are written in decimal, unlike the hex codes above; only the value counts, so a full
     * code such as 0xE0140031 reaches the 读取HashMap错误 branch.
     */
    public final static long ERROR_READ_HASHMAP_FAILED = 49;
    public final static long ERROR_READ_EID_NUM_FAILED = 50;
    public final static long ERROR_PADDING_TYPE = 51;
    public final static long ERROR_PADDING_DATA_LENGTH = 52;
    public final static long ERROR_UNPADDING_DATA = 53;
}
