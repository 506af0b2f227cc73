/*
 * Encodes bytes as Base64 on one line, without line breaks.
 */
package org.valtebex.warning.Eid;

import android.util.Base64;

public class ConverterUtil {

    public static String getBASE64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
