/*
 * Public front end over one card session. open builds a CardSessionFactory from a CardReader and
 * keeps the CardOperations handle, and most later methods delegate to it. Each method returns a
 * long status, 0 on success, and writes results into caller-supplied holder objects. Before
 * delegating, methods run checkReady, which checks that the session, handle and reader are
 * present, or verifyReady, which also asks the card whether the application exists; they then
 * reject null arguments. readFinancialCardInfo and readCardNumber send raw APDUs and parse EMV
 * records themselves, and parseCertInfo fills CertInfo from bytes returned by internalAuth through
 * an intermediate JSON string.
 */
package cn.telvotec.card;

import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.apdu.DebugLog;
import cn.telvotec.card.types.ContainerInfo;
import cn.telvotec.enums.KeyUsage;
import cn.telvotec.enums.Role;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.FinancialCardInfo;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.RandomLen;
import cn.telvotec.defines.StringResult;
import cn.telvotec.reader.CardReader;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统一智能卡接口 - 提供统一的智能卡操作接口
 */
public class CardApi {
    /**
     * Both stay null until open runs, and close clears both. checkReady tests them and
     * handle.reader before a method touches the card, so a call made before open returns
     * 0xE0120015 rather than throwing.
     */
    private CardSessionFactory session = null;
    private CardOperations handle = null;

    static {
        CardApi.class.getName();
    }

    /**
     * 将证书信息转换为JSON字符串
     */
    private String certToJson(byte[] abyCert) {
        // Parses the bytes with the "BC" provider, which must be registered with java.security,
        // then rewraps the encoded form as a javax.security.cert.X509Certificate. Any failure,
        // such as a missing provider or bad bytes, is logged and makes the method return null,
        // which parseCertInfo reports as 0xE0120001.
        X509Certificate cert = null;
        try {
            ByteArrayInputStream bIn = new ByteArrayInputStream(abyCert);
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            cert = X509Certificate.getInstance(cf.generateCertificate(bIn).getEncoded());

            String strVersion = null;
            // getVersion here is zero-based, so 0, 1 and 2 map to v1, v2 and v3. Any other value
            // is left null by the switch and falls back to its plain number below; for example, 3
            // becomes "3".
            switch(cert.getVersion()) {
                case 0:
                    strVersion = "v1";
                    break;
                case 1:
                    strVersion = "v2";
                    break;
                case 2:
                    strVersion = "v3";
            }

            if(strVersion == null) {
                strVersion = String.valueOf(cert.getVersion());
            }

            //签发者
            String strIssuer = cert.getIssuerDN().toString();

            //有效期
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E", Locale.CHINA);
            // The pattern ends in E and uses Locale.CHINA, so the weekday name after the time is
            // written in its Chinese form; parseCertInfo stores these strings unchanged.
            String strNotBefore = sdf.format(cert.getNotBefore());
            String strNotAfter = sdf.format(cert.getNotAfter());

            // BigInteger.toString(16) gives lower-case hex with no leading zeros; for example,
            // serial 255 becomes "ff".
            String strSerialNumber = cert.getSerialNumber().toString(16);
            //主体项
            String strSubject = cert.getSubjectDN().toString();

            //签名算法
            String strSigAlgName = cert.getSigAlgName();
            String strSigAlgOID = cert.getSigAlgOID();
            byte[] byParams = cert.getSigAlgParams();

            JSONObject pJson = new JSONObject();
            pJson.put("version", strVersion);
            pJson.put("serialNumber", strSerialNumber);
            pJson.put("notBefore", strNotBefore);
            pJson.put("notAfter", strNotAfter);
            pJson.put("sigAlgOID", strSigAlgOID);
            // A null algorithm name is stored as an empty string. The keys written here are the
            // ones parseCertInfo reads back with getString.
            pJson.put("sigAlgName", strSigAlgName == null ? "":strSigAlgName);
            pJson.put("sigAlgParams", ByteUtils.toHex(byParams));
            pJson.put("subjectDN", strSubject);
            pJson.put("issuerDN", strIssuer);

            DebugLog.log("cert info in JSON string: \"" + pJson.toString() + "\"");

            return pJson.toString();
        }catch(Exception exp) {
            DebugLog.log(exp.toString());
        }
        return null;
    }

    /**
     * 检查智能卡读卡器是否准备就绪
     */
    private long checkReady() {
        // Returns 0xE0120015 when open has not run, when close has cleared the fields, or when the
        // operations object has no reader; otherwise it returns 0.
        if(this.session == null || this.handle == null || this.handle.reader == null) {
            return 0xE0120015L;
        }
        return 0x0L;
    }

    /**
     * 检查智能卡状态
     */
    private long checkStatus() {
        //检查是否打开读卡器、建立连接、打开连接
        long nCheckStatus = this.checkReady();
        // Passes on checkReady's code unchanged; with no further check after it, checkStatus gives
        // the same result as checkReady.
        if(0x0L != nCheckStatus) {
            return nCheckStatus;
        }

        return 0x0L;
    }

    /**
     * 验证智能卡应用是否就绪
     */
    public final long verifyReady() {
        //检查是否打开读卡器、建立连接、打开连接
        long nCheckStatus = this.checkStatus();
        if(0x0L != nCheckStatus) {
            return nCheckStatus;
        }

        //检查应用是否存在
        BoolResult OutData = new BoolResult();
        // Beyond the link checks, this asks the card whether the application exists. A failed
        // query returns its own code, and a query that answers false returns 0xE0120040.
        long nCheckApp = this.handle.checkAppExists(OutData);
        if(0x0L != nCheckApp) {
            return nCheckApp;
        }
        if(!OutData.result) {
            return 0xE0120040L;
        }

        return 0x0L;
    }

    // ===================================================
    /**
     * 关闭智能卡
     */
    public final long close( int nFlag) {
        // Only the link is checked, not the application, so a session can be closed even when the
        // application is missing.
        long nCheckStatus = this.checkReady();
        if (0x0L != nCheckStatus)
            return nCheckStatus;

        //关闭终端
        long nResult = this.handle.close();
        // The fields are cleared whatever close returned, so after a failed close the object still
        // needs open before further use.
        this.handle = null;
        this.session = null;
        return nResult;
    }

    /**
     * 验证PIN码
     */
    public final long verifyPin( Role enumPinType,  String strPinCode,
                                   PinResult pRetryTimes, int dwFlags) {
        // pRetryTimes goes to the handle as given, null included, whereas changePin substitutes a
        // fresh holder.
        long lErrCode = this.verifyReady();
        if(0x0L != lErrCode) {
            return lErrCode;
        }

        return this.handle.verifyPin(enumPinType, strPinCode, pRetryTimes);
    }

    /**
     * 修改PIN码
     */
    public final long changePin( Role enumPinType,  String strOldPinCode,
                                   String strNewPinCode, PinResult pRetryTimes, int dwFlags) {
        long lErrCode = this.verifyReady();
        if(0x0L != lErrCode) {
            return lErrCode;
        }

        // A null holder is replaced so the handle always gets an object; in that case the caller
        // cannot see the retry count the handle writes.
        pRetryTimes = pRetryTimes == null ? new PinResult():pRetryTimes;
        return this.handle.changePin(enumPinType, strOldPinCode, strNewPinCode, pRetryTimes);
    }

    /**
     * 获取智能卡能力信息
     */
    public final long getAbility( AbilityInfo pAbilityInfo) {
        long lErrCode = verifyReady();
        if(0x0L != lErrCode) {
            return lErrCode;
        }

        // Readiness is checked before the null argument, so on a closed session a null holder
        // yields the readiness code, not 0xE0120005; getAppInfo below follows the same order.
        if(pAbilityInfo == null) {
            return 0xE0120005L;
        }

        return this.handle.getAbilityInfo(pAbilityInfo);
    }

    /**
     * 获取智能卡应用信息
     */
    public final long getAppInfo( AppInfo pAppInfo) {
        long lErrCode = verifyReady();
        if(0x0L != lErrCode) {
            return lErrCode;
        }

        if(pAppInfo == null) {
            return 0xE0120005L;
        }

        return this.handle.getAppInfo(pAppInfo);
    }

    /**
     * 检查智能卡应用是否存在
     */
    public final long getBoolState( BoolResult bResult) {
        // Uses checkStatus rather than verifyReady because this is the existence query itself;
        // verifyReady would return 0xE0120040 instead of filling bResult with false.
        long lErrCode = this.checkStatus();
        if( 0x0L != lErrCode) {
            return lErrCode;
        }

        if(bResult == null) {
            return 0xE0120005L;
        }

        return this.handle.checkAppExists(bResult);
    }

    /**
     * 读取金融卡信息
     */
    public final long readFinancialCardInfo(FinancialCardInfo pCardInfo) {
        // Only the link is checked, since the PBOC applications are selected directly below and
        // the card's own application need not exist.
        long lErrCode = this.checkStatus();
        if(0x0L != lErrCode) {
            return lErrCode;
        }

        if(pCardInfo == null) {
            return 0xE0120005L;
        }

        //金融卡PBOC（People Bank of China）金融IC卡的AID
        String p_str_PBOCFinancialFID_Array[] = new String[]{
                "00A404000E315041592E5359532E4444463031",
                "00A404000E325041592E5359532E4444463031",
        };
        // These are tried in this order, and the index j of the first one that selects decides the
        // card type set below.
        String p_str_PBOCFinancialAID_Array[] = new String[]{
                // 借记卡
                "00A4040008A000000333010101",
                // 标准贷记卡应用
                "00A4040008A000000333010102",
                // 准贷记卡应用
                "00A4040008A000000333010103",
                // 小额钞包
                "00A4040008A000000333010106",
        };

        ByteResult pSW1 = new ByteResult();
        ByteResult pSW2 = new ByteResult();
        // Runs before any APDU, so it happens even when every selection then fails.
        pCardInfo.reset();

        boolean bSearchAID = false;
        long nCheckResult = 0x0L;
        // bSearchAID becomes true both when an AID selects and after the last AID fails. So the
        // second directory command is tried only when the first one could not be sent
        // successfully.
        for (int i = 0; i < p_str_PBOCFinancialFID_Array.length && !bSearchAID; i++) {
            byte[] p_byt_PBOCFinancialFID = ByteUtils.hexToBytes(p_str_PBOCFinancialFID_Array[i]);
            nCheckResult = this.handle.sendApdu(p_byt_PBOCFinancialFID, pSW1, pSW2);
            if(nCheckResult != 0x0L) {
                // 0x6700 is the ISO 7816 wrong-length status, read from the low 16 bits of the
                // long result. It causes exactly one resend with a zero Le byte appended.
                if((nCheckResult & 0xffff) == 0x6700) {
                    //重设Le的值
                    p_byt_PBOCFinancialFID = ByteUtils.hexToBytes(p_str_PBOCFinancialFID_Array[i] + String.format("%02x", 0x0));
                    nCheckResult = this.handle.sendApdu(p_byt_PBOCFinancialFID, pSW1, pSW2);
                }
                if(nCheckResult != 0x0L) {
                    //其他错误
                    if(i == (p_str_PBOCFinancialFID_Array.length - 1)) {
                        //最后一个，退出
                        return nCheckResult;
                    }
                    // Any other failure moves to the next directory command. On the last one, the
                    // code above has already returned the error, leaving pCardInfo as reset.
                    continue;
                }
            }

            // Each AID follows the same one-retry rule. pSW1 and pSW2 are reused by every command,
            // so they hold only the last response.
            for(int j = 0; j < p_str_PBOCFinancialAID_Array.length; j++) {
                byte[] byt_PBOCFinancialAID = ByteUtils.hexToBytes(p_str_PBOCFinancialAID_Array[j]);
                nCheckResult = this.handle.sendApdu(byt_PBOCFinancialAID, pSW1, pSW2);
                if(nCheckResult != 0x0L) {
                    if((nCheckResult & 0xffff) == 0x6700) {
                        //重设Le的值
                        byt_PBOCFinancialAID = ByteUtils.hexToBytes(p_str_PBOCFinancialAID_Array[j] + String.format("%02x", 0x0));
                        nCheckResult = this.handle.sendApdu(byt_PBOCFinancialAID, pSW1, pSW2);
                    }
                    if(nCheckResult != 0x0L) {
                        //其他错误
                        if(j == (p_str_PBOCFinancialAID_Array.length - 1)) {
                            //最后一个，退出
                            bSearchAID = true;
                            // When the last AID fails, the flag ends both loops without setIsOK
                            // being called, and the method returns that AID's error code.
                            break;
                        }
                        continue;
                    }
                }

                //成功，退出
                bSearchAID = true;
                // Example: AIDs 0 and 1 fail and AID 2 selects, so j is 2, the type becomes
                // TYPE_SEMI_CREDIT_CARD, and the method returns that selection's 0.
                pCardInfo.setIsOK(true);
                if(0 == j) {
                    pCardInfo.setCardType(FinancialCardInfo.CardType.TYPE_DEBIT_CARD);
                }else if(1 == j) {
                    pCardInfo.setCardType(FinancialCardInfo.CardType.TYPE_CREDIT_CARD);
                }else if(2 == j) {
                    pCardInfo.setCardType(FinancialCardInfo.CardType.TYPE_SEMI_CREDIT_CARD);
                }else if(3 == j) {
                    pCardInfo.setCardType(FinancialCardInfo.CardType.TYPE_CASH_CARD);
                }
                break;
            }
        }

        // This is the result of the last command sent: 0 after a selection succeeded, otherwise
        // the last failure code.
        return nCheckResult;
    }

    /**
     * 初始化Hash计算
     */
    public final long initHash( HashAlg enHash, int dwFlags) {
        long lErrCode = this.verifyReady();
        if(0x0L != lErrCode) {
            return lErrCode;
        }

        if(enHash == null) {
            return 0xE0120005L;
        }

        // Only enHash is passed on; the handle receives the fixed value 0x3000 in place of
        // dwFlags.
        return this.handle.initHash(enHash, 0x3000);
    }

    /**
     * 计算数据Hash值
     */
    public final long computeHash( HashAlg enHash,  byte[] byInData) {
        long lErrCode = this.verifyReady();
        if(0x0L != lErrCode) {
            return lErrCode;
        }

        if(enHash == null || byInData == null) {
            return 0xE0120005L;
        }

        // Hands the block to updateHash. The order initHash, computeHash, computeHashResult is
        // left to the caller and is not checked here.
        return this.handle.updateHash(enHash, byInData);
    }

    /**
     * 计算并获取数据Hash值
     */
    public final long computeHashResult( HashAlg enHash,  byte[] byInData, ByteResult pHashValue) {
        long lErrCode = this.verifyReady();
        if(0x0L != lErrCode) {
            return lErrCode;
        }

        // pHashValue.data must already be a non-empty array, so the caller sizes the output before
        // the call; an empty array is rejected with 0xE0120005.
        if(enHash == null || byInData == null || pHashValue == null || pHashValue.data == null || pHashValue.data.length <= 0) {
            return 0xE0120005L;
        }

        return this.handle.finalHash(enHash, byInData, pHashValue);
    }


    /**
     * 获取PIN码长度范围
     */
    public final long getPinLenRange( PinLenRange pPinLenRange, int dwFlags) {
        long lErrCode = this.verifyReady();
        if(0x0L != lErrCode) {
            return lErrCode;
        }

        if(pPinLenRange == null) {
            return 0xE0120005L;
        }

        return this.handle.getPinLenRange(pPinLenRange);
    }

    /**
     * 获取随机数
     */
    public final long generateRandom( RandomLen nRandomLen, ByteResult pRandom, int dwFlags) {
        long lErrCode = this.verifyReady();
        if(0x0L != lErrCode) {
            return lErrCode;
        }

        if(nRandomLen == null || pRandom == null) {
            return 0xE0120005L;
        }

        ArrayList<Byte> obyOutRandom = new ArrayList<>();
        // The handle fills a list of boxed bytes. On failure its code is returned and pRandom.data
        // keeps its previous value.
        long nErrCode = this.handle.getRandom(nRandomLen, obyOutRandom);
        if(0x0L != nErrCode) {
            return nErrCode;
        }

        // pRandom.data is replaced by a new array sized to what the card returned; for example, a
        // 3-element list gives a 3-byte array.
        pRandom.data = new byte[obyOutRandom.size()];
        for(int i = 0; i < obyOutRandom.size(); i++) {
            pRandom.data[i] = obyOutRandom.get(i).byteValue();
        }

        return nErrCode;
    }

    /**
     * 读取卡号
     */
    public final long readCardNumber( StringResult pCardNumber, int dwFlags) {
        // Only the link is checked, since the method selects the PBOC applications itself.
        long lErrCode = this.checkStatus();
        if(0x0L != lErrCode) {
            return lErrCode;
        }

        if(pCardNumber == null) {
            return 0xE0120005L;
        }

        // Set before any card traffic, so every failure path leaves an empty string rather than an
        // older value.
        pCardNumber.data = "";
        ByteResult pSW1 = new ByteResult();
        ByteResult pSW2 = new ByteResult();

        long nResult;
        byte[] byPBOC_FIDs = new byte[]{
                0x01,
                0x02,
                0x06
        };
        String strPBOC_AID = "00A4040008A000000333010101";
        byte[] byPBOC_AID = ByteUtils.hexToBytes(strPBOC_AID);

        nResult = 0xE0120001L;
        for (int i = 0; i < byPBOC_FIDs.length; i++) {
            // The last byte of the single SELECT command is overwritten in place, so the three
            // passes select AIDs ending 01, 02 and 06. The first pass sends the string unchanged.
            byPBOC_AID[byPBOC_AID.length - 1] = byPBOC_FIDs[i];

            //selectFile PBOC FID
            nResult = this.handle.sendApdu(byPBOC_AID, pSW1, pSW2);
            if(nResult != 0x0L) {
                continue;
            }

            //success
            String strAFL = "00B2010C00";
            // READ RECORD (B2) with P1 01 and P2 0C reads record 1 of short file 1: 0x0C is (1 <<
            // 3) | 4, and the low bits 100 mean P1 is a record number.
            byte[] byAFL = ByteUtils.hexToBytes(strAFL);
            nResult = this.handle.sendApdu(byAFL, pSW1, pSW2);
            if(nResult != 0x0L) {
                continue;
            }

            //第1种情况，读到Track2
            String strAPDUData = ByteUtils.toHexWithLength(pSW1.data, pSW1.data.length);
            String strCardNumber = "";
            try {
                // EMV tag 57 is Track 2 equivalent data; the first "57" at an even character
                // offset (a byte boundary) of the hex text is taken.
                int nStartIndex = strAPDUData.indexOf("57");
                // indexOf's -1 ends this loop, because -1 % 2 is -1 in Java, not 1.
                while (nStartIndex % 2 == 1) {
                    nStartIndex = strAPDUData.indexOf("57", nStartIndex + 1);
                }
                if (-1 != nStartIndex) {
                    String strLength = strAPDUData.substring(nStartIndex + 2, nStartIndex + 4);
                    int nLength = Integer.valueOf(strLength, 16);
                    // A length above 20 bytes moves straight to the next AID, skipping the PAN
                    // read for this pass.
                    if(nLength > 20) {
                        continue;
                    }

                    try {
                        // Example: data 5710 followed by 1234567890123456D2512 gives length 0x10,
                        // so 32 hex characters are taken, and the number is the 16 digits before
                        // D.
                        String strTrack2Data = strAPDUData.substring(nStartIndex + 4, nStartIndex + 4 + nLength * 2);
                        int nSepreateIndex = strTrack2Data.indexOf("D");
                        if (-1 != nSepreateIndex) {
                            strCardNumber = strTrack2Data.substring(0, nSepreateIndex);
                            if (null != strCardNumber && !strCardNumber.equals("")) {
                                pCardNumber.data = strCardNumber;
                                return nResult;
                            }
                        }
                    }catch (IndexOutOfBoundsException exp){
                        // A record shorter than its stated length throws here; the number is
                        // cleared so the PAN record is tried instead.
                        strCardNumber = "";
                    }
                }

                //第2种情况，读到PAN
                if(null == strCardNumber || strCardNumber.equals("")) {
                    // Reached when tag 57 is absent, has no D, or is cut short. P2 0x1C is (3 <<
                    // 3) | 4, so record 1 of short file 3 is read.
                    strAFL = "00b2011c00";
                    byAFL = ByteUtils.hexToBytes(strAFL);
                    nResult = this.handle.sendApdu(byAFL, pSW1, pSW2);
                    if(0x0L == nResult) {
                        strAPDUData = ByteUtils.toHexWithLength(pSW1.data, pSW1.data.length);
                        // EMV tag 5A holds the PAN, padded with an F nibble; as for 57, only a
                        // "5A" at a byte boundary is taken.
                        nStartIndex = strAPDUData.indexOf("5A");
                        while (nStartIndex % 2 == 1) {
                            nStartIndex = strAPDUData.indexOf("5A", nStartIndex + 1);
                        }
                        if (-1 != nStartIndex) {
                            String strPANData;
                            int nSepreateIndex;
                            try {
                                String strLength = strAPDUData.substring(nStartIndex + 2, nStartIndex + 4);
                                int nLength = Integer.valueOf(strLength, 16);
                                // As with Track 2, a length over 20 skips to the next AID.
                                if(nLength > 20) {
                                    continue;
                                }

                                strPANData = strAPDUData.substring(nStartIndex + 4, nStartIndex + 4 + nLength * 2);
                                // Example: 5A0A followed by 1234567890123456789F gives 10 bytes
                                // and the 19 digits before F. With no F, indexOf gives -1, the
                                // substring below throws, and the pass ends with no number.
                                nSepreateIndex = strPANData.indexOf("F");
                            }catch (IndexOutOfBoundsException exp){
                                // A short record or a missing length byte ends this pass and moves
                                // on to the next AID.
                                continue;
                            }
                            try {
                                strCardNumber = strPANData.substring(0, nSepreateIndex);
                                if (null != strCardNumber && !strCardNumber.equals("")) {
                                    pCardNumber.data = strCardNumber;
                                    return nResult;
                                }
                            }catch (IndexOutOfBoundsException exp){
                                //do nothing
                            }
                        }//if find "5A"
                    }
                }
            }catch (Exception exp){
                // Any other error, such as a length byte that is not hex or a null response array,
                // is printed and recorded as 0xE0120001 before the next AID is tried.
                exp.printStackTrace();
                nResult = 0xE0120001L;
            }
        }

        // This returns the last pass's error code, or 0xE0120001 when records were read but no
        // number was found.
        return nResult == 0x0L ? 0xE0120001L : nResult;
    }

    /**
     * 创建智能卡Session
     */
    public final long open( CardReader pReader) {
        if(pReader == null) {
            return 0xE0120005L;
        }

        // A second open replaces the fields without closing the earlier handle. The session is
        // kept even when no handle is made, and later calls then fail checkReady.
        this.session = new CardSessionFactory(pReader);
        this.handle = this.session.createOperations();
        if(this.handle == null) {
            return 0xE0120003L;
        }

        return 0x0L;
    }

    /**
     * 获取证书数据
     */
    public final long getCertData( byte[] byFileID, KeyUsage enType,
                                       ContainerInfo pCert, int lFlags) {
        long lErrCode = this.verifyReady();
        if(0x0L != lErrCode) {
            return lErrCode;
        }

        if(pCert == null) {
            return 0xE0120005L;
        }

        // Only pCert is checked for null; byFileID and enType go to the handle's signData as
        // given.
        return this.handle.signData(byFileID, enType, pCert);
    }

    /**
     * 信息处理(外部认证、内部认证、构建签名上下文)
     */
    public final long processData( byte[] byInData, KeyUsage enType,
                                     ByteResult pOutData, int lFlags) {
        long lErrCode = this.verifyReady();
        if(0x0L != lErrCode) {
            return lErrCode;
        }

        // Empty input is rejected with the same code as null input.
        if(byInData == null || byInData.length == 0 || enType == null || pOutData == null) {
            return 0xE0120005L;
        }

        ArrayList<Byte> obyOutData = new ArrayList<Byte>();
        // The handle's internalAuth writes into a boxed-byte list, which is copied into a new
        // pOutData.data only on success.
        long nErrCode = this.handle.internalAuth(byInData, enType, obyOutData);
        if(0x0L != nErrCode) {
            return nErrCode;
        }

        pOutData.data = new byte[obyOutData.size()];
        for(int i = 0; i < obyOutData.size(); i++) {
            pOutData.data[i] = obyOutData.get(i).byteValue();
        }

        return nErrCode;
    }

    /**
     * 解析证书信息
     */
    public final long parseCertInfo(byte[] byCert, KeyUsage enType,
                                      CertInfo pCertInfo) {
        long lErrCode = this.verifyReady();
        if(0x0L != lErrCode) {
            return lErrCode;
        }

        if(byCert == null || byCert.length == 0 || pCertInfo == null) {
            return 0xE0120005L;
        }

        ByteResult obyCertData = new ByteResult();
        // The certificate bytes go through processData first, which repeats verifyReady and runs
        // internalAuth; its output, not byCert itself, is what gets parsed.
        long ErrCode = this.processData(byCert, enType, obyCertData, 0);
        if(0x0L != ErrCode) {
            return ErrCode;
        }

        // certToJson builds a JSON string whose fields are read back by key below; a null result
        // ends the method here with 0xE0120001.
        String strCertJson = this.certToJson(obyCertData.data);
        if(strCertJson == null || strCertJson.length() <= 0) {
            return 0xE0120001L;
        }

        String strIssuer = "";
        String strSubject = "";
        String strVersion = "";
        String strSN = "";
        String strNotBefore = "";
        String strNotAfter = "";
        String strSigAlgOID = "";
        String strSigAlgName = "";
        String strSigAlgParams = "";
        try {
            JSONObject pCertInfoJson = new JSONObject(strCertJson);

            // getString throws JSONException for a missing key, so every field, including the
            // three marked optional, must be present or the method returns 0xE0120001.
            strIssuer = pCertInfoJson.getString("issuerDN");
            strSubject = pCertInfoJson.getString("subjectDN");
            strVersion = pCertInfoJson.getString("version");
            strSN = pCertInfoJson.getString("serialNumber");
            strNotBefore = pCertInfoJson.getString("notBefore");
            strNotAfter = pCertInfoJson.getString("notAfter");
            //可选参数
            strSigAlgOID = pCertInfoJson.getString("sigAlgOID");
            strSigAlgName = pCertInfoJson.getString("sigAlgName");
            strSigAlgParams = pCertInfoJson.getString("sigAlgParams");
        }catch (JSONException exp) {
            DebugLog.log(exp.toString());
            return 0xE0120001L;
        }

        if (strIssuer == null || strSubject == null || strVersion == null
                || strSN == null || strNotBefore == null || strNotAfter == null) {
            return 0xE0120001L;
        }

        try {
            // The issuer DN is split on commas and must yield at least two parts. For example,
            // "CN=Test CA, OID.2.5.4.5=123, C=CN" gives CN "Test CA" and issuer serial "123".
            String[] strIssuerArray = strIssuer.split(",");
            if (strIssuerArray == null || strIssuerArray.length < 2) {
                return 0xE0120001L;
            }

            String strIssuerCN = "";
            for (int i = 0; i < strIssuerArray.length; i++) {
                // There is no break here, so when several parts contain CN= the last one wins; the
                // subject loop below takes the first one instead.
                int nFindIssuerName = strIssuerArray[i].indexOf("CN=");
                if (-1 != nFindIssuerName) {
                    strIssuerCN = strIssuerArray[i].substring(nFindIssuerName + "CN=".length());
                }
            }

            String strIssuerSN = "";
            for (int i = 0; i < strIssuerArray.length; i++) {
                // OID.2.5.4.5 is the X.500 serialNumber attribute as it appears in the DN text; an
                // issuer without it fails below with 0xE0120001.
                int nFindIssuerName = strIssuerArray[i].indexOf("OID.2.5.4.5=");
                if (-1 != nFindIssuerName) {
                    strIssuerSN = strIssuerArray[i].substring(nFindIssuerName + "OID.2.5.4.5=".length());
                }
            }

            if(strIssuerCN == null || strIssuerCN.length() <= 0) {
                return 0xE0120001L;
            }

            if(strIssuerSN == null || strIssuerSN.length() <= 0) {
                return 0xE0120001L;
            }

            String strSubjectCN = "";
            String[] strSubjectArray = strSubject.split(",");
            if(strSubjectArray != null && strSubjectArray.length > 0){

                for (int i = 0; i < strSubjectArray.length; i++) {
                    // A quoted value drops the opening quote and the part's last character, so
                    // CN="Test User" gives Test User; otherwise the text after CN= is taken as it
                    // is.
                    int nFindSubjectName = strSubjectArray[i].indexOf("CN=\"");
                    if (-1 != nFindSubjectName) {
                        //CN="xxx"
                        strSubjectCN = strSubjectArray[i].substring(nFindSubjectName + "CN=\"".length(),
                                strSubjectArray[i].length() - 1);
                        break;
                    }

                    nFindSubjectName = strSubjectArray[i].indexOf("CN=");
                    if (-1 != nFindSubjectName) {
                        //CN=xxx
                        strSubjectCN = strSubjectArray[i].substring(nFindSubjectName + "CN=".length());
                        break;
                    }
                }

                if(strSubjectCN.length() <= 0) {
                    return 0xE0120001L;
                }

                // The setters run only after every check has passed, so any error return leaves
                // pCertInfo untouched.
                pCertInfo.setIssuer(strIssuerCN);
                pCertInfo.setIssuerSN(strIssuerSN);
                pCertInfo.setSubject(strSubjectCN);
                pCertInfo.setSN(strSN);
                pCertInfo.setVersion(strVersion);
                pCertInfo.setNotBefore(strNotBefore);
                pCertInfo.setNotAfter(strNotAfter);
                pCertInfo.setSigAlgName(strSigAlgName);
                pCertInfo.setSigAlgOID(strSigAlgOID);
                pCertInfo.setSigAlgParams(strSigAlgParams);
            }else {
                return 0xE0120001L;
            }
        }catch (Exception exp) {
            // Unexpected errors here return 0xE0120005, unlike the 0xE0120001 used for failed
            // parsing above.
            return 0xE0120005L;
        }

        return 0x0L;
    }

    /**
     * 签名/加密数据
     */
    public final long signData( byte[] byKeyIndex, boolean bIsSign, KeyUsage enType, byte[] byInData, byte[] byOutData,
                                  int lFlags) {
        long lErrCode = this.verifyReady();
        if(0x0L != lErrCode) {
            return lErrCode;
        }

        long nErrCode = 0x0;
        // The input reaches the handle as a boxed-byte list built by ByteUtils.toByteList.
        ArrayList<Byte> abyInData = ByteUtils.toByteList(byInData);
        ArrayList<Byte> abyOutData = new ArrayList<Byte>();
        // The handle always receives true here, whatever bIsSign holds.
        nErrCode = this.handle.decryptData(byKeyIndex, true, enType, abyInData, abyOutData);
        if(0x0L != nErrCode) {
            return nErrCode;
        }

        // A null output buffer is accepted only when the card returned nothing; otherwise the
        // buffer must be at least as long as the output, so 128 result bytes need 128 or more.
        if(byOutData == null && abyOutData.size() > 0) {
            return 0xE0120005L;
        }

        if(byOutData != null && byOutData.length < abyOutData.size()) {
            return 0xE0120005L;
        }

        // Only the first abyOutData.size() bytes are written. The rest of the buffer keeps its old
        // contents, and the output length is not returned.
        for(int i = 0; i < abyOutData.size(); i++) {
            byOutData[i] = abyOutData.get(i).byteValue();
        }

        return nErrCode;
    }

    public final long getDeviceInfo() {
        // Checks only the link, then returns the handle's openApplication result.
        long lErrCode = checkStatus();
        if(0x0L != lErrCode) {
            return lErrCode;
        }
        return this.handle.openApplication();
    }

    public final long getSlotInfo( int dwFlags) {
        // Checks only the link before the handle's reset; the fields stay set whatever the result.
        long lErrCode = checkReady();
        if(0x0L != lErrCode) {
            return lErrCode;
        }

        return this.handle.reset();
    }

    public final long verifyData( byte[] byKeyIndex, boolean bIsDecrypt, KeyUsage enType, byte[] byInData, byte[] byOutData,
                                    int lFlags) {
        long lErrCode = this.verifyReady();
        if(0x0L != lErrCode) {
            return lErrCode;
        }

        // Unlike signData, a null key index is rejected before anything reaches the card.
        if(byKeyIndex == null) {
            return 0xE0120005L;
        }

        long nErrCode = 0x0;
        ArrayList<Byte> abyInData = ByteUtils.toByteList(byInData);
        ArrayList<Byte> abyOutData = new ArrayList<Byte>();
        // The handle always receives false here, whatever bIsDecrypt holds.
        nErrCode = this.handle.encryptData(byKeyIndex, false, enType, abyInData, abyOutData);
        if(0x0L != nErrCode) {
            return nErrCode;
        }

        // The output buffer is checked only after the card operation has run. A null buffer fails
        // even when the result is empty, unlike in signData.
        if(byOutData == null) {
            return 0xE0120005L;
        }

        if(byOutData.length < abyOutData.size()) {
            return 0xE0120005L;
        }

        for(int i = 0; i < abyOutData.size(); i++) {
            byOutData[i] = abyOutData.get(i).byteValue();
        }

        return nErrCode;
    }

    public final long getVersion( int dwReserved) {
        // Checks only the link and returns the handle's lock result; getChipSerial below does the
        // same with unlock.
        long lErrCode = checkReady();
        if(0x0L != lErrCode) {
            return lErrCode;
        }
        return this.handle.lock();
    }

    public final long getChipSerial( int dwReserved) {
        long lErrCode = checkReady();
        if(0x0L != lErrCode) {
            return lErrCode;
        }
        return this.handle.unlock();
    }

    public final long getTerminalInfo( int dwFlags) {
        // Requires the application to exist before the handle's endSession runs.
        long lErrCode = verifyReady();
        if(0x0L != lErrCode) {
            return lErrCode;
        }

        return this.handle.endSession();
    }

    public final long getCardStatus( int dwState) {
        long lErrCode = this.checkStatus();
        if( 0x0L != lErrCode) {
            return lErrCode;
        }

        // Calls the handle's close but, unlike close, keeps handle and session set, so checkReady
        // still passes afterwards.
        return this.handle.close();
    }
}
