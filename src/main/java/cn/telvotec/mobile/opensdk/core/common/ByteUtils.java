/*
 * Static conversions between bytes, integers, hex text, Base64 and UTF-8, used by the command
 * builder and the debug logger. The integer helpers come in both byte orders. intToBytes and
 * bytesToIntLE put the lowest byte first. intToBigEndianBytes, bytesToIntBE, bytesToShort and
 * toByteList(int, int) put the highest byte first. The Base64 helpers use Android's Base64 without
 * line wrapping. Several helpers return null instead of throwing on null or failing input.
 */
package cn.telvotec.mobile.opensdk.core.common;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

public class ByteUtils {
    private static final byte[] LOWER_HEX_DIGITS;
    private static final byte[] UPPER_HEX_DIGITS;

    public static int toUnsignedInt(byte value) {
        return value & 0xFF;
    }

    public static String toHex(byte[] bytes) {
        return toHex(bytes, bytes.length);
    }

    /**
     * Writes at most length bytes as two uppercase hex digits each, so {0x0A, 0xFF} gives "0AFF".
     * If bytes is shorter than length, the unused tail of hexBytes stays zero and ends up as NUL
     * characters in the string.
     */
    public static String toHex(byte[] bytes, int length) {
        byte[] hexBytes = new byte[length * 2];
        int i = 0, count = 0;
        int k = bytes.length;
        int index = 0;
        while (index < k && count < length) {
            count++;
            byte value = bytes[index];
            // Masking gives 0 to 255, so negative bytes still index the table; the high nibble is
            // written first.
            int j = value & 0xFF;
            hexBytes[i++] = (byte)UPPER_HEX_DIGITS[j >>> 4];
            hexBytes[i++] = (byte)UPPER_HEX_DIGITS[j & 0xF];
            index++;
        }
        return new String(hexBytes);
    }

    public static ArrayList<Byte> toByteList(int value, int count) {
        ArrayList<Byte> list = new ArrayList();
        for (int j = 0; j < count; j++)
            list.add(Byte.valueOf((byte)(value >> (count - j - 1) * 8 & 0xFF)));
        return list;
    }

    public static boolean prefixEquals(byte[] first, byte[] second, int count) {
        // Compares only up to the shorter array and count. If either array is empty, or count is 0
        // or less, it returns true.
        int i = (first.length < second.length) ? first.length : second.length;
        int j = (count < i) ? count : i;
        for (int b = 0; b < j; b++) {
            if (first[b] != second[b])
                return false;
        }
        return true;
    }

    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        // Least significant byte first: 0x01020304 gives {04, 03, 02, 01}.
        for (byte b = 0; b < bytes.length; b++) {
            Integer integer = new Integer(value & 0xFF);
            bytes[b] = integer.byteValue();
            value >>= 8;
        }
        return bytes;
    }

    public static byte[] hexToBytes(String hex) {
        String str = hex.toUpperCase(Locale.US);
        char[] chars = str.toCharArray();
        byte[] bytes = new byte[str.length() / 2];
        for (int b = 0; b < bytes.length; b++) {
            // Each character pair becomes one byte, high nibble first, and an odd trailing
            // character is dropped. A non-hex character gives -1 from indexOf and is masked into
            // the byte instead of rejected: "1G" gives 16 - 1 = 0x0F.
            int i = "0123456789ABCDEF".indexOf(chars[b * 2]);
            int j = "0123456789ABCDEF".indexOf(chars[b * 2 + 1]);
            bytes[b] = (byte)(i * 16 + j & 0xFF);
        }
        return bytes;
    }

    public static byte[] toByteArray(ArrayList<Byte> list) {
        int i = list.size();
        byte[] bytes = new byte[i];
        for (int b = 0; b < i; b++) {
            Byte value = list.get(b);
            // Null elements are left as 0 instead of throwing.
            if (value != null)
                bytes[b] = value.byteValue();
        }
        return bytes;
    }

    public static String toBase64(byte[] bytes) {
        return (bytes == null) ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static ArrayList<Byte> reverseToList(byte[] bytes, int count) {
        ArrayList<Byte> list = new ArrayList();
        byte[] reversed = new byte[count];
        int b;
        // Reverses only the first count bytes: {1, 2, 3} with count 3 gives [3, 2, 1]. A count
        // above bytes.length throws.
        for (b = 0; b < count; b++)
            reversed[count - 1 - b] = bytes[b];
        for (b = 0; b < count; b++) {
            Byte value = new Byte(reversed[b]);
            list.add(value);
        }
        return list;
    }

    public static boolean isDigits(String text) {
        for (int b = 0; b < text.length(); b++) {
            if (!Character.isDigit(text.charAt(b)))
                return false;
        }
        return true;
    }

    public static byte[] intToByte(int value) {
        byte[] bytes = new byte[1];
        bytes[0] = (byte)(value & 0xFF);
        return bytes;
    }

    public static int bytesToIntLE(byte[] bytes) {
        if (bytes == null)
            throw new IllegalArgumentException("parameter b is null");
        int i = 0;
        for (int b = 0; b < bytes.length; b++)
            i |= (bytes[b] & 0xFF) << b * 8;
        return i;
    }

    public static String toBase64WithFlags(byte[] bytes, int flags) {
        // Unlike toBase64, an empty array also gives null.
        return (bytes == null || bytes.length <= 0) ? null : Base64.encodeToString(bytes, flags);
    }

    public static byte[] intToBigEndianBytes(int value) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // DataOutputStream writes the int high byte first and always produces four bytes, so 5
            // gives 00 00 00 05.
            dataOutputStream.writeInt(value);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException iOException) {
            iOException.printStackTrace();
            return null;
        }
    }

    public static byte[] fromBase64(String text) {
        if (text != null && text.length() > 0) {
            try {
                return Base64.decode(text, Base64.NO_WRAP);
            } catch (Exception exception) {
                // Any decoding failure surfaces as a RuntimeException, which parseSignCmd catches
                // to reject bad input.
                throw new RuntimeException("Illegal charset : " + "UTF-8");
            }
        }
        return null;
    }

    public static int bytesToIntBE(byte[] bytes) {
        int i = 0;
        for (byte j = 1; j >= 0; j--)
            i += ((bytes[j] < 0) ? bytes[j] + 256 : (int)bytes[j]) << (1 - j) * 8;
        return i;
    }

    public static byte[] toUtf8Bytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            unsupportedEncodingException.printStackTrace();
            return null;
        }
    }

    public static short bytesToShort(byte[] bytes) {
        // Same byte order as bytesToIntBE, but the cast to short makes {0xFF, 0xFE} become -2.
        return (short)((bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
    }

    public static boolean isNonEmptyNoSpace(String text) {
        // False for null or empty text and for any text containing a space; other whitespace such
        // as tabs is not checked.
        return TextUtils.isEmpty(text) ? false : (!text.contains(" "));
    }

    public static String removeSpaces(String text) {
        return TextUtils.isEmpty(text) ? "" : text.replaceAll(" ", "");
    }

    public static ArrayList<Byte> toByteList(byte[] bytes) {
        if (bytes == null)
            return null;
        ArrayList<Byte> list = new ArrayList();
        for (int b = 0; b < bytes.length; b++)
            list.add(Byte.valueOf(bytes[b]));
        return list;
    }

    public static String toBase64Default(byte[] bytes) {
        // Flag value 2 is Android's Base64.NO_WRAP, so this matches toBase64 except that an empty
        // array gives null.
        return toBase64WithFlags(bytes, 2);
    }

    public static String toUtf8String(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            unsupportedEncodingException.printStackTrace();
            return null;
        }
    }

    static {
        LOWER_HEX_DIGITS = new byte[] {
                //0~9  a~f
                48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102 };
        UPPER_HEX_DIGITS = new byte[] {
                //0~9  A~F
                48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70 };
    }
}
