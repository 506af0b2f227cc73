/*
 * Drives one smart card through a reader: it selects and reads files, checks and changes PINs,
 * fetches random bytes, hashes, and runs symmetric and asymmetric key operations, each as one or
 * more command APDUs. Each operation builds a CommandBuffer sized by bufferSize, sends it with
 * reader.SendApdu and returns a long code. A transport failure is returned unchanged, a card
 * status word other than 0x9000 is returned ORed with 0xE0100000, and 0 means success. Many
 * methods also write that code into the inherited status field, so it holds the outcome of the
 * last such call. Large inputs are split: readBinary reads in chunks after a select, hashData
 * sends 64-byte blocks through sendHashApdu, and cipherSymmetric sends key-sized chunks through
 * cipherSymmetricChunk.
 */
package com.cyletra.eid.sdk.apdu;

import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.apdu.CommandBuffer;

import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Card-specific CardChannel whose constructor fixes the limits that the command builders below
 * rely on.
 */
public final class SmartCardCommands extends CardChannel {

	/**
	 * bufferSize is passed to every CommandBuffer, and maxChunkSize caps each READ BINARY chunk.
	 * lengthFieldSize 1 makes every Lc built with intToByteList one byte long. getPinMinMaxLen
	 * reports the two PIN lengths set here.
	 */
	public SmartCardCommands() {
		pinMinLength = 4L;
		pinMaxLength = 12L;
		maxShortValue = 32767L;
		maxUnsignedShort = 0xFFFFL;
		defaultRetryCount = 5L;
		lengthFieldSize = 1;
		bufferSize = 4096L;
		maxChunkSize = 240;
		byte[] bs = {1, 2, 3, 4};
	}

	/**
	 * Sends one hash command with INS 0xC4 and P2 = hashAlg. p1 is the control code chosen in
	 * hashData (0x80 key and data, 0x40 key only, 0x00 data only) and p2 is the block position (0
	 * first, 2 middle, 3 last, 1 whole message); P1 on the wire is their OR. The length of data must
	 * fit in one byte, and hashData keeps it at 64 or less.
	 */
	private long sendHashApdu(byte p1, byte p2, byte hashAlg, int keyIndex, byte[] data, ByteResult byteResult) {
		// The OR merges control code and block position. For example, key plus data on the last
		// block gives 0x80 | 0x03 = 0x83. cmdDataLen starts at 4, the size of the key TLV alone.
		byte cmdP2 = (byte)(p1 | p2);
		ArrayList<Byte> dataBytes = new ArrayList<>();
		byte cmdDataLen = 4;
		// With a key, the key TLV (tag 0xC0, length 2, two-byte keyIndex) goes only into the last
		// or whole-message block, ahead of the data TLV (tag 0xC1).
		if (p1 == (byte)0x80) {
			if (p2 == 0x03 || p2 == 0x01) {
				dataBytes.add((byte)0xC0);
				dataBytes.add((byte) 2);
				dataBytes.addAll(ByteUtils.intToByteList(keyIndex, 2));
				dataBytes.add((byte)0xC1);
				dataBytes.add((byte)data.length);
				dataBytes.addAll(ByteUtils.toByteList(data));
				// Lc counts both TLV headers. A 64-byte last block gives 2 + 64 + 4 = 70.
				cmdDataLen = (byte)(2 + data.length + 4);
			} else {
				// First and middle blocks of a keyed hash drop the 0x80 bit. The card then sees
				// plain position codes, and only the data TLV is sent.
				cmdP2 = p2;
				dataBytes.add((byte)0xC1);
				dataBytes.add((byte)data.length);
				dataBytes.addAll(ByteUtils.toByteList(data));
				cmdDataLen = (byte)(2 + data.length);
			}
		} else if (p1 == 0x00) {
			dataBytes.add((byte)0xC1);
			dataBytes.add((byte)data.length);
			dataBytes.addAll(ByteUtils.toByteList(data));
			cmdDataLen = (byte)(2 + data.length);
		} else if (p1 == 0x40) {
			dataBytes.add((byte)0xC0);
			dataBytes.add((byte) 2);
			dataBytes.addAll(ByteUtils.intToByteList(keyIndex, 2));
			cmdDataLen = 4;
		} else {
			// An unknown control code leaves dataBytes empty and sends Lc 0.
			cmdDataLen = 0;
		}
		byte[] cmdData = {cmdDataLen};
		ByteResult responseData = new ByteResult();
		ByteResult statusData = new ByteResult();
		CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
		// Only the last or whole-message block is sent with a trailing 0x00 byte. First and middle
		// blocks go without it.
		if (p2 == 0x03 || p2 == 0x01) {
			commandBuffer.setCommandDataListWithTrailer((byte)0x80, (byte)0xC4, cmdP2, hashAlg, cmdData, dataBytes, (byte)0x00);
		} else {
			commandBuffer.setCommandDataList((byte)0x80, (byte)0xC4, cmdP2, hashAlg, cmdData, dataBytes);
		}
		long sendResult = reader.SendApdu(commandBuffer.getBuffer(), responseData, statusData);
		if (sendResult != 0L) {
			status = sendResult;
			return status;
		}
		// The status word is read big-endian from statusData. For example, 0x6A82 becomes the
		// return value 0xE0106A82.
		int sw = ByteUtils.bytesToIntBig(statusData.arrData);
		if (sw != 0x9000) {
			status = sw | 0xE0100000L;
			return status;
		}
		// Each successful block overwrites byteResult, so the caller sees the last block's answer.
		// A byteResult.arrData of another length is replaced by one sized to the response.
		if (responseData.arrData != null && responseData.arrData.length > 0) {
			if (byteResult.arrData == null || byteResult.arrData.length != responseData.arrData.length) {
				byteResult.arrData = new byte[responseData.arrData.length];
			}
			System.arraycopy(responseData.arrData, 0, byteResult.arrData, 0, responseData.arrData.length);
		}
		return 0L;
	}

	/**
	 * Sends SELECT (INS 0xA4). forwardEntry 0 selects by the two-byte id mfLen; 4 selects by the
	 * name bytes in selectData, whose size becomes Lc. Any other value returns 0xE0100005 without
	 * setting status.
	 */
	private long sendSelectApdu(byte forwardEntry, int mfLen, ArrayList<Byte> selectData) {
		ArrayList<Byte> selectList = new ArrayList<>();
		ArrayList<Byte> dataBytes;
		// Without a reader, nothing is sent.
		if (reader == null) {
			status = 0xE0130019L;
			return status;
		}
		// Lc defaults to 2 for the two-byte file id used when forwardEntry is 0.
		byte dataLength = 2;
		if (forwardEntry != 0) {
			if (forwardEntry != 4) {
				return 0xE0100005L;
			}
			dataLength = (byte)selectData.size();
			dataBytes = new ArrayList<>(selectData);
		} else {
			// The id is encoded as two bytes, for example 0x4000 for the file that getAbilityInfo
			// reads.
			dataBytes = ByteUtils.intToByteList(mfLen, 2);
		}
		selectList.add(dataLength);
		CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
		commandBuffer.setCommandLists((byte) 0x00, (byte) 0xA4, forwardEntry, (byte) 0x00, selectList, dataBytes);
		ByteResult responseData = new ByteResult();
		ByteResult statusData = new ByteResult();
		long sendResult = reader.SendApdu(commandBuffer.getBuffer(), responseData, statusData);
		if (sendResult != 0L) {
			status = sendResult;
			return status;
		}
		int sw = ByteUtils.bytesToIntBig(statusData.arrData);
		if (sw != 0x9000) {
			status = sw | 0xE0100000L;
			return status;
		}
		return 0L;
	}

	/**
	 * Full start-up: scanFiles(true) always tries to select every entry of fileIndex by name.
	 */
	@Override
	public final long initialize() {
		return scanFiles(true);
	}

	/**
	 * Selects by two-byte file id through sendSelectApdu with forwardEntry 0 and no name bytes.
	 * readBinary calls it before each read.
	 */
	@Override
	public final long selectFile(int mfLen) {
		byte forwardEntry = 0x00;
		ArrayList<Byte> empty = new ArrayList<>();
		return sendSelectApdu(forwardEntry, mfLen, empty);
	}

	@Override
	public final long readBinary(int mfLen, int offset, int readBytes, ArrayList<Byte> bufferStore) {
		if (reader == null) {
			status = 0xE0130019L;
			return status;
		}
		// A rejected offset returns 0xE010001E without sending anything and without setting
		// status.
		if (!checkOffset(offset)) {
			return 0xE010001EL;
		}
		// The file must be selected first, because READ BINARY reads from the current file.
		long selectResult = selectFile(mfLen);
		if (selectResult != 0L) {
			return selectResult;
		}
		if (readBytes == 0) {
			return readBinaryToEnd(mfLen, offset, bufferStore);
		}
		while (readBytes > 0) {
			// The offset goes into P1 (high byte) and P2 (low byte). For example, offset 0x0102
			// gives P1 0x01 and P2 0x02.
			byte p1 = (byte)(offset >> 8 & 0xFF);
			byte p2 = (byte)offset;
			byte readLen;
			// Chunks are at most maxChunkSize. A request for 260 bytes is sent as 240 and then 20.
			if (maxChunkSize < readBytes) {
				readLen = (byte)maxChunkSize;
			} else {
				readLen = (byte)readBytes;
			}
			byte[] data = {readLen};
			CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
			commandBuffer.setCommandData((byte)0x00, (byte)0xB0, p1, p2, data);
			ByteResult responseData = new ByteResult();
			ByteResult statusData = new ByteResult();
			long sendResult = reader.SendApdu(commandBuffer.getBuffer(), responseData, statusData);
			if (sendResult != 0L) {
				status = sendResult;
				return status;
			}
			int sw = ByteUtils.bytesToIntBig(statusData.arrData);
			if (sw != 0x9000) {
				status = sw | 0xE0100000L;
				return status;
			}
			if (responseData.arrData != null) {
				for (int i = 0; i < responseData.arrData.length; i++) {
					bufferStore.add(responseData.arrData[i]);
				}
				// The mask matters because 240 cast to byte is -16, and readLen & 0xFF restores
				// 240. Offset and remaining count advance by the requested length, not by the
				// length the card returned.
				offset += (readLen & 0xFF);
				readBytes -= (readLen & 0xFF);
			} else {
				// A successful status with no response data stops the loop with 0xE0100001.
				status = 0xE0100001L;
				return status;
			}
		}
		return 0L;
	}

	@Override
	public final long getSymmetricInfo(int keyIndex, Constants.TEID_SYMMERTIC_ALG algorithm, ArrayList<Byte> infoStore) {
		byte forwardEntry = 0x00;
		// status starts at 0xE0100001, so a failed index check below returns that value.
		status = 0xE0100001L;
		if (infoStore == null || algorithm == null) {
			status = 0xE0100005L;
			return status;
		}
		// infoStore is cleared so it holds only this call's reply.
		if (infoStore.size() > 0) {
			infoStore.clear();
		}
		// Only the low three bits of keyIndex are checked here.
		if (!checkSymmKeyIndex(keyIndex & 0x07)) {
			return status;
		}
		int algByte;
		int keySize;
		// algByte becomes P1. keySize sets the expected reply length: 8, 16 or 24 key bytes plus
		// 2.
		switch (algorithm) {
			case TEID_ALG_SM1:
			case TEID_ALG_SM1_16:
				algByte = 1;
				keySize = 16;
				break;
			case TEID_ALG_SSF33:
				algByte = 2;
				keySize = 16;
				break;
			case TEID_ALG_DES:
				algByte = 4;
				keySize = 8;
				break;
			case TEID_ALG_TDES:
				algByte = 5;
				keySize = 16;
				break;
			case TEID_ALG_TDES_192:
				algByte = 6;
				keySize = 24;
				break;
			case TEID_ALG_AES:
				algByte = 7;
				keySize = 16;
				break;
			default:
				status = 0xE0100007L;
				return status;
		}
		// P2 is (keyIndex - 1) kept to three bits, so keyIndex 1 gives P2 0 and keyIndex 8 gives
		// P2 7.
		byte p2 = (byte)((keyIndex - 1) & 0x07 | forwardEntry);
		ArrayList<Byte> cmdHex = new ArrayList<>();
		cmdHex.add((byte) 0x80);
		cmdHex.add((byte) 0xD8);
		cmdHex.add((byte) algByte);
		cmdHex.add(p2);
		// The fifth byte requests keySize + 2 bytes, for example 18 for a 16-byte key. The command
		// carries no data field.
		cmdHex.add((byte)(keySize + 2));
		CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
		commandBuffer.setBufferFromList(cmdHex);
		ByteResult responseData = new ByteResult();
		ByteResult statusData = new ByteResult();
		long sendResult = reader.SendApdu(commandBuffer.getBuffer(), responseData, statusData);
		if (sendResult != 0L) {
			status = sendResult;
			return status;
		}
		int sw = ByteUtils.bytesToIntBig(statusData.arrData);
		if (sw != 0x9000) {
			status = sw | 0xE0100000L;
			return status;
		}
		// The first two reply bytes are skipped and the rest are appended. The reply must
		// therefore have at least two bytes.
		byte[] resp = Arrays.copyOfRange(responseData.arrData, 2, responseData.arrData.length);
		for (int i = 0; i < resp.length; i++) {
			infoStore.add(resp[i]);
		}
		return 0L;
	}

	@Override
	public final long encryptSymmetric(int keyIndex, Constants.TEID_SYMMERTIC_MODE algorithm, ArrayList<Byte> ivBytes, Constants.TEID_SYMMERTIC_ALG symmAlgorithm, ArrayList<Byte> plainTextBytes, ArrayList<Byte> cipherTextBytes) {
		// Maps this signature's argument order onto cipherSymmetric: the mode and the algorithm
		// change places, and isEncrypt is true.
		return cipherSymmetric(true, symmAlgorithm, keyIndex, algorithm, ivBytes, plainTextBytes, cipherTextBytes);
	}

	@Override
	public final long getRandom(int byteLength, ArrayList<Byte> randomBytes) {
		if (reader == null) {
			status = 0xE0130019L;
			return status;
		}
		CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
		status = 0xE0100001L;
		// The last header byte, initially 8, is replaced by byteLength. Only its low eight bits
		// are kept, so 256 would become 0.
		byte[] cmdApdu = {0x00, (byte)0x84, 0x00, 0x00, 8};
		cmdApdu[4] = (byte) byteLength;
		ByteResult responseData = new ByteResult();
		ByteResult statusData = new ByteResult();
		commandBuffer.setBuffer(cmdApdu);
		status = reader.SendApdu(commandBuffer.getBuffer(), responseData, statusData);
		if (status != 0L) {
			return status;
		}
		int sw = ByteUtils.bytesToIntBig(statusData.arrData);
		if (sw != 0x9000) {
			status = sw | 0xE0100000L;
			return status;
		}
		// Random bytes are appended to randomBytes, not written over it.
		for (int i = 0; i < responseData.arrData.length; i++) {
			randomBytes.add(responseData.arrData[i]);
		}
		status = 0L;
		return status;
	}

	@Override
	public final long exportPublicKey(Constants.TEID_ASYMMERTIC_ALG algorithm, int keyIndex, Constants.TEID_PUBLIC_KEY publicKeyTEID, int keyIndexExtended, Constants.TEID_ASYMMERTIC_ALG signAlgorithm, Constants.TEID_EXPORT_PUBLICKEY_TYPE exportType, Constants.TEID_HASH_ALG hashAlgorithm, ArrayList<Byte> publicKeyBytes) {
		int keyLength;
		ArrayList<Byte> keyBytes = new ArrayList<>();
		if (reader == null) {
			status = 0xE0130019L;
			return status;
		}
		CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
		// status is preset so a rejected key index returns 0xE0100001.
		status = 0xE0100001L;
		if (!checkKeyIndex(keyIndex)) {
			return status;
		}
		// keyLength is the number of bytes read. For RSA the last 4 are the exponent and the rest
		// are the modulus, so RSA1024 uses 128 + 4 = 132. SM2 reads 66 bytes.
		switch (algorithm) {
			case TEID_ALG_RSA1024:
				keyLength = 132;
				break;
			case TEID_ALG_RSA1280:
				keyLength = 164;
				break;
			case TEID_ALG_RSA2048:
				keyLength = 260;
				break;
			case TEID_ALG_SM2:
				keyLength = 66;
				break;
			default:
				status = 0xE0100007L;
				return status;
		}
		// keyIndex is used as the file id, and the read starts at offset 2. On failure this
		// returns the status field, not readBinary's own result.
		if (readBinary(keyIndex, 2, keyLength, keyBytes) != 0L) {
			return status;
		}
		publicKeyTEID.ulAlg = algorithm;
		switch (algorithm) {
			case TEID_ALG_RSA1024:
			case TEID_ALG_RSA1280:
			case TEID_ALG_RSA2048:
				// For RSA2048, bytes 0–255 go into uchM and bytes 256–259 into uchE[0..3].
				for (int i = 0; i < keyLength - 4; i++) {
					publicKeyTEID.uchM[i] = keyBytes.get(i);
				}
				for (int i = keyLength - 4; i < keyLength; i++) {
					publicKeyTEID.uchE[i + 4 - keyLength] = keyBytes.get(i);
				}
				break;
			case TEID_ALG_SM2:
				for (int i = 0; i < keyLength; i++) {
					publicKeyTEID.S[i] = keyBytes.get(i);
				}
				break;
			default:
				status = 0xE0100007L;
				return status;
		}
		status = 0L;
		return status;
	}

	@Override
	public final long asymmetricSign(Constants.TEID_ASYMMERTIC_ALG algorithm, int keyIndex, ArrayList<Byte> hashBytes, ArrayList<Byte> signBytes) {
		if (reader == null) {
			status = 0xE0130019L;
			return status;
		}
		CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
		status = 0xE0100001L;
		if (!checkKeyIndex(keyIndex)) {
			return status;
		}
		// keyBytes becomes the command data: key TLV (0xC0, 2, keyIndex high, keyIndex low), then
		// tag 0xC1 with a BER length, then the hash bytes.
		ArrayList<Byte> keyBytes = new ArrayList<>();
		byte[] cmdApdu = {0, 0, 0, 0};
		Byte p2;
		switch (algorithm) {
			case TEID_ALG_RSA1024:
				// RSA1024 needs exactly 128 input bytes, written as length 0x81 0x80. p2 holds the
				// final length byte and is appended after the switch. The header's P2 (0, 1 or 2)
				// differs between the RSA sizes.
				if (hashBytes.size() == 128) {
					cmdApdu[0] = (byte) 0x80;
					cmdApdu[1] = (byte) 0x46;
					cmdApdu[2] = (byte) 0xC0;
					cmdApdu[3] = (byte) 0;
					keyBytes.add((byte) 0xC0);
					keyBytes.add((byte) 2);
					keyBytes.add((byte) ((keyIndex >> 8) & 0xFF));
					keyBytes.add((byte) (keyIndex & 0xFF));
					keyBytes.add((byte) 0xC1);
					keyBytes.add((byte) 0x81);
					p2 = (byte) 0x80;
				} else {
					status = 0xE0100006L;
					return status;
				}
				break;
			case TEID_ALG_RSA1280:
				if (hashBytes.size() ==  160) {
					cmdApdu[0] = (byte) 0x80;
					cmdApdu[1] = (byte) 0x46;
					cmdApdu[2] = (byte) 0xC0;
					cmdApdu[3] = (byte) 0x01;
					keyBytes.add((byte) 0xC0);
					keyBytes.add((byte) 2);
					keyBytes.add((byte) ((keyIndex >> 8) & 0xFF));
					keyBytes.add((byte) (keyIndex & 0xFF));
					keyBytes.add((byte) 0xC1);
					keyBytes.add((byte) 0x81);
					p2 = (byte) 0xA0;
				} else {
					status = 0xE0100006L;
					return status;
				}
				break;
			case TEID_ALG_RSA2048:
				// RSA2048 uses the two-byte length form 0x82 0x01 0x00 for 256 bytes. SM2 uses
				// 0x82 0x00 0x60 for 96 bytes and has its own INS 0x4C.
				if (hashBytes.size() == 256) {
					cmdApdu[0] = (byte) 0x80;
					cmdApdu[1] = (byte) 0x46;
					cmdApdu[2] = (byte) 0xC0;
					cmdApdu[3] = 2;
					keyBytes.add((byte) 0xC0);
					keyBytes.add((byte) 2);
					keyBytes.add((byte) ((keyIndex >> 8) & 0xFF));
					keyBytes.add((byte) (keyIndex & 0xFF));
					keyBytes.add((byte) 0xC1);
					keyBytes.add((byte) 0x82);
					keyBytes.add((byte) 1);
					p2 = (byte) 0x00;
				} else {
					status = 0xE0100006L;
					return status;
				}
				break;
			case TEID_ALG_SM2:
				if (hashBytes.size() == 96) {
					cmdApdu[0] = (byte) 0x80;
					cmdApdu[1] = (byte) 0x4C;
					cmdApdu[2] = (byte) 0x00;
					cmdApdu[3] = (byte) 0x00;
					keyBytes.add((byte) 0xC0);
					keyBytes.add((byte) 2);
					keyBytes.add((byte) ((keyIndex >> 8) & 0xFF));
					keyBytes.add((byte) (keyIndex & 0xFF));
					keyBytes.add((byte) 0xC1);
					keyBytes.add((byte) 0x82);
					keyBytes.add((byte) 0x00);
					p2 = (byte) 0x60;
				} else {
					status = 0xE0100006L;
					return status;
				}
				break;
			default:
				status = 0xE0100007L;
				return status;
		}
		keyBytes.add(p2);
		keyBytes.addAll(hashBytes);
		// Lc is the whole data size in lengthFieldSize bytes. For RSA1024 that is 7 header bytes
		// plus 128, which is 135. A trailing 0x00 follows the data.
		ArrayList<Byte> lengthBytes = ByteUtils.intToByteList(keyBytes.size(), lengthFieldSize);
		commandBuffer.setCommandFromHeaderWithTrailer(cmdApdu, lengthBytes, keyBytes, (byte) 0x00);
		ByteResult responseData = new ByteResult();
		ByteResult statusData = new ByteResult();
		status = reader.SendApdu(commandBuffer.getBuffer(), responseData, statusData);
		if (status != 0L) {
			return status;
		}
		int sw = ByteUtils.bytesToIntBig(statusData.arrData);
		if (sw != 0x9000) {
			status = sw | 0xE0100000L;
			return status;
		}
		// The signature is appended to signBytes. A successful reply without data leaves signBytes
		// unchanged.
		if (responseData.arrData != null) {
			for (int i = 0; i < responseData.arrData.length; i++) {
				signBytes.add(responseData.arrData[i]);
			}
		}
		status = 0L;
		return status;
	}

	@Override
	public final long hashData(Constants.TEID_HASH_ALG algorithm, int keyIndex, ArrayList<Byte> dataBytes, ByteResult hashResult) {
		ArrayList<Byte> dataList = dataBytes;
		if (hashResult == null) {
			return 0xE0100005L;
		}
		byte[] data = null;
		int dataLength = 0;
		if (dataList != null) {
			data = ByteUtils.toByteArray(dataList);
			dataLength = dataList.size();
		}
		byte ctlCode;
		// keyIndex 0 with no data is rejected before any command is sent. keyIndex 0 with data
		// hashes plain data, and a non-zero keyIndex without data sends only the key TLV.
		if (keyIndex != 0 && dataLength > 0) {
			ctlCode = (byte) 0x80;
		} else if (keyIndex != 0 && dataLength == 0) {
			ctlCode = (byte) 0x40;
		} else if (keyIndex == 0 && dataLength > 0) {
			ctlCode = (byte) 0x00;
		} else {
			return 0xE0100005L;
		}
		int algCode;
		// algCode goes into the command's P2 byte.
		switch (algorithm) {
			case TEID_ALG_SHA1:
				algCode = 1;
				break;
			case TEID_ALG_SHA256:
				algCode = 2;
				break;
			case TEID_ALG_SM3:
				algCode = 3;
				break;
			default:
				return 0xE0100007L;
		}
		if (ctlCode == (byte) 0x80 || ctlCode == (byte) 0x00) {
			if (dataList.size() == 0) {
				return 0xE0100005L;
			} else if (dataList.size() > 64) {
				// longer data is sent in blocks of 64 bytes: first block P1 = 0, middle blocks 2, last block 3
				int bytesLeft = dataList.size();
				int readBytes = 0;
				byte p1 = 1;
				while (bytesLeft > 0) {
					int block = 64;
					if (block < bytesLeft) {
						p1 = 2;
						readBytes = block;
					} else {
						readBytes = bytesLeft;
						p1 = 3;
					}
					// The first block is recognised by nothing having been sent yet. That test
					// overrides the 2 or 3 chosen above.
					if (bytesLeft == dataList.size()) {
						p1 = 0;
					}
					byte[] bs = new byte[readBytes];
					Arrays.fill(bs, (byte)0x00);
					System.arraycopy(data, dataList.size() - bytesLeft, bs, 0, readBytes);
					// hashResult is overwritten by each block, so it ends with the final block's
					// reply.
					long blockResult = sendHashApdu(ctlCode, p1, (byte)algCode, keyIndex, bs, hashResult);
					if (blockResult != 0L) {
						return blockResult;
					}
					bytesLeft -= readBytes;
				}
				return 0L;
			} else {
				data = ByteUtils.toByteArray(dataList);
			}
		}
		// Up to 64 bytes go as one whole-message block at position 1. In the key-only case data
		// may be null, because sendHashApdu does not read it for control code 0x40.
		return sendHashApdu(ctlCode, (byte)1, (byte)algCode, keyIndex, data, hashResult);
	}

	@Override
	public final long getAbilityInfo(UaiInfo.ABILITY_INFO abilityInfo) {
		ArrayList<Byte> abilityBytes = new ArrayList<>();
		// The ability record is the first 64 bytes of file 0x4000, read in one chunk.
		long readResult = readBinary(0x4000, 0, 64, abilityBytes);
		if (readResult != 0L) {
			return readResult;
		}
		byte[] abilityData = ByteUtils.toByteArray(abilityBytes);
		byte[] singleByteBuffer = new byte[1];
		Arrays.fill(singleByteBuffer, (byte)0);
		// Single-byte fields are cast to short, so bytes above 0x7F come out negative.
		System.arraycopy(abilityData, 0x10, singleByteBuffer, 0, 1);
		abilityInfo.shDllVer = (short)singleByteBuffer[0];
		byte[] chipVersionBytes = new byte[2];
		Arrays.fill(chipVersionBytes, (byte)0x00);
		System.arraycopy(abilityData, 0x13, chipVersionBytes, 0, 2);
		// The chip, Java and COS version fields have their two bytes reversed before bytesToShort.
		// The file-system version at bytes 24–25 is converted without reversing.
		abilityInfo.shChipVer = ByteUtils.bytesToShort(ByteUtils.toByteArray(ByteUtils.toReversedByteList(chipVersionBytes, 2)));
		byte[] javaVersionBytes = new byte[2];
		Arrays.fill(javaVersionBytes, (byte)0x00);
		System.arraycopy(abilityData, 21, javaVersionBytes, 0, 2);
		abilityInfo.shJavaVer = ByteUtils.bytesToShort(ByteUtils.toByteArray(ByteUtils.toReversedByteList(javaVersionBytes, 2)));
		byte[] dataBuffer1Byte = new byte[1];
		Arrays.fill(dataBuffer1Byte, (byte)0x00);
		System.arraycopy(abilityData, 23, dataBuffer1Byte, 0, 1);
		abilityInfo.shOfflineFlag = (short)dataBuffer1Byte[0];
		byte[] cosVersionBytes = new byte[2];
		Arrays.fill(cosVersionBytes, (byte)0x00);
		System.arraycopy(abilityData, 17, cosVersionBytes, 0, 2);
		byte[] abilityInfoSecondByteBuffer = ByteUtils.toByteArray(ByteUtils.toReversedByteList(cosVersionBytes, 2));
		abilityInfo.shCosVer = ByteUtils.bytesToShort(abilityInfoSecondByteBuffer);
		byte[] symmetricCountByteBuffer = new byte[2];
		Arrays.fill(symmetricCountByteBuffer, (byte)0x00);
		System.arraycopy(abilityData, 0, symmetricCountByteBuffer, 0, 2);
		// The symmetric, asymmetric and hash counts are big-endian two-byte values at offsets 0, 2
		// and 4.
		abilityInfo.symmetricItems = ByteUtils.bytesToIntBig(symmetricCountByteBuffer);
		byte[] asymmetricCountByteBuffer = new byte[2];
		Arrays.fill(asymmetricCountByteBuffer, (byte)0x00);
		System.arraycopy(abilityData, 2, asymmetricCountByteBuffer, 0, 2);
		abilityInfo.asymmetricItems = ByteUtils.bytesToIntBig(asymmetricCountByteBuffer);
		byte[] byteBufferTwoByte = new byte[2];
		Arrays.fill(byteBufferTwoByte, (byte)0x00);
		System.arraycopy(abilityData, 4, byteBufferTwoByte, 0, 2);
		abilityInfo.hashItems = ByteUtils.bytesToIntBig(byteBufferTwoByte);
		byte[] fileSystemVersionTwoByte = new byte[2];
		Arrays.fill(fileSystemVersionTwoByte, (byte)0x00);
		System.arraycopy(abilityData, 24, fileSystemVersionTwoByte, 0, 2);
		abilityInfo.shFileSystemVer = ByteUtils.bytesToShort(fileSystemVersionTwoByte);
		abilityInfo.shUserAsymAlgType = (short)abilityData[26];
		// Copies into arrays already held by abilityInfo, which need room for 2, 8 and 36 bytes.
		// Byte 27 is not read.
		System.arraycopy(abilityData, 6, abilityInfo.issuerOrg, 0, 2);
		System.arraycopy(abilityData, 8, abilityInfo.idCarrier, 0, 8);
		System.arraycopy(abilityData, 28, abilityInfo.reserved, 0, 36);
		return 0L;
	}

	@Override
	public final long getPinMinMaxLen(UaiInfo.PinMinMaxLen pinMinMaxLen) {
		// Reports the PIN lengths set in the constructor, 4 and 12, and sends nothing to the card.
		pinMinMaxLen.ulMin = pinMinLength;
		pinMinMaxLen.ulMax = pinMaxLength;
		status = 0L;
		return status;
	}

	@Override
	public final long verifyPin(String pinString, UaiInfo.PinResult pinResult) {
		byte cmdP2;
		if (reader == null) {
			status = 0xE0130019L;
			return status;
		}
		CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
		// status is preset so a length that fails checkLength returns 0xE0100001.
		status = 0xE0100001L;
		String verifyPinString = new String(pinString);
		// Lock flag and retry count are reset up front so they never keep values from an earlier
		// call.
		if (pinResult != null) {
			pinResult.bIsLock = false;
			pinResult.iRetryNum = 0;
		}
		if (!checkLength((long)pinString.length())) {
			return status;
		}
		// The PIN is sent as hex digits packed two per byte, padded with F when odd. "12345"
		// becomes "12345F", which is bytes 0x12 0x34 0x5F.
		if (verifyPinString.length() % 2 == 1) {
			verifyPinString = verifyPinString + "F";
		}
		byte[] pinBytes = ByteUtils.hexToBytes(verifyPinString);
		if (pinBytes.length == 0) {
			status = 0xE0100005L;
			return status;
		}
		// Lc is the packed PIN length, 3 in that example.
		byte[] data = {(byte)pinBytes.length};
		byte p2 = (byte)0x00;
		commandBuffer.setCommandDataAndLe((byte) 0x00, (byte) 0x20, (byte) 0x00, p2, data, pinBytes);
		ByteResult responseData = new ByteResult();
		ByteResult statusData = new ByteResult();
		status = reader.SendApdu(commandBuffer.getBuffer(), responseData, statusData);
		if (status != 0L) {
			return status;
		}
		int sw = ByteUtils.bytesToIntBig(statusData.arrData);
		if (sw != 0x9000) {
			// status word 0x6A86: the command is repeated with P2 = 0x81
			if ((sw & '\uffff') == 0x6A86) {
				cmdP2 = (byte)0x81;
				commandBuffer.setCommandDataAndLe((byte) 0x00, (byte) 0x20, (byte) 0x00, cmdP2, data, pinBytes);
				status = reader.SendApdu(commandBuffer.getBuffer(), responseData, statusData);
				if (status != 0L) {
					return status;
				}
				sw = ByteUtils.bytesToIntBig(statusData.arrData);
			}
			// 0x6983 and 0x6984 mark the PIN locked. 0x63Cx puts the retry count x into iRetryNum,
			// so 0x63C2 gives 2, and 0x63C0 also marks it locked.
			int maskedSw = sw & 0xFFFF;
			if (maskedSw != 0x9000) {
				if (pinResult != null) {
					if (maskedSw == 0x6983 || maskedSw == 0x6984) {
						pinResult.bIsLock = true;
					} else if ((sw & 0xFFF0) == 0x63C0) {
						pinResult.iRetryNum = (sw & 0xF);
						if (pinResult.iRetryNum == 0) {
							pinResult.bIsLock = true;
						}
					}
				}
				status = sw | 0xE0100000L;
				return status;
			}
		}
		status = 0L;
		return status;
	}

	@Override
	public final long changePin(String oldPinString, String newPinString, UaiInfo.PinResult pinResult) {
		if (reader == null) {
			status = 0xE0130019L;
			return status;
		}
		CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
		status = 0xE0100001L;
		// Both PINs must pass checkLength before anything is sent.
		if (!checkLength((long)oldPinString.length())) {
			return status;
		}
		if (!checkLength((long)newPinString.length())) {
			return status;
		}
		if (pinResult != null) {
			pinResult.bIsLock = false;
			pinResult.iRetryNum = 0;
		}
		String oldPinHexString = new String(oldPinString);
		String newPinHexString = new String(newPinString);
		if (oldPinHexString.length() % 2 == 1) {
			oldPinHexString = oldPinHexString + "F";
		}
		if (newPinHexString.length() % 2 == 1) {
			newPinHexString = newPinHexString + "F";
		}
		byte[] oldPinBytes = ByteUtils.hexToBytes(oldPinHexString);
		byte[] newPinBytes = ByteUtils.hexToBytes(newPinHexString);
		if (oldPinBytes.length == 0 || newPinBytes.length == 0) {
			status = 0xE0100005L;
			return status;
		}
		// The data is the old PIN, a 0xFF separator, then the new PIN. Old "1234" (2 bytes) and
		// new "123456" (3 bytes) give Lc 2 + 1 + 3 = 6.
		byte[] data = {(byte)(oldPinBytes.length + 1 + newPinBytes.length)};
		ArrayList<Byte> oldPinHexArray = ByteUtils.toByteList(oldPinBytes);
		oldPinHexArray.add((byte) 0xff);
		oldPinHexArray.addAll(ByteUtils.toByteList(newPinBytes));
		commandBuffer.setCommandDataList((byte) 0x80, (byte) 0x5E, (byte) 0x01, (byte) 0x00, data, oldPinHexArray);
		ByteResult responseData = new ByteResult();
		ByteResult statusData = new ByteResult();
		status = reader.SendApdu(commandBuffer.getBuffer(), responseData, statusData);
		if (status != 0L) {
			return status;
		}
		int sw = ByteUtils.bytesToIntBig(statusData.arrData);
		if (sw != 0x9000) {
			// status word 0x6A86: the command is repeated with P2 = 0x81
			if ((sw & '\uffff') == 0x6A86) {
				byte p2 = (byte)0x81;
				commandBuffer.setCommandDataList((byte) 0x80, (byte) 0x5E, (byte) 0x01, p2, data, oldPinHexArray);
				status = reader.SendApdu(commandBuffer.getBuffer(), responseData, statusData);
				if (status != 0L) {
					return status;
				}
				sw = ByteUtils.bytesToIntBig(statusData.arrData);
			}
			// Lock and retry decoding is the same as in verifyPin: 0x6983 and 0x6984 lock, and
			// 0x63Cx gives x retries.
			int maskedSw = sw & 0xFFFF;
			if (maskedSw != 0x9000) {
				if (pinResult != null) {
					if (maskedSw == 0x6983 || maskedSw == 0x6984) {
						pinResult.bIsLock = true;
					} else if ((sw & 0xFFF0) == 0x63C0) {
						pinResult.iRetryNum = sw & 0x0F;
						if (pinResult.iRetryNum == 0) {
							pinResult.bIsLock = true;
						}
					}
				}
				status = sw | 0xE0100000L;
				return status;
			}
			status = 0L;
			return status;
		}
		status = 0L;
		return status;
	}

	@Override
	public final long symmetricCrypt(ArrayList<Byte> input, Constants.TEID_SYMMERTIC_ALG algorithm, int keyIndex, Constants.TEID_END_ORDER endOrder, UaiInfo.IntResult intResult, Constants.TEID_ASYMMERTIC_ALG asymmAlgorithm) {
		int numPlainTextBytes;
		int symmAlgCode = 0;
		if (reader == null) {
			status = 0xE0130019L;
			return status;
		}
		CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
		status = 0xE0100001L;
		boolean p2TrailerBit = false;
		ArrayList<Byte> commandData = new ArrayList<>();
		// A non-zero keyIndex selects the keyed form, marked by P2 bit 0x80 and a key TLV. Only
		// then is keyIndex checked.
		if (keyIndex == 0) {
			p2TrailerBit = false;
		} else {
			p2TrailerBit = true;
		}
		if (p2TrailerBit && !checkKeyIndex(keyIndex)) {
			return status;
		}
		// The code becomes P1. numPlainTextBytes is the exact input size required on the keyless
		// path, and 0 for TEID_ALG_0XFF.
		switch (algorithm) {
			case TEID_ALG_SM1:
			case TEID_ALG_SM1_16:
				symmAlgCode = 1;
				numPlainTextBytes = 16;
				break;
			case TEID_ALG_SSF33:
				symmAlgCode = 2;
				numPlainTextBytes = 16;
				break;
			case TEID_ALG_DES:
				symmAlgCode = 4;
				numPlainTextBytes = 8;
				break;
			case TEID_ALG_TDES:
				symmAlgCode = 5;
				numPlainTextBytes = 16;
				break;
			case TEID_ALG_TDES_192:
				symmAlgCode = 6;
				numPlainTextBytes = 24;
				break;
			case TEID_ALG_AES:
				symmAlgCode = 7;
				numPlainTextBytes = 16;
				break;
			case TEID_ALG_0XFF:
				symmAlgCode = 255;
				numPlainTextBytes = 0;
				break;
			default:
				status = 0xE0100007L;
				return status;
		}
		byte p2 = p2TrailerBit ? (byte)0x80 : (byte)0x00;
		if (p2TrailerBit) {
			// the key algorithm is selected by its ordinal
			switch (asymmAlgorithm.ordinal()) {
				case 1:
					break;
				case 3:
					p2 = (byte)(p2 | 0x60);
					break;
				case 4:
					p2 = (byte)(p2 | 0x20);
					break;
				default:
					status = 0xE0100007L;
					return status;
			}
		}
		if (endOrder == null) {
			status = 0xE0100005L;
			return status;
		}
		// Big-endian order sets P2 bit 0x10. A null endOrder returns 0xE0100005.
		switch (endOrder) {
			case TEID_BIG_ORDER:
				p2 = (byte)(p2 | 0x10);
				break;
			case TEID_SMALL_ORDER:
				break;
			default:
				status = 0xE0100005L;
				return status;
		}
		// For TEID_ALG_0XFF the low three bits of intResult.iResult are read as input into P2.
		// Otherwise bit 0x01 is set. Keyed, ordinal 3, big order and AES give 0x80 | 0x60 | 0x10 |
		// 0x01 = 0xF1.
		if (algorithm == Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
			p2 = (byte) (p2 | (intResult.iResult & 0x7));
		} else {
			p2 = (byte)(p2 | 0x01);
		}
		byte p1 = (byte)symmAlgCode;
		byte dataLength;
		// Keyed data is a key TLV with tag 0xC2 and the two-byte keyIndex, then tag 0xC1 with a
		// BER length and the input. The length is fixed at 0x81 0x80 for ordinal 1, fixed at 0x82
		// 0x01 0x00 for ordinal 3, and taken from input.size() for ordinal 4.
		if (p2TrailerBit) {
			switch (asymmAlgorithm.ordinal()) {
				case 1:
					dataLength = (byte)0x87;
					commandData.add((byte) 0xC2);
					commandData.add((byte) 2);
					commandData.add((byte) ((keyIndex >> 8) & 0xFF));
					commandData.add((byte) (keyIndex & 0xFF));
					commandData.add((byte) 0xC1);
					commandData.add((byte) 0x81);
					commandData.add((byte) 0x80);
					commandData.addAll(input);
					break;
				case 3:
					commandData.add((byte) 0xC2);
					commandData.add((byte) 2);
					commandData.add((byte) ((keyIndex >> 8) & 0xFF));
					commandData.add((byte) (keyIndex & 0xFF));
					commandData.add((byte) 0xC1);
					commandData.add((byte) 0x82);
					commandData.add((byte) 0x01);
					commandData.add((byte) 0x00);
					commandData.addAll(input);
					dataLength = (byte)0x08;
					break;
				case 4:
					dataLength = (byte)(numPlainTextBytes + 104);
					commandData.add((byte) 0xC2);
					commandData.add((byte) 2);
					commandData.add((byte) ((keyIndex >> 8) & 0xFF));
					commandData.add((byte) (keyIndex & 0xFF));
					commandData.add((byte) 0xC1);
					commandData.add((byte) 0x82);
					commandData.add((byte) ((input.size() >> 8) & 0xFF));
					commandData.add((byte) input.size());
					commandData.addAll(input);
					break;
				default:
					status = 0xE0100007L;
					return status;
			}
		} else {
			// The keyless path requires input of exactly numPlainTextBytes, for example 8 for DES.
			// For TEID_ALG_0XFF the input must be empty, and no data is sent.
			if (numPlainTextBytes != input.size()) {
				status = 0xE0100006L;
				return status;
			}
			if (algorithm == Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
				dataLength = 0;
			} else {
				commandData.add((byte) 0xC1);
				commandData.add((byte)numPlainTextBytes);
				// Lc covers the 0xC1 tag, the length byte and the input, for example 16 + 2 = 18
				// for AES.
				dataLength = (byte)(numPlainTextBytes + 2);
				commandData.addAll(input);
			}
		}
		commandBuffer.setCommandListsWithTrailer((byte) 0x80, (byte) 0x4A, p1, p2, ByteUtils.intToByteList(dataLength, lengthFieldSize), commandData, (byte) 0);
		ByteResult responseData = new ByteResult();
		ByteResult statusData = new ByteResult();
		status = reader.SendApdu(commandBuffer.getBuffer(), responseData, statusData);
		if (status != 0L) {
			return status;
		}
		int sw = ByteUtils.bytesToIntBig(statusData.arrData);
		if (sw != 0x9000) {
			// Only TEID_ALG_0XFF is retried after a bad status word. The retry is the bare header
			// with a single 0x00 byte.
			if (algorithm.equals(Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF)) {
				CommandBuffer retryBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
				byte[] data = {(byte)0x00};
				retryBuffer.setCommandData((byte) 0x80, (byte) 0x4A, p1, p2, data);
				status = reader.SendApdu(retryBuffer.getBuffer(), responseData, statusData);
				if (status != 0L) {
					return status;
				}
				sw = ByteUtils.bytesToIntBig(statusData.arrData);
			}
			if (sw != 0x9000) {
				status = sw | 0xE0100000L;
				return status;
			}
		}
		// For other algorithms the reply is read as a little-endian int and increased by one, so
		// bytes 0x10 0x00 0x00 0x00 give 17. A reply that bytesToIntLittle rejects returns
		// 0xE010001F. TEID_ALG_0XFF always leaves 0.
		intResult.iResult = 0;
		if (algorithm != Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
			if (responseData.arrData != null) {
				try {
					intResult.iResult = ByteUtils.bytesToIntLittle(responseData.arrData);
				} catch (IllegalArgumentException e) {
					status = 0xE010001FL;
					return status;
				}
			}
			intResult.iResult++;
		}
		status = 0L;
		return status;
	}

	@Override
	public final long initializeCard(boolean flag) {
		// scanFiles(false) skips all name selection when file 0x4000 is already selectable.
		return scanFiles(false);
	}

	@Override
	public final long cipherSymmetricChunk(boolean isEncrypt, int keyIndex, Constants.TEID_SYMMERTIC_MODE symmAlgorithm, int chunkIndex, ArrayList<Byte> plainTextBytes, ArrayList<Byte> cipherTextBytes, ArrayList<Byte> ivBytes) {
		if (reader == null) {
			status = 0xE0130019L;
			return status;
		}
		CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
		status = 0xE0100001L;
		// Chunk 0 (single) and chunk 1 (first) keep the direction bit, 0x00 to encrypt or 0x80 to
		// decrypt, and add 0x40. For chunks 2 and 3, P2 is 0x00 whatever isEncrypt is.
		byte p2 = isEncrypt ? (byte)0x00 : (byte)0x80;
		switch (chunkIndex) {
			case 0:
			case 1:
				p2 = (byte)(p2 | 0x40);
				break;
			case 2:
			case 3:
				p2 = (byte)0x00;
				break;
			default:
				status = 0xE0100005L;
				return status;
		}
		// CBC adds 0x01 on chunks 0 and 1, so a CBC decrypt of chunk 1 gets P2 0xC1. ECB discards
		// any IV.
		switch (symmAlgorithm) {
			case TEID_MODE_CBC:
				if ((chunkIndex == 0) || (chunkIndex == 1)) {
					p2 = (byte)(p2 | 0x01);
				}
				break;
			case TEID_MODE_ECB:
				ivBytes = null;
				break;
			default:
				status = 0xE0100005L;
				return status;
		}
		byte p1;
		ArrayList<Byte> data = new ArrayList<>();
		// Only chunks 0 and 1 carry the prefix 0x00 0x00, the two-byte keyIndex and the IV. Later
		// chunks send only their data.
		switch (chunkIndex) {
			case 0:
			case 1:
				data.add((byte) 0x00);
				data.add((byte) 0x00);
				data.add((byte) ((keyIndex >> 8) & 0xFF));
				data.add((byte) (keyIndex & 0xFF));
				if (ivBytes != null) {
					data.addAll(ivBytes);
				}
				break;
			case 2:
			case 3:
				break;
			default:
				status = 0xE0100005L;
				return status;
		}
		data.addAll(plainTextBytes);
		// P1 is the chunk index, 0 to 3. Lc is the full data size in lengthFieldSize bytes.
		p1 = (byte)chunkIndex;
		commandBuffer.setCommandListsWithTrailer((byte) 0x80, (byte) 0xFA, p1, p2, ByteUtils.intToByteList(data.size(), lengthFieldSize), data, (byte) 0x00);
		ByteResult responseData = new ByteResult();
		ByteResult statusData = new ByteResult();
		status = reader.SendApdu(commandBuffer.getBuffer(), responseData, statusData);
		if (status != 0L) {
			return status;
		}
		int sw = ByteUtils.bytesToIntBig(statusData.arrData);
		if (sw != 0x9000) {
			// unless the card answered 0x6985, the command is repeated without the trailing byte
			if (sw != 0x6985) {
				commandBuffer.setCommandLists((byte) 0x80, (byte) 0xFA, p1, p2, ByteUtils.intToByteList(data.size(), lengthFieldSize), data);
				status = reader.SendApdu(commandBuffer.getBuffer(), responseData, statusData);
				if (status != 0L) {
					return status;
				}
				sw = ByteUtils.bytesToIntBig(statusData.arrData);
			}
			if (sw != 0x9000) {
				status = sw | 0xE0100000L;
				return status;
			}
		}
		// Output is appended to cipherTextBytes, so the caller's list gathers every chunk's
		// result.
		for (int i = 0; i < responseData.arrData.length; i++) {
			cipherTextBytes.add(responseData.arrData[i]);
		}
		status = 0L;
		return status;
	}

	@Override
	public final long cipherSymmetric(boolean isEncrypt, Constants.TEID_SYMMERTIC_ALG algorithm, int keyIndex, Constants.TEID_SYMMERTIC_MODE symmAlgorithm, ArrayList<Byte> ivBytes, ArrayList<Byte> plainTextBytes, ArrayList<Byte> cipherTextBytes) {
		int keySize;
		boolean isNoNeedIv;
		ArrayList<Byte> outBuffer = new ArrayList<>();
		status = 0xE0100001L;
		// keySize here is the chunk size used for splitting: 16 for SM1_16 and SSF33, 8 for the
		// DES family. Every other algorithm, SM1 and AES included, returns 0xE0100007.
		switch (algorithm) {
			case TEID_ALG_SM1_16:
			case TEID_ALG_SSF33:
				keySize = 16;
				break;
			case TEID_ALG_DES:
			case TEID_ALG_TDES:
			case TEID_ALG_TDES_192:
				keySize = 8;
				break;
			default:
				status = 0xE0100007L;
				return status;
		}
		switch (symmAlgorithm) {
			case TEID_MODE_CBC:
			case TEID_MODE_ECB:
				// A null or empty IV becomes null, so the first chunk then carries no IV bytes.
				if ((ivBytes == null)) {
					isNoNeedIv = true;
				} else {
					if (ivBytes.size() <= 0) {
						isNoNeedIv = true;
					} else {
						isNoNeedIv = false;
					}
				}
				if (isNoNeedIv) {
					ivBytes = null;
				}
				// The card receives keyIndex minus one, so index 3 is sent as 2.
				keyIndex = keyIndex - 1;
				break;
			default:
				status = 0xE0100005L;
				return status;
		}
		int dataLength = plainTextBytes.size();
		// Input no longer than one chunk goes as a single chunk 0, whose output goes straight into
		// cipherTextBytes.
		if (dataLength <= keySize) {
			status = cipherSymmetricChunk(isEncrypt, keyIndex, symmAlgorithm, 0, plainTextBytes, cipherTextBytes, ivBytes);
			return status;
		}
		// 40 bytes with keySize 16 are sent as bytes 0–15 (chunk 1), 16–31 (chunk 2) and 32–39
		// (chunk 3). Only chunk 1 gets the IV.
		ArrayList<Byte> subArrayList = new ArrayList<>();
		for (int i = 0; i < keySize; i++) {
			subArrayList.add(plainTextBytes.get(i));
		}
		status = cipherSymmetricChunk(isEncrypt, keyIndex, symmAlgorithm, 1, subArrayList, outBuffer, ivBytes);
		if (status != 0L) {
			return status;
		}
		// Each chunk's output is moved to cipherTextBytes, and outBuffer is cleared so the next
		// chunk's bytes are not appended twice.
		cipherTextBytes.addAll(outBuffer);
		outBuffer.clear();
		dataLength -= keySize;
		int chunkIndex = 1;
		// The loop stops while more than one chunk's worth remains unsent, so the last piece, up
		// to keySize bytes, always goes as chunk 3.
		while (dataLength > keySize) {
			subArrayList.clear();
			for (int i = chunkIndex * keySize; i < chunkIndex * keySize + keySize; i++) {
				subArrayList.add(plainTextBytes.get(i));
			}
			status = cipherSymmetricChunk(isEncrypt, keyIndex, symmAlgorithm, 2, subArrayList, outBuffer, null);
			if (status != 0L) {
				return status;
			}
			cipherTextBytes.addAll(outBuffer);
			outBuffer.clear();
			dataLength -= keySize;
			chunkIndex++;
		}
		subArrayList.clear();
		for (int i = chunkIndex * keySize; i < chunkIndex * keySize + dataLength; i++) {
			subArrayList.add(plainTextBytes.get(i));
		}
		status = cipherSymmetricChunk(isEncrypt, keyIndex, symmAlgorithm, 3, subArrayList, outBuffer, null);
		if (status != 0L) {
			return status;
		}
		cipherTextBytes.addAll(outBuffer);
		status = 0L;
		return status;
	}

	@Override
	public final long decryptSymmetric(int keyIndex, Constants.TEID_SYMMERTIC_MODE algorithm, ArrayList<Byte> ivBytes, Constants.TEID_SYMMERTIC_ALG symmAlgorithm, ArrayList<Byte> cipherTextBytes, ArrayList<Byte> plainTextBytes) {
		// Same reordering as encryptSymmetric, with isEncrypt false. The ciphertext is the input
		// and the plaintext list receives the output.
		return cipherSymmetric(false, symmAlgorithm, keyIndex, algorithm, ivBytes, cipherTextBytes, plainTextBytes);
	}

	@Override
	public final long asymmetricEncrypt(Constants.TEID_ASYMMERTIC_ALG algorithm, int keyIndex, ArrayList<Byte> plainTextBytes, ArrayList<Byte> cipherTextBytes) {
		if (reader == null) {
			status = 0xE0130019L;
			return status;
		}
		CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
		status = 0xE0100001L;
		if (!checkKeyIndex(keyIndex)) {
			return status;
		}
		// The layout matches asymmetricSign, except the key tag is 0xC2, the RSA INS is 0x48 with
		// P1 0x40, and SM2 uses INS 0x4E with exactly 32 input bytes (length 0x82 0x00 0x20).
		ArrayList<Byte> fmtData = new ArrayList<>();
		byte[] cmdApdu = {0x00, 0x00, 0x00, 0x00};
		byte p2;
		switch (algorithm) {
			case TEID_ALG_RSA1024:
				if (plainTextBytes.size() == 128) {
					cmdApdu[0] = (byte) 0x80;
					cmdApdu[1] = (byte) 0x48;
					cmdApdu[2] = (byte) 0x40;
					cmdApdu[3] = (byte) 0x00;
					fmtData.add((byte) 0xC2);
					fmtData.add((byte) 2);
					fmtData.add((byte) ((keyIndex >> 8) & 0xFF));
					fmtData.add((byte) (keyIndex & 0xFF));
					fmtData.add((byte) 0xC1);
					fmtData.add((byte) 0x81);
					p2 = (byte) 0x80;
				} else {
					status = 0xE0100006L;
					return status;
				}
				break;
			case TEID_ALG_RSA1280:
				if (plainTextBytes.size() ==  160) {
					cmdApdu[0] = (byte) 0x80;
					cmdApdu[1] = (byte) 0x48;
					cmdApdu[2] = (byte) 0x40;
					cmdApdu[3] = (byte) 0x01;
					fmtData.add((byte) 0xC2);
					fmtData.add((byte) 2);
					fmtData.add((byte) ((keyIndex >> 8) & 0xFF));
					fmtData.add((byte) (keyIndex & 0xFF));
					fmtData.add((byte) 0xC1);
					fmtData.add((byte) 0x81);
					p2 = (byte) 0xA0;
				} else {
					status = 0xE0100006L;
					return status;
				}
				break;
			case TEID_ALG_RSA2048:
				if (plainTextBytes.size() == 256) {
					cmdApdu[0] = (byte) 0x80;
					cmdApdu[1] = (byte) 0x48;
					cmdApdu[2] = (byte) 0x40;
					cmdApdu[3] = (byte) 0x02;
					fmtData.add((byte) 0xC2);
					fmtData.add((byte) 2);
					fmtData.add((byte) ((keyIndex >> 8) & 0xFF));
					fmtData.add((byte) (keyIndex & 0xFF));
					fmtData.add((byte) 0xC1);
					fmtData.add((byte) 0x82);
					fmtData.add((byte) 0x01);
					p2 = (byte) 0x00;
				} else {
					status = 0xE0100006L;
					return status;
				}
				break;
			case TEID_ALG_SM2:
				if (plainTextBytes.size() ==  32) {
					cmdApdu[0] = (byte) 0x80;
					cmdApdu[1] = (byte) 0x4E;
					cmdApdu[2] = (byte) 0x00;
					cmdApdu[3] = (byte) 0x00;
					fmtData.add((byte) 0xC2);
					fmtData.add((byte) 2);
					fmtData.add((byte) ((keyIndex >> 8) & 0xFF));
					fmtData.add((byte) (keyIndex & 0xFF));
					fmtData.add((byte) 0xC1);
					fmtData.add((byte) 0x82);
					fmtData.add((byte) 0x00);
					p2 = (byte) 0x20;
				} else {
					status = 0xE0100006L;
					return status;
				}
				break;
			default:
				status = 0xE0100007L;
				return status;
		}
		// p2 is the final length byte. RSA1024 gives 6 + 1 + 128 = 135 data bytes, sent with a
		// trailing 0x00.
		fmtData.add(p2);
		fmtData.addAll(plainTextBytes);
		commandBuffer.setCommandFromHeaderWithTrailer(cmdApdu, ByteUtils.intToByteList(fmtData.size(), lengthFieldSize), fmtData, (byte) 0x00);
		ByteResult responseData = new ByteResult();
		ByteResult statusData = new ByteResult();
		status = reader.SendApdu(commandBuffer.getBuffer(), responseData, statusData);
		if (status != 0L) {
			return status;
		}
		int sw = ByteUtils.bytesToIntBig(statusData.arrData);
		if (sw != 0x9000) {
			status = sw | 0xE0100000L;
			return status;
		}
		// The ciphertext is appended to cipherTextBytes.
		for (int i = 0; i < responseData.arrData.length; i++) {
			cipherTextBytes.add(responseData.arrData[i]);
		}
		status = 0L;
		return status;
	}

	@Override
	public final long scanFiles(boolean initFlag) {
		ArrayList<FileIndex.Entry> targetList = fileIndex.entries;
		// without initFlag nothing is selected when file 0x4000 can be selected
		boolean skipTargetFiles = !initFlag && selectFile(0x4000) == 0L;
		if (!skipTargetFiles) {
			long selectResult = 0L;
			boolean initFlagSequence = true;
			// First pass: select every entry by name (forwardEntry 4), stopping at the first
			// failure.
			for (int i = 0; i < targetList.size(); i++) {
				selectResult = sendSelectApdu((byte) 0x04, 0x00, targetList.get(i).data);
				if (selectResult != 0L) {
					initFlagSequence = false;
					break;
				}
			}
			if (!initFlagSequence) {
				initFlagSequence = false;
				// After a failure, a second pass selects only entries with non-empty name bytes
				// and returns the first failure. If no entry has name bytes, the first pass's
				// failure code is returned.
				for (int i = 0; i < targetList.size(); i++) {
					if (targetList.get(i).data != null && targetList.get(i).data.size() != 0) {
						selectResult = sendSelectApdu((byte) 4, 0, targetList.get(i).data);
						if (selectResult != 0L) {
							return selectResult;
						} else {
							initFlagSequence = true;
						}
					}
				}
				if (!initFlagSequence) {
					return selectResult;
				}
			}
		}
		return 0L;
	}

}
