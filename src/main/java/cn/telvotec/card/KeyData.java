package cn.telvotec.card;

import cn.telvotec.enums.AlgorithmId;

import java.util.ArrayList;
import java.util.Arrays;

/************************************************************************
* KeyData
*
************************************************************************/
public final class KeyData {
    /**
     * The constructor allocates 40 bytes here. parseFrom overwrites all 40, and reset zeroes them
     * in place.
     */
    public byte[] data;
    public AlgorithmId keyExAlg;
    public AlgorithmId signAlg;
    public short keyExFileId;
    public short keyExIndex;
    public short keyExPubIndex;
    public short signFileId;
    public short signIndex;
    public short signPubIndex;

    KeyData() {
        this.data = new byte[40];
        this.reset();
    }

    /**
     * The existing buffer is zeroed rather than replaced, so any holder of the array sees the
     * zeros.
     */
    public final void reset() {
        Arrays.fill(this.data, (byte)0);
        this.keyExAlg = null;
        this.signAlg = null;
        this.keyExFileId = 0;
        this.keyExIndex = 0;
        this.keyExPubIndex = 0;
        this.signFileId = 0;
        this.signIndex = 0;
        this.signPubIndex = 0;
    }

    /************************************************************************
    * parseFrom
    *
    ************************************************************************/
    public final void parseFrom(ArrayList<Byte> data, int offset) {
        // Layout from offset: 40 raw bytes, then the key-exchange algorithm byte at +40 and the
        // signing algorithm byte at +41, then six two-byte file ids at +42 to +53. The list must
        // hold at least offset + 60 entries, or get throws IndexOutOfBoundsException. Every field
        // is assigned, so no reset is needed before reuse.
        for (int i = 0; i < 40; i++) {
            this.data[i] = data.get(offset + i);
        }

        offset += 40;
        byte tempAlg = data.get(offset);
        // Codes 0x01, 0x02, 0x20 and 0x04 map to RSA1024, RSA2048, RSA1280 and SM2. Any other code
        // leaves the algorithm null. The signing byte uses the same table.
        switch (tempAlg) {
            case 0x01:
                this.keyExAlg = AlgorithmId.TEID_ALG_RSA1024;
                break;
            case 0x02:
                this.keyExAlg = AlgorithmId.TEID_ALG_RSA2048;
                break;
            case 0x20:
                this.keyExAlg = AlgorithmId.TEID_ALG_RSA1280;
                break;
            case 0x04:
                this.keyExAlg = AlgorithmId.TEID_ALG_SM2;
                break;
            default:
                this.keyExAlg = null;
                break;
        }

        offset += 1;
        tempAlg = data.get(offset);
        switch (tempAlg) {
            case 0x01:
                this.signAlg = AlgorithmId.TEID_ALG_RSA1024;
                break;
            case 0x02:
                this.signAlg = AlgorithmId.TEID_ALG_RSA2048;
                break;
            case 0x20:
                this.signAlg = AlgorithmId.TEID_ALG_RSA1280;
                break;
            case 0x04:
                this.signAlg = AlgorithmId.TEID_ALG_SM2;
                break;
            default:
                this.signAlg = null;
                break;
        }
        offset += 1;
        byte hex0 = data.get(offset);
        offset += 1;
        byte hex1 = data.get(offset);
        // File ids come from consecutive byte pairs through combineBytes: keyExFileId from +42 and
        // +43, on to signPubIndex from +52 and +53.
        this.keyExFileId = CardOperations.combineBytes(hex0, hex1);
        offset += 1;
        hex0 = data.get(offset);
        offset += 1;
        hex1 = data.get(offset);
        this.keyExIndex= CardOperations.combineBytes(hex0, hex1);
        offset += 1;
        hex0 = data.get(offset);
        offset += 1;
        hex1 = data.get(offset);
        this.keyExPubIndex= CardOperations.combineBytes(hex0, hex1);
        offset += 1;
        hex0 = data.get(offset);
        offset += 1;
        hex1 = data.get(offset);
        this.signFileId= CardOperations.combineBytes(hex0, hex1);
        offset += 1;
        hex0 = data.get(offset);
        offset += 1;
        hex1 = data.get(offset);
        this.signIndex= CardOperations.combineBytes(hex0, hex1);
        offset += 1;
        hex0 = data.get(offset);
        offset += 1;
        hex1 = data.get(offset);
        this.signPubIndex= CardOperations.combineBytes(hex0, hex1);
        offset += 2;
        // the trailing bytes are read but not stored
        byte ldxLow = data.get(offset + 4);
        byte ldx = data.get(offset + 3);
        byte ldyLow = data.get(offset + 2);
        byte ldy = data.get(offset + 1);
    }
}
