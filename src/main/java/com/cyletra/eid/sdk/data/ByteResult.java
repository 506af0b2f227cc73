package com.cyletra.eid.sdk.data;

/**
 * Byte-array out-parameter: the reader's response data and status word, a hash or exported key
 * data. arrData stays null until something is stored.
 */
public class ByteResult
{
    public byte[] arrData = null;
}
