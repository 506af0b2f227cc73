/*
 * Computes a 32-byte hash with the SM3 compression structure, fed in pieces. update joins pending
 * bytes with new input, compresses every complete 64-byte block into digestWords and keeps the
 * tail in buffer. finish pads that tail with 0x80, zeros and the 64-bit big-endian bit length,
 * compresses the last one or two blocks and writes the result. blockCount decides whether chaining
 * starts from initialState or from digestWords. Words live in longs masked to 32 bits by
 * toUnsigned32; the constructor calls reset, and reset is needed again before each new message.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

public class Sm3Digest {
    int[] state;
    int[] initialState;

    /**
     * Round constants: tLow serves rounds 0-15 and tHigh rounds 16-63, each rotated left by the
     * round index k before use.
     */
    int tLow = 0x79CC4519;
    int tHigh = 0x7A879D8A;

    /**
     * Holds up to 63 input bytes that do not yet fill a block; bufferLength counts them.
     */
    byte[] buffer;
    int bufferLength;

    /**
     * Chaining value after the last block that update compressed. It is read only when blockCount
     * is non-zero, so reset need not clear it.
     */
    long[] digestWords;
    byte[] digest;
    /**
     * Counts the 64-byte blocks update has compressed; with bufferLength it gives the message
     * length used in the final padding.
     */
    int blockCount;

    public Sm3Digest() {
        state = new int[8];
        initialState = new int[8];

        buffer = new byte[64];
        bufferLength = 0;

        digestWords = new long[8];
        digest = new byte[32];
        blockCount = 0;
        reset();
    }

    public void reset() {
        initialState[0] = 0x7380166f;
        initialState[1] = 0x4914b2b9;
        initialState[2] = 0x172442d7;
        initialState[3] = 0xda8a0600;
        initialState[4] = 0xa96f30bc;
        initialState[5] = 0x163138aa;
        initialState[6] = 0xe38dee4d;
        initialState[7] = 0xb0fb0e4e;

        blockCount = 0;

        byte[] temp_buffer = new byte[64];
        System.arraycopy(temp_buffer, 0, buffer, 0, 64);
        bufferLength = 0;
    }

    public void update(byte[] msg) {
        if (msg == null) {
            return;
        }

        long[] newState = new long[8];

        int msgLen = msg.length;

        // Under 64 bytes in total: append to the buffer and return without compressing or touching
        // digestWords.
        if (bufferLength + msgLen < 64) {
            System.arraycopy(msg, 0, buffer, bufferLength, msgLen);
            bufferLength += msgLen;

            return;
        } else {
            // Example: bufferLength 10 and msgLen 150 give 160 bytes, so newBlockCount is 2 and
            // msgLenForEffect is 128. msgNew takes the 10 buffered bytes and msg[0..117], and
            // msg[118..149] become the new 32-byte buffer.
            int newBlockCount = (bufferLength + msgLen) / 64;
            int msgLenForEffect = newBlockCount * 64;

            byte[] msgNew = new byte[msgLenForEffect + 1];
            System.arraycopy(buffer, 0, msgNew, 0, bufferLength);
            System.arraycopy(msg, 0, msgNew, bufferLength, msgLenForEffect - bufferLength);

            byte[] temp_buffer = new byte[64];

            System.arraycopy(temp_buffer, 0, buffer, 0, 64);
            // The source offset uses the old bufferLength, so bufferLength may change only after
            // this copy.
            System.arraycopy(msg, msgLenForEffect - bufferLength, buffer, 0, (bufferLength + msgLen) % 64);
            bufferLength = (bufferLength + msgLen) % 64;

            // Continue from the previous chaining value when blocks were already compressed, or
            // else start from initialState.
            if (blockCount != 0L) {
                for (int i = 0; i < 8; i++) {
                    newState[i] = digestWords[i];
                }
            } else {
                for (int i = 0; i < 8; i++) {
                    newState[i] = initialState[i];
                }
            }

            int index = 0;

            int k = 0;
            long a = 0;
            long b = 0;
            long c = 0;
            long d = 0;
            long e = 0;
            long f = 0;
            long g = 0;
            long h = 0;

            long ss1 = 0;
            long ss2 = 0;
            long tt1 = 0;
            long tt2 = 0;
            // Makes one pass per 64-byte block of msgNew, and index advances by 64 each pass. This
            // branch always has at least one block, so running the body once before the test is
            // valid.
            do {
                long[] w_t = new long[68];
                long t = 0;

                // Loads the block as 16 big-endian 32-bit words.
                for (t = 0; t < 16; t++) {
                    w_t[(int) t] = unsignedByte(msgNew[index]) << 24;
                    index++;

                    w_t[(int) t] |= unsignedByte(msgNew[index]) << 16;
                    index++;

                    w_t[(int) t] |= unsignedByte(msgNew[index]) << 8;
                    index++;

                    w_t[(int) t] |= unsignedByte(msgNew[index]);
                    index++;
                }

                // Expands to 68 words using P1 and rotations; the 64 words of w_p_t are then W[i]
                // XOR W[i+4].
                for (t = 16; t < 68; t++) {
                    long t1 = w_t[(int) (t - 16)] ^ w_t[(int) (t - 9)] ^ rotateLeft(w_t[(int) (t - 3)], 15);
                    w_t[(int) t] = p1(t1) ^ rotateLeft(w_t[(int) (t - 13)], 7) ^ w_t[(int) (t - 6)];
                }

                long[] w_p_t = new long[64];

                for (int i = 0; i < 64; i++) {
                    w_p_t[i] = toUnsigned32(w_t[i] ^ w_t[i + 4]);
                }

                a = newState[0];
                b = newState[1];
                c = newState[2];
                d = newState[3];
                e = newState[4];
                f = newState[5];
                g = newState[6];
                h = newState[7];

                // Rounds 0-15 use the XOR functions xor3 and ffBoolean with tLow, and rounds 16-63
                // use majority and ggBoolean with tHigh. Each round shifts the registers: d takes
                // c, c takes b rotated by 9, h takes g and g takes f rotated by 19. The new a
                // comes from tt1 and the new e from P0(tt2).
                for (k = 0; k < 16; k++) {
                    ss1 = rotateLeft((rotateLeft(a, 12) + e + rotateLeft(tLow, k)), 7);
                    ss2 = toUnsigned32(ss1 ^ rotateLeft(a, 12));
                    tt1 = xor3(a, b, c) + d + ss2 + w_p_t[k];
                    tt2 = ffBoolean(e, f, g) + h + ss1 + w_t[k];
                    d = c;
                    c = rotateLeft(b, 9);
                    b = a;
                    a = tt1;
                    h = g;
                    g = rotateLeft(f, 19);
                    f = e;
                    e = p0(tt2);
                }

                for (k = 16; k < 64; k++) {
                    ss1 = rotateLeft((rotateLeft(a, 12) + e + rotateLeft(tHigh, k)), 7);
                    ss2 = toUnsigned32(ss1 ^ rotateLeft(a, 12));
                    tt1 = majority(a, b, c) + d + ss2 + w_p_t[k];
                    tt2 = ggBoolean(e, f, g) + h + ss1 + w_t[k];
                    d = c;
                    c = rotateLeft(b, 9);
                    b = a;
                    a = tt1;
                    h = g;
                    g = rotateLeft(f, 19);
                    f = e;
                    e = p0(tt2);
                }

                // Feed-forward: XOR the final registers into the chaining value that began this
                // block.
                newState[0] = toUnsigned32(newState[0] ^ a);
                newState[1] = newState[1] ^ b;
                newState[2] = newState[2] ^ c;
                newState[3] = newState[3] ^ d;
                newState[4] = newState[4] ^ e;
                newState[5] = newState[5] ^ f;
                newState[6] = newState[6] ^ g;
                newState[7] = newState[7] ^ h;

                blockCount++;
            } while (index < msgLenForEffect);
        }

        // Saves the chaining value for the next update or for finish.
        for (int i = 0; i < 8; i++) {
            digestWords[i] = newState[i];
        }
    }

    /**
     * Pass an array of at least 32 bytes. The digest is written only into out, and a null or
     * shorter array is swapped for a local one the caller cannot see. finish changes neither
     * blockCount, digestWords nor buffer.
     */
    public void finish(byte[] out) {
        if (out == null || out.length < 32) {
            out = new byte[32];
        }

        byte[] buf = null;
        int bufLen = 0;

        // The four cases reduce to two: pending bytes pass buffer and bufferLength, and otherwise
        // null and 0 are passed.
        if (blockCount == 0 && bufferLength == 0) {
            buf = null;
            bufLen = 0;
        } else if (blockCount == 0 && bufferLength != 0) {
            buf = buffer;
            bufLen = bufferLength;
        } else if (bufferLength == 0) {
            buf = null;
            bufLen = 0;
        } else {
            buf = buffer;
            bufLen = bufferLength;
        }

        doFinal(buf, bufLen, out);
    }

    /**
     * offset is the count of pending bytes in input. The total bit count L is (blockCount*64 +
     * offset)*8. The padding bytes, 0x80 then zeros, are sized so that L plus the padding is 448
     * modulo 512, which leaves room for the 8 length bytes.
     */
    boolean doFinal(byte[] input, int offset, byte[] out) {
        if (input != null || offset == 0) {
            long bitLenLSB = (((long) blockCount * 64) + offset) << 3;
            long bitLenMSB = bitLenLSB & 0xFFFFFFFFFFFFFFFFL;
            long[] newState = new long[8];

            byte[] pad2;

            int leftBits = 0;
            int leftBytes = 0;

            // Example: blockCount 0 and offset 3 give L 24, so 424 bits or 53 padding bytes, and
            // pad2 is 64 bytes. Offset 60 gives L 480, which is past 448, so 960 - 480 = 480 bits
            // or 60 bytes, and pad2 spans 128 bytes, two blocks. Since L is a multiple of 8, at
            // least one byte is always padded and pad1[0] exists.
            if (bitLenMSB >= 448) {
                if (bitLenMSB <= 512) {
                    leftBits = (int) (512 - bitLenMSB + 448);
                    leftBytes = (int) (leftBits >> 3);
                } else {
                    long mode = ((bitLenMSB % 512));

                    if (mode < 448) {
                        leftBits = (int) (448 - mode);
                        leftBytes = (int) (leftBits >> 3);
                    } else {
                        leftBits = (int) (512 - mode + 448);
                        leftBytes = (int) (leftBits >> 3);
                    }
                }
            } else {
                leftBits = (int) (448 - bitLenMSB);
                leftBytes = (int) (leftBits >> 3);
            }

            byte[] pad1 = new byte[leftBytes];
            pad2 = new byte[offset + leftBytes + 8];

            pad1[0] = (byte) 0x80;

            byte[] length = new byte[8];

            // Big-endian 64-bit bit length.
            length[0] = (byte) ((bitLenMSB >> 56) & 0x00000000000000FFL);
            length[1] = (byte) ((bitLenMSB >> 48) & 0x00000000000000FFL);
            length[2] = (byte) ((bitLenMSB >> 40) & 0x00000000000000FFL);
            length[3] = (byte) ((bitLenMSB >> 32) & 0x00000000000000FFL);
            length[4] = (byte) ((bitLenMSB >> 24) & 0x00000000000000FFL);
            length[5] = (byte) ((bitLenMSB >> 16) & 0x00000000000000FFL);
            length[6] = (byte) ((bitLenMSB >> 8) & 0x00000000000000FFL);
            length[7] = (byte) ((bitLenMSB >> 0) & 0x00000000000000FFL);

            // With no pending bytes, input may be null, so the copy is skipped.
            if (offset != 0) {
                System.arraycopy(input, 0, pad2, 0, offset);
            }
            System.arraycopy(pad1, 0, pad2, offset, leftBytes);
            System.arraycopy(length, 0, pad2, offset + leftBytes, 8);

            if (blockCount == 0) {
                for (int i = 0; i < 8; i++) {
                    newState[i] = initialState[i];
                }
            } else {
                for (int i = 0; i < 8; i++) {
                    newState[i] = digestWords[i];
                }
            }

            int index = 0;

            int i = 0;
            int k = 0;
            long a = 0;
            long b = 0;
            long c = 0;
            long d = 0;
            long e = 0;
            long f = 0;
            long g = 0;
            long h = 0;

            long ss1 = 0;
            long ss2 = 0;
            long tt1 = 0;
            long tt2 = 0;
            // Compresses each 64-byte block of pad2 with the same expansion and rounds as update.
            do {
                long[] w_t = new long[68];
                long t = 0;

                for (t = 0; t < 16; t++) {
                    w_t[(int) t] = unsignedByte(pad2[index]) << 24;
                    index++;

                    w_t[(int) t] |= unsignedByte(pad2[index]) << 16;
                    index++;

                    w_t[(int) t] |= unsignedByte(pad2[index]) << 8;
                    index++;

                    w_t[(int) t] |= unsignedByte(pad2[index]);
                    index++;
                }

                for (t = 16; t < 68; t++) {
                    long t1 = w_t[(int) (t - 16)] ^ w_t[(int) (t - 9)] ^ rotateLeft(w_t[(int) (t - 3)], 15);
                    w_t[(int) t] = p1(t1) ^ rotateLeft(w_t[(int) (t - 13)], 7) ^ w_t[(int) (t - 6)];
                }

                long[] w_p_t = new long[64];

                for (i = 0; i < 64; i++) {
                    w_p_t[i] = w_t[i] ^ w_t[i + 4];
                }

                a = newState[0];
                b = newState[1];
                c = newState[2];
                d = newState[3];
                e = newState[4];
                f = newState[5];
                g = newState[6];
                h = newState[7];

                for (k = 0; k < 16; k++) {
                    ss1 = rotateLeft((rotateLeft(a, 12) + e + rotateLeft(tLow, k)), 7);
                    ss2 = ss1 ^ rotateLeft(a, 12);
                    tt1 = xor3(a, b, c) + d + ss2 + w_p_t[k];
                    tt2 = ffBoolean(e, f, g) + h + ss1 + w_t[k];
                    d = c;
                    c = rotateLeft(b, 9);
                    b = a;
                    a = tt1;
                    h = g;
                    g = rotateLeft(f, 19);
                    f = e;
                    e = p0(tt2);
                }

                for (k = 16; k < 64; k++) {
                    ss1 = rotateLeft((rotateLeft(a, 12) + e + rotateLeft(tHigh, k)), 7);
                    ss2 = ss1 ^ rotateLeft(a, 12);
                    tt1 = majority(a, b, c) + d + ss2 + w_p_t[k];
                    tt2 = ggBoolean(e, f, g) + h + ss1 + w_t[k];
                    d = c;
                    c = rotateLeft(b, 9);
                    b = a;
                    a = tt1;
                    h = g;
                    g = rotateLeft(f, 19);
                    f = e;
                    e = p0(tt2);
                }

                newState[0] = newState[0] ^ a;
                newState[1] = newState[1] ^ b;
                newState[2] = newState[2] ^ c;
                newState[3] = newState[3] ^ d;
                newState[4] = newState[4] ^ e;
                newState[5] = newState[5] ^ f;
                newState[6] = newState[6] ^ g;
                newState[7] = newState[7] ^ h;
            } while (index < pad2.length);

            // Emits the eight chaining words big-endian, taking the low 32 bits of each, for 32
            // output bytes.
            for (int j = 0; j < 32; j += 4) {
                out[j] = (byte) ((newState[j / 4] & 0x00000000FF000000L) >> 24);
                out[j + 1] = (byte) ((newState[j / 4] & 0x0000000000FF0000L) >> 16);
                out[j + 2] = (byte) ((newState[j / 4] & 0x000000000000FF00L) >> 8);
                out[j + 3] = (byte) ((newState[j / 4] & 0x00000000000000FFL) >> 0);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Masks to 0..255, so a byte such as (byte) 0x80, widened as -128, becomes 128 before
     * shifting.
     */
    long unsignedByte(long a) {
        return a & 0x00000000000000FFL;
    }

    /**
     * Keeps the low 32 bits, so a long holds an unsigned 32-bit word.
     */
    long toUnsigned32(long a) {
        return a & 0x00000000FFFFFFFFL;
    }

    /**
     * Shifts left by n mod 32 and ORs in rotateRight(x, 32 - n) for the bits that wrap around.
     * Example: x 0x80000001 with n 1 gives 0x00000002 | 0x00000001 = 0x00000003. For n above 32,
     * 32 - n is negative, but masked to 32 bits it keeps the same value modulo 32, so n 40 rotates
     * by 8.
     */
    long rotateLeft(long x, long n) {
        x = toUnsigned32(x);
        n = toUnsigned32(n);

        long ret = (toUnsigned32(x << (n % 32)) | rotateRight(x, 32 - n));

        return ret;
    }

    /**
     * After masking, x is non-negative, so the result is x shifted right by n mod 32.
     */
    long rotateRight(long x, long n) {
        x = toUnsigned32(x);
        n = toUnsigned32(n);

        long ret;
        if (x >= 0) {
            ret = x >> (n % 32);
        } else {
            ret = (toUnsigned32(x >> n) + (toUnsigned32(0x00000002L << ((~n)))));
        }

        return toUnsigned32(ret);
    }

    long xor3(long a, long b, long c) {
        return toUnsigned32(a ^ b ^ c);
    }

    /**
     * Bitwise majority: a result bit is set when at least two of a, b and c have it set.
     */
    long majority(long a, long b, long c) {
        a = toUnsigned32(a);
        b = toUnsigned32(b);
        c = toUnsigned32(c);

        return (a & b) | (a & c) | (b & c);
    }

    /**
     * P0 mixes a word with its rotations by 9 and 17; p1 below uses 15 and 23.
     */
    long p0(long a) {
        a = toUnsigned32(a);

        long ret = (a) ^ rotateLeft(a, 9) ^ rotateLeft(a, 17);
        return toUnsigned32(ret);
    }

    long p1(long a) {
        a = toUnsigned32(a);

        long ret = (a) ^ rotateLeft(a, 15) ^ rotateLeft(a, 23);
        return toUnsigned32(ret);
    }

    /**
     * Same XOR as xor3, with the inputs masked first.
     */
    long ffBoolean(long a, long b, long c) {
        a = toUnsigned32(a);
        b = toUnsigned32(b);
        c = toUnsigned32(c);

        long ret = (a ^ b ^ c);

        return toUnsigned32(ret);
    }

    /**
     * Chooses per bit: b where a has a 1, and c where a has a 0.
     */
    long ggBoolean(long a, long b, long c) {
        a = toUnsigned32(a);
        b = toUnsigned32(b);
        c = toUnsigned32(c);

        long ret = ((a) & (b)) | (~(a) & (c));

        return toUnsigned32(ret);
    }

}
