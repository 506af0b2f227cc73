package cn.telvotec.apdu.digest;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * <p> Comments: SM4 block cipher (GB/T 32907) without padding; the data must be a multiple of 16
 * bytes. The cipher itself is BouncyCastle's SM4Engine. </p>
 */
public final class Sm4Cipher {
	private byte[] key;

	public static Sm4Cipher getInstance() {
		return new Sm4Cipher();
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	/**
	 * <p> Comments: ECB encryption. </p>
	 */
	public byte[] encrypt(byte[] data) {
		SM4Engine engine = new SM4Engine();
		engine.init(true, new KeyParameter(key));
		return process(engine, data);
	}

	/**
	 * <p> Comments: CBC encryption; returns every cipher block, the last one being the CBC-MAC. </p>
	 */
	public byte[] encryptCbc(byte[] iv, byte[] data) {
		BlockCipher cbc = CBCBlockCipher.newInstance(new SM4Engine());
		cbc.init(true, new ParametersWithIV(new KeyParameter(key), iv));
		return process(cbc, data);
	}

	private static byte[] process(BlockCipher cipher, byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += 16) {
			cipher.processBlock(data, i, out, i);
		}
		return out;
	}
}
