package cn.telvotec.apdu;

import java.util.ArrayList;
import java.util.Locale;

/**
 * <p>
 * Comments: Byte Utility, convert Byte to ArrayList or String, or convert
 * ArrayList<Byte> to Byte array or String.
 * </p>
 */
public final class ByteUtils {

	/**
	 * Conversion table for hexadecimal digits.
	 */
	private static final byte[] HEX_DIGITS = new byte[] { '0', '1', '2',
			'3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Write binary data into an hexadecimal string.
	 * 
	 * @param data
	 *            the binary buffer
	 * @return a hexadecimal string
	 */
	public static String toHex(final byte[] data) {
		// Null or empty data gives an empty string.
		if (data == null || data.length <= 0) {
			return "";
		}
		return toHexWithLength(data, data.length);
	}

	/**
	 * Write at most len bytes of binary data into an hexadecimal string.
	 */
	public static String toHexWithLength(final byte[] data, final int len) {
		if (data == null || data.length <= 0) {
			return "";
		}

		// Two characters per byte. If len exceeds data.length, the unused tail stays zero and
		// appears as NUL characters. For example, {0x1F, 0xA0} with len 1 gives "1F".
		final byte[] byt = new byte[len * 2];
		int i = 0;
		int cnt = 0;
		for (final byte b : data) {
			if (cnt >= len) {
				break;
			}
			cnt++;
			// Masking keeps negative bytes in 0..255, so byte -1 gives index 15 twice, "FF".
			final int bi = b & 0xFF;
			byt[i++] = HEX_DIGITS[bi >>> 4];
			byt[i++] = HEX_DIGITS[bi & 0x0F];
		}
		return new String(byt);
	}

	/***
	 * <p>
	 * Comments: Switch a integer to byte list of specified length.
	 * </p>
	 *
	 * @param tag
	 * @param len
	 * @return
	 */
	public static ArrayList<Byte> intToByteList(final int tag, final int len) {
		final ArrayList<Byte> tagid = new ArrayList<Byte>();
		for (int j = 0; j < len; j++) {
			// Big-endian. For example, tag 0x1234 with len 3 gives 00 12 34.
			tagid.add((byte) (tag >> ((len - j - 1) * 8)));
		}
		return tagid;
	}

	/***
	 * <p>
	 * Comments: Compare the first preLen bytes of two byte arrays, limited to
	 * the length of the shorter one.
	 * </p>
	 *
	 * @param expected
	 * @param actual
	 * @param preLen
	 * @return
	 */
	public static boolean prefixEquals(final byte[] expected,
			final byte[] actual, final int preLen) {
		// A preLen of zero or less, or an empty array, returns true. Only the common prefix is
		// compared, so arrays of different length can match. Both arrays must be non-null.
		int minLen;
		if (expected.length < actual.length) {
			minLen = expected.length;
		} else {
			minLen = actual.length;
		}
		int comparesize = minLen;
		if (preLen < minLen) {
			comparesize = preLen;
		}

		for (int i = 0; i < comparesize; i++) {
			if (expected[i] != actual[i]) {
				return false;
			}
		}
		return true;
	}

	/***
	 * <p>
	 * Comments: Switch a interger to byte array, from low to high
	 * </p>
	 *
	 * @param n
	 * @return
	 */
	public static byte[] intToBytes(int n) {
		final byte[] b = new byte[4];
		for (int i = 0; i < b.length; i++) {
			// Low byte first, so 0x01020304 gives {04, 03, 02, 01}.
			b[i] = new Integer(n & 0xff).byteValue();
			n = n >> 8;
		}
		return b;
	}

	/***
	 * <p>
	 * Comments: Switch a Hex String to byte array.
	 * </p>
	 *
	 * @param hexString
	 * @return
	 */
	public static byte[] hexToBytes(final String hexString) {
		// Locale.US keeps upper-casing independent of the default locale. An odd trailing
		// character is dropped, so "ABC" gives {0xAB}.
		final String upperHex = hexString.toUpperCase(Locale.US);
		final char[] hexChars = upperHex.toCharArray();
		final byte[] bytes = new byte[upperHex.length() / 2];
		final String hexChar = "0123456789ABCDEF";
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) ((hexChar.indexOf(hexChars[2 * i]) << 4)
					+ hexChar.indexOf(hexChars[2 * i + 1]));
		}
		return bytes;
	}

	/***
	 * <p>
	 * Comments: Switch a byte list to byte array.
	 * </p>
	 *
	 * @param list
	 * @return
	 */
	public static byte[] toByteArray(final ArrayList<Byte> list) {
		final byte[] result = new byte[list.size()];
		for (int i = 0; i < list.size(); i++) {
			final Byte tmpvalue = list.get(i);
			// A null element leaves 0 in the result.
			if (tmpvalue != null) {
				result[i] = tmpvalue.byteValue();
			}
		}
		return result;
	}

	/**
	 * Read the bytes as a little-endian int.
	 */
	public static int bytesToIntLittle(final byte[] bytes) {
		if (bytes == null) {
			throw new IllegalArgumentException("parameter b is null");
		}
		int addr = 0;
		for (int i = 0; i < bytes.length; i++) {
			// i << 3 is a shift of i * 8 bits, so {0x34, 0x12} gives 0x1234.
			addr |= (bytes[i] & 0xFF) << (i << 3);
		}
		return addr;
	}

	/***
	 * <p>
	 * Comments: Switch the first two bytes to a byte list in reversed order;
	 * length is not used.
	 * </p>
	 *
	 * @param bytes
	 * @param length
	 * @return
	 */
	public static ArrayList<Byte> toReversedByteList(final byte[] bytes, final int length) {
		final ArrayList<Byte> inputList = new ArrayList<Byte>();
		final int tmpLen = 2;
		final byte[] parameter = new byte[tmpLen];
		for (int i = 0; i < tmpLen; i++) {
			// Needs at least 2 bytes; {0x12, 0x34, ...} gives [0x34, 0x12].
			parameter[tmpLen - 1 - i] = bytes[i];
		}
		for (final byte b : parameter) {
			inputList.add(new Byte(b));
		}
		return inputList;
	}

	/***
	 * <p>
	 * Comments: Check if every character of the string is a digit.
	 * </p>
	 *
	 * @param src
	 * @return
	 */
	public static boolean isDigits(final String src) {
		// An empty string returns true. Character.isDigit also accepts non-ASCII digits.
		boolean isDigit = true;
		for (int i = 0; i < src.length(); i++) {
			if (!Character.isDigit(src.charAt(i))) {
				isDigit = false;
				break;
			}
		}
		return isDigit;
	}

	/**
	 * Read the first two bytes as an unsigned big-endian value.
	 */
	public static int bytesToIntBig(final byte[] b) {
		int iOutcome = 0;
		byte bLoop;

		// Unsigned, 0..65535. For example, {0x12, 0xF0} gives 0x12F0.
		for (int i = 1; i >= 0; i--) {
			bLoop = b[i];
			iOutcome += (bLoop < 0 ? bLoop + 256 : bLoop) << (8 * (1 - i));
		}

		return iOutcome;
	}

	/**
	 * Read the first two bytes as a big-endian short.
	 */
	public static short bytesToShort(byte[] bytes) {
		// Signed. For example, {0xFF, 0xFE} gives -2.
		return (short) ((bytes[1] & 0xff) | (bytes[0] & 0xff) << 8);
	}

	/**
	 * Switch a byte array to byte list, null for null.
	 */
	public static ArrayList<Byte> toByteList(final byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		final ArrayList<Byte> list = new ArrayList<Byte>();
		for (int i = 0; i < bytes.length; i++) {
			list.add(bytes[i]);
		}
		return list;
	}

}
