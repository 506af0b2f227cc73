package cn.telvotec.defines;

/**
 * The fields are public and stay null until assigned.
 */
public class QRCode {
    public String MAC;
    public String HMAC;
    public String signType;
    public HmacOriginal original;
    
    // 二维码 长度 设置 start
    public static final int LENGTH_72 = 72;
    public static final int LENGTH_88 = 88;
    // 二维码 长度 设置 end
}
