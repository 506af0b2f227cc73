/*
 * Encrypts byte arrays with JCE ciphers through two static helpers. Each instance also carries a
 * handle and an algorithm, which reset() clears on construction. encryptTripleDes stores its key
 * objects in the static fields, and every call overwrites them.
 */
package cn.telvotec.apdu.digest;

import cn.telvotec.enums.Algorithm;

import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Command {
	private static KeySpec keySpec;
	private static SecretKeyFactory keyFactory;
	private static Cipher cipher;
	private static SecretKey secretKey;
	private static byte[] keyBytes;
	public long handle;
	public Algorithm algorithm;

	public Command() {
		reset();
	}

	/**
	 * Runs 3DES in ECB mode without padding, so the key must be at least 24 bytes and the data a
	 * multiple of 8 bytes; any failure is thrown to the caller.
	 */
	public static byte[] encryptTripleDes(byte[] data, byte[] key)
	   throws Exception {
		keyBytes = key;
		keySpec = new DESedeKeySpec(keyBytes);
		keyFactory = SecretKeyFactory.getInstance("DESede");
		cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		secretKey = keyFactory.generateSecret(keySpec);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		return cipher.doFinal(data);
	}

	/**
	 * Joins alg and type into the transformation, as "DES" plus "/ECB/NoPadding"; on any failure
	 * it prints the stack trace and returns null.
	 */
	public static byte[] encryptWith(byte[] key, byte[] data, String alg,
	   String type) {
		SecretKey deskey = null;
		try {
			deskey = new SecretKeySpec(key, alg);
			Cipher instance = Cipher.getInstance(alg + type);
			instance.init(Cipher.ENCRYPT_MODE, deskey);
			return instance.doFinal(data);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (NoSuchPaddingException e2) {
			e2.printStackTrace();
		} catch (Exception e3) {
			e3.printStackTrace();
		}
		return null;
	}

	public void reset() {
		handle = 0;
		algorithm = null;
	}
}
