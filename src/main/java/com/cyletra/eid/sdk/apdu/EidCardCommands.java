/*
 * Implements the card's commands as ISO 7816 APDUs. Most methods check their arguments, build a
 * command with CommandBuffer, send it through cardReader.SendApdu and turn the reply into a code.
 * A transport error from SendApdu is returned unchanged, a card status word other than 0x9000 is
 * returned OR'd into 0xE0100000, and 0 means success; most paths also store that code in the
 * inherited lastStatus, which callers such as symmetricCryptChunked and exportKey return after a
 * failed inner call. Multi-command operations are layered: readFile selects a file and then reads
 * it in pieces, symmetricCryptChunked drives symmetricCryptOnce through numbered steps, hash
 * drives sendChunk, and selectApp runs SELECT by name over the registered file list. Several
 * commands are resent in a second form when the card refuses the first, such as with or without a
 * trailing Le byte, or with P2 0x81 for the PIN commands.
 */
package com.cyletra.eid.sdk.apdu;

import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.apdu.CommandBuffer;
import cn.telvotec.enums.AlgorithmId;
import cn.telvotec.enums.CipherMode;
import cn.telvotec.enums.ExportMode;

import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Uses inherited state throughout: cardReader (null makes many commands fail with 0xE0130019),
 * lastStatus, the limit fields set in the constructor, fileRegistry and the isValid* checks. A few
 * argument checks, in selectFile, readFile and hash, return their code without storing it in
 * lastStatus.
 */
public final class EidCardCommands extends CardChannel {

	/**
	 * Sets the limits the checks below rely on: PIN length 4 to 12 characters, a one-byte Lc
	 * encoding (m_encode_len), a 4096-byte command buffer and at most 240 bytes requested per read
	 * command in readFile.
	 */
	public EidCardCommands(){
		m_pinMin_len = 4L;
		m_pinMax_len = 12L;
		MAX_SHORT_VALUE = 32767L;
		MAX_UNSIGNED_SHORT = 65535L;
		m_retry_num = 5L;
		m_encode_len = 1;
		BUFFER_SIZE = 4096L;
		MAX_CMD_DATA = 240;
		byte[] challenge = new byte[]{0x01,0x02,0x03,0x04};
	}

    /**
     * Sends one hash command (CLA 0x80, INS 0xC4, P2 = alg) and copies its response into
     * outResponse. flags picks the body. 0x80 with step 1 or 3 sends a C0 key-index TLV, then a C1
     * data TLV. 0x80 with any other step sends only the C1 TLV and drops the 0x80 bit from P1.
     * 0x00 sends the C1 TLV, 0x40 sends only the key-index TLV, and other flags send no body.
     * Example: flags 0x80, step 1, keyIndex 5 and 20 bytes give P1 0x81, Lc 26 and the body C0 02,
     * the index, C1 14 and the data.
     */
    private long sendChunk(byte flags, byte step, byte alg, int keyIndex, byte[] chunkData, ByteResult outResponse) {
        byte p1 = (byte)(flags | step);
        ArrayList<Byte> data = new ArrayList<Byte>();
        // The default of 4 is the size of the key-index TLV, which is the whole body for flags
        // 0x40.
        int lc = 4;
        if(flags == -128) {
            if(step != 3 && step != 1) {
                lc = chunkData.length + 2;
                data.add(Byte.valueOf((byte)-63));
                data.add(Byte.valueOf((byte)chunkData.length));
                data.addAll(ByteUtils.toByteList(chunkData));
                // Continuation steps carry no key index, so P1 is the bare step number.
                p1 = step;
            } else {
                lc = chunkData.length + 2 + 4;
                data.add(Byte.valueOf((byte)-64));
                data.add(Byte.valueOf((byte)2));
                data.addAll(ByteUtils.intToByteList(keyIndex, 2));
                data.add(Byte.valueOf((byte)-63));
                data.add(Byte.valueOf((byte)chunkData.length));
                data.addAll(ByteUtils.toByteList(chunkData));
            }
        } else if(flags == 0) {
            lc = chunkData.length + 2;
            data.add(Byte.valueOf((byte)-63));
            data.add(Byte.valueOf((byte)chunkData.length));
            data.addAll(ByteUtils.toByteList(chunkData));
        } else if(flags == 64) {
            data.add(Byte.valueOf((byte)-64));
            data.add(Byte.valueOf((byte)2));
            data.addAll(ByteUtils.intToByteList(keyIndex, 2));
        } else {
            lc = 0;
        }
        // Lc is sent as one byte; hash passes at most 64 data bytes per call, so the largest body
        // here is 64 + 6 = 70 bytes.
        byte[] lcBytes = new byte[]{(byte)lc};
        ByteResult recvBuf = new ByteResult();
        ByteResult statusBuf = new ByteResult();
        CommandBuffer cardCommand = new CommandBuffer(this.BUFFER_SIZE, CommandBuffer.CardType.EID_SMART_CARD);
        // Only steps 1 and 3 (single-shot and final) append a trailing Le of 0 to ask for response
        // data.
        if(step != 3 && step != 1) {
            cardCommand.setCommandDataList((byte)-128, (byte)-60, p1, alg, lcBytes, data);
        } else {
            cardCommand.setCommandDataListWithTrailer((byte)-128, (byte)-60, p1, alg, lcBytes, data, (byte)0);
        }

        long ret = this.cardReader.SendApdu(cardCommand.getBuffer(), recvBuf, statusBuf);
        if(ret == 0L) {
            int status = ByteUtils.bytesToIntBig(statusBuf.arrData);
            if(status != '\u9000') {
                // Status 0x6700 (wrong length) makes the same command go again without the
                // trailing Le byte, and the new status replaces the first.
                if(status == '\u6700') {
                    cardCommand = new CommandBuffer(this.BUFFER_SIZE, CommandBuffer.CardType.EID_SMART_CARD);
                    cardCommand.setCommandDataList((byte)-128, (byte)-60, p1, alg, lcBytes, data);
                    ret = this.cardReader.SendApdu(cardCommand.getBuffer(), recvBuf, statusBuf);
                    if(ret != 0L) {
                        this.lastStatus = ret;
                        return this.lastStatus;
                    }

                    status = ByteUtils.bytesToIntBig(statusBuf.arrData);
                }

                if(status != '\u9000') {
                    // Card status words are reported as 0xE0100000 OR'd with the status, so 0x6A82
                    // becomes 0xE0106A82.
                    this.lastStatus = status | 0xE0100000L;
                    return this.lastStatus;
                }
            }

            // An empty response leaves outResponse untouched. An outResponse array of another
            // length is replaced by one sized to the response. Each chunk's response
            // overwrites the previous one.
            if(recvBuf.arrData != null && recvBuf.arrData.length > 0) {
                if(outResponse.arrData == null || outResponse.arrData.length != recvBuf.arrData.length) {
                    outResponse.arrData = new byte[recvBuf.arrData.length];
                }

                System.arraycopy(recvBuf.arrData, 0, outResponse.arrData, 0, recvBuf.arrData.length);
            }

            return 0L;
        } else {
            this.lastStatus = ret;
            return this.lastStatus;
        }
    }

	/**
	 * Sends SELECT (CLA 0, INS 0xA4) with P1 = flags and P2 = 0. flags 0 selects by a two-byte
	 * file id, and flags 4 selects by name using the bytes in selectData, as selectApp does. Any
	 * other flags returns 0xE0100005.
	 */
	private long selectFile(byte flags, int fileId, ArrayList<Byte> selectData) {
		ArrayList<Byte> commandList = new ArrayList<Byte>();
		if(cardReader == null) {
			lastStatus = 0xE0130019L;
			return lastStatus;
		} else {
			byte commandType = 0;
			// This P1 variable holds the Lc, not the SELECT P1: 2 for a file id, or
			// selectData.size() cast to a byte.
			byte P1 = 2;
			ArrayList<Byte> P2;
			switch(flags) {
				case 0:
					P2 = ByteUtils.intToByteList(fileId, 2);
					break;
				case 4:
					P1 = (byte)selectData.size();
					P2 = new ArrayList<Byte>(selectData);
					break;
				default:
					return 0xE0100005L;
			}

			commandList.add(Byte.valueOf(P1));
			CommandBuffer cardCommand = new CommandBuffer(this.BUFFER_SIZE, CommandBuffer.CardType.EID_SMART_CARD);
			cardCommand.setCommandLists((byte)0, (byte)-92, flags, commandType, commandList, P2);
			ByteResult recvBuf = new ByteResult();
			ByteResult swBuf = new ByteResult();
			long ret = cardReader.SendApdu(cardCommand.getBuffer(), recvBuf, swBuf);
			if(ret != 0L) {
				lastStatus = ret;
				return lastStatus;
			} else {
				int status = ByteUtils.bytesToIntBig(swBuf.arrData);
				if(status != '\u9000') {
					lastStatus = status | 0xE0100000L;
					return lastStatus;
				} else {
					return 0L;
				}
			}
		}
	}

	@Override
	public final long selectFileById(int fileId) {
		// For flags 0 the empty list is never read; only the two id bytes are sent.
		return this.selectFile((byte)0, fileId, new ArrayList<Byte>());
	}

	@Override
	public final long readFile(int fileId, int offset, int length, ArrayList<Byte> outBuffer) {
		if(this.cardReader == null) {
			this.lastStatus = 0xE0130019L;
			return this.lastStatus;
		}else if(!this.isValidOffset(offset)) {
			return 0xE010001EL;
		}else {
			long ret = this.selectFileById(fileId);
			if(ret != 0L) {
				return ret;
			}

			if(length == 0) {
				return this.readFileToEnd(fileId, offset, outBuffer);
			}

			ByteResult recvBuf;
			while(length > 0) {
				// P1 and P2 carry the current offset big-endian, so offset 480 gives P1 0x01 and
				// P2 0xE0.
				byte P1 = (byte)(offset >> 8 & 255);
				byte P2 = (byte)offset;
				byte Le;
				// Example: length 500 from offset 0 sends three reads of 240, 240 and 20 bytes at
				// offsets 0, 240 and 480.
				if(this.MAX_CMD_DATA < length) {
					Le = (byte)this.MAX_CMD_DATA;
				} else {
					Le = (byte)length;
				}

				byte[] getLen = new byte[]{Le};
				CommandBuffer cardCommand = new CommandBuffer(this.BUFFER_SIZE, CommandBuffer.CardType.EID_SMART_CARD);
				cardCommand.setCommandData((byte)0, (byte)-80, P1, P2, getLen);
				recvBuf = new ByteResult();
				ByteResult statusBuf = new ByteResult();
				ret = this.cardReader.SendApdu(cardCommand.getBuffer(), recvBuf, statusBuf);
				if(ret != 0L) {
					this.lastStatus = ret;
					return this.lastStatus;
				}

				int status = ByteUtils.bytesToIntBig(statusBuf.arrData);
				if(status != '\u9000') {
					this.lastStatus = status | 0xE0100000L;
					return this.lastStatus;
				}

				if(recvBuf.arrData != null) {
					for(int i = 0; i < recvBuf.arrData.length; ++i) {
						outBuffer.add(Byte.valueOf(recvBuf.arrData[i]));
					}

					// Le was cast to a signed byte (240 becomes -16), so it is masked back to
					// 0..255. The offset and the remaining length move by the requested count, not
					// by the number of bytes the card returned.
					int getLen1 = Le & 255;
					offset += getLen1;
					length -= getLen1;
				} else {
					// A missing response body ends the read with 0xE0100001; bytes from earlier
					// pieces stay in outBuffer.
					this.lastStatus = 0xE0100001L;
					return this.lastStatus;
				}
			}

			return 0L;
		}
	}

    @Override
    public final long ping() {
        return this.selectApp(true);
    }

    @Override
    public final long writeKey(int keyIndex, Constants.TEID_SYMMERTIC_ALG algType, ArrayList<Byte> encryptedKey) {
        // This is the code returned when the key index check below fails.
        this.lastStatus = 0xE0100001L;
        if(encryptedKey == null || algType == null) {
            this.lastStatus = 0xE0100005L;
        }

        if(encryptedKey.size() > 0) {
            encryptedKey.clear();
        }

        if(!this.isValidSymmetricKeyIndex(keyIndex & 7)) {
            return this.lastStatus;
        } else {
            int alg;
            // The key length in bytes: 16 for most algorithms, 8 for DES and 24 for three-key
            // triple DES.
            int size = 16;
            switch(algType) {
                case TEID_ALG_SM1:
                case TEID_ALG_SM1_16:
                    alg = 1;
                    break;
                case TEID_ALG_SSF33:
                    alg = 2;
                    break;
                case TEID_ALG_DES:
                    alg = 4;
                    size = 8;
                    break;
                case TEID_ALG_TDES:
                    alg = 5;
                    break;
                case TEID_ALG_TDES_192:
                    alg = 6;
                    size = 24;
                    break;
                case TEID_ALG_AES:
                    alg = 7;
                    break;
                default:
                    this.lastStatus = 0xE0100007L;
                    return this.lastStatus;
            }

            // P2 is the zero-based slot in the low three bits: keyIndex 1 gives 0, and keyIndex 3
            // gives 2.
            byte P2 = (byte)((keyIndex - 1 & 7) << 0 | 0);
            ArrayList<Byte> commandList = new ArrayList<Byte>();
            commandList.add(Byte.valueOf((byte)-128));
            commandList.add(Byte.valueOf((byte)-40));
            commandList.add(Byte.valueOf((byte)alg));
            commandList.add(Byte.valueOf(P2));
            // The fifth byte is an expected length: the key length plus the two leading response
            // bytes that get skipped, so 10 for DES and 26 for TDES_192.
            commandList.add(Byte.valueOf((byte)(size + 2)));
            CommandBuffer cardCommand = new CommandBuffer(this.BUFFER_SIZE, CommandBuffer.CardType.EID_SMART_CARD);
            cardCommand.setBufferFromList(commandList);
            ByteResult recvBuf = new ByteResult();
            ByteResult statusBuf = new ByteResult();
            long result = this.cardReader.SendApdu(cardCommand.getBuffer(), recvBuf, statusBuf);
            if(result != 0L) {
                this.lastStatus = result;
                return this.lastStatus;
            } else {
                int status = ByteUtils.bytesToIntBig(statusBuf.arrData);
                if(status != '\u9000') {
                    this.lastStatus = status | 0xE0100000L;
                    return this.lastStatus;
                } else {
                    // the first two response bytes are skipped
                    byte[] enCipher = Arrays.copyOfRange(recvBuf.arrData, 2, recvBuf.arrData.length);

                    for(int i = 0; i < enCipher.length; ++i) {
                        encryptedKey.add(Byte.valueOf(enCipher[i]));
                    }

                    return 0L;
                }
            }
        }
    }

	@Override
	public final long encrypt(int keyIndex, CipherMode modeType, ArrayList<Byte> ivBytes, Constants.TEID_SYMMERTIC_ALG algType, ArrayList<Byte> sourceData, ArrayList<Byte> encryptedData) {
		return symmetricCryptChunked(true,algType,keyIndex, modeType, ivBytes, sourceData, encryptedData);
	}

	@Override
	public final long getRandom(int byteCount, ArrayList<Byte> randomBytes) {
		if(cardReader == null) {
			lastStatus = 0xE0130019L;
			return lastStatus;
		}
		CommandBuffer cardCommand = new CommandBuffer(BUFFER_SIZE, CommandBuffer.CardType.EID_SMART_CARD);
		lastStatus =  0xE0100001L;
		byte[] getRndCmd = {0,(byte)-124,0,0,8};
		// Le is byteCount cast to one byte, so 8 asks for 8 bytes and 256 wraps to 0.
		getRndCmd[4] = (byte)byteCount;
		byte[] recvBuf;
		ByteResult recvResult = new ByteResult();
		ByteResult statusBuf = new ByteResult();
		cardCommand.setBuffer(getRndCmd);
		long result = cardReader.SendApdu(cardCommand.getBuffer(), recvResult, statusBuf);
		if(result != 0)
		{
			lastStatus = result;
			return lastStatus;
		}
		recvBuf = recvResult.arrData;
		int status = ByteUtils.bytesToIntBig(statusBuf.arrData);
		if(status != 0x9000)
		{
			lastStatus = status | 0xE0100000L;
			return lastStatus;
		}
		for(int i=0;i< recvBuf.length;i++)
		{
			randomBytes.add(recvBuf[i]);
		}
		lastStatus = 0;
		return lastStatus;
	}

	@Override
	public final long exportKey(AlgorithmId ulPublicKeyFlag, int keyIndex, Constants.TEID_PUBLIC_KEY publicKey, int ulPublicKeyLen, AlgorithmId algFlag, ExportMode exportType, Constants.TEID_HASH_ALG hashAlg, ArrayList<Byte> encryptedKey) {
		ArrayList<Byte> publicKeyEcnData = new ArrayList<Byte>();

		if(cardReader == null) {
			lastStatus = 0xE0130019L;
			return lastStatus;
		}
		new CommandBuffer(BUFFER_SIZE, CommandBuffer.CardType.EID_SMART_CARD);
		lastStatus = 0xE0100001L;
		if (!isValidKeyIndex(keyIndex))
			return lastStatus;
		int keyLen;
		switch(ulPublicKeyFlag)
		{
			case TEID_ALG_RSA1024:
				// 1024/8 + 4 + 32 = 164, which equals 1280/8 + 4.
				keyLen = (1024 / 8) + 4;
				break;
			case TEID_ALG_RSA1280:
				keyLen = (1024 / 8) + 4+32;
				break;
			case TEID_ALG_RSA2048:
				keyLen = (2048 / 8) + 4;
				break;
			case TEID_ALG_SM2:
				keyLen = 66;
				break;
			default:
				lastStatus = 0xE0100007L;
				return lastStatus;
		}
		// read the public key from offset 2 of the key file
		if(readFile(keyIndex, 2, keyLen, publicKeyEcnData) != 0)
			return lastStatus;
		// For RSA2048 the 260 bytes exceed MAX_CMD_DATA, so readFile fetched them in two reads of
		// 240 and 20 bytes.
		publicKey.ulAlg=ulPublicKeyFlag;
		switch(ulPublicKeyFlag)
		{
			case TEID_ALG_RSA1024:
			case TEID_ALG_RSA1280:
			case TEID_ALG_RSA2048:
				// Example for RSA1024 (keyLen 132): bytes 0..127 fill uchM[0..127] and bytes
				// 128..131 fill uchE[0..3].
				for(int i=0;i<keyLen-4;i++)
				{
					publicKey.uchM[i] = publicKeyEcnData.get(i);
				}
				for(int i=keyLen-4;i<keyLen;i++)
				{
					publicKey.uchE[i + 4 - keyLen] = publicKeyEcnData.get(i);
				}
				break;
			case TEID_ALG_SM2:
				for(int i=0;i<keyLen;i++)
				{
					publicKey.S[i] = publicKeyEcnData.get(i);
				}
				break;
			default:
				lastStatus = 0xE0100007L;
				return lastStatus;
		}

		lastStatus = 0;
		return lastStatus;
	}

	@Override
	public final long getAbilityInfo(UaiInfo.ABILITY_INFO info){

		ArrayList<Byte> outData = new ArrayList<>();
		long ret = readFile(0x4000,0,0x40,outData);
		if( ret != 0L ) {
			return ret;
		}

        // The fixed-offset copies below need all 64 bytes; a shorter read makes System.arraycopy
        // throw ArrayIndexOutOfBoundsException.
        byte[] recvBuf = ByteUtils.toByteArray(outData);

		byte[] data = new byte[1];
		Arrays.fill(data, (byte) 0);
		System.arraycopy(recvBuf, 0x10, data, 0, 1);
		// One-byte fields are widened with sign extension, so a stored 0x80 reads as -128.
		info.shDllVer = (short) data[0];

		data = new byte[2];
		Arrays.fill(data, (byte) 0);
		System.arraycopy(recvBuf, 0x13, data, 0, 2);
		info.shChipVer = ByteUtils.bytesToShort(ByteUtils.hexToBytes(ByteUtils.toHexWithLength(data, 2)));

		data = new byte[2];
		Arrays.fill(data, (byte) 0);
		System.arraycopy(recvBuf, 0x15, data, 0, 2);
		info.shJavaVer = ByteUtils.bytesToShort(ByteUtils.hexToBytes(ByteUtils.toHexWithLength(data, 2)));

		data = new byte[1];
		Arrays.fill(data, (byte) 0);
		System.arraycopy(recvBuf, 0x17, data, 0, 1);
		info.shOfflineFlag = (short)data[0];

		data = new byte[2];
		Arrays.fill(data, (byte) 0);
		System.arraycopy(recvBuf, 0x11, data, 0, 2);
		info.shCosVer = ByteUtils.bytesToShort(ByteUtils.hexToBytes(ByteUtils.toHexWithLength(data, 2)));

		data = new byte[2];
		Arrays.fill(data, (byte) 0);
		System.arraycopy(recvBuf, 0x00, data, 0, 2);
		info.symmetricItems = ByteUtils.bytesToIntBig(data);

		data = new byte[2];
		Arrays.fill(data, (byte) 0);
		System.arraycopy(recvBuf, 0x02, data, 0, 2);
		info.asymmetricItems = ByteUtils.bytesToIntBig(data);

		data = new byte[2];
		Arrays.fill(data, (byte) 0);
		System.arraycopy(recvBuf, 0x04, data, 0, 2);
		info.hashItems = ByteUtils.bytesToIntBig(data);

		data = new byte[2];
		Arrays.fill(data, (byte) 0);
		System.arraycopy(recvBuf, 0x18, data, 0, 2);
		// shFileSystemVer is converted directly with bytesToShort, without the hex round trip used
		// for the other two-byte versions.
		info.shFileSystemVer = ByteUtils.bytesToShort(data);

		info.shUserAsymAlgType = (short) recvBuf[0x1a];

		// issuerOrg, idCarrier and reserved must already be allocated with at least 2, 8 and 36
		// bytes.
		System.arraycopy(recvBuf, 0x06, info.issuerOrg, 0, 2);
		System.arraycopy(recvBuf, 0x08, info.idCarrier, 0, 8);
		// 0x1C + 0x24 = 0x40, so reserved takes the rest of the 64-byte read.
		System.arraycopy(recvBuf, 0x1c, info.reserved, 0, 0x24);


		return 0;
	}

	@Override
	public final long setPinLength(UaiInfo.PinMinMaxLen pinLength)
	{
		pinLength.ulMin = m_pinMin_len;
		pinLength.ulMax = m_pinMax_len;
		lastStatus = 0;
		return lastStatus;
	}

	@Override
	public final long verifyPin(String pin, UaiInfo.PinResult pinResult){
		long ret;
		ByteResult recvResult;
		ByteResult statusBuf;
		if (cardReader == null ) {
			lastStatus = 0xE0130019L;
			return lastStatus;
		}

		CommandBuffer cardCommand = new CommandBuffer(BUFFER_SIZE, CommandBuffer.CardType.EID_SMART_CARD);
		lastStatus = 0xE0100001L;
		String strPin = new String(pin);
		if (pinResult != null) {
			pinResult.bIsLock = false;
			pinResult.iRetryNum = 0;
		}

		if (!isValidPinLength((long) pin.length())) {
			return lastStatus;
		}
		// Odd-length PINs are padded with F: "12345" becomes "12345F", i.e. bytes 12 34 5F.
		if(strPin.length()%2==1)
			strPin += "F";
		byte[] hexPin = ByteUtils.hexToBytes(strPin);
		if (hexPin.length == 0) {
			lastStatus = 0xE0100005L;
			return lastStatus;
		}

		byte[] Lc={(byte)hexPin.length};
		cardCommand.setCommandDataAndLe((byte)0, (byte)32, (byte)0, (byte)0, Lc, hexPin);
		recvResult = new ByteResult();
		statusBuf = new ByteResult();
		ret = cardReader.SendApdu(cardCommand.getBuffer(), recvResult, statusBuf);
		if(0 != ret)
		{
			lastStatus = ret;
			return lastStatus;
		}
		int status = ByteUtils.bytesToIntBig(statusBuf.arrData);
		if( status != 0x9000)
		{
			// Only 0x6A86 triggers the second attempt; its status replaces the first before the
			// checks below.
			if ((status&0xFFFF)==0x6A86){
				cardCommand.setCommandDataAndLe((byte)0,(byte)32, (byte)0, (byte)(0x81&0xFF), Lc,hexPin);
				ret = cardReader.SendApdu(cardCommand.getBuffer(), recvResult, statusBuf);
				if (ret != 0L) {
					lastStatus = ret;
					return lastStatus;
				} else {
					status = ByteUtils.bytesToIntBig(statusBuf.arrData);
				}
			}
			int maskedStatus = status & 0xFFFF;
			if(maskedStatus != 0x9000)
			{
				if(pinResult != null) {
					if (maskedStatus == 0x6983 || maskedStatus == 0x6984) {
						pinResult.bIsLock = true;
					}
					else if((status & 0xFFF0) == 0x63C0) {
						pinResult.iRetryNum = status &0x0F;
						if (pinResult.iRetryNum == 0)
							pinResult.bIsLock = true;
					}
				}
				lastStatus = status | 0xE0100000L;
				return lastStatus;
			}
		}
		lastStatus = 0;
		return lastStatus;
	}

	@Override
	public final long changePin(String oldPin, String newPin, UaiInfo.PinResult pinResult){
		final byte[]     INS_CHANGE_PIN  = new byte[]{(byte)0x80,(byte)0x5E,1,0};
		ByteResult recvResult;
		ByteResult statusBuf;
		int status;
		long ret;
		if (cardReader == null ) {
			lastStatus = 0xE0130019L;
			return lastStatus;
		}
		CommandBuffer cardCommand = new CommandBuffer(BUFFER_SIZE, CommandBuffer.CardType.EID_SMART_CARD);
		lastStatus = 0xE0100001L;
		if (!isValidPinLength((long) oldPin.length())|| !isValidPinLength((long) newPin.length())){
			return lastStatus;
		}
		if(pinResult != null) {
			pinResult.bIsLock = false;
			pinResult.iRetryNum = 0;
		}

		String strOldPin = new String(oldPin);
		String strNewPin = new String(newPin);
		if(strOldPin.length()%2==1)
			strOldPin += "F";
		if(strNewPin.length()%2==1)
			strNewPin += "F";

		byte[] hexOldPin = ByteUtils.hexToBytes(strOldPin);
		byte[] hexNewPin = ByteUtils.hexToBytes(strNewPin);
		if(hexOldPin.length == 0 || hexNewPin.length == 0){
			lastStatus = 0xE0100005L;
			return lastStatus;
		}

		// Example: old "1234" (2 bytes) and new "12345" (12 34 5F, 3 bytes) give Lc 2 + 1 + 3 = 6.
		byte[] Lc={(byte)(hexOldPin.length+1+hexNewPin.length)};
		ArrayList<Byte> data= ByteUtils.toByteList(hexOldPin);
		data.add(Byte.valueOf((byte)-1));
		data.addAll(ByteUtils.toByteList(hexNewPin));

		cardCommand.setCommandDataList(INS_CHANGE_PIN[0],
										INS_CHANGE_PIN[1],
										INS_CHANGE_PIN[2],
										INS_CHANGE_PIN[3], Lc, data);
		recvResult = new ByteResult();
		statusBuf = new ByteResult();
		ret = cardReader.SendApdu(cardCommand.getBuffer(), recvResult, statusBuf);
		if(0 != ret)
		{
			lastStatus = ret;
			return lastStatus;
		}
		status = ByteUtils.bytesToIntBig(statusBuf.arrData);
		if( status != 0x9000)
		{
			if ((status&0xFFFF)==0x6A86){
				// The retry keeps the same body and changes only P2, to 0x81.
				cardCommand.setCommandDataList(INS_CHANGE_PIN[0],INS_CHANGE_PIN[1],INS_CHANGE_PIN[2],(byte)(0x81&0xFF), Lc,data);
				ret = cardReader.SendApdu(cardCommand.getBuffer(), recvResult, statusBuf);
				if (ret != 0L) {
					lastStatus = ret;
					return lastStatus;
				} else {
					status = ByteUtils.bytesToIntBig(statusBuf.arrData);

				}
			}
			int maskedStatus = status & 0xFFFF;
			if(maskedStatus != 0x9000)
			{
				if (pinResult != null) {
					if (maskedStatus == 0x6983 || maskedStatus == 0x6984) {
						pinResult.bIsLock = true;
					}
					else if((status & 0xFFF0) == 0x63C0) {
						pinResult.iRetryNum = status &0x0F;
						if (pinResult.iRetryNum == 0)
							pinResult.bIsLock = true;
					}
				}
				lastStatus = status | 0xE0100000L;
				return lastStatus;
			}
		}
		lastStatus = 0;
		return lastStatus;

	}

	@Override
	public final long keyOp(ArrayList<Byte> data,
								 Constants.TEID_SYMMERTIC_ALG btSymmAlg ,
								 int ulKeyIndex,
								 Constants.TEID_END_ORDER btEndianess ,
								 UaiInfo.IntResult macResult,
								 AlgorithmId keyAlg)
	{
		ByteResult recvResult;
		ByteResult statusBuf;
		long ret;
		int status;
		if (cardReader == null ) {
			lastStatus = 0xE0130019L;
			return lastStatus;
		}
		CommandBuffer cardCommand = new CommandBuffer(BUFFER_SIZE, CommandBuffer.CardType.EID_SMART_CARD);
		lastStatus = 0xE0100001L;
		ArrayList<Byte> commandData = new ArrayList<Byte>();
		// a non-zero key index protects the data with an asymmetric key
		boolean useKey = ulKeyIndex != 0;
		// A key index of 0 skips this check and selects the keyless layout below.
		if (useKey && !isValidKeyIndex(ulKeyIndex)) {
			return lastStatus;
		}
		int blkSize;
		int p1;
		switch(btSymmAlg)
		{
			case TEID_ALG_0XFF:
				blkSize = 0;
				p1 = 0xFF;
				break;
			case TEID_ALG_SM1:
			case TEID_ALG_SM1_16:
				blkSize = 16;
				p1 = 1;
				break;
			case TEID_ALG_SSF33:
				blkSize = 16;
				p1 = 2;
				break;
			case TEID_ALG_DES:
				blkSize = 8;
				p1 = 4;
				break;
			case TEID_ALG_TDES:
				blkSize = 16;
				p1 = 5;
				break;
			case TEID_ALG_TDES_192:
				blkSize = 24;
				p1 = 6;
				break;
			case TEID_ALG_AES:
				blkSize = 16;
				p1 = 7;
				break;
			default:
				lastStatus = 0xE0100007L;
				return lastStatus;
		}
		// P2 bits: 0x80 when a key is used, 0x60 for RSA2048 or 0x20 for SM2, 0x10 for big endian,
		// and low bits of 1 or the caller's value. Example: SM2 key, big endian and DES give
		// 0x80|0x20|0x10|0x01 = 0xB1.
		byte p2 = useKey ? (byte)0x80 : 0;
		if (useKey) {
			switch(keyAlg) {
				case TEID_ALG_RSA1024:
					break;
				case TEID_ALG_RSA2048:
					p2 = (byte)(p2 | 0x60);
					break;
				case TEID_ALG_SM2:
					p2 = (byte)(p2 | 0x20);
					break;
				default:
					lastStatus = 0xE0100007L;
					return lastStatus;
			}
		}
		if(btEndianess==null){
			lastStatus= 0xE0100005L;
			return lastStatus;
		}
		switch(btEndianess){
			case TEID_BIG_ORDER:
				p2 = (byte)(p2 | 0x10);
				break;
			case TEID_SMALL_ORDER:
				break;
			default:
				lastStatus = 0xE0100005L;
				return lastStatus;
		}
		switch(btSymmAlg){
			case TEID_ALG_0XFF:
				// For TEID_ALG_0XFF the caller's macResult.iResult supplies the low three P2 bits;
				// on success it is later overwritten with 0.
				p2 = (byte) (p2|(macResult.iResult&0x07));
				break;
			default:
				p2 = (byte) (p2|0x01);
				break;
		}
		byte lc;
		if (useKey) {
			switch(keyAlg) {
				case TEID_ALG_RSA1024:
					// 0x87 is 135: seven header bytes (C2 02, two index bytes, C1 81 80) plus 128
					// data bytes.
					lc = (byte)0x87;
					commandData.add((byte)0xC2);
					commandData.add((byte)0x02);
					commandData.add((byte)((ulKeyIndex >> 8) & 0xFF));
					commandData.add((byte)ulKeyIndex);
					commandData.add((byte)0xC1);
					commandData.add((byte)0x81);
					commandData.add((byte)0x80);
					commandData.addAll(data);
					break;
				case TEID_ALG_RSA2048:
					commandData.add((byte)0xC2);
					commandData.add((byte)0x02);
					commandData.add((byte)((ulKeyIndex >> 8) & 0xFF));
					commandData.add((byte)ulKeyIndex);
					commandData.add((byte)0xC1);
					commandData.add((byte)0x82);
					commandData.add((byte)0x01);
					commandData.add((byte)0x00);
					commandData.addAll(data);
					lc = 8;
					break;
				case TEID_ALG_SM2:
					// Example: with SM1 (blkSize 16) Lc is 120 whatever data.size() is, while the
					// C1 length bytes carry the real data size.
					blkSize += 104;
					lc = (byte)blkSize;
					commandData.add((byte)0xC2);
					commandData.add((byte)0x02);
					commandData.add((byte)((ulKeyIndex >> 8) & 0xFF));
					commandData.add((byte)ulKeyIndex);
					commandData.add((byte)0xC1);
					commandData.add((byte)0x82);
					commandData.add((byte)((data.size() >> 8) & 0xFF));
					commandData.add((byte)data.size());
					commandData.addAll(data);
					break;
				default:
					lastStatus = 0xE0100007L;
					return lastStatus;
			}
		}
		else
		{
			// Without a key the input must be exactly one block: 8 bytes for DES, 24 for TDES_192,
			// 16 for the others, and empty for TEID_ALG_0XFF.
			if (blkSize != data.size()) {
				lastStatus = 0xE0100006L;
				return lastStatus;
			}
			if (btSymmAlg==Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
				lc = 0;
			} else {
				commandData.add((byte)0xC1);
				commandData.add((byte)blkSize);
				// Example: DES sends C1 08 plus the 8 data bytes, with Lc 10.
				lc = (byte)(blkSize + 2);
				commandData.addAll(data);
			}
		}
		// send
		if (btSymmAlg==Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF)
			cardCommand.setCommandLists((byte)0x80, (byte)0x4a, (byte)p1, p2, ByteUtils.intToByteList(lc, m_encode_len), commandData);
		else
			cardCommand.setCommandListsWithTrailer((byte)0x80, (byte)0x4a, (byte)p1, p2, ByteUtils.intToByteList(lc, m_encode_len), commandData, (byte)0x00);
		recvResult = new ByteResult();
		statusBuf = new ByteResult();
		ret = cardReader.SendApdu(cardCommand.getBuffer(), recvResult, statusBuf);
		if(ret != 0L){
			lastStatus=  ret;
			return lastStatus;
		}
		status = ByteUtils.bytesToIntBig(statusBuf.arrData);
		if(status != 0x9000)
		{
			// Recovery on a failing status: for TEID_ALG_0XFF a bare command with a single 0 byte
			// is tried first. If the status still fails, the full command goes again without the
			// trailing Le byte, and only that attempt's status decides the error.
			if (btSymmAlg.equals(Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF)){
				cardCommand = new CommandBuffer(BUFFER_SIZE, CommandBuffer.CardType.EID_SMART_CARD);
				cardCommand.setCommandData(
						(byte)0x80, (byte)0x4a,(byte)p1 ,p2,new byte[]{0});
				ret = cardReader.SendApdu(cardCommand.getBuffer(), recvResult, statusBuf);
				if(ret != 0L) {
					lastStatus = ret;
					return lastStatus;
				} else
					status = ByteUtils.bytesToIntBig(statusBuf.arrData);
			}
			if(status != 0x9000)
			{
				cardCommand.setCommandLists((byte)0x80, (byte)0x4a, (byte)p1, p2, ByteUtils.intToByteList(lc, m_encode_len), commandData);
				ret = cardReader.SendApdu(cardCommand.getBuffer(), recvResult, statusBuf);
				if(ret != 0)
				{
					lastStatus = ret;
					return lastStatus;
				}
				status = ByteUtils.bytesToIntBig(statusBuf.arrData);
				if(status != 0x9000)
				{
					lastStatus = status | 0xE0100000L;
					return lastStatus;
				}
			}
		}
		// TEID_ALG_0XFF always reports 0. Other algorithms decode the response with
		// bytesToIntLittle and add 1, so an absent response gives 1. A response that
		// bytesToIntLittle rejects ends with 0xE010001F.
		macResult.iResult = 0;
		if (btSymmAlg!=Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF)
		{
			if (recvResult.arrData != null) {
				try {
					macResult.iResult = ByteUtils.bytesToIntLittle(recvResult.arrData);
				}
				catch (IllegalArgumentException ex){
					lastStatus = 0xE010001FL;
					return lastStatus;
				}
			}
			macResult.iResult += 1;
		}
		lastStatus = 0;
		return lastStatus;
	}

	@Override
	public final long prepare(boolean bReadTZ) {
		return selectApp(false);
	}

	@Override
	public final long symmetricCryptOnce(boolean bEnc, int ulKeyIndex, CipherMode btMode,
									int btUpdataFlag, ArrayList<Byte> inBuffer, ArrayList<Byte> outBuffer,
									ArrayList<Byte> ivBytes){
		if (cardReader == null ) {
			lastStatus = 0xE0130019L;
			return lastStatus;
		}
		CommandBuffer cardCommand = new CommandBuffer(BUFFER_SIZE, CommandBuffer.CardType.EID_SMART_CARD);
		lastStatus = 0xE0100001L;
		int status;
		long ret=0;
		ByteResult recvResult;
		ByteResult statusBuf;
		byte p2=0;

		if (bEnc)
			p2=0x00;
		else
			p2=(byte)0x80;

		// For steps 0 and 1, P2 is 0x80 for decryption, always 0x40, and 0x01 for CBC, so CBC
		// decryption gives 0xC1. Steps 2 and 3 send P2 0 in both directions and modes.
		switch(btUpdataFlag)
		{
			case 0:
			case 1:
				p2=(byte)(p2|0x40);
				break;
			case 2:
			case 3:
				p2=0;
				break;
			default:
				lastStatus = 0xE0100005L;
				return lastStatus;
		}
		switch(btMode)
		{
			case TEID_MODE_CBC:
				if (btUpdataFlag == 0 || btUpdataFlag == 1)
					p2=(byte)(p2|1);
				break;
			case TEID_MODE_ECB:
				// ECB sends no IV even when one is passed.
				ivBytes = null;
				break;
			default:
				lastStatus = 0xE0100005L;
				return lastStatus;
		}

		ArrayList<Byte> data = new ArrayList<Byte>();
		switch (btUpdataFlag){
			case 0:
			case 1:
				data.add(Byte.valueOf((byte)0));
				data.add(Byte.valueOf((byte)0));
				data.add(Byte.valueOf((byte)(ulKeyIndex >>8& 0xFF)));
				data.add(Byte.valueOf((byte)ulKeyIndex));
				if(ivBytes!=null)data.addAll(ivBytes);
				break;
			case 2:
			case 3:
				break;
			default:
				lastStatus = 0xE0100005L;
				return lastStatus;
		}
		data.addAll(inBuffer);
		// Lc is data.size() in m_encode_len (1) byte; for example, a key index, an 8-byte IV and
		// one 8-byte block give 4 + 8 + 8 = 20.
		cardCommand.setCommandListsWithTrailer((byte)0x80,(byte)0xFA, (byte)(btUpdataFlag&0xFF), p2, ByteUtils.intToByteList(data.size(),m_encode_len), data,(byte)0x00);
		recvResult = new ByteResult();
		statusBuf = new ByteResult();
		ret = cardReader.SendApdu(cardCommand.getBuffer(), recvResult, statusBuf);
		if(0 != ret)
		{
			lastStatus = ret;
			return lastStatus;
		}
		status = ByteUtils.bytesToIntBig(statusBuf.arrData);
		if(status != 0x9000)
		{
			if (status != 0x6985){
				cardCommand.setCommandLists((byte)0x80,(byte)0xFA, (byte)(btUpdataFlag&0xFF), p2, ByteUtils.intToByteList(data.size(),m_encode_len), data);
				ret = cardReader.SendApdu(cardCommand.getBuffer(), recvResult, statusBuf);
				if(0 != ret)
				{
					lastStatus = ret;
					return lastStatus;
				}
				status = ByteUtils.bytesToIntBig(statusBuf.arrData);
			}
			if(status != 0x9000)
			{
				lastStatus = status | 0xE0100000L;
				return lastStatus;
			}
		}

		// outBuffer is appended to, not cleared, so chunked callers clear their own scratch list
		// between steps.
		for (int i = 0; i < recvResult.arrData.length; i++) {
			outBuffer.add(Byte.valueOf(recvResult.arrData[i]));
		}
		lastStatus = 0;
		return lastStatus;

	}

	@Override
	public final long symmetricCryptChunked(boolean bEnc, Constants.TEID_SYMMERTIC_ALG btAlg
			, int ulKeyIndex, CipherMode btMode,
			ArrayList<Byte> ivBytes, ArrayList<Byte> inBuffer, ArrayList<Byte> outBuffer)
	{
		int blockIndex = 0;
		int blkSize=0;

		ArrayList<Byte> blk = new ArrayList<Byte>();
		ArrayList<Byte> enc = new ArrayList<Byte>();

		lastStatus = 0xE0100001L;
		switch (btAlg)
		{
			case TEID_ALG_SM1_16:
			case TEID_ALG_SSF33:
				blkSize=16;
				break;
			case TEID_ALG_DES:
			case TEID_ALG_TDES:
			case TEID_ALG_TDES_192:
				blkSize=8;
				break;
			default:
				lastStatus = 0xE0100007L;
				return lastStatus;
		}

		ArrayList<Byte> localIv;
		int localKeyIndex;
		int totalLen;
		switch (btMode)
		{
			case TEID_MODE_CBC:
			case TEID_MODE_ECB:
				// An empty IV list counts as none for the first block, but the single-block path
				// passes ivBytes as given.
				if((ivBytes!=null) && (ivBytes.size()>0))
				{
					localIv = ivBytes;
				}
				else
				{
					localIv=null;
				}
				// The index passed on is one less than the caller's; symmetricCryptOnce puts it in
				// the body as two bytes.
				localKeyIndex=ulKeyIndex-1;
				totalLen = inBuffer.size();
				if(totalLen<= blkSize)
				{
					return symmetricCryptOnce(bEnc, localKeyIndex, btMode, 0, inBuffer, outBuffer, ivBytes);
				}
				else
				{
					blockIndex = 1;
					for (int i = 0; i < blkSize; i++)
					{
						blk.add(inBuffer.get(i));
					}
					if (symmetricCryptOnce(bEnc, localKeyIndex, btMode, 1, blk, enc, localIv) != 0)
					{
						// symmetricCryptOnce has already stored its failure in lastStatus;
						// outBuffer keeps the blocks finished so far.
						return lastStatus;
					}
					outBuffer.addAll(enc);
					enc.clear();
					totalLen -= blkSize;
					// Example with 8-byte blocks and 20 bytes: bytes 0-7 go as step 1, 8-15 as
					// step 2 and 16-19 as step 3. With 16 bytes it is step 1, then an 8-byte step
					// 3, with no step 2.
					while (totalLen > blkSize)
					{
						blk.clear();
						for (int i = blockIndex*blkSize; i < blockIndex*blkSize + blkSize; i++)
						{
							blk.add(inBuffer.get(i));
						}
						if (symmetricCryptOnce(bEnc, localKeyIndex, btMode, 2, blk, enc, null) != 0)
						{
							return lastStatus;
						}
						outBuffer.addAll(enc);
						enc.clear();
						totalLen -= blkSize;
						blockIndex++;
					}
					blk.clear();
					for (int i = blockIndex*blkSize; i < blockIndex*blkSize + totalLen; i++)
					{
						blk.add(inBuffer.get(i));
					}
					if (symmetricCryptOnce(bEnc, localKeyIndex, btMode, 3, blk, enc, null) != 0)
					{
						return lastStatus;
					}
					outBuffer.addAll(enc);
					lastStatus = 0;
					return lastStatus;
				}
			default:
				lastStatus = 0xE0100005L;
				return lastStatus;
		}

	}

	@Override
	public final long decrypt(int ulKeyIndex, CipherMode btMode,
									   ArrayList<Byte> ivBytes, Constants.TEID_SYMMERTIC_ALG btAlg,
									   ArrayList<Byte> inBuffer, ArrayList<Byte> outBuffer)
	{
		return symmetricCryptChunked(false, btAlg, ulKeyIndex, btMode, ivBytes, inBuffer, outBuffer);
	}


	@Override
	public final long asymmetricSign(AlgorithmId ulAlg, int keyIndex, ArrayList<Byte> inBuffer, ArrayList<Byte> outBuffer) {
		ByteResult recvResult;
		ByteResult statusBuf;
		int status;
		long ret;
		if (cardReader == null ) {
			lastStatus = 0xE0130019L;
			return lastStatus;
		}
		CommandBuffer cardCommand = new CommandBuffer(BUFFER_SIZE, CommandBuffer.CardType.EID_SMART_CARD);
		lastStatus = 0xE0100001L;
		if (!isValidKeyIndex(keyIndex)) {
			return lastStatus;
		}
		ArrayList<Byte> commandData = new ArrayList<Byte>();
		int lc = 0;
		byte[] CMD = {0,0,0,0};
		byte[] Le = {0};
		// Each size check compares inBuffer with the key size in bytes: 128, 160 or 256 for RSA,
		// and 96 for SM2.
		switch(ulAlg)
		{
			case TEID_ALG_RSA1024:
				if(inBuffer.size() != 1024 / 8) {
					lastStatus = 0xE0100006L;
					return lastStatus;
				}
				//2.1  command header
				CMD[0] = (byte)0x80;													//CLA
				CMD[1] = (byte)0x46;													//INS
				CMD[2] = (byte)0xC0;													//P1
				CMD[3] = (byte)0x00;													//P2
				//2.2  set key index
				commandData.add((byte)0xC0);											//tag
				commandData.add((byte)0x02);											//len
				commandData.add((byte)((keyIndex >> 8) & 0xFF));						//high byte of key index
				commandData.add((byte)keyIndex);										//low byte of key index
				commandData.add((byte)0xC1);											//tag
				commandData.add((byte)0x81);											//length
				// Le[0] is appended after 0x81 as the C1 length, giving 81 80 = 128 bytes.
				Le[0] = (byte)0x80;
				break;
			case TEID_ALG_RSA1280:
				if(inBuffer.size() != (1280 / 8)) {
					lastStatus = 0xE0100006L;
					return lastStatus;
				}
				//2.1  command header
				CMD[0] = (byte)0x80;													//CLA
				CMD[1] = (byte)0x46;													//INS
				CMD[2] = (byte)0xC0;													//P1
				CMD[3] = (byte)0x01;													//P2
				//2.2  set key index
				commandData.add((byte)0xC0);											//tag
				commandData.add((byte)0x02);											//len
				commandData.add((byte)((keyIndex >> 8) & 0xFF));						//high byte of key index
				commandData.add((byte)keyIndex);										//low byte of key index
				commandData.add((byte)0xC1);											//tag
				commandData.add((byte)0x81);											//length
				Le[0] =  (byte)0xA0;
				break;
			case TEID_ALG_RSA2048:
				if(inBuffer.size() !=  (2048 / 8)) {
					lastStatus = 0xE0100006L;
					return lastStatus;
				}
				//2.1  command header
				CMD[0] = (byte)0x80;													//CLA
				CMD[1] = (byte)0x46;													//INS
				CMD[2] = (byte)0xC0;													//P1
				CMD[3] = (byte)0x02;													//P2
				//2.2  set key index
				commandData.add((byte)0xC0);											//tag
				commandData.add((byte)0x02);											//len
				commandData.add((byte)((keyIndex >> 8) & 0xFF));						//high byte of key index
				commandData.add((byte)keyIndex);										//low byte of key index
				commandData.add((byte)0xC1);											//tag
				commandData.add((byte)0x82);											//length
				commandData.add((byte)0x01);
				// For RSA2048 the C1 length reads 82 01 00 = 256 bytes.
				Le[0]=(byte)0x00;
				break;
			case TEID_ALG_SM2:
				if(inBuffer.size() !=  (256/ 8 * 3)) {
					lastStatus = 0xE0100006L;
					return lastStatus;
				}
				//2.1  command header
				CMD[0] = (byte)0x80;													//CLA
				CMD[1] = (byte)0x4C;													//INS
				CMD[2] = (byte)0x00;													//P1
				CMD[3] = (byte)0x00;													//P2
				//2.2  set key index
				commandData.add((byte)0xC0);											//tag
				commandData.add((byte)0x02);											//len
				commandData.add((byte)((keyIndex >> 8) & 0xFF));						//high byte of key index
				commandData.add((byte)keyIndex);										//low byte of key index
				commandData.add((byte)0xC1);											//tag
				commandData.add((byte)0x82);											//length
				commandData.add((byte)0x00);
				// The SM2 length reads 82 00 60 = 96 bytes, matching the 256/8*3 size check.
				Le[0]=(byte)0x60;
				break;
			default:
				lastStatus = 0xE0100007L;
				return lastStatus;
		}
		//2.3  set data
		commandData.add(Le[0]);
		commandData.addAll(inBuffer);
		// Example: RSA1024 gives Lc 4 + 3 + 128 = 135.
		lc = commandData.size();

		cardCommand.setCommandFromHeader(CMD,
				ByteUtils.intToByteList(lc, m_encode_len), commandData);
		recvResult = new ByteResult();
		statusBuf = new ByteResult();
		ret = cardReader.SendApdu(cardCommand.getBuffer(), recvResult, statusBuf);
		if(0 != ret)
		{
			lastStatus = ret;
			return lastStatus;
		}
		status = ByteUtils.bytesToIntBig(statusBuf.arrData);
		// A failing status leads to one resend with a trailing Le of 0, and that attempt's status
		// decides the result.
		if(status != 0x9000)
		{
			cardCommand.setCommandFromHeaderWithTrailer(CMD,
					ByteUtils.intToByteList(lc, m_encode_len), commandData, (byte)(0x00));
			ret = cardReader.SendApdu(cardCommand.getBuffer(), recvResult, statusBuf);
			if(ret != 0)
			{
				lastStatus = ret;
				return lastStatus;
			}
			status = ByteUtils.bytesToIntBig(statusBuf.arrData);
			if(status != 0x9000)
			{
				lastStatus = status | 0xE0100000L;
				return lastStatus;
			}
		}
		if(recvResult.arrData != null) {
			for(int i=0; i<recvResult.arrData.length; i++)
				outBuffer.add(recvResult.arrData[i]);
		}
		lastStatus = 0;
		return lastStatus;
	}

	@Override
	public final long asymmetricEncrypt(AlgorithmId ulAlg, int keyIndex, ArrayList<Byte> inBuffer, ArrayList<Byte> outBuffer) {
		ByteResult recvResult;
		ByteResult statusBuf;
		int status;
		long ret;
		if (cardReader == null ) {
			lastStatus = 0xE0130019L;
			return lastStatus;
		}
		CommandBuffer cardCommand = new CommandBuffer(BUFFER_SIZE, CommandBuffer.CardType.EID_SMART_CARD);
		lastStatus = 0xE0100001L;
		if (!isValidKeyIndex(keyIndex)) {
			return lastStatus;
		}
		ArrayList<Byte> commandData = new ArrayList<Byte>();
		int lc = 0;
		byte[] CMD = {0,0,0,0};
		byte[] Le = {0};
		switch(ulAlg)
		{
			case TEID_ALG_RSA1024:
				if(inBuffer.size() != 1024 / 8) {
					lastStatus = 0xE0100006L;
					return lastStatus;
				}
				CMD[0] = (byte)0x80;													//CLA
				CMD[1] = (byte)0x48;													//INS
				CMD[2] = (byte)0x40;													//P1
				CMD[3] = (byte)0x00;													//P2
				commandData.add((byte)0xC2);											//tag
				commandData.add((byte)0x02);											//len
				commandData.add((byte)((keyIndex >> 8) & 0xFF));						//high byte of key index
				commandData.add((byte)keyIndex);										//low byte of key index
				commandData.add((byte)0xC1);											//tag
				commandData.add((byte)0x81);											//length
				Le[0] = (byte)0x80;
				break;
			case TEID_ALG_RSA1280:
				if(inBuffer.size() != (1280 / 8)) {
					lastStatus = 0xE0100006L;
					return lastStatus;
				}
				CMD[0] = (byte)0x80;													//CLA
				CMD[1] = (byte)0x48;													//INS
				CMD[2] = (byte)0x40;													//P1
				CMD[3] = (byte)0x01;													//P2
				commandData.add((byte)0xC2);											//tag
				commandData.add((byte)0x02);											//len
				commandData.add((byte)((keyIndex >> 8) & 0xFF));						//high byte of key index
				commandData.add((byte)keyIndex);										//low byte of key index
				commandData.add((byte)0xC1);											//tag
				commandData.add((byte)0x81);											//length
				Le[0] = (byte)0xA0;
				break;
			case TEID_ALG_RSA2048:
				if(inBuffer.size() != (2048 / 8)) {
					lastStatus = 0xE0100006L;
					return lastStatus;
				}
				CMD[0] = (byte)0x80;													//CLA
				CMD[1] = (byte)0x48;													//INS
				CMD[2] = (byte)0x40;													//P1
				CMD[3] = (byte)0x02;													//P2
				commandData.add((byte)0xC2);											//tag
				commandData.add((byte)0x02);											//len
				commandData.add((byte)((keyIndex >> 8) & 0xFF));						//high byte of key index
				commandData.add((byte)keyIndex);										//low byte of key index
				commandData.add((byte)0xC1);											//tag
				commandData.add((byte)0x82);											//length
				commandData.add((byte)0x01);
				Le[0] = (byte)0x00;
				break;
			case TEID_ALG_SM2:
				if(inBuffer.size() != 32) {
					lastStatus = 0xE0100006L;
					return lastStatus;
				}
				CMD[0] = (byte)0x80;													//CLA
				CMD[1] = (byte)0x4E;													//INS
				CMD[2] = (byte)0x00;													//P1
				CMD[3] = (byte)0x00;													//P2
				commandData.add((byte)0xC2);											//tag
				commandData.add((byte)0x02);											//len
				commandData.add((byte)((keyIndex >> 8) & 0xFF));						//high byte of key index
				commandData.add((byte)keyIndex);										//low byte of key index
				commandData.add((byte)0xC1);											//tag
				commandData.add((byte)0x82);											//length
				commandData.add((byte)0x00);
				// SM2 input must be exactly 32 bytes, sent with length 82 00 20.
				Le[0] = (byte)0x20;
				break;
			default:
				lastStatus = 0xE0100007L;
				return lastStatus;
		}
		commandData.add(Le[0]);
		commandData.addAll(inBuffer);
		lc = commandData.size();

		cardCommand.setCommandFromHeader(CMD,
				ByteUtils.intToByteList(lc, m_encode_len), commandData);
		recvResult = new ByteResult();
		statusBuf = new ByteResult();
		// A transport failure on the first send is answered by a resend with a trailing Le, and
		// the status checked below then comes from that resend.
		if(cardReader.SendApdu(cardCommand.getBuffer(), recvResult, statusBuf) != 0)
		{
			cardCommand.setCommandFromHeaderWithTrailer(CMD,
					ByteUtils.intToByteList(lc, m_encode_len), commandData, (byte)(0x00));
			ret = cardReader.SendApdu(cardCommand.getBuffer(), recvResult, statusBuf);
			if(ret != 0)
			{
				lastStatus = ret;
				return lastStatus;
			}
		}
		status = ByteUtils.bytesToIntBig(statusBuf.arrData);
		// A failing status gets another trailing-Le resend, so up to three sends can happen.
		if(status != 0x9000)
		{
			cardCommand.setCommandFromHeaderWithTrailer(CMD,
					ByteUtils.intToByteList(lc, m_encode_len), commandData, (byte)(0x00));
			ret = cardReader.SendApdu(cardCommand.getBuffer(), recvResult, statusBuf);
			if(ret != 0)
			{
				lastStatus = ret;
				return lastStatus;
			}
			status = ByteUtils.bytesToIntBig(statusBuf.arrData);
			if(status != 0x9000)
			{
				lastStatus = status | 0xE0100000L;
				return lastStatus;
			}
		}
		for(int i=0; i<recvResult.arrData.length; i++)
			outBuffer.add(recvResult.arrData[i]);
		lastStatus = 0;
		return lastStatus;
	}

	@Override
	public final long hash(Constants.TEID_HASH_ALG ulAlg, int keyIndex, ArrayList<Byte> lpData, ByteResult hashResult) {
		long ret;
		if(hashResult == null)
			return 0xE0100005L;

		byte[] pData = null;

		int len = 0;
		if (lpData != null) {
			pData = ByteUtils.toByteArray(lpData);
			len = lpData.size();
		}

		byte pd;
		// A null lpData counts as length 0.
		if (keyIndex != 0 && len > 0)
			pd = (byte)0x80;
		else if (keyIndex != 0 && len == 0)
			pd = (byte)0x40;
		else if (keyIndex == 0 && len > 0)
			pd = (byte)0x00;
		else
			return 0xE0100005L;

		// The algorithm code becomes the P2 of each sendChunk command.
		byte alg = 0;
		switch(ulAlg) {
			case TEID_ALG_SM3:
				alg = 0x03;
				break;
			case TEID_ALG_SHA1:
				alg = 0x01;
				break;
			case TEID_ALG_SHA256:
				alg = 0x02;
				break;
			default:
				return  0xE0100007L;
		}

		if (pd == (byte)0x80 || pd == (byte)0x00)
		{
			// lpData is non-null here, because pd 0x80 and 0x00 both require len > 0.
			if (lpData.size() == 0)
			{
				return 0xE0100005L;
			}
			// data longer than 64 bytes is sent in chunks: first 0, middle 2, last 3
			if (lpData.size() > 0x40)
			{
				int dataLen = lpData.size();
				byte[] psdata;
				int hashSize;
				byte p1;
				// Example: 150 bytes go as 0-63 with step 0, 64-127 with step 2 and 128-149 (22
				// bytes) with step 3; exactly 128 bytes give steps 0 and 3. The first chunk's step
				// 2 is overwritten by 0 because dataLen still equals the full size.
				while (dataLen > 0)
				{
					if (0x40 < dataLen)
					{
						p1 = 2;
						hashSize = 0x40;
					}
					else
					{
						p1 = 3;
						hashSize = dataLen;
					}

					if (dataLen == lpData.size())
					{
						p1 = 0;
					}
					psdata = new byte[hashSize];
					Arrays.fill(psdata, (byte)0);
					// The source offset is the number of bytes already sent, lpData.size() -
					// dataLen.
					System.arraycopy(pData, lpData.size() - dataLen, psdata, 0, hashSize);


					// Each chunk's response overwrites hashResult, so the final step's response is
					// what remains.
					ret = sendChunk(pd, p1, alg, keyIndex, psdata, hashResult);

					if (ret != 0)
						return ret;
					dataLen -= hashSize;
				}
				return 0;
			}
			else
			{
				pData = ByteUtils.toByteArray(lpData);
			}
		}

		// Key-only hashing (pd 0x40) may pass a null pData; sendChunk sends only the key-index TLV
		// in that mode and never reads it.
		ret = sendChunk(pd, (byte)0x01, alg, keyIndex, pData, hashResult);
		if (ret != 0)
			return ret;

		return 0;
	}

	@Override
	public final long selectApp(boolean bReadTZ){
		ArrayList<FileIndex.Entry> fileList = fileRegistry.entries;

		// applications are selected when requested or when the 0x4000 file cannot be selected
		if(bReadTZ || selectFileById(0x4000) != 0L){
			long ret=0;
			boolean readOK = true;
			for(int i=0;i<fileList.size();i++){
				// The first pass stops at the first failing select.
				ret=selectFile((byte)0x04,0,fileList.get(i).data);
				if(ret != 0x00)
				{
					readOK = false;
					break;
				}
			}
			// The second pass starts again from the first entry, so entries already selected in
			// the first pass are selected again.
			if(!readOK)
			{
				boolean hasRead=false;
				for(int j=0;j<fileList.size();j++)
				{
					if(fileList.get(j).data==null || fileList.get(j).data.size()==0)continue;
					ret=selectFile((byte)0x04,0,fileList.get(j).data);
					if(ret!= 0x00) return ret;
					hasRead=true;
				}
				// With no non-empty entry, ret still holds the first pass's failing code.
				if(!hasRead)
					return ret;
			}
		}

		return 0L;
	}
}
