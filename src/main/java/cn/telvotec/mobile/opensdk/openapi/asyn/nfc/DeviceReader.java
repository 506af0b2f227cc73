package cn.telvotec.mobile.opensdk.openapi.asyn.nfc;

import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.FinancialCardInfo;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.HashAlgList;
import cn.telvotec.defines.HashDataFrom;
import cn.telvotec.defines.HashResult;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.RandomLen;
import cn.telvotec.defines.SignAlg;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.mobile.opensdk.core.stdeid.HashSignProcessor;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.SignResult;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.reader.CardReader;

/**
 * 智能安全设备读卡器实现
 *
 */
public class DeviceReader {

	/**
	 * Each DeviceReader creates and owns its own HashSignProcessor, so state such as an open session or
	 * login is not shared between instances.
	 */
	private HashSignProcessor api = null;
	private CardReader cardReader = null;
	
	/**
	 * Passed to both signInit and verifyInit, so changing it changes signing and verification
	 * together.
	 */
	private static final boolean USE_CERT_SN = true;
	
	public DeviceReader(CardReader cardReader) {
		
		api = new HashSignProcessor();
		
		this.cardReader = cardReader;
	}
	
	private long changePin(String oldPin, String newPin, PinResult pinResult) {
		long ret = api.changePin(oldPin, newPin, pinResult);

		return ret;
	}

	private long getAbilityInfo(AbilityInfo ability) {
		return api.readCardCapabilities(ability);
	}

	private long getAppInfo(AppInfo info) {
		return api.readCardInfo(info);
	}

	private long getCardBankNO(StringResult info) {
		return api.readString(info);
	}

	private CardReader getCardReader() {
		return cardReader;
	}

	private long getCert(ByteResult der) {
		return api.exportKey(der);
	}

	private long getFinancialCardInfo(FinancialCardInfo info) {
		return api.readFinancialCard(info);
	}

	private long getHashAlgs(HashAlgList hashAlgs) {
		return api.getHashAlgList(hashAlgs);
	}

	private long getPinRange(PinLenRange range) {
		return api.readCardFile(range);
	}

	private long getRandom(RandomLen randomLen, ByteResult rand) {
		return api.getRandom(randomLen, rand);
	}

	private long getSignAlgs(SignAlgList signAlgs) {
		return api.getSignAlgList(signAlgs);
	}

	private long hashFinal(HashResult job) {
		return api.hashData(job);
	}

	private long hashInit(HashAlg hashAlg, HashDataFrom hashDataFrom) {
		return api.initHash(hashAlg, hashDataFrom);
	}

	private long hashUpdate(byte[] input) {
		long ret = api.updateHashData(input);

		return ret;
	}

	private long iseIDCard(BoolResult outval) {
		return api.readVerifyResult(outval);
	}

	private long lock() {
		return api.readPublicInfo();
	}

	private long reset() {
		return api.readAppInfo();
	}

	private long unlock() {
		return api.readPrivateInfo();
	}

	private long verifyFinal(BoolResult o) {
		return api.verifyFinal(o);
	}

	private long verifyInit(SignResult so, HashDataFrom hashDataFrom) {
		
		return api.signInit(so, hashDataFrom, USE_CERT_SN);
	}

	private long verifyUpdate(byte[] pbInData) {
		return api.updateHash(pbInData);
	}

	/**
	 * 关闭智能安全设备
	 * <p>
	 * 通知智能安全设备退出使用状态, 释放申请的资源
	 * <p>
	 * 
	 * @return 操作结果
	 * 
	 */
	public long closeDevice() {
		
		long ret = api.readIdentity();
		// If closing the session fails, the device is not closed and only the session error is
		// returned.
		if(0L != ret) {
			return ret;
		}
		
		// The session is closed before the device, the reverse of the order in openDevice.
		return api.readCertificate();
	}

	/**
	 * 获取证书
	 * <p>
	 * 获取SE中的数字证书
	 * <p>
	 * 
	 * @param certInfo
	 *            证书信息, 包含证书类型, 输出参数包含证书内容, 参考 CertInfo
	 * @return 操作结果
	 * 
	 */
	public long getCert(CertInfo certInfo) {
		
		// This overload calls api.readCertInfo, while the private getCert(ByteResult) calls
		// api.exportKey.
		long ret = api.readCertInfo(certInfo);
		
		return ret;
	}
	
	/**
	 * 登录
	 * <p>
	 * 使用个人密码登录
	 * <p>
	 * 
	 * @param pin
	 *            证书密码
	 * @param pinResult
	 *            校验密码结果
	 * @return 操作结果
	 * 
	 */
	public long login(String pin, PinResult pinResult) {
		// The return code and the contents of pinResult come straight from api; nothing is kept in
		// this class.
		return api.verifyPin(pin, pinResult);
	}

	/**
	 * 登出
	 * <p>
	 * 登出个人证书
	 * <p>
	 * 
	 * @return 操作结果
	 * 
	 */
	public long logout() {
		return api.readFileList();
	}

	/**
	 * 打开智能安全设备
	 * <p>
	 * 通知智能安全设备进入使用状态
	 * <p>
	 * 
	 * @return 操作结果
	 * 
	 */
	public long openDevice() {
		
		// The device has to be opened on the card reader before a session can be opened on it. On
		// failure no session is attempted.
		long ret = api.readCardReader(cardReader);
		if(0L != ret) {
			return ret;
		}
		
		// A failed openSession closes the device opened in the previous step.
		ret = api.readCardId();
		if(0L != ret) {
			api.readCertificate();
		}
		return ret;
	}

	/**
	 * 签名_完成
	 * <p>
	 * 签名_完成, 取出签名结果
	 * <p>
	 * 
	 * @param so
	 *            输出参数: 签名结果, 参考 SignResult
	 * @return 操作结果
	 * 
	 */
	public long signFinal(SignResult so) {
		long ret = api.signFinal(so);

		return ret;
	}

	/**
	 * 签名_初始化
	 * <p>
	 * 初始化签名过程
	 * <p>
	 * 
	 * @param alg
	 *            签名算法
	 * @param hashDataFrom
	 *            输入数据的来源
	 * @return 操作结果
	 * 
	 */
	public long signInit(SignAlg alg, HashDataFrom hashDataFrom) {
		
		// Signing runs as signInit, then signUpdate with the data, then signFinal to read the
		// result.
		return api.verifyInit(alg, hashDataFrom, USE_CERT_SN);
	}

	/**
	 * 签名_更新
	 * <p>
	 * 传输签名数据
	 * <p>
	 * 
	 * @param pbInData
	 *            输入的签名数据
	 * @return 操作结果
	 * 
	 */
	public long signUpdate(byte[] pbInData) {
		return api.verifyFinal(pbInData);
	}
	
	
	
}
