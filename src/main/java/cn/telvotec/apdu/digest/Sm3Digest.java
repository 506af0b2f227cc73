/*
 * Computes an SM3-style 256-bit hash in pieces: update() compresses each complete 64-byte block
 * and keeps the partial tail in block, and doFinal() pads that tail and writes the hash into a
 * caller array. The chaining value lives in state until the first block is compressed and in
 * savedState after that, with blockCount choosing between them. reset() must run before new input,
 * and the constructor already calls it. The 32-bit words are held in longs and masked back to 32
 * bits inside the helper functions, so the sums in each round may carry higher bits until the next
 * mask.
 */
package cn.telvotec.apdu.digest;

/** 
 * <p> Comments: sm3 digest. </p>
 */
public final class Sm3Digest {
	/** State Iv. */
	private int[] state = new int[8];
	
	/** T Low. */
	private int T_LOW = 0x79cc4519;
	
	/** T High. */
	private int T_HIGH = 0x7a879d8a;
	
	/** Block. */
	private byte[] block = new byte[64];
	
	/** Block offset. */
	private int blockOffset = 0;
	
	/** Compression saved state. */
	private long[] savedState = new long[8];
	
	/** Block count. */
	private int blockCount = 0;

	public Sm3Digest() {
		// The constructor relies on reset() to load state and to clear block, so the first
		// compression has a known starting value.
		reset();
	}

	/** p0.*/
	private long p0(long x) {
        // The 32-bit mask cuts TT2 down to its low word, because TT2 is a sum of four words and
        // can exceed 32 bits before E takes its value.
        x = x & 0xFFFFFFFFL;
        return (x ^ rotateLeft(x, 9) ^ rotateLeft(x, 17)) & 0xFFFFFFFFL;
    }
    
    /**
     * <p> Comments: Rotate the low 32 bits of x left by n. </p>
     * @param x
     * @param n
     * @return
     */
    private long rotateLeft(long x, long n){
        x = x & 0xFFFFFFFFL;
        n = n & 0xFFFFFFFFL;
        // Rotation counts are taken modulo 32, so a round count above 31 still works. For n = 40
        // the left shift is 8 and (32 - 40) masked modulo 32 is 24, which gives a rotation by 8.
        long letf  = (x << (int) (n % 32L)) & 0xFFFFFFFFL;
        x = x & 0xFFFFFFFFL;
        n = (32L - n) & 0xFFFFFFFFL;
        // x is never negative after the mask above, so only the first branch runs. For n = 0 both
        // shifts are 0, both halves equal x, and x comes back unchanged.
        long right  = x >= 0 ? (x >> (int) (n % 32L)) & 0xFFFFFFFFL : (x >> (int) n) + ((2L << (int) ~n) & 0xFFFFFFFFL);
        right = right & 0xFFFFFFFFL;
        return letf | right;
    }
    
    /**
     * <p> Comments: XOR of three 32-bit words. </p>
     * @param x
     * @param y
     * @param z
     * @return
     */
    private long xor3(long x, long y, long z){
        x = x & 0xFFFFFFFFL;
        y = y & 0xFFFFFFFFL;
        z = z & 0xFFFFFFFFL;
        return (x ^ y ^ z) & 0xFFFFFFFFL;
    }
    
    /**
     * <p> Comments: Bitwise choice, x selects y or z. </p>
     * @param x
     * @param y
     * @param z
     * @return
     */
    private long choose(long x, long y, long z){
        x = x & 0xFFFFFFFFL;
        y = y & 0xFFFFFFFFL;
        z = z & 0xFFFFFFFFL;
        return (x & y | ~x & z) & 0xFFFFFFFFL;
    }
    
    /**
     * <p> Comments: Permutation p1. </p>
     * @param x
     * @return
     */
    private long p1(long x){
        x = x & 0xFFFFFFFFL;
        return (x ^ rotateLeft(x, 15L) ^ rotateLeft(x, 23L)) & 0xFFFFFFFFL;
    }
    
    /**
     * <p> Comments: Bitwise majority of three 32-bit words. </p>
     * @param x
     * @param y
     * @param z
     * @return
     */
    private long majority(long x, long y, long z){
        x = x & 0xFFFFFFFFL;
        y = y & 0xFFFFFFFFL;
        z = z & 0xFFFFFFFFL;
        // All three inputs are masked first, so the result stays within 32 bits even when the
        // caller passes unmasked sums such as A.
        return x & y | x & z | y & z;
    }
    
    /**
     * <p> Comments: Boolean function FF of the first 16 rounds. </p>
     * @param x
     * @param y
     * @param z
     * @return
     */
    private long boolFF(long x, long y, long z){
        return (x ^ y ^ z) & 0xFFFFFFFFL;
    }
    
    /**
     * <p> Comments: Pad the remaining input, compress it and write the 32-byte hash into result. </p>
     * @param in
     * @param inLen
     * @param result
     * @return
     */
    private boolean padAndCompress(byte[] in, int inLen, byte[] result) {
        if (in == null && inLen != 0){
        	return false;
        }
        // The length field must cover the whole message, so allLen also counts the 64-byte blocks
        // that update() has already compressed, and not only the tail held in in.
        int allLen = blockCount * 64 + inLen;

        long[]  compState = new long[8];
        int j = 0;
        long bitLen = (long) allLen * 8;

        //Padding
        int k = 0;
        // k is the number of pad bytes that brings the total to 56 mod 64. For a 3-byte message,
        // bitLen is 24 and k is (448 - 24) / 8 = 53, giving 3 + 53 + 8 = 64 bytes. For 60 bytes,
        // bitLen is 480 and k is 60, giving 128 bytes.
        if (bitLen >= 448) {
            if (bitLen <= 512) {
                k = (int) ((448 + 512 - bitLen) >> 3);
            } else {
                if (bitLen % 512 < 448) {
                    k = (int) ((448 - bitLen % 512)) >> 3;
                } else {
                    k = (int) ((448 + 512 - bitLen % 512)) >> 3;
                }
            }
        } else {
            k = (int) (448) - (int) (bitLen);
            k = k >> 3;
        }

        byte[] mP = new byte[k];
        byte[] in_pad = new byte[inLen + k + 8];

        // Only the first pad byte is set, to 0x80. The rest of mP keeps the zeros it had when
        // allocated.
        mP[0] = (byte) 0x80;

        byte[] mL = new byte[8];
        // The bit length is appended as eight big-endian bytes, most significant byte first.
        mL[0] = (byte) ((bitLen >> 56) & 0xFF);
        mL[1] = (byte) ((bitLen >> 48) & 0xFF);
        mL[2] = (byte) ((bitLen >> 40) & 0xFF);
        mL[3] = (byte) ((bitLen >> 32) & 0xFF);
        mL[4] = (byte) ((bitLen >> 24) & 0xFF);
        mL[5] = (byte) ((bitLen >> 16) & 0xFF);
        mL[6] = (byte) ((bitLen >> 8) & 0xFF);
        mL[7] = (byte) (bitLen & 0xFF);

        if (inLen != 0) {
            System.arraycopy(in, 0, in_pad, 0, inLen);
        }
        System.arraycopy(mP, 0, in_pad, inLen, mP.length);
        System.arraycopy(mL, 0, in_pad, inLen + mP.length, mL.length);
        in = in_pad;
        inLen += mP.length + mL.length;
        
        // Continues from savedState once update() has compressed blocks; otherwise starts from
        // state, which reset() fills.
        if (blockCount != 0) {
            for (int r = 0; r < 8; r++) {
                compState[r] = savedState[r];
            }
        } else {
            for (int r = 0; r < 8; r++) {
                compState[r] = state[r] ;
            }
        }
        
        // in_pad is always a multiple of 64 bytes, so this loop compresses the padded tail in one
        // or two 64-byte blocks.
        while (j < inLen) {
            long W[] = new long[68];  //save W0-W67
            for (int n = 0; n < 16; n++) {
                W[n] = ((in[j] & 0xFFL) << 24) |
                       ((in[j + 1] & 0xFFL) << 16) |
                       ((in[j + 2] & 0xFFL) << 8) |
                       (in[j + 3] & 0xFFL);
                j += 4;
            }

            //message expand
            for (int i = 16; i < 68; i++) {

                // Expands the 16 message words into 68 words. Each new word mixes five earlier
                // words through p1 and two rotations.
                W[i] = (p1( W[i - 16] ^ W[i -9] ^ rotateLeft( W[i-3], 15 ) ) ^ rotateLeft( W[i-13], 7 ) ^ W[i-6]) & 0xFFFFFFFFL;

            }
            long W1[] = new long[64]; //save W0'-W63'

            for (int m = 0; m < 64; m++) {
            	// W1[m] pairs each word with the word four places later, and the compression
            	// rounds use it next to W.
            	W1[m] = W[m] ^ W[m + 4];
            }
            long A = compState[0];
            long B = compState[1];
            long C = compState[2];
            long D = compState[3];
            long E = compState[4];
            long F = compState[5];
            long G = compState[6];
            long H = compState[7];
            
            long SS1, SS2, TT1, TT2;
            for (int i = 0; i < 16; i++) {
                // The round constant is rotated left by the round index, and rotateLeft reduces
                // that index modulo 32.
                SS1 = rotateLeft( rotateLeft(A, 12)  + E + rotateLeft(T_LOW, i), 7);
                SS2 = SS1 ^ rotateLeft(A, 12);

                TT1 = boolFF(A,B,C) + D + SS2 + W1[i];
                TT2 = xor3(E,F,G) + H + SS1 + W[i];

                D = C;
                C = rotateLeft( B, 9);
                B = A;
                A = TT1;
                H = G;
                G = rotateLeft( F , 19);
                F = E;

                E = p0(TT2);
            }
            for (int n = 16; n < 64; n++) {
                // Rounds 16 to 63 switch to T_HIGH, majority and choose, and rotate by n up to 63.
                // For n = 40 that is a rotation by 8.
                SS1 = rotateLeft( rotateLeft(A, 12)  + E + rotateLeft( T_HIGH, n), 7);
                SS2 = SS1 ^ rotateLeft(A, 12);

                TT1 = majority(A,B,C) + D + SS2 + W1[n];

                TT2 = choose(E,F,G) + H + SS1 + W[n];

                D = C;
                C = rotateLeft( B, 9);
                B = A;
                A = TT1;
                H = G;
                G = rotateLeft( F , 19);
                F = E;
                E = p0(TT2) ;
            }
            // The working variables are XORed back into the chaining value, so the next block
            // starts from the combined result.
            compState[0] ^= A;
            compState[1] ^= B;
            compState[2] ^= C;
            compState[3] ^= D;
            compState[4] ^= E ;
            compState[5] ^= F ;
            compState[6] ^= G ;
            compState[7] ^= H ;
        }

        // Writes the eight chaining words big-endian into result[0..31], so result needs at least
        // 32 bytes.
        for (int q = 0; q < 32; q += 4) {
            int tmpIdx = (int) (q / 4);
            result[q] = (byte) ( (compState[tmpIdx] & 0xFF000000) >> 24);
            result[q + 1] = (byte) ((compState[tmpIdx] & 0x00FF0000) >> 16);

            result[q + 2] = (byte) ((compState[tmpIdx] & 0x0000FF00) >> 8);

            result[q + 3] = (byte) (compState[tmpIdx] & 0x000000FF);
        }
        return true;
    }
    
    /**
     * <p> Comments: Reset. </p>
     */
    public final void reset() {
        // Loads the fixed initial chaining value. savedState is left alone, but it is ignored
        // while blockCount is 0.
        this.state[0] = 0x7380166f;
        this.state[1] = 0x4914b2b9;
        this.state[2] = 0x172442d7;
        this.state[3] = 0xda8a0600;
        this.state[4] = 0xa96f30bc;
        this.state[5] = 0x163138aa;
        this.state[6] = 0xe38dee4d;
        this.state[7] = 0xb0fb0e4e;
        this.blockCount = 0;
        // Zeroes the block buffer by copying from a new all-zero array.
        System.arraycopy(new byte[64], 0, this.block, 0, 64);
        this.blockOffset = 0;
    }
    
    /**
     * <p> Comments: Update the digest. </p>
     * @param in
     */
	public final void update(byte[] in) {
        if (in == null) {
        	return;
        }
        long compState[] = new long[8];
        int eachLen = in.length;
        int allLen = blockOffset + eachLen;
        // Input that does not fill a 64-byte block is only buffered, and nothing is compressed
        // until a later call fills it.
        if (allLen < 64) {
            System.arraycopy(in, 0, block, blockOffset, eachLen);
            blockOffset += eachLen;
            return;
        }
        // q is the number of whole blocks across the buffered bytes and the new input. With
        // blockOffset 10 and 120 new bytes, allLen is 130, q is 2 and i is 128. w then gets the 10
        // buffered bytes plus 118 new bytes, and the last 2 bytes stay in block.
        int q = (int) (allLen / 64);

        int i = (q << 6) ;
        byte w[] = new byte[i + 1];
        System.arraycopy(block, 0, w, 0, blockOffset);

        System.arraycopy(in, 0, w, blockOffset, i - blockOffset);
        System.arraycopy(new byte[64], 0, this.block, 0, 64);

        // The leftover bytes allLen % 64 become the new buffered tail, and blockOffset follows
        // them.
        System.arraycopy(in, i - blockOffset, block, 0, allLen % 64);
        blockOffset = allLen % 64;

        // Compression continues from savedState once earlier calls have compressed blocks.
        // Otherwise it starts from the value that reset() loaded.
        if (blockCount != 0) {
            for (int p = 0; p < 8; p++) {
            	compState[p] = savedState[p];
            }
        } else {
            for (int p = 0; p < 8; p++) {
            	compState[p] = state[p];
            }
        }

        int j = 0;
        while (j < i) {
            long W[] = new long[68];
            for (int n = 0; n < 16; n++) {
                W[n] = ((w[j] & 0xFFL) << 24) |
                       ((w[j + 1] & 0xFFL) << 16) |
                       ((w[j + 2] & 0xFFL) << 8) |
                       (w[j + 3] & 0xFFL);
                j += 4;
            }
            //message expand
            for (int p = 16; p < 68; p++) {
                W[p] = (p1( W[p - 16] ^ W[p -9] ^ rotateLeft( W[p-3], 15 ) ) ^ rotateLeft( W[p-13], 7 ) ^ W[p-6]) & 0xFFFFFFFFL;
            }
            long W1[] = new long[64];
            for (int m = 0; m < 64; m++) {
                W1[m] = (W[m] ^ W[m + 4]) & 0xFFFFFFFFL;
            }
            
            long A = compState[0];
            long B = compState[1];
            long C = compState[2];
            long D = compState[3];
            long E = compState[4];
            long F = compState[5];
            long G = compState[6];
            long H = compState[7];

            long SS1, SS2, TT1 = 0, TT2 = 0;
            for (int u = 0; u < 16; u++) {
                SS1 = rotateLeft( rotateLeft(A, 12)  + E + rotateLeft(T_LOW, u), 7);
                SS2 = SS1 ^ rotateLeft(A, 12);

                // SS2 is masked before the sum, but TT1 itself is not. A then takes its value, and
                // it is masked at the next rotateLeft or in the boolean functions.
                TT1 = boolFF(A,B,C) + D + (SS2 & 0xFFFFFFFFL) + W1[u];
                TT2 = xor3(E,F,G) + H + SS1 + W[u];

                D = C;
                C = rotateLeft( B, 9);
                B = A;
                A = TT1;
                H = G;
                G = rotateLeft( F , 19);
                F = E;
                E = p0(TT2) ;
            }

            for (int v = 16; v < 64; v++) {
                SS1 = rotateLeft(rotateLeft(A, 12) + E + rotateLeft(T_HIGH, v), 7);
                SS2 = SS1 ^ rotateLeft(A, 12);

                TT1 = majority(A,B,C) + D + (SS2 & 0xFFFFFFFFL) + W1[v];

                TT2 = choose(E,F,G) + H + SS1 + W[v];

                D = C;
                C = rotateLeft(B, 9);
                B = A;
                A = TT1;
                H = G;
                G = rotateLeft(F , 19);
                F = E;
                E = p0(TT2) ;
            }
            // Only word 0 is masked here. The other words keep whatever high bits their XOR gives,
            // and the byte masks at output drop those bits.
            compState[0] = (A ^ compState[0]) & 0xFFFFFFFFL;
            compState[1] ^= B;
            compState[2] ^= C;
            compState[3] ^= D;
            compState[4] ^= E;
            compState[5] ^= F;
            compState[6] ^= G;
            compState[7] ^= H;

            // blockCount counts compressed blocks. padAndCompress uses it both to size the length
            // field and to choose savedState.
            blockCount += 1;
        }
        // The chaining value is stored after every call that compresses, so the next update() or
        // doFinal() can go on from it.
        for (int n = 0; n < 8; n++) {
            savedState[n] = compState[n];
        }
    }
    
	/**
	 * <p> Comments: End compress. </p>
	 * @param result
	 */
    public final void doFinal(byte[] result) {
        if (result == null || result.length < 32) {
        	result = new byte[32];
        }
        byte[] in = null;
        int len = 0;
        // The whole condition reduces to blockOffset != 0. When no tail is buffered, in stays null
        // with length 0, and padAndCompress hashes a block made only of padding.
        if ((blockCount == 0 && blockOffset != 0)
            || (blockOffset != 0)) {
            in = block;
            len = blockOffset;
        }
        // doFinal does not reset the state, so blockCount and savedState remain. Call reset()
        // before hashing another message.
        padAndCompress(in, len, result);
        return;
    }
    
}
