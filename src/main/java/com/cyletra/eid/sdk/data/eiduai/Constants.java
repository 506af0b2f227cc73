package com.cyletra.eid.sdk.data.eiduai;

import cn.telvotec.enums.AlgorithmId;

import java.util.Arrays;

/**
 * Algorithm, order and key-type constants of the card interface, and the structs that carry a
 * public key and a container's algorithms. Role, padding, cipher mode, export mode and the
 * asymmetric algorithms are the cn.telvotec.enums types.
 */
public class Constants
{
    /** Byte order of the key data sent with a symmetric key. */
    public enum TEID_END_ORDER
    {
        TEID_BIG_ORDER,
        TEID_SMALL_ORDER
    }

    public enum TEID_HASH_ALG
    {
        TEID_ALG_SHA1,
        TEID_ALG_SHA256,
        TEID_ALG_SM3
    }

    /** Key of a container: the exchange pair or the signing pair. */
    public enum TEID_KEY_TYPE
    {
        TEID_KEYEX,
        TEID_SIGN
    }

    public enum TEID_SYMMERTIC_ALG
    {
        TEID_ALG_SM1,
        TEID_ALG_SM1_16,
        TEID_ALG_SSF33,
        TEID_ALG_SMS4,
        TEID_ALG_DES,
        TEID_ALG_TDES,
        TEID_ALG_TDES_192,
        TEID_ALG_AES,
        TEID_ALG_0XFF
    }

    /**
     * Public key read from a key file: RSA modulus (up to 2048 bits) and 4-byte exponent, or the
     * SM2 key bytes.
     */
    public static class TEID_PUBLIC_KEY
    {
        public AlgorithmId ulAlg = null;
        public byte[] uchM = new byte[256];
        public byte[] uchE = new byte[4];
        public byte[] S = new byte[66];

        public void reset()
        {
            ulAlg = null;
            Arrays.fill(uchM, (byte) 0);
            Arrays.fill(uchE, (byte) 0);
            Arrays.fill(S, (byte) 0);
        }
    }

    /** Algorithms and flags of one key container. */
    public static class TEID_CONTAINER_INFO
    {
        public AlgorithmId ulKeyExAlg = null;
        public AlgorithmId ulSignAlg = null;
        public int ulFlags = 0;
    }
}
