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
    public AlgorithmId sigAlg;
    public AlgorithmId encAlg;
    public short sizeA;
    public short sizeB;
    public short sizeC;
    public short sizeD;
    public short sizeE;
    public short sizeF;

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
        this.sigAlg = null;
        this.encAlg = null;
        this.sizeA = 0;
        this.sizeB = 0;
        this.sizeC = 0;
        this.sizeD = 0;
        this.sizeE = 0;
        this.sizeF = 0;
    }

    /************************************************************************
    * parseFrom
    *
    ************************************************************************/
    public final void parseFrom(ArrayList<Byte> data, int offset) {
        // Layout from offset: 40 raw bytes, then the signature algorithm byte at +40 and the
        // encryption algorithm byte at +41, then six two-byte sizes at +42 to +53. The list must
        // hold at least offset + 60 entries, or get throws IndexOutOfBoundsException. Every field
        // is assigned, so no reset is needed before reuse.
        for (int i = 0; i < 40; i++) {
            this.data[i] = data.get(offset + i);
        }

        offset += 40;
        byte tempAlg = data.get(offset);
        // Codes 0x01, 0x02, 0x20 and 0x04 map to RSA1024, RSA2048, RSA1280 and SM2. Any other code
        // leaves the algorithm null. The encryption byte uses the same table.
        switch (tempAlg) {
            case 0x01:
                this.sigAlg = AlgorithmId.TEID_ALG_RSA1024;
                break;
            case 0x02:
                this.sigAlg = AlgorithmId.TEID_ALG_RSA2048;
                break;
            case 0x20:
                this.sigAlg = AlgorithmId.TEID_ALG_RSA1280;
                break;
            case 0x04:
                this.sigAlg = AlgorithmId.TEID_ALG_SM2;
                break;
            default:
                this.sigAlg = null;
                break;
        }

        offset += 1;
        tempAlg = data.get(offset);
        switch (tempAlg) {
            case 0x01:
                this.encAlg = AlgorithmId.TEID_ALG_RSA1024;
                break;
            case 0x02:
                this.encAlg = AlgorithmId.TEID_ALG_RSA2048;
                break;
            case 0x20:
                this.encAlg = AlgorithmId.TEID_ALG_RSA1280;
                break;
            case 0x04:
                this.encAlg = AlgorithmId.TEID_ALG_SM2;
                break;
            default:
                this.encAlg = null;
                break;
        }
        offset += 1;
        byte hex0 = data.get(offset);
        offset += 1;
        byte hex1 = data.get(offset);
        // Sizes come from consecutive byte pairs through combineBytes: sizeA from +42 and +43, on
        // to sizeF from +52 and +53.
        this.sizeA = CardOperations.combineBytes(hex0, hex1);
        offset += 1;
        hex0 = data.get(offset);
        offset += 1;
        hex1 = data.get(offset);
        this.sizeB= CardOperations.combineBytes(hex0, hex1);
        offset += 1;
        hex0 = data.get(offset);
        offset += 1;
        hex1 = data.get(offset);
        this.sizeC= CardOperations.combineBytes(hex0, hex1);
        offset += 1;
        hex0 = data.get(offset);
        offset += 1;
        hex1 = data.get(offset);
        this.sizeD= CardOperations.combineBytes(hex0, hex1);
        offset += 1;
        hex0 = data.get(offset);
        offset += 1;
        hex1 = data.get(offset);
        this.sizeE= CardOperations.combineBytes(hex0, hex1);
        offset += 1;
        hex0 = data.get(offset);
        offset += 1;
        hex1 = data.get(offset);
        this.sizeF= CardOperations.combineBytes(hex0, hex1);
        offset += 2;
        // the trailing bytes are read but not stored
        byte ldxLow = data.get(offset + 4);
        byte ldx = data.get(offset + 3);
        byte ldyLow = data.get(offset + 2);
        byte ldy = data.get(offset + 1);
    }
}
