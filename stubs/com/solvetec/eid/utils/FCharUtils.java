// Stand-in for the outside SIM-channel SDK that com.solvetec.eid.manager wraps (not served by any
// registry): a plain stand-in with only the members the project calls, opening the SIM's eID applet
// over OMAPI.
package com.solvetec.eid.utils;

public class FCharUtils {
    /** Prefixes hex text with its length in bytes as one hex byte: "A0000000" gives "04A0000000". */
    public static String hexStr2LV(String hex) {
        return String.format("%02X", hex.length() / 2) + hex;
    }
}
