/*
 * Holds a certificate's descriptive fields as plain strings, with one getter and one setter for
 * each field. The constructor calls reset, which sets all ten fields to empty strings, so a getter
 * returns "" rather than null until its setter runs. Setters store the argument exactly as given,
 * so passing null later makes the matching getter return null.
 */
package cn.telvotec.defines;

/**
 * 证书信息
 */
public class CertInfo {
	private String issuer;				//颁发者
	private String issuerSN;				//颁发者证书序列号
	private String subject;				//使用者
	private String sn;					//证书序列号
	private String version;				//证书版本
	
	/**
	 * The validity bounds are kept as text, not parsed dates, so nothing checks their format or
	 * that the start comes before the end.
	 */
	private String notBefore;			//有效期起始时间
	private String notAfter;				//有效期终止时间
	
	private String sigAlgName;			//签名算法名称
	private String sigAlgOID;			//签名算法OID
	private String sigAlgParams;			//签名算法参数
	
	//构造函数
	public CertInfo()
	{
		reset();
	}
	
	//////////////////////////////////////////////
	//接口函数
	//////////////////////////////////////////////
	
	//获取颁发者
	public String getIssuer() {
		return issuer;
	}

	//获取颁发者证书序列号
	public String getIssuerSN() {
		return issuerSN;
	}

	//获取有效期终止时间
	public String getNotAfter() {
		return notAfter;
	}

	//获取有效期起始时间
	public String getNotBefore() {
		return notBefore;
	}

	//获取证书序列号
	public String getSN() {
		return sn;
	}

	//获取签名算法名称
	public String getSigAlgName() {
		return sigAlgName;
	}

	//获取签名算法OID
	public String getSigAlgOID() {
		return sigAlgOID;
	}

	//获取签名算法参数
	public String getSigAlgParams() {
		return sigAlgParams;
	}

	//获取使用者
	public String getSubject() {
		return subject;
	}

	//获取证书版本
	public String getVersion() {
		return version;
	}

	/**
	 * Calling reset again lets an instance be reused, because it clears every field, including
	 * values stored through the setters.
	 */
	public void reset(){
		issuer = "";
		issuerSN = "";
		subject = "";
		sn = "";
		version = "";
		notBefore = "";
		notAfter = "";
		sigAlgName = "";
		sigAlgOID = "";
		sigAlgParams = "";
	}
	
	//设置颁发者
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	//设置颁发者证书序列号
	public void setIssuerSN(String issuerSN) {
		this.issuerSN = issuerSN;
	}

	//设置有效期终止时间
	public void setNotAfter(String notAfter) {
		this.notAfter = notAfter;
	}

	//设置有效期起始时间
	public void setNotBefore(String notBefore) {
		this.notBefore = notBefore;
	}

	//设置证书序列号
	public void setSN(String sn) {
		this.sn = sn;
	}

	//设置签名算法名称
	public void setSigAlgName(String sigAlgName) {
		this.sigAlgName = sigAlgName;
	}

	//设置签名算法OID
	public void setSigAlgOID(String sigAlgOID) {
		this.sigAlgOID = sigAlgOID;
	}

	//设置签名算法参数
	public void setSigAlgParams(String sigAlgParams) {
		this.sigAlgParams = sigAlgParams;
	}

	//设置使用者
	public void setSubject(String subject) {
		this.subject = subject;
	}

	//设置证书版本
	public void setVersion(String version) {
		this.version = version;
	}
}
