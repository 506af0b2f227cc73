package cn.telvotec.api;

import cn.telvotec.apdu.DebugLog;
import cn.telvotec.card.CardSigner;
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
import cn.telvotec.defines.SignAlgInfo;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.defines.SignResult;
import cn.telvotec.defines.StringResult;
import cn.telvotec.reader.CardReader;

/**
 * Description: 对外提供的接口类
 *
 */
public class DeviceReader {

	private CardSigner core = null;
	private CardReader cardReader = null;

	/**
	 * 获取版本信息
	 * 
	 * @return
	 */
	public static String getVersion() {
		return "3.0.11.13";
	}

	/**
	 * 构造函数
	 */
	public DeviceReader(CardReader theCardReader) {

		core = new CardSigner();

		cardReader = theCardReader;

		DebugLog.disable(false);

	}

	/**
	 * 修改用户PIN .
	 * 
	 * @param oldPin
	 * @param newPin
	 * @param theResult
	 * @return
	 */
	public long changePin(String oldPin, String newPin, PinResult theResult) {
		return core.changeUserPin(oldPin, newPin, theResult);
	}

	/**
	 * 关闭连接
	 * 
	 * @return
	 */
	public long closeDevice() {
		long mRetVal = core.getVersion();
		if (0 != mRetVal)
			return mRetVal;

		return core.close();
	}

	/**
	 * 能力查询
	 * 
	 * @param theResult
	 * @return
	 */
	public long getAbilityInfo(AbilityInfo theResult) {
		return core.getAbility(theResult);
	}

	/**
	 * 获取应用信息
	 * 
	 * @param theResult
	 * @return
	 */
	public long getAppInfo(AppInfo theResult) {
		return core.queryAppInfo(theResult);
	}

	/**
	 * 读取卡号
	 * 
	 * @param theResult
	 * @return
	 */
	public long getCardBankNO(StringResult theResult) {
		return core.getStringInfo(theResult);
	}

	public CardReader getCardReader() {
		return cardReader;
	}

	/**
	 * 读取签名证书
	 * 
	 * @param theResult
	 * @return
	 */
	public long getCert(ByteResult theResult) {
		return core.getContainerSignature(theResult);
	}

	/**
	 * 获取签名证书
	 * 
	 * @param theResult
	 * @return
	 */
	public long getCert(CertInfo theResult) {
		return core.getCertificate(theResult);
	}

	/**
	 * 获取金融IC卡信息
	 * 
	 * @param theResult
	 * @return
	 */
	public long getFinancialCardInfo(FinancialCardInfo theResult) {
		return core.queryFinancialCard(theResult);
	}

	/**
	 * 获取支持的哈希算法列表
	 * 
	 * @param theResult
	 * @return
	 */
	public long getHashAlgs(HashAlgList theResult) {
		return core.getSupportedHashAlgs(theResult);
	}

	/**
	 * 获取PIN长度
	 * 
	 * @param theResult
	 * @return
	 */
	public long getPinRange(PinLenRange theResult) {
		return core.getPinLenRange(theResult);
	}

	/**
	 * 获取随机数
	 * 
	 * @param theInfo
	 * @param theResult
	 * @return
	 */
	public long getRandom(RandomLen theInfo, ByteResult theResult) {
		return core.generateRandom(theInfo, theResult);
	}

	/**
	 * 获取签名算法
	 * 
	 * @param theInfo
	 * @return
	 */
	public long getSignAlg(SignAlgInfo theInfo) {
		return core.getSignAlgInfo(theInfo);
	}

	/**
	 * 获取支持的签名算法列表
	 * 
	 * @param theResult
	 * @return
	 */
	public long getSignAlgs(SignAlgList theResult) {
		return core.getSupportedSignAlgs(theResult);
	}

	/**
	 * 结束哈希计算
	 * 
	 * @param theResult
	 * @return
	 */
	public long hashFinal(HashResult theResult) {
		return core.finishHash(theResult);
	}

	/**
	 * 初始化哈希计算
	 * 
	 * @param theAlg
	 * @param theFrom
	 * @return
	 */
	public long hashInit(HashAlg theAlg, HashDataFrom theFrom) {
		return core.initHash(theAlg, theFrom);
	}

	/**
	 * 哈希运算
	 * 
	 * @param theData
	 * @return
	 */
	public long hashUpdate(byte[] theData) {
		return core.updateHash(theData);
	}

	/**
	 * 判断是否为eID卡
	 * 
	 * @param theResult
	 * @return
	 */
	public long iseIDCard(BoolResult theResult) {
		return core.queryBool(theResult);
	}

	/**
	 * 锁定设备
	 * 
	 * @return
	 */
	public long lock() {
		return this.core.lock();
	}

	/**
	 * 用户登录
	 * 
	 * @param thePin
	 * @param theResult
	 * @return
	 */
	public long login(String thePin, PinResult theResult) {
		return core.verifyUserPin(thePin, theResult);
	}

	/**
	 * 退出登录
	 * 
	 * @return
	 */
	public long logout() {
		return core.logout();
	}

	/**
	 * 连接设备
	 * 
	 * @return
	 */
	public long openDevice() {
		// 绑定读卡器
		long mRetVal = this.core.bindReader(cardReader);
		if (0 != mRetVal)
			return mRetVal;

		// 开启设备连接
		return this.core.open();
	}

	/**
	 * 重置
	 * 
	 * @return
	 */
	public long reset() {
		return core.reset();
	}

	/**
	 * 结束签名
	 * 
	 * @param theResult
	 * @return
	 */
	public long signFinal(SignResult theResult) {
		return core.finishSign(theResult);
	}

	/**
	 * 签名初始化
	 * 
	 * @param theAlg
	 * @param theFrom
	 * @return
	 */
	public long signInit(SignAlg theAlg, HashDataFrom theFrom) {
		return core.initSign(theAlg, theFrom);
	}

	/**
	 * 签名运算
	 * 
	 * @param theData
	 * @return
	 */
	public long signUpdate(byte[] theData) {
		return core.updateSign(theData);
	}

	/**
	 * 解锁设备
	 * 
	 * @return
	 */
	public long unlock() {
		return core.unlock();
	}

	/**
	 * 结束验签
	 * 
	 * @param theResult
	 * @return
	 */
	public long verifyFinal(BoolResult theResult) {
		return core.verifySignature(theResult);
	}

	/**
	 * 验签初始化
	 * 
	 * @param theAlg
	 * @param theFrom
	 * @return
	 */
	public long verifyInit(SignResult theAlg, HashDataFrom theFrom) {
		return core.initVerify(theAlg, theFrom);
	}

	/**
	 * 验签运算
	 * 
	 * @param theData
	 * @return
	 */
	public long verifyUpdate(byte[] theData) {
		return core.updateVerify(theData);
	}
}
