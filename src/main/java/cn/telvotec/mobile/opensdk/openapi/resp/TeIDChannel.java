package cn.telvotec.mobile.opensdk.openapi.resp;

/**
 * eID通道
 */
public enum TeIDChannel {
	CH_NFC,		//NFC，数据包类型1
	CH_SMS,		//短信，数据包类型2
	CH_OMA,		//OMA，数据包类型3
	CH_ESE,		//eSE（钱包），数据包类型4
	CH_UICC		//UICC，数据包类型3
}
