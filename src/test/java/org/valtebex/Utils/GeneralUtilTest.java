/*
 * Pins GeneralUtil's phone-number check to sample inputs and ToMD5 to fixed lowercase hex digests,
 * one of them for non-ASCII input.
 */
package org.valtebex.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The checks the account forms rest on: the phone number rule and the password digest sent. */
public class GeneralUtilTest {

    @Test
    public void phoneNumbersAndPasswordDigests() {
        // Eleven digits starting 13 or 19 pass; a leading 12, ten or twelve digits, and a +86
        // prefix all fail.
        assertTrue(GeneralUtil.isPhoneNum("13812345678"));
        assertTrue(GeneralUtil.isPhoneNum("19912345678"));
        assertFalse(GeneralUtil.isPhoneNum("12812345678"));
        assertFalse(GeneralUtil.isPhoneNum("1381234567"));
        assertFalse(GeneralUtil.isPhoneNum("138123456789"));
        assertFalse(GeneralUtil.isPhoneNum("+8613812345678"));

        assertEquals("e10adc3949ba59abbe56e057f20f883e", GeneralUtil.ToMD5("123456"));
        assertEquals("00411460f7c92d2124a67ea0f4cb5f85", GeneralUtil.ToMD5("363"));
        // The digest of non-ASCII text depends on the bytes ToMD5 hashes, so this line pins its
        // text encoding.
        assertEquals("a8105204604a0b11e916f3879aae3b0b", GeneralUtil.ToMD5("密码"));
    }
}
