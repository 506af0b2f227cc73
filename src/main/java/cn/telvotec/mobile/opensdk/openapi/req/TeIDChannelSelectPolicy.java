package cn.telvotec.mobile.opensdk.openapi.req;

/**
 * eID通道选择策略
 */
public enum TeIDChannelSelectPolicy {
	CH_NONE,	//未选择
	CH_AUTO,	//依次尝试eSE、OMA、UICC
	CH_ESE,		//eSE（钱包）
	CH_OMA,		//OMA
	CH_UICC,	//UICC
	CH_SMS,		//短信
	CH_NFC		//NFC
}
