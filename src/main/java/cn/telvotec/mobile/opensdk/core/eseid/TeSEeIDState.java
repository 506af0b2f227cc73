package cn.telvotec.mobile.opensdk.core.eseid;

/**
 * eSE eID状态
 */
public enum TeSEeIDState {
	TEID_SUCCESS(0),							//成功
	TEID_NOT_AVAILABLE(1),						//未开通eID
	TEID_EID_DIGID_ONLY(2),						//仅开通eID数字身份
	TEID_EID_AND_EID_DIGID(3),					//已开通eID及eID数字身份
	TEID_USER_CANNCELED(4),						//用户主动取消
	TEID_ESE_APP_NOT_COMPATIBLE(5),				//钱包接口不支持
	TEID_ESE_APP_ACCOUNT_ERROR(6),				//钱包账户登录失败
	TEID_ESE_APP_NOT_SUPPORT_TO_CREATE_EID(7),	//当前设备不支持开通eID
	TEID_ESE_APP_NO_INSTALLED(8),				//钱包未安装
	TEID_COMMON_ERROR(9);						//通用错误

	private long value;

	TeSEeIDState(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}
}
