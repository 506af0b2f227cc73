package cn.telvotec.apdu.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p> Comments: Sha1 Digest. </p>
 * 
 */
public final class Sha1Digest {
	/**
	 * Null until init() succeeds. Before that, update() does nothing and digest() returns null.
	 */
	private MessageDigest messageDigest = null;

	/**
	 * Constructor.
	 */
	public Sha1Digest() {
		this.messageDigest = null;
	}
	
	/**
	 *<p> Comments: Feed data into the digest if it is initialized. </p>
	 * @param data
	 */
	public final void update(byte[] data) {
		if (this.messageDigest != null) {
			this.messageDigest.update(data);
		}
	}

	/**
	 *<p> Comments: Create the digest; false if the algorithm is unavailable. </p>
	 * @return
	 */
	public final boolean init() {
		try {
			if (this.messageDigest == null) {
				// A repeat call keeps the existing instance and any data already fed.
				this.messageDigest = MessageDigest.getInstance("SHA-1");
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}

	/**
	 *<p> Comments: Finish the digest; null if it is not initialized. </p>
	 * @return
	 */
	public final byte[] digest() {
		if (messageDigest != null) {
			// MessageDigest.digest() resets the digest, so the next update starts a new hash.
			return this.messageDigest.digest();
		} else {
			return null;
		}
	}
}
