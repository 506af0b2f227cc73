package com.cyletra.eid.sdk.apdu;

import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.apdu.CommandBuffer;
import cn.telvotec.enums.AlgorithmId;
import cn.telvotec.enums.CipherMode;
import cn.telvotec.enums.ExportMode;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.util.ArrayList;

/**
 * The card's command set as CardSession uses it: each method builds the APDUs of one operation
 * and sends them through cardReader. A method returns 0, a reader code, or the card's status word
 * ORed into 0xE0100000, and leaves that result in lastStatus.
 */
public abstract class CardChannel {
	protected long lastStatus = 0L;
	protected CardReader cardReader = null;
	/** PIN length range; isValidPinLength accepts both bounds. */
	protected long m_pinMin_len;
	protected long m_pinMax_len;
	/** Largest file offset, so P1 stays below 0x80. */
	protected long MAX_SHORT_VALUE;
	/** Largest key file id, two bytes. */
	protected long MAX_UNSIGNED_SHORT;
	protected long m_retry_num;
	/** Size of the Lc field in bytes. */
	protected int m_encode_len;
	protected long BUFFER_SIZE;
	/** Largest Le of one READ BINARY. */
	protected int MAX_CMD_DATA;
	protected FileIndex fileRegistry = new FileIndex();

	/** Selects the applications whatever the state of the card. */
	public abstract long ping();

	/** Selects file 0x4000, or the applications when it cannot be selected. */
	public abstract long prepare(boolean force);

	/** As prepare, but force selects the applications in any case. */
	public abstract long selectApp(boolean force);

	public abstract long selectFileById(int fileId);

	/** Selects the file and reads length bytes from offset; length 0 reads to the end. */
	public abstract long readFile(int fileId, int offset, int length, ArrayList<Byte> out);

	public abstract long getAbilityInfo(UaiInfo.ABILITY_INFO info);

	/** Reports the PIN length range into len. */
	public abstract long setPinLength(UaiInfo.PinMinMaxLen len);

	public abstract long verifyPin(String pin, UaiInfo.PinResult result);

	public abstract long changePin(String oldPin, String newPin, UaiInfo.PinResult result);

	public abstract long getRandom(int length, ArrayList<Byte> out);

	/** Asks the card (80 D8) for the key material of the session key keyIndex under alg. */
	public abstract long writeKey(int keyIndex, Constants.TEID_SYMMERTIC_ALG alg, ArrayList<Byte> out);

	public abstract long hash(Constants.TEID_HASH_ALG alg, int keyIndex, ArrayList<Byte> data, ByteResult result);

	/**
	 * Imports (or with TEID_ALG_0XFF destroys) a symmetric key, plain or wrapped under the
	 * asymmetric key wrapKeyIndex; result receives the card's key index.
	 */
	public abstract long keyOp(ArrayList<Byte> key, Constants.TEID_SYMMERTIC_ALG alg, int wrapKeyIndex,
			Constants.TEID_END_ORDER order, UaiInfo.IntResult result, AlgorithmId wrapAlg);

	public abstract long encrypt(int keyIndex, CipherMode mode, ArrayList<Byte> iv, Constants.TEID_SYMMERTIC_ALG alg,
			ArrayList<Byte> in, ArrayList<Byte> out);

	public abstract long decrypt(int keyIndex, CipherMode mode, ArrayList<Byte> iv, Constants.TEID_SYMMERTIC_ALG alg,
			ArrayList<Byte> in, ArrayList<Byte> out);

	/** Private-key operation (decrypt or sign) with the key in file keyIndex. */
	public abstract long asymmetricEncrypt(AlgorithmId alg, int keyIndex, ArrayList<Byte> in, ArrayList<Byte> out);

	/** Public-key operation (encrypt or verify) with the key in file keyIndex. */
	public abstract long asymmetricSign(AlgorithmId alg, int keyIndex, ArrayList<Byte> in, ArrayList<Byte> out);

	public abstract long exportKey(AlgorithmId alg, int keyIndex, Constants.TEID_PUBLIC_KEY key, int auth,
			AlgorithmId authAlg, ExportMode mode, Constants.TEID_HASH_ALG hashAlg, ArrayList<Byte> out);

	/** Sends one packet of a symmetric operation: 0 single, 1 first, 2 middle, 3 last. */
	public abstract long symmetricCryptOnce(boolean encrypt, int keyIndex, CipherMode mode, int stage,
			ArrayList<Byte> in, ArrayList<Byte> out, ArrayList<Byte> iv);

	public abstract long symmetricCryptChunked(boolean encrypt, Constants.TEID_SYMMERTIC_ALG alg, int keyIndex,
			CipherMode mode, ArrayList<Byte> iv, ArrayList<Byte> in, ArrayList<Byte> out);

	protected final boolean isValidOffset(int offset) {
		return offset <= MAX_SHORT_VALUE;
	}

	/** A key index is a two-byte file id; a larger one sets 0xE010000D (bad file id). */
	protected final boolean isValidKeyIndex(int keyIndex) {
		if (keyIndex > MAX_UNSIGNED_SHORT) {
			lastStatus = 0xE010000DL;
			return false;
		}
		return true;
	}

	/** A length outside the PIN range sets 0xE010001D (bad PIN length). */
	protected final boolean isValidPinLength(long length) {
		if (length < m_pinMin_len || length > m_pinMax_len) {
			lastStatus = 0xE010001DL;
			return false;
		}
		return true;
	}

	/** Session key indexes are 1 to 7 (the low three bits); 0 sets 0xE010001F (bad session index). */
	protected final boolean isValidSymmetricKeyIndex(int index) {
		if (index == 0) {
			lastStatus = 0xE010001FL;
			return false;
		}
		return true;
	}

	/**
	 * Selects the file and reads from offset to its end with one READ BINARY of Le 0. The data is
	 * appended to out.
	 */
	protected final long readFileToEnd(int fileId, int offset, ArrayList<Byte> out) {
		if (cardReader == null) {
			lastStatus = 0xE0130019L;
			return lastStatus;
		}
		if (!isValidOffset(offset)) {
			return 0xE010001EL;
		}
		long ret = selectFileById(fileId);
		if (ret != 0L) {
			return ret;
		}
		CommandBuffer cardCommand = new CommandBuffer(BUFFER_SIZE, CommandBuffer.CardType.EID_SMART_CARD);
		cardCommand.setCommandData((byte) 0, (byte) 0xB0, (byte) (offset >> 8 & 0xFF), (byte) offset, new byte[]{0});
		ByteResult recvBuf = new ByteResult();
		ByteResult statusBuf = new ByteResult();
		ret = cardReader.SendApdu(cardCommand.getBuffer(), recvBuf, statusBuf);
		if (ret != 0L) {
			lastStatus = ret;
			return lastStatus;
		}
		int status = ByteUtils.bytesToIntBig(statusBuf.arrData);
		if (status != 0x9000) {
			lastStatus = status | 0xE0100000L;
			return lastStatus;
		}
		if (recvBuf.arrData != null) {
			for (int i = 0; i < recvBuf.arrData.length; i++) {
				out.add(recvBuf.arrData[i]);
			}
		}
		return 0L;
	}
}
