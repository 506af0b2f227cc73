package cn.telvotec.apdu.digest;

/**
 * <p> Comments: Turns the SM2 identity block (ENTL || ID || a || b || xG || yG || xA || yA) into
 * its 32-byte SM3 digest, the Z value that precedes the message in an SM2 signature. </p>
 */
public final class CodecUtil {
	public static byte[] encode(byte[] data) {
		Sm3Digest digest = new Sm3Digest();
		digest.reset();
		digest.update(data);
		byte[] z = new byte[32];
		digest.doFinal(z);
		return z;
	}
}
