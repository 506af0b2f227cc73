/*
 * Wraps a card reader session behind a flat API of long status codes, where 0 means success and a
 * non-zero value is an error code from a guard or from the session. open builds a
 * CardSessionFactory from a CardReader and stores the session it creates. Each public call first
 * runs one of three nested guards (checkOpened, checkDeviceState, checkCardReady) and then either
 * delegates to the CardSession or sends APDUs itself. Card number and financial card detection
 * select applications and search hex record data with findTlvTag. Certificate reading exports
 * stored bytes, turns them into a JSON string with certToJson, and reads that JSON back into a
 * CertInfo. Calls must come after a successful open and before close, because close clears the
 * session.
 */
package com.cyletra.eid.sdk.apdu;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.BoolResult;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.CertInfo;
import com.cyletra.eid.sdk.data.FinancialCardInfo;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.KEY_HANDLE_STRUCT;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.apdu.DebugLog;
import cn.telvotec.enums.CipherMode;
import cn.telvotec.enums.Role;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results come back through output objects or arrays supplied by the caller, while the return
 * value carries only the status.
 */
public class EidApi {
	static {
		EidApi.class.getName();
	}
	
	/**
	 * Parses the certificate bytes with the "BC" provider and re-reads the encoding as a
	 * javax.security.cert certificate. It then emits a JSON string with nine keys, which
	 * readCertInfo reads back by name. Versions 0, 1 and 2 become "v1", "v2" and "v3", and any
	 * other number is written as decimal text, so 5 becomes "5". Any exception, including a
	 * missing provider or bad bytes, is logged and the method returns null.
	 */
	private String certToJson(byte[] cert)
	{
		try
		{			
			ByteArrayInputStream bais = new ByteArrayInputStream(cert);
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
			Certificate c = cf.generateCertificate(bais);
			X509Certificate xc = X509Certificate.getInstance(c.getEncoded());
			
			int version = xc.getVersion();
			
			String ver = version == 0 ? "v1" : version == 1 ? "v2" : version == 2 ? "v3" : null;
			if (ver == null)
			{
				ver = String.valueOf(version);
			}
			String issuerDN = xc.getIssuerDN().toString();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E", Locale.CHINA);
			String beginDate = sdf.format(xc.getNotBefore());
			String endDate = sdf.format(xc.getNotAfter());
			// BigInteger.toString(16) gives lowercase hex with no padding, so a serial of 255 is
			// stored as "ff".
			String serial = xc.getSerialNumber().toString(16);
			String subjectDN = xc.getSubjectDN().toString();
			
			String sigAlgName = xc.getSigAlgName();
			String sigAlgOID = xc.getSigAlgOID();
			byte[] sigAlgParams = xc.getSigAlgParams();
			 
			JSONObject json = new JSONObject();

			json.put("version", ver);
			json.put("serialNumber", serial);
			json.put("beginDate", beginDate);
			json.put("endDate", endDate);
			json.put("sigAlgOID", sigAlgOID);
			// A null sigAlgName is stored as "" so that the key exists when readCertInfo calls
			// getString on it.
			json.put("sigAlgName", sigAlgName == null ? "" : sigAlgName);
			json.put("sigAlgParams", ByteUtils.toHex(sigAlgParams));
			json.put("subjectDN", subjectDN);
			json.put("issuerDN", issuerDN);
			
			DebugLog.log("cert info in JSON string: \"" + json.toString() + "\"");
			return json.toString();
			
		}
		catch (Exception e)
		{			
			DebugLog.log(e.toString());
		}
		return null;
	}
	
	/**
	 * Session used by every delegating call. It is null before open succeeds and after close.
	 */
	private CardSession cardCommander = null;
	/**
	 * Factory that produced cardCommander. checkOpened needs both fields to be non-null, so if
	 * createSession returns null the instance still counts as not opened.
	 */
	private CardSessionFactory connector = null;

	/**
	 * Lowest guard. It returns a fixed error code unless open has stored both a session and a
	 * factory. checkConnection, close, getCardLifeCycle, getCardModel and getCardType rely on this
	 * guard alone.
	 */
	private long checkOpened()
	{
		if (cardCommander == null || connector == null)
		{
			return 3759276053L;
		}
		return 0L;
	}
	
	/**
	 * Walks the BER-TLV objects in hex, entering constructed ones, and returns the hex index of
	 * the first single-byte tag equal to tag, or -1.
	 */
	private static int findTlvTag(String hex, int tag)
	{
		try
		{
			int pos = 0;
			// At least one tag byte and one length byte (four hex characters) must remain to read
			// another object. A shorter tail ends the walk with -1.
			while (pos + 4 <= hex.length())
			{
				int t = Integer.parseInt(hex.substring(pos, pos + 2), 16);
				// Bytes 0x00 and 0xFF are skipped as single-byte padding between objects, so they
				// can never match as a tag.
				if (t == 0x00 || t == 0xFF)
				{
					pos += 2;
					continue;
				}
				// Only the first tag byte is compared, and the match happens before the length is
				// read. The returned index therefore points at the tag, and readCardNumber adds 2
				// to reach the length.
				if (t == tag)
				{
					return pos;
				}
				pos += 2;
				// A first byte with all five low bits set starts a multi-byte tag. Following bytes
				// with bit 0x80 set are skipped, then the final tag byte.
				if ((t & 0x1F) == 0x1F)
				{
					while ((Integer.parseInt(hex.substring(pos, pos + 2), 16) & 0x80) != 0)
					{
						pos += 2;
					}
					pos += 2;
				}
				int len = Integer.parseInt(hex.substring(pos, pos + 2), 16);
				pos += 2;
				// Above 0x80, the low seven bits count the length bytes that follow: "82012C"
				// gives n 2 and len 0x012C (300). A length byte of exactly 0x80 is kept as 128
				// with no extra bytes.
				if (len > 0x80)
				{
					int n = len & 0x7F;
					len = Integer.parseInt(hex.substring(pos, pos + n * 2), 16);
					pos += n * 2;
				}
				// Primitive objects (bit 0x20 clear) have their value skipped. Constructed ones
				// leave pos at the value start, so the walk enters their children. Example:
				// "700A5708..." reads 0x70 (constructed) with length 0x0A, stays at index 4, then
				// returns 4 for tag 0x57.
				if ((t & 0x20) == 0)
				{
					pos += len * 2;
				}
			}
		}
		catch (RuntimeException e)
		{
		}
		// Malformed or truncated input makes parseInt or substring throw inside the loop. The
		// exception is caught and reported as -1, the same as a tag that is not found.
		return -1;
	}
	
	/**
	 * Second guard. After checkOpened passes, it returns the device state of the reader behind the
	 * session, where any non-zero state counts as the error.
	 */
	private long checkDeviceState()
	{
		long ret = checkOpened();
		if (0 != ret)
		{
			return ret;
		}
		
		return cardCommander.cardReader.GetDeviceState();
	}
	
	/**
	 * Strictest guard. On top of checkDeviceState it reads the session's status flag into a
	 * BoolResult. A session error is returned as is, and a false flag gives a separate fixed error
	 * code.
	 */
	private long checkCardReady()
	{		
		long ret = checkDeviceState();
		if (0 != ret)
		{
			return ret;
		}
		BoolResult bResult = new BoolResult();
		ret = cardCommander.queryDeviceStatus(bResult);
		if (0 != ret)
		{
			return ret;
		}
		if (bResult.data == false)
		{
			return 3759276096L;
		}
		return 0L;
	}
	
	/**
	 * @functional description 
	 * 			检测通信链路;
	 *
	 * @returns 0-表示成功，~0-表示失败
	 * */
	public final long checkConnection()
	{
		// Only checks that a session exists, not the reader state, before calling the session's
		// testLink.
		long ret = checkOpened();
		if (0 != ret)
		{
			return ret;
		}
		
		return cardCommander.testLink();
	}
	
	/**
	 * 功能：      关闭设备并释放会话;
	 * @param : option
	 *          	^
	 *          保留，未使用
	 * @return 错误代码	
	 * */
	public final long close(int option)
	{
		long ret = checkOpened();
		if (0 != ret)
		{
			return ret;
		}
		
		// Both fields are cleared whatever closeDevice returns, so even a failed close means a new
		// open is needed.
		ret = cardCommander.closeDevice();
		cardCommander = null;
		this.connector = null;
		return ret;	
	}
	
	
	
	/**
	 * @functional description 
	 * 			获取终端随机数;
	 *
	 * @param : length
	 *          	^
	 *          将要产生的随机数的长度(单位是字节)，不大于0时返回参数错误；
	 * @param : outRand
	 * 			^[out]随机数
	 * @returns 0-表示成功，~0-表示失败
	 * */
	public final long readRandom(int length,byte[] outRand, int option)
	{
		
		long ret = checkCardReady();
		if (0 != ret)
		{
			return ret;
		}
		
		// ret is preset to the parameter error code, so a length of 0 or less skips the if below
		// and returns it, the same as a null outRand.
		ret = 3759276037L;
		if(null == outRand){
			return 3759276037L;	
		}

		if(length > 0){
			
			if(outRand.length < length){
				return 3759276037L;
			}
		    // The session fills a list whose bytes are copied to the front of outRand. Any bytes
		    // of outRand beyond that are left unchanged.
		    ArrayList<Byte> randBytesList = new ArrayList<Byte>();
			ret = this.cardCommander.generateRandom(randBytesList,length);
			for(int i=0; i<randBytesList.size(); i++){
				outRand[i] = randBytesList.get(i);
			}
		}
		
		return ret;
	}
	
	/**
	 * @functional description 
	 * 			打开设备并建立卡片会话；
	 *
	 * @param : reader 设备实例(比如usb或者blt或NFC)
	 * @returns 0-表示成功，~0-表示失败
	 * */
	public final long open(CardReader reader)
	{
		if (null == reader)
		{
			return 3759276037L;	
		}
		// The reader is opened only when it reports a non-zero state. A reader already at state 0
		// is used as is, and an OpenDevice failure returns before either field changes.
		if(0 != reader.GetDeviceState())
		{
			long openRet = reader.OpenDevice();
			if(openRet != 0)
				return openRet;
		}
		// Each call builds a new factory and session and overwrites both fields.
		this.connector = new CardSessionFactory(reader);
		this.cardCommander = this.connector.createSession();
		
		if (null == this.cardCommander)
		{
			return 3759276035L;
		}
		
		return 0L;		
	}
	
	
	/**
	 * @functional description 
	 * 			查询硬件状态标记;
	 *
	 * @param : outValue
	 *          	^
	 *          [out]硬件状态标记
	 * @returns 0-表示成功，~0-表示失败
	 * */	
	public final long queryFlag(BoolResult outValue)
	{
		// Uses checkDeviceState instead of checkCardReady because it reads the very flag that
		// checkCardReady rejects when false. outValue receives the flag whether it is true or
		// false.
		long state = checkDeviceState();
		if (0 != state)
		{
			return state;
		}
		
		if (null == outValue)
		{
			return 3759276037L;
		}
		
		return this.cardCommander.queryDeviceStatus(outValue);
	}
	

	/**
	 * @functional description 
	 * 			获取金融卡信息;
	 * @param : outValue
	 *          	^
	 *          [out]金融卡信息
	 * @returns 0-表示成功，~0-表示失败
	 * */	
	public final long readFinancialCardInfo(FinancialCardInfo outValue, int option)
	{
		long state = checkDeviceState();
		if (0 != state)
		{
			return state;
		}
		
		if (null == outValue)
		{
			return 3759276037L;
		}
		
		String sel1PAY = "00A404000E315041592E5359532E4444463031"; 
		String sel2PAY = "00A404000E325041592E5359532E4444463031";  
		String sel5PAY = "00A4040008A000000333010101";  
		String sel6PAY = "00A4040008A000000333010102";  
		String sel7PAY = "00A4040008A000000333010103";  
		String sel8PAY = "00A4040008A000000333010106";  
		String[] selPSE = {sel1PAY, sel2PAY};
		String[] selAID = {sel5PAY, sel6PAY, sel7PAY, sel8PAY};
		
		byte[] apduCmd = null;
		
		ByteResult retApdu = new ByteResult();
		ByteResult sw12 = new ByteResult();

		boolean bEND = false;
		// outValue is reset first, and afterwards success shows only through its fields. The
		// method returns 0 once the guard and null check pass, whatever the card answers.
		outValue.reset();
		// Tries each PSE select in order. bEND stops this loop as well as the AID loop once any
		// AID select succeeds.
		for(int selIndex = 0;selIndex < selPSE.length && !bEND;selIndex++){
			apduCmd = ByteUtils.hexToBytes(selPSE[selIndex]);
			long nRet = this.cardCommander.sendApdu(apduCmd, retApdu,sw12);
			// 返回码低16位为0x6700时，补上Le字节后重发
			if (nRet != 0 && (nRet & 0xFFFF) == 0x6700)
			{
				apduCmd = ByteUtils.hexToBytes(selPSE[selIndex] + "00");
				nRet = this.cardCommander.sendApdu(apduCmd, retApdu,sw12);
			}
			// A PSE select that still fails after the retry is skipped without touching outValue.
			if(nRet != 0){
				continue;
			}
			outValue.setIsOK(true);

			{
				UaiInfo.StringResult resData = new UaiInfo.StringResult();
				String sn = "" ;
				
				// readCardNumber sends its own select and read commands, so it changes which
				// application the card has selected before the AID loop below. If it fails, the
				// card number is set to "".
				if(0 == this.readCardNumber(resData,0))
					sn = resData.strData;

				outValue.setCardNo(sn);
			}
			
			// AIDs are tried in array order, each with the same length retry as the PSE select. If
			// none succeeds, the outer loop moves to the next PSE and may set the card number
			// again.
			for(int i = 0;i < selAID.length;i++){
				apduCmd = ByteUtils.hexToBytes(selAID[i]);
				long bRet = this.cardCommander.sendApdu(apduCmd, retApdu,sw12);
				if (bRet != 0 && (bRet & 0xFFFF) == 0x6700)
				{
					apduCmd = ByteUtils.hexToBytes(selAID[i] + "00");
					bRet = this.cardCommander.sendApdu(apduCmd, retApdu,sw12);
				}
				if(bRet == 0){
					// 卡类型按AID顺序依次为1~4
					outValue.setCardType(i + 1);
					bEND = true;
					break;
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * @functional description 
	 * 			完成HASH计算;
	 *
	 * @param : nAlogType
	 *          	^
	 *          本参数为枚举型，表示具体的算法类型（比如HASH_SHA1）
	 * @param : message
	 * 			^原始数据
	 * @param : hashValue
	 * 			^[out]hash运算的结果
	 * @returns 0-表示成功，~0-表示失败
	 * */	
	public final long hash(Constants.TEID_HASH_ALG nAlogType, byte[] message, ByteResult hashValue, int option)
	{
		long ret = checkCardReady();
		if (0 != ret)
		{
			return ret;
		}
	
		// An empty message is rejected along with the null checks. The bytes are then boxed into a
		// list for the session, with the fixed value 12288 as the last argument.
		if (null == nAlogType || null == message || message.length <= 0 || null == hashValue)
		{
			return 3759276037L;
		}
		
		ArrayList<Byte> messageBytes = null;
		if (null != message)
		{
			messageBytes = ByteUtils.toByteList(message);
		}
		return cardCommander.hash(nAlogType, messageBytes, hashValue, 12288);
	}



	
	/**
	 * @functional description 
	 * 			完成本终端的密码校验;
	 *
	 * @param : teid_role
	 *          	^
	 *          本参数为枚举型，表示具体的访问对象（比如 ADMIN)
	 * @param : pin
	 * 			^PIN值
	 * @param : out
	 * 			^[out]校验结果，为空时内部创建
	 * @returns 0-表示成功，~0-表示失败
	 * */	
	public final long verifyPin(Role teid_role, String pin, UaiInfo.PinResult out, int option)
	{
		long ret = checkCardReady();
		if (0 != ret)
		{
			return ret;
		}
		 
		// When out is null a local PinResult is created, so the session always gets an object but
		// the caller sees only the return code. role and pin are passed on without checks.
		if (null == out) {  
			out = new UaiInfo.PinResult();
		}
		
		return cardCommander.verifyPin(teid_role, pin, out);
	}
	

	/**
	 * @functional description 
	 * 			更改产品指定角色的密钥;
	 *
	 * @param : teid_role
	 *          	^
	 *          本参数为枚举型，表示具体的访问对象（比如 ADMIN)
	 * @param : oldPin
	 * 			^现在的PIN
	 * @param : newPin
	 * 			^新的PIN
	 * @param : out
	 * 			^[out]修改结果，为空时内部创建
	 * @returns 0-表示成功，~0-表示失败
	 * */	
	public final long changePin(Role teid_role,String oldPin,String newPin, UaiInfo.PinResult out ,int option)
	{
		long ret = checkCardReady();
		if (0 != ret)
		{
			return ret;
		}
			 
		// Same null handling as verifyPin: a missing out is replaced by a local object the caller
		// never sees.
		if (null == out)
		{  
			out = new UaiInfo.PinResult();
		}
		
		return cardCommander.changePin(teid_role, oldPin, newPin, out);
	}
	
	
	/**
	 * @functional description 
	 * 			导入密钥;
	 *
	 * @param : alogType
	 *          	^
	 *          枚举型，表示密钥类型（比如SYMMETRIC_AES）
	 * @param : iv
	 * 			^CBC模式下的初始化向量
	 * @param : key
	 * 			^密钥数据
	 * @param : ktype
	 * 			^枚举型，表示密钥格式
	 * @param : endian
	 * 			^枚举型，表示数据序（ BIG/LITTLE)
	 * @param : keyHandle
	 * 			^[out]返回的密钥句柄
	 * @returns 0-表示成功，~0-表示失败
	 * */
	public final long symmetricCrypt(Constants.TEID_SYMMERTIC_ALG alogType, byte[] iv,byte[] key, Constants.TEID_KEY_TYPE ktype, Constants.TEID_END_ORDER endian, KEY_HANDLE_STRUCT keyHandle , int option)
	{
		// No argument checks happen here. All inputs go straight to the session's importSymKey,
		// which fills keyHandle.
		long ret = checkCardReady();
		if (0 != ret)
		{
			return ret;
		}
		
		return cardCommander.importSymKey(alogType, iv, key, ktype, endian, keyHandle);
	}
	
	/**
	 * @functional description 
	 * 			销毁指定的密钥句柄;
	 *
	 * @param : keyHandle
	 *          	^
	 *          密钥句柄
	 * @returns 0-表示成功，~0-表示失败
	 * */
	public final long releaseKey(KEY_HANDLE_STRUCT keyHandle)
	{
		long ret = checkCardReady();
		if (0 != ret)
		{
			return ret;
		}
				
		if (null == keyHandle)
		{
			return 3759276037L;
		}
				
		return this.cardCommander.destroyKey(keyHandle);
	}
	
	
	/**
	 * @functional description 
	 * 			对称加密;
	 *
	 * @param : keyHandle
	 *          	^
	 *          密钥句柄
	 * @param : mode
	 * 			^[in] 本参数为枚举型，表示具体的加密模式
	 * @param : iv
	 * 			^初始向量
	 * @param : message
	 * 			^将要加密的数据
	 * @param : cipherMessage
	 * 			^[out]本参数用于返回对应的加密结果
	 * @returns 0-表示成功，~0-表示失败
	 * */	
	public final long symmetricEncrypt(KEY_HANDLE_STRUCT keyHandle, CipherMode mode, byte[] iv, byte[] message, ArrayList<Byte> cipherMessage, int option)
	{
		// Only keyHandle is checked. mode, iv, message and the output list reach the session
		// unchanged.
		long ret = checkCardReady();
		if (0 != ret)
		{
			return ret;
		}
		
		if (null == keyHandle)
		{
			return 3759276037L;
		}
		 
		return this.cardCommander.symmEncrypt(keyHandle, mode, iv, message, cipherMessage);
	}
	
	
	/**
	 * @functional description 
	 * 			获取密钥数据;
	 *
	 * @param : keyHandle
	 *          	^
	 *          密钥句柄
	 * @param : keyname
	 * 			^[out]本参数用于返回对应的密钥数据
	 * @returns 0-表示成功，~0-表示失败,
	 * */	
	public final long getKeyData(KEY_HANDLE_STRUCT keyHandle, ArrayList<Byte> keyname, int option)
	{
		long ret = checkCardReady();
		if (0 != ret)
		{
			return ret;
		}
		
		if (keyHandle == null || keyname == null)
		{
			return 3759276037L;
		}
		
		// Delegates to the session's writeKeyHandle with a fixed 0 argument, and keyname is the
		// list that receives the data.
		return this.cardCommander.writeKeyHandle(keyHandle, keyname, 0);
	}
	
	


	/**
	 * @functional description 
	 * 			获取能力信息;
	 *
	 * @param : externalInfo
	 *          	^
	 *          [out]能力信息
	 * @returns 0-表示成功，~0-表示失败,
	 * */
	public final long getAbilityInfo(UaiInfo.ABILITY_INFO externalInfo)
	{
		long ret = checkCardReady();
		if (0 != ret)
		{
			return ret;
		}
		
		if (externalInfo == null)
		{
			return 3759276037L;
		}
		
		return this.cardCommander.getAbilityInfo(externalInfo);
	}
	
	/**
	 * @functional description 
	 * 			获取PIN长度范围;
	 *
	 * @param : out
	 *          	^
	 *          输出的pin的长度范围
	 * @returns 0-表示成功，~0-表示失败,
	 * */	
	public final long getPinLengthLimit(UaiInfo.PinMinMaxLen out,int option)
	{
		long ret = checkCardReady();
		if (0 != ret)
		{
			return ret;
		}
		
		if (null == out)
		{
			return 3759276037L;
		}
		
		// The session's setPinLength fills out with the minimum and maximum lengths.
		return this.cardCommander.setPinLength(out);
	}
	
	
	/**
	 * @functional description 
	 * 			读取卡号;
	 *
	 * @param : cardNumber
	 *          	^
	 *          [out]返回卡号
	 * @returns 0-表示成功，~0-表示失败,
	 * */
	
	public final long readCardNumber(UaiInfo.StringResult cardNumber, int option)
	{
		
		long state = checkDeviceState();
		if (0 != state)
		{
			return state;
		}
		
		if (cardNumber == null)
		{
			return 3759276037L;
		}
		
		// strData is cleared up front, so every failing path leaves "" rather than an earlier
		// number.
		cardNumber.strData = "";
		
		byte[] apduCmd = null;
		
		ByteResult retApdu = new ByteResult();
		ByteResult sw12 = new ByteResult();
		
		long nRet = 3759276033L;
		// 依次尝试的AID末字节
		byte[] aidLastBytes = {1, 2, 6};
		// One select array is reused. Each pass overwrites its last byte with the next entry of
		// aidLastBytes, so the passes select AIDs ending in 01, 02 and 06.
		byte[] fidcmd = ByteUtils.hexToBytes("00A4040008A000000333010101");
		for(int fid = 0 ; fid < aidLastBytes.length ; fid++)
		{
			fidcmd[fidcmd.length - 1]= aidLastBytes[fid];
			nRet = this.cardCommander.sendApdu(fidcmd, retApdu,sw12);
			if(nRet != 0)
			{
				continue;					
			}
			
			// After a select succeeds, this record read supplies the data searched for tag 0x57. A
			// failed read moves on to the next AID.
			apduCmd = ByteUtils.hexToBytes("00B2010C00");
			nRet = this.cardCommander.sendApdu(apduCmd, retApdu,sw12);
			if(nRet != 0)
			{
				continue;					
			}				
										
			String resDataHex = ByteUtils.toHexWithLength(retApdu.arrData, retApdu.arrData.length);
			String number = "";

			try{
				// resDataHex has two hex characters per byte. The byte after the 57 tag is the
				// length in bytes, and the number runs up to the first 'D'. Example:
				// "57081234567890123D45" gives nLen 8, temp "1234567890123D45" and number
				// "1234567890123".
				int i = findTlvTag(resDataHex, 0x57);//判断特定的字节块
				if(i != -1)
				{
					i+=2;

					int nLen = Integer.valueOf(resDataHex.substring(i,i+2),16);
					
					// A stated length over 20 bytes skips to the next AID without trying the
					// second record below.
					if(nLen > 20)
						continue;

					try{
						String temp = resDataHex.substring(i+2,i+2+nLen *2);

						// If the value holds no 'D', number stays "" and the second record is read
						// instead.
						int j = temp.indexOf("D");
						if(j != -1)
						{
							number = temp.substring(0,j);
							if(number != null && !number.equals("") ){
								cardNumber.strData = number;
								return nRet;
							}
						}
					}catch(IndexOutOfBoundsException e2){
						// A value shorter than its stated length lands here and also falls through
						// to the second record.
						number = "";
					}
				}
			
				if(number.equals(""))
				{
					// Second record read, searched for tag 0x5A, whose number ends at the first
					// 'F'. Example: "5A0812345678901234FF" gives nLen 8, temp "12345678901234FF",
					// j 14 and number "12345678901234".
					apduCmd = ByteUtils.hexToBytes("00b2011c00");
					nRet = this.cardCommander.sendApdu(apduCmd, retApdu,sw12);
					if(nRet != 0)
					{
						continue;					
					}
					resDataHex = ByteUtils.toHexWithLength(retApdu.arrData, retApdu.arrData.length);
					i = findTlvTag(resDataHex, 0x5A);//判断特定的字节块
					if(i != -1)
					{
						i+=2;
						
						String temp;
						int j;
						try{
							int nLen = Integer.valueOf(resDataHex.substring(i,i+2),16);
							
							// In this branch a length over 20, a truncated value or a value with
							// no 'F' each move straight to the next AID.
							if(nLen > 20)
								continue;

							temp = resDataHex.substring(i+2,i+2+nLen *2);

							j = temp.indexOf("F");//计算卡号
						}catch(IndexOutOfBoundsException e2){
							continue;
						}
						if(j == -1)
							continue;

						number = temp.substring(0,j);
						if(number != null && !number.equals("") )
						{
							cardNumber.strData = number;
							return nRet;
						}
					}
				}
			}catch (Exception e) {
				// Any other exception is printed and nRet is set to a failure code, and the loop
				// continues with the next AID.
				e.printStackTrace();
				nRet = 3759276033L;
			}
		}
		
		// Reached when no pass found a number. The code returned comes from the last command or
		// from the exception handler, and strData stays "".
		return nRet;
	}
	
	/**
	 * @functional description 
	 * 			获取容器信息;
	 *
	 * @param : containerName
	 *          	^
	 *          容器名称
	 * @param : container_out
	 * 			^[out]返回容器的信息
	 * @returns 0-表示成功，~0-表示失败,
	 * */
	public final long getContainerInfo(byte[] containerName, Constants.TEID_CONTAINER_INFO container_out, int option)
	{
		long ret = checkCardReady();
		if (0 != ret)
		{
			return ret;
		}
		
		// No argument checks happen here. containerName and container_out go straight to the
		// session.
		return this.cardCommander.getContainerInfo(containerName, container_out);
	}
	

	

	
	/**
	 * @functional description 
	 *			导出密钥数据;
	 *
	 * @param : keyName
	 * 			^ 密钥名称
	 * @param : keyType
	 *          	^
	 *          密钥类型
	 * @param : out
	 * 			^[out]导出的数据
	 * @returns 0-表示成功，~0-表示失败,
	 * */
	public final long exportKey(byte[] keyName, Constants.TEID_KEY_TYPE keyType, ByteResult out, int option)
	{
		long nRet = checkCardReady();
		if (0 != nRet)
		{
			return nRet;
		}
		
		// keyName must be non-empty and keyType and out non-null. readCertInfo relies on this
		// check for keyType.
		if (keyName == null || keyName.length == 0 || keyType == null || out == null)
		{
			return 3759276037L;
		}

		ArrayList<Byte> opBuff = new ArrayList<Byte>();
		
		// The session's readTlvLength fills opBuff. On success its bytes are copied into a new
		// array that replaces out.arrData.
		nRet = this.cardCommander.readTlvLength(keyName, keyType, opBuff);
		if (0 != nRet)
		{
			return nRet;
		}
		
		out.arrData = new byte[opBuff.size()];
		for (int i = 0; i < opBuff.size(); i++)
		{
			out.arrData[i] = opBuff.get(i);
		}
		
		return nRet;
	}

	/**
	 * @functional description 
	 *			读取证书并解析证书信息;
	 *
	 * @param : keyName
	 * 			^ 密钥名称
	 * @param : keyType
	 *          	^
	 *          密钥类型
	 * @param : outInfo
	 * 			^[out]证书信息
	 * @returns 0-表示成功，~0-表示失败,
	 * */
	public final long readCertInfo(byte[] keyName, Constants.TEID_KEY_TYPE keyType, CertInfo outInfo)
	{
		long nRet = checkCardReady();
		if (0 != nRet)
		{
			return nRet;
		}
		
		if (keyName == null || keyName.length == 0 || outInfo == null)
		{
			return 3759276037L;
		}
		
		ByteResult certData = new ByteResult();
		nRet = exportKey(keyName, keyType, certData, 0);
		if (0 != nRet)
		{
			return nRet;
		}
		
		// Bytes that fail to parse make certToJson return null, which becomes a fixed failure
		// code.
		String certJson = certToJson(certData.arrData);
		if (certJson == null || certJson.length() <= 0)
		{
			return 3759276033L;
		}
		
		String issuerDN;
		String subjectDN;
		String version;
		String serialNumber;
		String beginDate;
		String endDate;
		String sigAlgOID;
		String sigAlgName;
		String sigAlgParams;
		try
		{
			// getString throws JSONException for a missing key, so every key written by certToJson
			// must be present.
			JSONObject json = new JSONObject(certJson);
			issuerDN = json.getString("issuerDN");
			subjectDN = json.getString("subjectDN");
			version = json.getString("version");
			serialNumber = json.getString("serialNumber");
			beginDate = json.getString("beginDate");
			endDate = json.getString("endDate");
			sigAlgOID = json.getString("sigAlgOID");
			sigAlgName = json.getString("sigAlgName");
			sigAlgParams = json.getString("sigAlgParams");
		}
		catch (JSONException e)
		{
			DebugLog.log(e.toString());
			return 3759276033L;
		}
		
		if (issuerDN == null || subjectDN == null || version == null || serialNumber == null || beginDate == null
				|| endDate == null)
		{
			return 3759276033L;
		}
		
		try
		{
			// The DN is split on every comma, including commas inside quoted values. Fewer than
			// two parts is a failure.
			String[] issuerParts = issuerDN.split(",");
			if (issuerParts == null || issuerParts.length < 2)
			{
				return 3759276033L;
			}
			
			// 颁发者名称
			String issuer = "";
			// This loop does not stop at a match, so when several parts contain "CN=" the last one
			// gives the issuer. The issuerSN loop below behaves the same way.
			for (int i = 0; i < issuerParts.length; i++)
			{
				int index = issuerParts[i].indexOf("CN=");
				if (-1 != index)
				{
					issuer = issuerParts[i].substring(index + "CN=".length());
				}
			}
			
			// 颁发者序列号
			String issuerSN = "";
			for (int i = 0; i < issuerParts.length; i++)
			{
				int index = issuerParts[i].indexOf("OID.2.5.4.5=");
				if (-1 != index)
				{
					issuerSN = issuerParts[i].substring(index + "OID.2.5.4.5=".length());
				}
			}
			
			if (issuer == null || issuer.length() <= 0 || issuerSN == null || issuerSN.length() <= 0)
			{
				return 3759276033L;
			}
			
			String subject = "";
			String[] subjectParts = subjectDN.split(",");
			if (subjectParts == null || subjectParts.length <= 0)
			{
				return 3759276033L;
			}
			
			int i = 0;
			// The subject scan stops at the first part containing a CN. A quoted CN loses its
			// opening quote and the part's last character, so the part CN="abc" gives abc.
			while (i < subjectParts.length)
			{
				// 带引号的CN去掉首尾引号
				int index = subjectParts[i].indexOf("CN=\"");
				if (index != -1)
				{
					subject = subjectParts[i].substring(index + "CN=\"".length(), subjectParts[i].length() - 1);
					break;
				}
				index = subjectParts[i].indexOf("CN=");
				if (index != -1)
				{
					subject = subjectParts[i].substring(index + "CN=".length());
					break;
				}
				i++;
				subject = "";
			}
			if (subject.length() <= 0)
			{
				return 3759276033L;
			}
			
			// All ten fields are set only after every check passes. On any failure outInfo keeps
			// its previous contents.
			outInfo.setIssuer(issuer);
			outInfo.setIssuerSN(issuerSN);
			outInfo.setSubject(subject);
			outInfo.setSN(serialNumber);
			outInfo.setVersion(version);
			outInfo.setBeginDate(beginDate);
			outInfo.setEndDate(endDate);
			outInfo.setSigAlgName(sigAlgName);
			outInfo.setSigAlgOID(sigAlgOID);
			outInfo.setSigAlgParams(sigAlgParams);
			return 0L;
		}
		catch (Exception e)
		{
			// A runtime error in the string handling returns the parameter error code, not the
			// parse failure code used above.
			return 3759276037L;
		}
	}
	
	
	/**
	 * @functional description 
	 * 			读取公钥;
	 *
	 * @param : keyname
	 *          	^
	 *          密钥名称
	 * @param : nAlogType
	 * 			^本参数为枚举型，表示产品内部密钥的类型（比如RSA_1024）
	 * @param : outkey
	 * 			^[out]返回的公钥
	 * @returns 0-表示成功，~0-表示失败,
	 * */
	
	public final long readPublicKey(byte[] keyname, Constants.TEID_KEY_TYPE nAlogType, Constants.TEID_PUBLIC_KEY outkey, int option)
	{	
		long ret = checkCardReady();
		if (0 != ret)
		{
			return ret;
		}
		
		// Only outkey must be non-null. keyname and nAlogType go to the session's getPublicKey
		// unchecked.
		if (outkey == null)
		{
			return 3759276037L;
		}
		
		return this.cardCommander.getPublicKey(keyname, nAlogType, outkey);
		
	}
	
	/**
	 * @functional description 
	 * 
	 * 			公钥加密;
	 *
	 * @param : message
	 *          	^
	 *          将要被加密的数据
	 * @param : isSpace2OverageMsgLen
	 * 			^[in]是否填充
	 * @param : nAlogType
	 * 			^枚举型，表示具体的算法类型（比如 RSA_1024）
	 * @param : key_array
	 * 			^[in]密钥数据
	 * @param : encMessage
	 * 			^[out]本参数用于返回对应的加密数据
	 * @returns 0-表示成功，~0-表示失败,
	 * */
	public final long encryptData(byte[] message,boolean isSpace2OverageMsgLen,Constants.TEID_KEY_TYPE nAlogType,byte[]  key_array,byte[] encMessage,
			int option)
	{
		long ret = checkCardReady();
		if (0 != ret)
		{
			return ret;
		}
		
		// key_array is boxed into a list, while message and isSpace2OverageMsgLen go to the
		// session as they are.
		ArrayList<Byte> messageMsg = ByteUtils.toByteList(key_array);
		
		ArrayList<Byte> encMsg = new ArrayList<Byte>();
		ret = this.cardCommander.asymEncrypt(message,isSpace2OverageMsgLen,nAlogType,messageMsg,encMsg);
		if (0 != ret)
		{
			return ret;
		}
		
		
		// A null encMessage fails only when the session produced output. With empty output the
		// copy loop does nothing and the session code is returned. Otherwise encMessage must be at
		// least as long as the output, trailing bytes stay unchanged, and the output length is not
		// reported.
		if(encMessage ==null && encMsg.size()>0){
			return 3759276037L;
		}
		if(encMessage != null){
			if(encMessage.length < encMsg.size()){
				return 3759276037L;
			}
		}
		for(int i =0;i<encMsg.size();i++){
			encMessage[i] = encMsg.get(i);
		}
		
		return ret;
	}
	
	
	/**
	 * @functional description 
	 * 			透明传送指令数据;
	 *
	 * @param : command
	 *          	^
	 *          透明APDU指令
	 * @returns 0-表示成功，~0-表示失败,
	 * */
	public final long sendCommands(byte[][] command, int option)
	{
		long ret = checkCardReady();
		if (0 != ret)
		{
			return ret;
		}
		
		if (command == null)
			return 3759276037L;
		
		// The command array is handed to the session's getContainerNames after a null check. Its
		// rows are not checked.
		return cardCommander.getContainerNames(command);
	}
	
	/**
	 * @functional description 
	 * 			获取卡版本;
	 *
	 * @returns 0-表示成功，~0-表示失败,
	 * */
	
	public final long getCardVersion()
	{
		long state = checkDeviceState();
		if (0 != state)
		{
			return state;
		}
		

		// Uses the device-state guard only and returns the result of the session's openDevice.
		return cardCommander.openDevice();

	}
	
	/**
	 * @functional description 
	 * 			对称解密;
	 *
	 * @param : keyHandle
	 *          	^
	 *          密钥句柄
	 * @param : mode
	 * 			^[in] 本参数为枚举型，表示具体的解密模式
	 * @param : iv
	 * 			^初始向量  ECB模式该参数为空
	 * @param : message
	 * 			^将要解密的数据
	 * @param : cipherMessage
	 * 			^[out] 本参数用于返回对应的解密结果
	 * @returns 0-表示成功，~0-表示失败,
	 * */
	public final long symmetricDecrypt(KEY_HANDLE_STRUCT keyHandle,CipherMode mode,byte[] iv,byte[] message,ArrayList<Byte> cipherMessage, int option)
	{
		long ret = checkCardReady();
		if (0 != ret)
		{
			return ret;
		}
		
		if (null == keyHandle)
		{
			return 3759276037L;
		}
		
		// Same checks as symmetricEncrypt. Only keyHandle must be non-null before the session's
		// symmDecrypt.
		return this.cardCommander.symmDecrypt(keyHandle,mode, iv, message, cipherMessage);
	}
	

	
	/**
	 * @functional description 
	 * 			私钥解密;
	 *
	 * @param : encMessage
	 *          	^
	 *          将要被解密的数据
	 * @param : isSpace2OverageMsgLen
	 * 			^[in]是否填充
	 * @param : nAlogType
	 * 			^ 枚举型，表示具体的密钥类型（比如 RSA_1024）
	 * @param : key_array
	 * 			^[in]密钥数据
	 * @param : clearMessage
	 * 			^ [out]本参数用于返回对应的解密数据
	 * @returns 0-表示成功，~0-表示失败,
	 * */
	
	public final long decryptData(byte[] encMessage,boolean isSpace2OverageMsgLen,Constants.TEID_KEY_TYPE nAlogType,byte[] key_array,byte[] clearMessage, int option)
	{
		long ret = checkCardReady();
		if (0 != ret)
		{
			return ret;
		}
		
		if (encMessage == null)
		{
			return 3759276037L;
		}
		
		ArrayList<Byte> messageMsg = ByteUtils.toByteList(key_array);
		
		ArrayList<Byte> decryMsg = new ArrayList<Byte>();
		ret = this.cardCommander.asymDecrypt(encMessage,isSpace2OverageMsgLen,nAlogType,messageMsg,decryMsg);
		if (0 != ret)
		{
			return ret;
		}
		
		// clearMessage is checked only after the session has decrypted. If it is null or too
		// short, the result is dropped and the parameter error code is returned. Otherwise the
		// result fills the front of clearMessage.
		if(clearMessage !=null){
			if(clearMessage.length < decryMsg.size()){
				return 3759276037L;
			}
			for(int i =0;i<decryMsg.size();i++){
				clearMessage[i] = decryMsg.get(i);
			}
			
			return ret;
		}
		else 
			return 3759276037L;
	}
	
	
	/**
	*
	* @funtional description 
	* 			获取卡的生命周期;
	*
	* @param :  option
	* 			^保留
	* @returns 0-表示成功，~0-表示失败,
	* */
	public final long getCardLifeCycle(int option)
	{
		long state = checkOpened();
		if (0 != state)
		{
			return state;
		}
		
		// Guarded only by checkOpened, then returns the result of the session's resetDevice.
		return cardCommander.resetDevice();
		
	}
	
	/**
	 *
	 * @funtional description 
	 * 			获取卡的型号;
	 *
	 * @returns 0-表示成功，~0-表示失败,
	 * */
	public final long getCardModel(int option)
	{
		long state = checkOpened();
		if (0 != state)
		{
			return state;
		}
		
		// Guarded only by checkOpened, then returns the result of the session's lockDevice.
		return cardCommander.lockDevice();
	}
	
	/***
	 *
	 * @funtional description 
	 * 			获取卡的类型;
	 *
	 * @returns 0-表示成功，~0-表示失败,
	 * */
	public final long getCardType(int option)
	{
		long state = checkOpened();
		if (0 != state)
		{
			return state;
		}
		
		// Guarded only by checkOpened, then returns the result of the session's unlockDevice.
		return cardCommander.unlockDevice();
	}
	
	/**
	 *
	 * @funtional description 
	 * 	获取卡的序列;
	 *
	 * @returns 0-表示成功，~0-表示失败,
	 * */
	public final long getCardSerial(int option)
	{
		long state = checkCardReady();
		if (0 != state)
		{
			return state;
		}
		
		// Runs the full guard before testLink, so unlike checkConnection it also needs reader
		// state 0 and a true status flag.
		return cardCommander.testLink();
		
	}
	
	/**
	 * @functional description 
	 * 			复位设备;
	 *
	 * @returns 0-表示成功，~0-表示失败,
	 * */	
	public final long resetCard(int option)
	{
		long state = checkDeviceState();
		if (0 != state)
		{
			return state;
		}
		
		// Calls the session's closeDevice after the device-state guard. Unlike close, it leaves
		// both fields set.
		return cardCommander.closeDevice();
		
	}
}
