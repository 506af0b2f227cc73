/*
 * Maps numeric result codes to Chinese description strings. A code is split into an upper layer
 * part and a low 16-bit part. getLayerName confirms the upper part is one of the six known bases,
 * and getErrorDescription then matches the low part against library codes and card status words in
 * one if/else chain. Only the user layer skips that chain and prints its low part as a number.
 * Codes with an unknown base come back as the raw decimal value, and an unmatched low part under a
 * known base gives "未知错误码".
 */
package org.valtebex.warning.Eid.test;

/**
 * Result codes combine a layer base in the high 16 bits with a low 16-bit code. For example,
 * ERR_BASE_EID | ERR_BAD_KEY = 0xe014000aL. The low code is either a library code (0x01 to 0x52)
 * or a card status word (0x6xxx, 0x9xxx).
 */
public class MyErrorCode {
	public static final long ERR_SUCCESS = 0x0;							// 操作成功
	
	/**
	 * Bases need the L suffix. Without it, 0xe0100000 is a negative int that widens to
	 * 0xffffffffe0100000, and the layer lookup would never match it.
	 */
	public static final long ERR_BASE_CARD	=	0xe0100000L;					// 卡片应用层错误
	public static final long ERR_BASE_CONTEXT	=	0xe0110000L;				// 应用上下文环境层错误
	public static final long ERR_BASE_UAI	=	0xe0120000L;					// 统一应用接口层错误
	public static final long ERR_BASE_CARDDEVICE	=	0xe0130000L;			// 卡设备层错误 
	public static final long ERR_BASE_EID	=	0xe0140000L;					// eid层错误
	public static final long ERR_BASE_USER	=	0xe0150000L;					// 用户层错误

	/**
	 * Library codes are hex and not contiguous. 0x2a–0x2f and 0x3a–0x3f have no constant, so under
	 * a known layer those values fall through to "未知错误码".
	 */
	public static final long ERR_UNKNOWN	=	0x01;						// 未知错误
	public static final long ERR_NOT_SUPPORT	=	0x02;					// 函数不支持
	public static final long ERR_BAD_CARD_OBJ	=	0x03;					// 卡对象错误
	public static final long ERR_BAD_CARDDEV_OBJ	=	0x04;				// 卡设备对象错误
	public static final long ERR_INVALID_PARAM	=	0x05;					// 参数错误
	public static final long ERR_BAD_LEN	=	0x06;						// 数据长度错误
	public static final long ERR_BAD_ALG	=	0x07;					    // 算法错误
	public static final long ERR_BAD_PADDING	=	0x08;				    // 填充或反填充错误
	public static final long ERR_BAD_IV	        =	0x09;					// 初始化向量错误
	public static final long ERR_BAD_KEY	=	0x0a;						// 密钥错误
	public static final long ERR_BAD_MODE	=	0x0b;						// 对称算法模式错误
	public static final long ERR_BAD_ROLE	=	0x0c;						// 错误的角色
	public static final long ERR_BAD_FILE_ID	=	0x0d;					// 文件ID错误
	public static final long ERR_BAD_DIR_NAME	=	0x0e;					// 目录名错误
	public static final long ERR_FILE_EXIST	=	0x0f;						// 指定的文件已存在
	public static final long ERR_FILE_NOT_EXIST	=	0x10;					// 指定的文件不存在
	public static final long ERR_BAD_KEY_TYPE	=	0x11;					// 密钥类型错误
	public static final long ERR_CONTAINER_EXIST	=	0x12;				// 指定的容器已存在
	public static final long ERR_CONTAINER_NOT_EXIST	=	0x13;			// 指定的容器不存在
	public static final long ERR_INVALID_CONTAINER	=	0x14;				// 无效的容器
	public static final long ERR_NOT_INIT	=	0x15;						// 未完成初始化
	
	public static final long ERR_LIST_DEV	=	0x16;						// 枚举设备错误
	public static final long ERR_DEV_HANDLE	=	0x17;						// 设备句柄错误
	public static final long ERR_DEV_NAME	=	0x18;						// 设备名错误
	public static final long ERR_NO_DEV	=	0x19;							// 无法找到设备
	public static final long ERR_DEVICE_OPEN	=	0x1a;					// 打开设备失败
	public static final long ERR_FUNC_ADDRESS	=	0x1b;					// 加载函数地址错误
	public static final long ERR_NO_MEMORY	=	0x1c;						// 没有足够的内存
	public static final long ERR_BAD_PIN_LEN	=	0x1d;					// PIN码长度错误
	public static final long ERR_BAD_FILE_OFFSET	=	0x1e;				// 文件偏移错误
	public static final long ERR_SESSION_INDEX	=	0x1f;					// 会话密钥索引错误
	public static final long ERR_USER_CANCEL    =  	0x20;					// 用户已取消
	public static final long ERR_OPEN_MUTEX     =  	0x21;					// 打开互斥错误
	public static final long ERR_NO_OPEN_DEV    =  	0x22;					// 没有已打开的设备
	public static final long ERR_NO_ABILITY_DATA = 	0x23;					// 没有能力文件
	
	public static final long ERR_BAD_CARD_NAME	=	0x24;				    // 读卡设备名称错误
	
	public static final long ERR_BAD_FILESYSTEM	=	0x25;					// 文件系统错误
		
	public static final long ERR_KEYTYPE_NO_SUITE	=	0x26;				// 指定的算法与密钥类型不匹配
	public static final long ERR_MULTI_DEVICE	    =	0x27;				// 不允许插入多个设备
	public static final long ERR_CALC	            =	0x28;				// 计算错误
	public static final long ERR_NO_SN_BIND         =   0x29;				// 没有绑定SN
	/**
	 * Numbering jumps from 0x29 to 0x30 because the values are hex.
	 */
	public static final long ERR_DEV_DISABLE      	=	0x30;          		// 设备被禁用
	public static final long ERROR_READ_HASHMAP_FAILED= 	0x31;				// 读取HashMap错误
	public static final long ERROR_READ_EID_NUM_FAILED=	0x32;				// 读取eID号错误
	public static final long ERROR_PADDING_TYPE=		0x33;				// 填充类型错误
	public static final long ERROR_PADDING_DATA_LENGTH=	0x34;				// 填充数据长度错误
	public static final long ERROR_UNPADDING_DATA= 		0x35;				// 反填充数据错误
	public static final long ERR_DEV_NOT_OPEN	=	0x36;					// 设备未打开
	public static final long ERR_DEV_OPEN_FAILED = 0x37;					// 设备打开失败
	public static final long ERR_CARD_LOCK = 		0x38;					// eID卡已被锁定
	public static final long ERR_PIN_FAILED = 		0x39;					// pin比对失败
	public static final long ERR_NOT_EID_CARD = 	0x40;					// 当前卡片非eID卡
	
	/**
	 * Card status words (the SW1SW2 pair of a smart-card response) are stored as the low 16 bits.
	 * Most are compared exactly; 0x6cXX and the 0x63cX retry family are matched by mask in
	 * getErrorDescription.
	 */
	public static final long ERR_FILE_SHORT =			0x6282;				// 文件长度小于Le
	public static final long ERR_FILE_INVALID =			0x6283;				// 选择文件无效
	public static final long ERR_FCI_P2_INVALID =		0x6284;				// FCI格式与P2指定的不符
	public static final long ERR_SAFE_MSG_NOT_SUPPORT =	0x6882;				// 不支持安全报文
	public static final long ERR_CMD_FILE_INCOM =		0x6981;				// 命令与文件结构不相容
	public static final long ERR_NOT_SAFE =			  	0x6982;				// 安全状态不满足
	/**
	 * 0x6983 returns the same text as a 0x63c0 status whose retry count is zero.
	 */
	public static final long ERR_AUTHEN_METHOD_LOCKED = 0x6983;				// 卡片已锁死，请解锁后再尝试。
	public static final long ERR_DATA_INVALID = 		0x6984;				// 引用数据无效
	public static final long ERR_CONDITION_INVALID =	0x6985;				// 使用条件不满足
	public static final long ERR_NOT_EF = 				0x6986;				// 不满足命令执行的条件（不是当前的EF）
	public static final long ERR_SAFE_MSG_MISSING =		0x6987;				// 安全报文数据项丢失
	public static final long ERR_SAFE_MSG_WRONG =		0x6988;				// 安全报文数据项不正确
	public static final long ERR_DATA_PARAM_WRONG = 	0x6A80;				// 数据域参数不正确
	public static final long ERR_FUN_NOT_SUPPORT = 		0x6A81;				// 功能不支持
	public static final long ERR_FILE_MISSING = 		0x6A82;				// 没有找到文件
	public static final long ERR_RECORD_MISSING = 		0x6A83;				// 没有找到记录
	public static final long ERR_NO_SPACE =				0x6A84;				// 没有足够的空间
	public static final long ERR_P1_P2_WRONG = 			0x6A86;				// P1，P2参数不正确
	public static final long ERR_DATA_MISSING = 		0x6A88;				// 未找到引用数据
	
	public static final long ERR_INS_WRONG   		= 0x6D00;				// 不正确的INS
	public static final long ERR_LE_WRONG  = 			  0x6c00;				// 6CXX长度错误（Le不正确，‘XX’表示实际长度）
	
	public static final long ERR_CLA_WRONG 			= 0x6e00;			// 不正确的CLA
	public static final long ERR_DATA_WRONG =           0x6f00;				// 数据无效
	public static final long ERR_APP_LOCK = 			0x9303;				// 应用永久锁定（锁死）
	public static final long ERR_MAC_WRONG = 			0x9302;				// MAC无效
	public static final long ERR_MEMORY = 				0x6581;				// 内存错误
	/**
	 * 0x6300 is not caught by the 0x63c0 retry mask, since 0x6300 & 0xfff0 is 0x6300, so it
	 * reaches its own exact branch.
	 */
	public static final long ERR_NODATA_OR_INVALID =	0x6300;				// 无数据或导入的数据无效
	public static final long  ERR_LC_OR_LE = 0x6700;						// Lc或Le有错
	
	
	/**
	 * These library codes are tested near the end of the chain. No earlier exact value or mask in
	 * the chain can equal 0x41–0x52, so their late position does not change the result.
	 */
	public static final long ERR_HASH_ALG_NOT_SUPPORTED = 		0x41;		// 指定的Hash算法不支持
	public static final long ERR_ASYM_ALG_NOT_SUPPORTED = 		0x42;		// 指定的非对称算法不支持
	public static final long ERR_HASH_NOT_INIT = 				0x43;		// Hash未init
	public static final long ERR_HASH_NOT_UPDATE = 				0x44;		// Hash未update
	public static final long ERR_SIGN_NOT_INIT = 				0x45;		// 签名未init
	public static final long ERR_SIGN_NOT_UPDATE = 				0x46;		// 签名未update
	public static final long ERR_VERIFY_NOT_INIT = 				0x47;		// 验签未init
	public static final long ERR_VERIFY_NOT_UPDATE = 			0x48;		// 验签未update
	public static final long ERR_NOT_FOUND_SUPPORTED_HASH_ALG = 0x49;		//未找到支持的Hash算法
	/**
	 * 0x50 follows 0x49 because the values are hex; 0x4a–0x4f have no constant.
	 */
	public static final long ERR_NOT_FOUND_SUPPORTED_SIGN_ALG = 0x50;		// 未找到支持的签名算法
	public static final long ERR_INVALID_APP_INFO =				0x51;		// 应用持有专用信息未初始化
	public static final long ERR_NOT_SUPPORTED_RANDOM_LEN =		0x52;		// 不支持的随机数长度
	/**
	 * Matched exactly, so 0x6b01 under a known layer returns "未知错误码".
	 */
	public static final long ERR_GREATER_THAN_EF =				0x6b00;		// 参数错误（偏移地址超出了EF）				
	public static final long ERR_CMD_UN_ACCEPT = 				0x6901;		// （命令不接受）无效状态

	/**
	 * Of the 0x94xx status words, only these two values are recognised.
	 */
	public static final long ERR_ABNORMAL_CODE =0x9401;						// 功能（算法或其它）不支持
	public static final long ERR_KEY_NOTFOUND = 0x9403;						// 密钥未找到
	
	
/**
 * Decodes in three stages: exact zero, then the layer check, then the low-part lookup. For
 * 0xe014000aL, platForm is 0xe0140000 (the eID base, so the name is non-empty) and ekey is 0x0a,
 * which reaches the ERR_BAD_KEY branch and returns "密钥错误". Outside the user layer the layer name
 * never appears in the result.
 */
public static String getErrorDescription(long errorCode){        

		
		// Tested before masking, so 0 returns success even though a zero upper part matches no
		// layer.
		if(ERR_SUCCESS == errorCode){
			return "操作成功";
		}
		
		// The mask is an int literal that sign-extends to 0xffffffffffff0000, so bits above 31 are
		// kept. A code must arrive in its positive long form (0xe0140005L, not 0xffffffffe0140005)
		// to match a layer.
		long platForm = (errorCode & 0xffff0000);
		// ekey keeps bits 0–15 whatever the base, so the same low part under any of the five
		// non-user layers gives the same text. For example, 0xe0106982L and 0xe0146982L both
		// return "安全状态不满足".
		long ekey = (errorCode & 0xffff);
		String platFormName = getLayerName(platForm);
		// An unknown base returns the whole code in decimal. This includes a bare status word with
		// no base: 0x6982 gives "结果码:27010".
		if(platFormName.length()<=0){
			return "结果码:"+errorCode;
			
		}
		
		// User-layer codes are not looked up. The low part is printed in decimal, e.g. 0xe0150010L
		// gives "用户层错误结果码 ：16".
		if(platForm == ERR_BASE_USER){
			// getLayerName is called a second time here; it yields the same EN_USER text already
			// held in platFormName.
			return getLayerName(platForm)+"结果码 ："+ekey;
		}
		else {
			// A known layer with a zero low part, e.g. 0xe0140000L, reads as success.
			if (ERR_SUCCESS == ekey)
			{			
			    return  "操作成功";
			}
			else if (ERR_UNKNOWN == ekey)
			{			
			    return  "未知错误";
			}
			else if (ERR_NOT_SUPPORT == ekey)
			{			
			    return  "函数不支持";
			}
			else if (ERR_BAD_CARD_OBJ == ekey)
			{			
				return  "卡对象错误";
			}
			else if (ERR_BAD_CARDDEV_OBJ == ekey)
			{			
				return  "卡设备对象错误";
			}
			else if (ERR_INVALID_PARAM == ekey)
			{			
				return  "参数错误";
			}
			else if (ERR_BAD_LEN == ekey)
			{			
				return  "数据长度错误";
			}
			else if (ERR_BAD_ALG == ekey)
			{			
				return  "算法错误";
			}
			else if (ERR_BAD_PADDING == ekey)
			{			
				return  "填充或反填充错误" ;
			}
			else if (ERR_BAD_IV == ekey)
			{			
				return  "初始化向量错误";
			}
			else if (ERR_BAD_KEY == ekey)
			{			
				return  "密钥错误";
			}
			else if (ERR_BAD_MODE == ekey)
			{			
				return  "对称算法模式错误";
			}
			else if (ERR_BAD_ROLE == ekey)
			{			
				return  "错误的角色";
			}
			else if (ERR_BAD_FILE_ID == ekey)
			{			
				return  "文件ID错误" ;
			}
			else if (ERR_BAD_DIR_NAME == ekey)
			{			
				return  "目录名错误" ;
			}
			else if (ERR_FILE_EXIST == ekey)
			{			
				return  "指定的文件已存在" ;
			}
			else if (ERR_FILE_NOT_EXIST == ekey)
			{			
				return  "指定的文件不存在";
			}
			else if (ERR_BAD_KEY_TYPE == ekey)
			{			
				return  "密钥类型错误";
			}			
			else if (ERR_CONTAINER_EXIST == ekey) 
			{			
				return "指定的容器已存在" ;
			}
			else if (ERR_CONTAINER_NOT_EXIST == ekey)
			{			
				return "指定的容器不存在";
			}
			else if (ERR_INVALID_CONTAINER == ekey)
			{			
				return "无效的容器";
			}
			else if (ERR_NOT_INIT == ekey)
			{			
				return "未完成初始化";
			}
			else if (ERR_LIST_DEV == ekey)
			{			
				return "枚举设备错误";
			}
			else if (ERR_DEV_HANDLE == ekey)
			{			
				return "设备句柄错误";
			}
			else if (ERR_DEV_NAME == ekey)
			{			
				return "设备名错误";
			}
			else if (ERR_NO_DEV == ekey)
			{			
				return "无法找到设备";
			}
			else if (ERR_DEVICE_OPEN == ekey)
			{			
				return "打开设备失败";
			}
			else if (ERR_FUNC_ADDRESS == ekey)
			{			
				return "加载函数地址错误";
			}
			else if (ERR_NO_MEMORY == ekey)
			{			
				return "没有足够的内存";
			}
			else if (ERR_BAD_PIN_LEN == ekey)
			{			
				return "PIN码长度错误" ;
			}
			else if (ERR_BAD_FILE_OFFSET == ekey)
			{			
				return "文件偏移错误" ;
			}
			else if (ERR_SESSION_INDEX == ekey)
			{			
				return "会话密钥索引错误";
			}
			else if (ERR_USER_CANCEL == ekey)
			{			
				return "用户已取消";
			}
			else if (ERR_OPEN_MUTEX == ekey)
			{			
				return "打开互斥错误";
			}
			else if (ERR_NO_OPEN_DEV == ekey)
			{			
				return "无法找到已打开的设备" ;
			}
			else if (ERR_NO_ABILITY_DATA == ekey)
			{			
				return "未找到能力文件" ;
			}
			else if (ERR_BAD_CARD_NAME == ekey)
			{			
				// Returns the same text as ERR_DEV_NAME, so these two codes cannot be told apart
				// from the description alone.
				return "设备名错误";
			}
			else if (ERR_BAD_FILESYSTEM == ekey)
			{			
				return "文件系统错误";
			}
			else if (ERR_KEYTYPE_NO_SUITE == ekey)
			{			
				return "指定的算法与密钥类型不匹配";
			}
			else if (ERR_MULTI_DEVICE == ekey)
			{			
				return "不允许插入多个设备";
			}
			else if (ERR_CALC == ekey)
			{			
				return "计算错误";
			}
			else if (ERR_NO_SN_BIND == ekey)
			{			
				return "没有绑定SN";
			}
			else if (ERR_DEV_DISABLE == ekey)
			{			
				return "设备错误";
				
			}
			else if (ERROR_READ_HASHMAP_FAILED == ekey)
			{			
				return "读取HashMap错误";
				
			}else if (ERROR_READ_EID_NUM_FAILED == ekey)
			{			
				return "读取eID号错误";
				
			}else if (ERROR_PADDING_TYPE == ekey)
			{			
				return "填充类型错误";
				
			}else if (ERROR_PADDING_DATA_LENGTH == ekey)
			{			
				return "填充数据长度错误";
				
			}
			else if (ERROR_UNPADDING_DATA == ekey)
			{			
				return "反填充数据错误";
				
			}else if (ERR_DEV_NOT_OPEN == ekey)
			{			
				return "设备未打开";
				
			}else if (ERR_DEV_OPEN_FAILED == ekey)
			{			
				return "设备打开失败";
				
			}
			else if (ERR_CARD_LOCK == ekey)
			{			
				return "eID卡已被锁定";
				
			}
			else if (ERR_PIN_FAILED == ekey)
			{			
				return "PIN校验失败";
				
			}
			else if (ERR_NOT_EID_CARD == ekey)
			{			
				return "当前卡片非eID卡，请使用eID卡来进行该操作。";
				
			}
			else if ((ekey & 0xfff0) == 0x63c0){
				// 低4位为剩余的密码重试次数
				long RetryCounts = (ekey & 0x000f);
				// For example, 0x63c3 gives "密码错误,剩余错误次数为3". A count of zero returns the
				// locked-card text rather than the unknown-code text.
				if(0==RetryCounts){
					
					return "卡片已锁死，请解锁后再尝试。";
					
				}else{
					// The count comes from 4 bits, so it prints as a decimal from 1 to 15 here.
					// For example, 0x63cf gives "密码错误,剩余错误次数为15".
					return String.format("%s剩余错误次数为%d", "密码错误,", RetryCounts);
				}
			}
			else if (ERR_FILE_SHORT == ekey)
			{
				return "文件长度小于Le";
			}
			else if (ERR_FILE_INVALID == ekey)
			{
				return "选择文件无效";
			}
			else if (ERR_FCI_P2_INVALID == ekey)
			{
				return "FCI格式与P2指定的不符";
			}
			else if (ERR_MEMORY == ekey)
			{
				return "内存错误" ;
				
			}
			else if (ERR_SAFE_MSG_NOT_SUPPORT == ekey)
			{
				return "不支持安全报文";
			}
			else if(ERR_CMD_FILE_INCOM ==ekey)
			{
				return "命令与文件结构不相容";
			}
			else if(ERR_NOT_SAFE ==ekey)
			{
				return "安全状态不满足";
				
			}
			else if(ERR_AUTHEN_METHOD_LOCKED ==ekey)
			{
				return "卡片已锁死，请解锁后再尝试。";
				
			}
			else if(ERR_DATA_INVALID ==ekey)
			{
				return "引用数据无效";	
				
			}
			else if(ERR_CONDITION_INVALID ==ekey)
			{
				return "使用条件不满足";
				
			}
			else if(ERR_NOT_EF ==ekey)
			{
				return "不满足命令执行的条件（不是当前的EF）";
			}
			else if(ERR_SAFE_MSG_MISSING ==ekey)
			{
				return "安全报文数据项丢失";
			}
			else if(ERR_SAFE_MSG_WRONG ==ekey)
			{
				return "安全报文数据项不正确";
				
			}
			else if(ERR_DATA_PARAM_WRONG ==ekey)
			{
				return "数据域参数不正确";
				
			}
			else if(ERR_FUN_NOT_SUPPORT ==ekey)
			{
				return "功能不支持";
			}
			else if(ERR_FILE_MISSING ==ekey)
			{
				return "没有找到文件";
				
			}
			else if(ERR_RECORD_MISSING ==ekey)
			{
				return "没有找到记录";
				
			}
			else if(ERR_NO_SPACE ==ekey)
			{
				return "没有足够的空间";
				
			}
			else if(ERR_P1_P2_WRONG ==ekey)
			{
				return "P1，P2参数不正确";
				
			}
			else if(ERR_DATA_MISSING ==ekey)
			{
				return "未找到引用数据";
				
			}
			else if(ERR_GREATER_THAN_EF ==ekey)
			{
				return "参数错误（偏移地址超出了EF）";
			}
			else if(ERR_LE_WRONG ==(ekey & 0xff00))
			{
				// Reached for any 0x6cXX, e.g. 0x6c20 as well as 0x6c00, because only the high
				// byte is compared. The returned text keeps the literal XX rather than the actual
				// length.
				return "6CXX长度错误（Le不正确，‘XX’表示实际长度）";
			}
			else if(ERR_INS_WRONG ==ekey)
			{
				return "不正确的INS";
			}					
			else if(ERR_CLA_WRONG ==ekey)
			{			
				return "不正确的CLA";
				
			}
			else if(ERR_CMD_UN_ACCEPT ==ekey)
			{
				return "（命令不接受）无效状态";
			}
			else if(ERR_DATA_WRONG ==ekey)
			{
				return "数据无效";
			}
			else if(ERR_MAC_WRONG ==ekey)
			{
				return "MAC无效";
			}
			else if(ERR_APP_LOCK ==ekey)
			{
				return "应用已被永久锁定";			
				
			}
			else if(ERR_NODATA_OR_INVALID ==ekey)
			{
				return "无数据或导入的数据无效";			
				
			}
			else if(ERR_LC_OR_LE ==ekey)
			{
				return "Lc或Le有错";			
				
			}
			else if(ERR_HASH_ALG_NOT_SUPPORTED ==ekey)
			{
				return "指定的Hash算法不支持";			
				
			}
			else if(ERR_ASYM_ALG_NOT_SUPPORTED ==ekey)
			{
				return "指定的非对称算法不支持";			
				
			}
			else if(ERR_HASH_NOT_INIT ==ekey)
			{
				return "Hash未init";			
				
			}
			else if(ERR_HASH_NOT_UPDATE ==ekey)
			{
				return "Hash未update";			
				
			}
			else if(ERR_SIGN_NOT_INIT ==ekey)
			{
				return "签名未init";			
				
			}
			else if(ERR_SIGN_NOT_UPDATE ==ekey)
			{
				return "签名未update";			
				
			}
			else if(ERR_VERIFY_NOT_INIT ==ekey)
			{
				return "验签未init";			
				
			}
			else if(ERR_VERIFY_NOT_UPDATE ==ekey)
			{
				return "验签未update";			
				
			}
			else if(ERR_NOT_FOUND_SUPPORTED_HASH_ALG ==ekey)
			{
				return "未找到支持的Hash算法";
				
			}
			else if(ERR_NOT_FOUND_SUPPORTED_SIGN_ALG ==ekey)
			{
				return "未找到支持的签名算法";			
				
			}
			else if(ERR_INVALID_APP_INFO ==ekey)
			{
				return "应用专用信息对象未初始化";			
				
			}
			else if(ERR_NOT_SUPPORTED_RANDOM_LEN ==ekey)
			{
				return "不支持的随机数长度";			
				
			}
			else if (ERR_ABNORMAL_CODE == ekey)
			{
				return "功能（算法或其它）不支持";
				
			}
			else if (ERR_KEY_NOTFOUND == ekey)
			{
				return "密钥未找到";
				
			}
			else 
			{	
				// Catch-all for a known non-user layer whose low part matches no branch. It
				// differs from ERR_UNKNOWN (0x01), which returns "未知错误".
				return "未知错误码";
				
				
			}			
		}
	}
		
/**
 * Compares its argument for exact equality with each base, so it expects the already masked upper
 * part. Any set low bit, or a sign-extended form such as 0xffffffffe0140000, returns the empty
 * string.
 */
private static String getLayerName(long errorCode){		
		if(errorCode == ERR_BASE_CARD){		
			return EN_CARD;		
		}
		else if(errorCode == ERR_BASE_CONTEXT){		
			return EN_CONTEXT;		
		}
		else if(errorCode == ERR_BASE_UAI){		
			return EN_UAI;		
		}
		else if(errorCode == ERR_BASE_CARDDEVICE){		
			return EN_CARDDEV;		
		}
		else if(errorCode == ERR_BASE_EID){		
			return EN_EID;		
		}
		else if(errorCode == ERR_BASE_USER){		
			return EN_USER;		
		}
		else{			
			// getErrorDescription checks only the length of the result, so the empty string is its
			// sole signal that the layer is unknown.
			return "";		
		}
}

/**
 * Several names end in a space. EN_USER is the only one placed into a returned description; for
 * the other layers, only being non-empty matters.
 */
private final static String EN_CARD	= 		"卡片应用层 ";
private final static String EN_CONTEXT	=	"应用上下文环境层";	
private final static String EN_UAI	=		"统一应用接口层 ";
private final static String EN_CARDDEV	=	"卡设备层 ";
private final static String EN_EID	=		"eID层错误";
private final static String EN_USER	=		"用户层错误";
}
