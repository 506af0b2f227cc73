/*
 * Write-only holder that pairs a relation id with the original text to be signed.
 */
package cn.telvotec.mobile.opensdk.openapi.resp;

/**
 * 签名指令中的待签名数据
 */
public class SignRequiringData {
	private String relationId;		//关联ID
	private String dataToSign;		//待签原文

	public void setRelationId(String relationId) {
		this.relationId = relationId;
	}

	public void setDataToSign(String dataToSign) {
		this.dataToSign = dataToSign;
	}
}
