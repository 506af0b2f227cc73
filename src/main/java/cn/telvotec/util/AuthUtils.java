/*
 * Splits a fixed-width QR code string into its fields and fills the caller's QRCode. It returns 0
 * on success or a nonzero error code, and on any error it leaves qrcode untouched.
 */
package cn.telvotec.util;

import cn.telvotec.defines.HmacOriginal;
import cn.telvotec.defines.HmacSignType;
import cn.telvotec.defines.QRCode;

public class AuthUtils {
  public static long parseQRCode(String qrCodeStr, QRCode qrcode) {
    if (qrCodeStr == null) {
      return 0xE0140005L;
    }

    if (qrcode == null) {
      return 0xE0140005L;
    }

    // Only two total lengths are accepted, and the sign type must then match the length below.
    if (qrCodeStr.length() != QRCode.LENGTH_88 && qrCodeStr.length() != QRCode.LENGTH_72) {
      return 0xE0140006L;
    }

    // Fixed offsets: 1 char version, 2 idcLen, 12 idc, 14 timestamp, 5 teidSN, 5 reserve, then the
    // sign type at index 39.
    String cipherVersion=qrCodeStr.substring(0, 1);
    String idcLen=qrCodeStr.substring(1, 3);
    String idc=qrCodeStr.substring(3, 15);
    String timestamp=qrCodeStr.substring(15, 29);
    String teidSN=qrCodeStr.substring(29, 34);
    String reserve=qrCodeStr.substring(34, 39);
    String signType=qrCodeStr.substring(39, 40);

    String HMAC="";
    String MAC="";
    // SHA1 pairs with the short length (28-char HMAC at 40, 4-char MAC at 68), while SHA256 or SM3
    // pair with the long one (44-char HMAC, MAC at 84). Any other combination fails.
    if (signType.equals(HmacSignType.TEID_ALG_SHA1.getValue()) && qrCodeStr.length() == QRCode.LENGTH_72) {
        HMAC=qrCodeStr.substring(40, 68);
        MAC=qrCodeStr.substring(68, 72);
    }
    else if ((signType.equals(HmacSignType.TEID_ALG_SHA256.getValue()) ||
            signType.equals(HmacSignType.TEID_ALG_SM3.getValue()))
        && qrCodeStr.length() == QRCode.LENGTH_88) {
      HMAC=qrCodeStr.substring(40, 84);
      MAC=qrCodeStr.substring(84, 88);
    }
    else {
      return 0xE0140005L;
    }

    qrcode.signType = signType;
    HmacOriginal original = new HmacOriginal(cipherVersion, idcLen, idc, timestamp, teidSN, reserve);
    qrcode.original = original;
    qrcode.HMAC = HMAC;
    qrcode.MAC = MAC;

    return 0;
  }
}
