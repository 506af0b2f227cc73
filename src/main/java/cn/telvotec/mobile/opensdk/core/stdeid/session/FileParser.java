/*
 * Decodes fixed-layout byte lists into mutable holder objects. KeyRecord reads a 60-byte key entry
 * from a given start index. WordBlock reads twelve 16-bit words and Status reads one, both from
 * the first bytes of the list. FileInfo gathers eight pre-built KeyRecords, a WordBlock header, a
 * Status and a sequence field that none of these parse methods sets. Multi-byte fields are
 * little-endian, and no method checks the list length, so a short list makes ArrayList.get throw
 * IndexOutOfBoundsException.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.session;

import cn.telvotec.enums.AlgorithmId;

import java.util.ArrayList;
import java.util.Arrays;

public class FileParser {
    public static class KeyRecord {
        public byte[] key;
        public AlgorithmId signAlgorithm;
        public AlgorithmId cipherAlgorithm;
        public short recordId;
        public short recordOffset;
        public short recordSize;
        public short recordFlags;
        public short recordLimit;
        public short recordCount;
        public int recordLength;

        KeyRecord() {
            // The key buffer is a fixed 40 bytes, the same count parse copies.
            key = new byte[40];
            reset();
        }

        public void reset() {
            Arrays.fill(key, (byte) 0);
            cipherAlgorithm = null;
            signAlgorithm = null;
            recordId = 0;
            recordOffset = 0;
            recordSize = 0;
            recordFlags = 0;
            recordLimit = 0;
            recordCount = 0;
            recordLength = 0;
        }

        /**
         * Layout from startIndex: key at 0-39, cipher code at 40 and sign code at 41. Then id,
         * offset, size, flags, limit and count follow as 16-bit little-endian values at 42-53, and
         * the 32-bit length sits at 56-59. Codes outside the four switch cases leave the algorithm
         * null, so callers must check it. Every field is overwritten, so reset is not needed
         * between parses.
         */
        public void parse(ArrayList<Byte> dataList, int startIndex) {
            int index = startIndex;
            int i;

            // Key
            for (i = 0; i < 40; i++) {
                key[i] = dataList.get(index + i);
            }

            index += 40;

            // Cipher Algorithm
            switch (dataList.get(index)) {
                case 0x02:
                    cipherAlgorithm = AlgorithmId.TEID_ALG_RSA2048;
                    break;
                case 0x01:
                    cipherAlgorithm = AlgorithmId.TEID_ALG_RSA1024;
                    break;
                case 0x20:
                    cipherAlgorithm = AlgorithmId.TEID_ALG_RSA1280;
                    break;
                case 0x04:
                    cipherAlgorithm = AlgorithmId.TEID_ALG_SM2;
                    break;
                default:
                    cipherAlgorithm = null;
                    break;
            }
            index++;

            // Sign Algorithm
            switch (dataList.get(index)) {
                case 0x02:
                    signAlgorithm = AlgorithmId.TEID_ALG_RSA2048;
                    break;
                case 0x01:
                    signAlgorithm = AlgorithmId.TEID_ALG_RSA1024;
                    break;
                case 0x20:
                    signAlgorithm = AlgorithmId.TEID_ALG_RSA1280;
                    break;
                case 0x04:
                    signAlgorithm = AlgorithmId.TEID_ALG_SM2;
                    break;
                default:
                    signAlgorithm = null;
                    break;
            }
            index++;

            // Record ID
            recordId = bytesToShort(dataList.get(index), dataList.get(index + 1));
            index += 2;

            // Record Offset
            recordOffset = bytesToShort(dataList.get(index), dataList.get(index + 1));
            index += 2;

            // Record Size
            recordSize = bytesToShort(dataList.get(index), dataList.get(index + 1));
            index += 2;

            // Record Flags
            recordFlags = bytesToShort(dataList.get(index), dataList.get(index + 1));
            index += 2;

            // Record Limit
            recordLimit = bytesToShort(dataList.get(index), dataList.get(index + 1));
            index += 2;

            // Record Count
            recordCount = bytesToShort(dataList.get(index), dataList.get(index + 1));
            // Advancing by 3 leaves index at startIndex + 55, so index + 1 through index + 4
            // address bytes 56-59, with byte 59 most significant.
            index += 3;

            // Record Length, little-endian, after two skipped bytes
            recordLength = bytesToInt(dataList.get(index + 4), dataList.get(index + 3), dataList.get(index + 2), dataList.get(index + 1));
        }
    }

    public static class WordBlock {
        public short word0;
        public short word1;
        public short word2;
        public short word3;
        public short word4;
        public short word5;
        public short word6;
        public short word7;
        public short word8;
        public short word9;
        public short word10;
        public short word11;

        WordBlock() {
            word0 = 0;
            word1 = 0;
            word2 = 0;
            word3 = 0;
            word4 = 0;
            word5 = 0;
            word6 = 0;
            word7 = 0;
            word8 = 0;
            word9 = 0;
            word10 = 0;
            word11 = 0;
        }

        /**
         * Reads bytes 0-23 of the list and ignores any bytes after them; each word takes its
         * even-offset byte as the low byte.
         */
        public void parse(ArrayList<Byte> dataList) {
            word0 = bytesToShort(dataList.get(0), dataList.get(1));
            word1 = bytesToShort(dataList.get(2), dataList.get(3));
            word2 = bytesToShort(dataList.get(4), dataList.get(5));
            word3 = bytesToShort(dataList.get(6), dataList.get(7));

            word4 = bytesToShort(dataList.get(8), dataList.get(9));
            word5 = bytesToShort(dataList.get(10), dataList.get(11));
            word6 = bytesToShort(dataList.get(12), dataList.get(13));
            word7 = bytesToShort(dataList.get(14), dataList.get(15));

            word8 = bytesToShort(dataList.get(16), dataList.get(17));
            word9 = bytesToShort(dataList.get(18), dataList.get(19));
            word10 = bytesToShort(dataList.get(20), dataList.get(21));
            word11 = bytesToShort(dataList.get(22), dataList.get(23));
        }
    }

    public static class Status {
        public short value;

        Status() {
            value = 0;
        }

        /**
         * Reads only the first two bytes, low byte first.
         */
        public void parse(ArrayList<Byte> dataList) {
            value = bytesToShort(dataList.get(0), dataList.get(1));
        }
    }

    public static class FileInfo {
        public KeyRecord[] keys;
        public long sequence;
        public WordBlock header;
        public Status status;

        /**
         * Allocates all eight key records up front so parsing fills them in place; no entry is
         * null after construction.
         */
        public FileInfo() {
            keys = new KeyRecord[8];
            for (int i = 0; i < 8; i++) {
                keys[i] = new KeyRecord();
            }
            sequence = 0L;
            header = new WordBlock();
            status = new Status();
        }
    }

    /**
     * Example: lowbyte 0x34 and highbyte 0x12 give 0x1234. Values of 0x8000 and above come out
     * negative as a short, so 0xFF, 0xFF give -1; mask with 0xFFFF to read them unsigned.
     */
    private static short bytesToShort(byte lowbyte, byte highbyte) {
        return (short)(((highbyte & 0xFF) << 8) | (lowbyte & 0xFF));
    }

    /**
     * Big-endian in argument order, with byte3 most significant. Masking each byte with 0xFF stops
     * sign extension, so 0x01, 0x00, 0x00, 0x80 give 0x01000080.
     */
    private static int bytesToInt(byte byte3, byte byte2, byte byte1, byte byte0) {
        int temp0 = byte0 & 0xFF;
        int temp1 = (byte1 & 0xFF) << 8;
        int temp2 = (byte2 & 0xFF) << 16;
        int temp3 = (byte3 & 0xFF) << 24;

        return temp3 | temp2 | temp1 | temp0;
    }
}
