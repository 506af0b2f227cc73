package cn.telvotec.defines;

/**
 * 哈希数据来源: DEFAULT与EXTERNAL在本地计算, EXTERNAL_AND_CARD由卡片计算
 */
public enum HashDataFrom {
	DEFAULT,

	EXTERNAL,

	EXTERNAL_AND_CARD
}
