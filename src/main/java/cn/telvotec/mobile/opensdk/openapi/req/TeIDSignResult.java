/*
 * Read-only holder of an external eID signature: the relation id, the hex signature and its
 * algorithm, and the signing certificate's serial number, issuer and issuer serial.
 */
package cn.telvotec.mobile.opensdk.openapi.req;

/**
 * 外部（NFC）eID签名结果
 */
public class TeIDSignResult {
	private String relationId;			//关联ID
	private String eIDSign;				//签名值，十六进制
	private String eIDSignAlg;			//签名算法
	private String eIDCertSN;			//证书序列号
	private String eIDCertIssuer;		//证书颁发者
	private String eIDCertIssuerSN;		//证书颁发者证书序列号

	public String getRelationId() {
		return relationId;
	}

	public String geteIDSign() {
		return eIDSign;
	}

	public String geteIDSignAlg() {
		return eIDSignAlg;
	}

	public String geteIDCertSN() {
		return eIDCertSN;
	}

	public String geteIDCertIssuer() {
		return eIDCertIssuer;
	}

	public String geteIDCertIssuerSN() {
		return eIDCertIssuerSN;
	}
}
