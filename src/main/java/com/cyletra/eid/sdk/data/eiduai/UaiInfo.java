package com.cyletra.eid.sdk.data.eiduai;

/**
 * Out-parameters of the card interface.
 */
public class UaiInfo
{
    /**
     * The 64-byte ability file of the card (file 0x4000): algorithm counts, issuer, carrier id,
     * versions and flags.
     */
    public static class ABILITY_INFO
    {
        public int symmetricItems;
        public int asymmetricItems;
        public int hashItems;
        public byte[] issuerOrg = new byte[2];
        public byte[] idCarrier = new byte[8];
        public short shDllVer;
        public short shCosVer;
        public short shChipVer;
        public short shJavaVer;
        public short shOfflineFlag;
        public short shFileSystemVer;
        public short shUserAsymAlgType;
        public byte[] reserved = new byte[64 - 28];
    }

    public static class IntResult
    {
        public int iResult = 0;
    }

    public static class PinMinMaxLen
    {
        public long ulMin = 0L;
        public long ulMax = 0L;
    }

    /** Outcome of a PIN check: locked, or the tries left. */
    public static class PinResult
    {
        public boolean bIsLock = false;
        public int iRetryNum = 0;
    }

    public static class StringResult
    {
        public String strData = "";
    }
}
