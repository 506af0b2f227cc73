/*
 * Request settings with defaults: no channel policy, an empty phone number and service id, and no
 * creation on demand. The policy and service id setters return this for chaining, while mobileNo
 * and createNow can only be read.
 */
package cn.telvotec.mobile.opensdk.openapi.req;

/**
 * 获取eID信息的请求参数
 */
public class ReqParams {
	private TeIDChannelSelectPolicy eIDChannelSelectPolicy = TeIDChannelSelectPolicy.CH_NONE;	//eID通道选择策略
	private String mobileNo = "";		//手机号（短信通道）
	private boolean createNow = false;	//eID不存在时现场申请
	private String serviceId = "";		//服务ID（eSE通道）

	public TeIDChannelSelectPolicy geteIDChannelSelectPolicy() {
		return eIDChannelSelectPolicy;
	}

	public ReqParams seteIDChannelSelectPolicy(TeIDChannelSelectPolicy eIDChannelSelectPolicy) {
		this.eIDChannelSelectPolicy = eIDChannelSelectPolicy;
		return this;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public boolean isCreateNow() {
		return createNow;
	}

	public String getServiceId() {
		return serviceId;
	}

	public ReqParams setServiceId(String serviceId) {
		this.serviceId = serviceId;
		return this;
	}
}
