// Stand-in for the outside SIM-channel SDK that com.solvetec.eid.manager wraps (not served by any
// registry): a plain stand-in with only the members the project calls, opening the SIM's eID applet
// over OMAPI.
package com.solvetec.eid.utils;

public class FCharUtils {
    /** Prefixes hex text with its length in bytes as one hex byte: "A0000000" gives "04A0000000". */
    public static String hexStr2LV(String hex) {
        return String.format("%02X", hex.length() / 2) + hex;
    }

    /** "00A4" gives {0x00, (byte) 0xA4}. */
    public static byte[] hexStr2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Upper-case hex of bytes. */
    public static String bytes2HexStr(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
