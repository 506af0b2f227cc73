/*
 * Serves two separate jobs. parseSignCmd decodes a Base64 sign command into relationId, omaApdu or
 * dataToSign plus a status message. The append methods accumulate bytes in a buffer that build
 * returns as Base64. The append methods return this so they can be chained, and nothing clears the
 * buffer, so each instance produces one cumulative packet. Fields written by a parse stay until
 * overwritten, so a later parse that takes another branch leaves them as they were.
 */
package cn.telvotec.mobile.opensdk.core.packet;

import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.DebugLog;

import java.util.ArrayList;

public class SignCmdBuilder {
    /**
     * Being true, every AssertionError branch below is skipped.
     */
    private static final boolean ASSERTIONS_OFF = true;
    private String message = "";

    public String getRelationId() {
        return this.relationId;
    }

    private String relationId = "";

    public String getDataToSign() {
        return this.dataToSign;
    }

    private String dataToSign = "";

    public String getOmaApdu() {
        return this.omaApdu;
    }

    private String omaApdu = "";

    public String getMessage() {
        return this.message;
    }

    // Stores the message, prefixed with "prefix/" when a prefix is given, and returns it
    private String updateMessage(String text, String prefix) {
        // parseSignCmd always passes an empty prefix, so only the text is stored; an empty text
        // stores an empty string whatever the prefix.
        this.message = TextUtils.isEmpty(text) ? "" : TextUtils.isEmpty(prefix) ? text : prefix + "/" + text;
        return this.message;
    }

    public static boolean isValidChatType(int chatType) {
        // Accepts exactly 1 through 4: 2 falls through the nested checks with valid still true,
        // while 5 reaches valid = false.
        boolean valid = true;
        if (1 != chatType)
            if (2 != chatType)
                if (3 != chatType) {
                    if (4 == chatType)
                        return true;
                    valid = false;
                }
        return valid;
    }

    public static boolean isPhoneNumber(String text) {
        // Requires eleven digits starting with 1 and no spaces: "12345678901" passes, a ten-digit
        // string fails.
        return (ByteUtils.isNonEmptyNoSpace(text) && 11 == text.length() && ByteUtils.isDigits(text) && text.startsWith("1"));
    }

    private void setMessage(String text) {
        this.message = text;
    }

    public SignCmdBuilder() {
        this.buffer = new ArrayList();
    }

    private ArrayList<Byte> buffer;

    public SignCmdBuilder appendVersion() {
        // Appends the single byte 0x01. appendByte below keeps only the low eight bits, so 256
        // appends 0.
        this.buffer.add(Byte.valueOf(ByteUtils.intToByte(1)[0]));
        return this;
    }

    public SignCmdBuilder appendByte(int value) {
        this.buffer.add(Byte.valueOf(ByteUtils.intToByte(value)[0]));
        return this;
    }

    public SignCmdBuilder appendHexData(String hexData) {
        if (!TextUtils.isEmpty(hexData)) {
            byte[] dataBytes = ByteUtils.hexToBytes(hexData);
            if (!ASSERTIONS_OFF && dataBytes == null)
                throw new AssertionError();
            // Length-prefixed field: a 0x04 byte, the payload length as four big-endian bytes,
            // then the payload, so "ABCD" appends 04 00 00 00 02 AB CD. Null or empty hex appends
            // a single 0x00 instead.
            this.buffer.add(Byte.valueOf(ByteUtils.intToByte(4)[0]));
            int i = dataBytes.length;
            byte[] lengthBytes = ByteUtils.intToBigEndianBytes(i);
            for (byte b : lengthBytes)
                this.buffer.add(Byte.valueOf(b));
            for (byte b1 : dataBytes)
                this.buffer.add(Byte.valueOf(b1));
        } else {
            this.buffer.add(Byte.valueOf((byte)0));
        }
        return this;
    }

    public SignCmdBuilder appendUtf8(String text) {
        // toUtf8Bytes calls getBytes on text, so null text throws; appendText below appends the
        // same bytes.
        byte[] textBytes = ByteUtils.toUtf8Bytes(text);
        if (!ASSERTIONS_OFF && textBytes == null)
            throw new AssertionError();
        ArrayList<Byte> list = new ArrayList();
        for (byte b : textBytes)
            list.add(Byte.valueOf(b));
        this.buffer.addAll(list);
        return this;
    }

    public SignCmdBuilder appendText(String text) {
        byte[] textBytes = ByteUtils.toUtf8Bytes(text);
        if (!ASSERTIONS_OFF && textBytes == null)
            throw new AssertionError();
        ArrayList<Byte> list = new ArrayList();
        for (byte b : textBytes)
            list.add(Byte.valueOf(b));
        this.buffer.addAll(list);
        return this;
    }

    public SignCmdBuilder appendSignFields(String code, String text1, String text2, String text3, String hexData) {
        if (null != code) {
            // Parsed as a decimal int with only the low byte kept, so "300" appends 0x2C.
            // Non-numeric text throws NumberFormatException, and a null code skips this byte
            // entirely.
            int i = Integer.parseInt(code, 10);
            this.buffer.add(Byte.valueOf(ByteUtils.intToByte(i)[0]));
        }
        if (!TextUtils.isEmpty(text1)) {
            byte[] textBytes = ByteUtils.toUtf8Bytes(text1);
            if (!ASSERTIONS_OFF && textBytes == null)
                throw new AssertionError();
            // Each text field is one length byte followed by its UTF-8 bytes. The length is cast
            // to byte, so a 200-byte text writes 0xC8 and lengths over 255 wrap. Empty text writes
            // a lone 0x00.
            this.buffer.add(Byte.valueOf((byte)textBytes.length));
            ArrayList<Byte> list = new ArrayList();
            for (byte b : textBytes)
                list.add(Byte.valueOf(b));
            this.buffer.addAll(list);
        } else {
            this.buffer.add(Byte.valueOf((byte)0));
        }
        if (!TextUtils.isEmpty(text2)) {
            byte[] textBytes = ByteUtils.toUtf8Bytes(text2);
            if (!ASSERTIONS_OFF && textBytes == null)
                throw new AssertionError();
            this.buffer.add(Byte.valueOf((byte)textBytes.length));
            for (byte b : textBytes)
                this.buffer.add(Byte.valueOf(b));
        } else {
            this.buffer.add(Byte.valueOf((byte)0));
        }
        if (!TextUtils.isEmpty(text3)) {
            byte[] textBytes = ByteUtils.toUtf8Bytes(text3);
            if (!ASSERTIONS_OFF && textBytes == null)
                throw new AssertionError();
            this.buffer.add(Byte.valueOf((byte)textBytes.length));
            for (byte b : textBytes)
                this.buffer.add(Byte.valueOf(b));
        } else {
            this.buffer.add(Byte.valueOf((byte)0));
        }
        if (!TextUtils.isEmpty(hexData)) {
            byte[] dataBytes = ByteUtils.hexToBytes(hexData);
            if (!ASSERTIONS_OFF && dataBytes == null)
                throw new AssertionError();
            // Same 0x04 plus four-byte big-endian length layout as appendHexData.
            this.buffer.add(Byte.valueOf(ByteUtils.intToByte(4)[0]));
            int i = dataBytes.length;
            byte[] lengthBytes = ByteUtils.intToBigEndianBytes(i);
            for (byte b : lengthBytes)
                this.buffer.add(Byte.valueOf(b));
            i = dataBytes.length;
            for (int idx = 0; idx < i; idx++) {
                byte b = dataBytes[idx];
                this.buffer.add(Byte.valueOf(b));
            }
        } else {
            this.buffer.add(Byte.valueOf((byte)0));
        }
        return this;
    }

    public SignCmdBuilder appendBytes(byte[] bytes) {
        // A null array makes toByteList return null and addAll throw, so bytes must be non-null.
        ArrayList<Byte> list = ByteUtils.toByteList(bytes);
        this.buffer.addAll(list);
        return this;
    }

    /**
     * Expects byte 0 to be the version (must be 1), byte 1 the communication type (1 to 4), and
     * bytes 2 to 33 a 32-byte relation id. For chatType 1, 3, 4 and 5 it also expects a count n at
     * offset 34, n little-endian length bytes from 35, and the payload at 35 + n. The branch is
     * chosen by the chatType argument, not by byte 1. Returns false with a message at the first
     * failed check.
     */
    public boolean parseSignCmd(int chatType, String signCmd) {
        DebugLog.debug("parseSignCmd - chatType = " + chatType);
        DebugLog.debug("parseSignCmd - signCmd = " + signCmd);
        // The value 255 is rejected as an argument before the command is even decoded.
        if (255 == chatType) {
            DebugLog.debug("parseSignCmd - chatType无效");
            updateMessage("chatType无效", "");
            return false;
        }
        if (TextUtils.isEmpty(signCmd)) {
            DebugLog.debug("parseSignCmd - signCmd为空");
            updateMessage("signCmd为空", "");
            return false;
        }
        // Malformed Base64 throws a RuntimeException from fromBase64, which is reported by returning false.
        byte[] cmdBytes;
        try {
            cmdBytes = ByteUtils.fromBase64(signCmd);
        } catch (RuntimeException e) {
            DebugLog.debug("parseSignCmd - signCmd不是有效的Base64");
            updateMessage("signCmd不是有效的Base64", "");
            return false;
        }
        DebugLog.debug("parseSignCmd - strCMD = " + ByteUtils.toHex(cmdBytes));
        // 34 is the version byte plus the type byte plus the 32-byte relation id, the shortest
        // command any branch accepts.
        int i = cmdBytes.length;
        if (i < 34) {
            DebugLog.debug("parseSignCmd - cmdLen = " + i);
            updateMessage("signCmd长度不够", "");
            return false;
        }
        int j = ByteUtils.toUnsignedInt(cmdBytes[0]);
        DebugLog.debug("parseSignCmd - ver = " + j);
        if (1 != j) {
            updateMessage("signCmd的版本不支持", "");
            return false;
        }
        j = ByteUtils.toUnsignedInt(cmdBytes[1]);
        int k;
        DebugLog.debug("parseSignCmd - chatTypeFromSignCmd = " + j);
        if (!isValidChatType(j)) {
            updateMessage("signCmd的通信类型不支持", "");
            return false;
        }
        byte[] field = new byte[32];
        System.arraycopy(cmdBytes, 2, field, 0, 32);
        // No trimming is done, so padding bytes in the 32-byte field remain as characters in
        // relationId.
        this.relationId = ByteUtils.toUtf8String(field);
        DebugLog.debug("parseSignCmd - relationId = " + this.relationId);
        switch (chatType) {
            // Any other chatType, including 2, stops after the relation id and leaves omaApdu and
            // dataToSign untouched.
            default:
                setMessage("");
                break;
            case 5:
            case 4:
            case 3:
                if (cmdBytes.length < 35) {
                    updateMessage("signCmd长度不够", "");
                    return false;
                }
                // Example: bytes from 34 read 02 05 00 followed by five payload bytes. Then n = 2,
                // the length is 0x0005, and the payload is copied from offset 37 and stored as
                // uppercase hex.
                k = ByteUtils.toUnsignedInt(cmdBytes[34]);
                i = k;
                if (k <= 0) {
                    updateMessage("签名指令包长度值的字节数无效", "");
                    return false;
                }
                // Each bound is checked before its arraycopy, so a short command returns false
                // instead of throwing.
                if (k > cmdBytes.length - 35) {
                    updateMessage("signCmd长度不够", "");
                    return false;
                }
                field = new byte[k];
                System.arraycopy(cmdBytes, 35, field, 0, k);
                k = ByteUtils.bytesToIntLE(field);
                DebugLog.debug("parseSignCmd - apduLen = " + k);
                // A length that decodes to a negative int, such as four FF bytes giving -1, is
                // rejected here too.
                if (k <= 0) {
                    updateMessage("签名指令包长度值无效", "");
                    return false;
                }
                // i still holds n, so the payload starts at 35 + n; any bytes after the payload
                // are ignored.
                if (k > cmdBytes.length - (i + 35)) {
                    updateMessage("signCmd长度不够", "");
                    return false;
                }
                field = new byte[k];
                System.arraycopy(cmdBytes, i + 35, field, 0, k);
                this.omaApdu = ByteUtils.toHex(field);
                DebugLog.debug("parseSignCmd - omaApdu = " + this.omaApdu);
                setMessage("");
                break;
            // Same layout as types 3 to 5, but the payload is decoded as UTF-8 into dataToSign.
            // Malformed UTF-8 becomes replacement characters instead of failing.
            case 1:
                if (cmdBytes.length < 35) {
                    updateMessage("signCmd长度不够", "");
                    return false;
                }
                j = ByteUtils.toUnsignedInt(cmdBytes[34]);
                i = j;
                if (j <= 0) {
                    updateMessage("待签原文长度值的字节数无效", "");
                    return false;
                }
                if (j > cmdBytes.length - 35) {
                    updateMessage("signCmd长度不够", "");
                    return false;
                }
                field = new byte[j];
                System.arraycopy(cmdBytes, 35, field, 0, j);
                j = ByteUtils.bytesToIntLE(field);
                DebugLog.debug("parseSignCmd - D2SLen = " + j);
                if (j <= 0) {
                    updateMessage("待签原文长度值无效", "");
                    return false;
                }
                if (j > cmdBytes.length - (i + 35)) {
                    updateMessage("signCmd长度不够", "");
                    return false;
                }
                field = new byte[j];
                System.arraycopy(cmdBytes, i + 35, field, 0, j);
                this.dataToSign = ByteUtils.toUtf8String(field);
                DebugLog.debug("parseSignCmd - dataToSign = " + this.dataToSign);
                setMessage("");
                break;
        }
        return true;
    }

    public String build() {
        // The buffer is not cleared, so a second build returns the same text and later appends
        // extend the same packet. An empty buffer gives null from toBase64Default.
        byte[] bytes = ByteUtils.toByteArray(this.buffer);
        DebugLog.debug("build - strSUM = \"" + ByteUtils.toHex(bytes) + "\"");
        return ByteUtils.toBase64Default(bytes);
    }
}
