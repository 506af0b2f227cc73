/*
 * Maps the numeric result codes 0 through 12 to enum constants, each holding its code and a
 * Chinese meaning. getEnum finds a constant by linear search over values(), so a lookup runs
 * through the constants in declaration order.
 */
package cn.telvotec.mobile.opensdk.openapi.resp;

/**
 * 安全设备错误码
 * <p>
 * 未知的错误码返回 null
 * <p>
 */
public enum TeIDResultCode {
	
	/**
	 * 00 操作成功
	 */
	RC_00(0, "操作成功"),
	/**
	 * 01 参数错误
	 */
	RC_01(1, "参数错误"),
	/**
	 * 02 获取eID载体相关信息失败
	 */
	RC_02(2, "获取eID载体相关信息失败"),
	/**
	 * 03 eID签名失败
	 */
	RC_03(3, "eID签名失败"),
	/**
	 * 04 用户已取消
	 */
	RC_04(4, "用户已取消"),
	/**
	 * 05 请先获取eID载体相关信息
	 */
	RC_05(5, "请先获取eID载体相关信息"),
	/**
	 * 06 signCmd无效
	 */
	RC_06(6, "signCmd无效"),	
	/**
	 * 07 不支持的通道
	 */
	RC_07(7, "不支持的通道"),
	/**
	 * 08 开通eID失败
	 */
	RC_08(8, "开通eID失败"),
	/**
	 * 09 eID指令透传操作被占用
	 */
	RC_09(9, "eID指令透传操作被占用"),
	/**
	 * 0A 无可用的通道
	 */
	RC_0A(10, "无可用的通道"),
	/**
	 * 0B UICC通道不支持
	 */
	RC_0B(11, "UICC通道不支持"),
	/**
	 * 0C UICC通道未检测卡或者hash值不匹配
	 */
	RC_0C(12, "UICC通道未检测卡或者hash值不匹配");
	
	private long index;
	
	private String meaning;
	
	TeIDResultCode(long index, String meaning) {
		this.index = index;
		this.setMeaning(meaning);
	}

	public long getIndex() {
		return index;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public String getMeaning() {
		return meaning;
	}

	public void setMeaning(String meaning) {
		this.meaning = meaning;
	}

	/**
	 * Compares against the current index field. For example, getEnum(10) gives RC_0A and
	 * getEnum(13) gives null. If setIndex ever gave two constants the same index, the one declared
	 * first is returned.
	 */
	public static TeIDResultCode getEnum(long index){
		for(TeIDResultCode e : TeIDResultCode.values()){
			if(e.index == index){
				return e;
			}
		}
		return null;
	}
}
