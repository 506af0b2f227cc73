package com.cyletra.eid.sdk.data.eiduai;

/**
 * Handle of a symmetric key imported into the card: its algorithm and the key index the card
 * returned for it.
 */
public class KEY_HANDLE_STRUCT
{
    public Constants.TEID_SYMMERTIC_ALG ulKeyAlg = null;
    public long ulKeyIndex = 0L;
}
