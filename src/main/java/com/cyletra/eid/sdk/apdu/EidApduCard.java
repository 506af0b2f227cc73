/*
 * Implements the card operations for a CPU smart card by building ISO 7816-style command APDUs in
 * a CommandBuffer and sending them through cardReader.SendApdu. Each method that talks to the card
 * follows the same path: check its inputs, fill the header and data field, send, return a nonzero
 * transport result as is, and turn any status word other than 0x9000 into an error by setting the
 * fixed 0xE0100000 prefix bits. Reader and card failures are also stored in the inherited
 * lastStatus field. Higher operations build on lower ones: readBinary selects the file before
 * reading, exportPublicKey and getAbilityInfo read through readBinary, symmetricCipher splits data
 * into first, middle and last blocks for symmetricCipherBlock, and hashData splits input into
 * 64-byte chunks for sendHashChunk. The limits set in the constructor size every command.
 */
package com.cyletra.eid.sdk.apdu;

import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.apdu.CommandBuffer;
import cn.telvotec.apdu.CommandBuffer.CardType;

import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_ASYMMERTIC_ALG;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_END_ORDER;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_EXPORT_PUBLICKEY_TYPE;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_HASH_ALG;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_PUBLIC_KEY;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_SYMMERTIC_ALG;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_SYMMERTIC_MODE;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo.IntResult;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo.PinMinMaxLen;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo.PinResult;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * CPU卡实现
 */
public final class EidApduCard extends CardChannel {

    /**
     * Sets the inherited limits the rest of the class relies on: getPinLimits reports the 4 to 12
     * PIN bounds, every CommandBuffer is created with bufferSize 4096, readBinary caps each read
     * at maxChunkSize 240 bytes, and lengthFieldSize 1 makes each length built with intToByteList
     * a single byte.
     */
    public EidApduCard() {
        pinMinLength = 4L;
        pinMaxLength = 12L;
        maxShortValue = 32767L;
        maxUnsignedShort = 65535L;
        defaultRetryCount = 5L;
        lengthFieldSize = 1;
        bufferSize = 4096L;
        maxChunkSize = 240;
        byte[] bytes = {1, 2, 3, 4};
    }

    /**
     * Sends one hash command (80 C4) for one chunk. P1 combines the mode from hashData with the
     * continuation code, and P2 is the hash algorithm id. Any reply bytes are copied into
     * resultHash; a resultHash.arrData of another length is replaced by one sized to the reply.
     */
    private long sendHashChunk(byte byFirHash, byte byContinurOp, byte HashAlg, int iSymAlgID,
                                              byte[] data, ByteResult resultHash) {

        // The mode and the continuation code share P1. For example, mode 0x80 with the last-chunk
        // code 0x03 gives 0x83, and mode 0x00 with the single-command code 0x01 gives 0x01.
        byte P1 = (byte) (byFirHash | byContinurOp);
        ArrayList<Byte> arrCommandData = new ArrayList<>();
        byte dataLen;
        // Builds the data field for the mode. 0x00 sends only a C1 TLV holding the chunk, 0x40
        // sends only a C0 TLV holding the two-byte id from iSymAlgID, and 0x80 may send both.
        switch (byFirHash) {
            case 0x00:
                // dataLen counts the tag byte, the one-byte length and the chunk. hashData never
                // passes more than 64 bytes, so a 64-byte chunk gives 66 and the single length
                // byte is enough.
                dataLen = (byte) (data.length + 2);
                arrCommandData.add((byte) 0xC1);
                arrCommandData.add((byte) data.length);
                arrCommandData.addAll(ByteUtils.toByteList(data));
                break;
            case 0x40:
                dataLen = 4;
                arrCommandData.add((byte) 0xC0);
                arrCommandData.add((byte) 0x02);
                arrCommandData.addAll(ByteUtils.intToByteList(iSymAlgID, 2));
                break;
            case (byte) 0x80:
                // Only a single command (0x01) or a last chunk (0x03) carries the C0 id TLV ahead
                // of the data, so dataLen grows by its four bytes: 64 bytes of data give 64 + 2 +
                // 4 = 70.
                if ((byContinurOp == 0x01) || (byContinurOp == 0x03)) {
                    dataLen = (byte) (data.length + 2 + 4);
                    arrCommandData.add((byte) 0xC0);
                    arrCommandData.add((byte) 0x02);
                    arrCommandData.addAll(ByteUtils.intToByteList(iSymAlgID, 2));
                    arrCommandData.add((byte) 0xC1);
                    arrCommandData.add((byte) data.length);
                    arrCommandData.addAll(ByteUtils.toByteList(data));
                } else {
                    // The first (0x00) and middle (0x02) chunks carry only the data TLV. P1 is
                    // then set to the bare continuation code, so the 0x80 mode bit is not sent on
                    // those chunks.
                    dataLen = (byte) (data.length + 2);
                    arrCommandData.add((byte) 0xC1);
                    arrCommandData.add((byte) data.length);
                    arrCommandData.addAll(ByteUtils.toByteList(data));
                    P1 = byContinurOp;
                }
                break;
            default:
                // hashData only passes modes 0x00, 0x40 and 0x80, so calls from it never reach
                // this branch.
                dataLen = 0;
                break;
        }
        // The computed data length goes to setCommandDataList as a one-byte array next to the data
        // list, with CLA 0x80, INS 0xC4, the combined P1 and the algorithm id as P2.
        byte[] arrLe = new byte[]{dataLen};
        ByteResult resultLeRet = new ByteResult();
        ByteResult nestResult = new ByteResult();
        CommandBuffer cb = new CommandBuffer(bufferSize, CardType.EID_SMART_CARD);
        cb.setCommandDataList((byte) 0x80, (byte) 0xC4, P1, HashAlg, arrLe, arrCommandData);
        // A nonzero return means the exchange itself failed. In that case the card's status word
        // is never examined.
        long ret = cardReader.SendApdu(cb.getBuffer(), resultLeRet, nestResult);
        if (ret != 0L) {
            return (lastStatus = ret);
        }
        // The two status bytes are read big-endian, so trailer bytes 90 00 give 0x9000.
        int sw1sw2 = ByteUtils.bytesToIntBig(nestResult.arrData);
        if (sw1sw2 == 0x9000) {
            if ((resultLeRet.arrData != null) && (resultLeRet.arrData.length > 0)) {
                // The caller's array is reused when its length already matches the reply and
                // replaced otherwise. Across chunked calls, each non-empty reply overwrites the
                // last, so resultHash ends up holding the final one.
                if (resultHash.arrData == null || resultHash.arrData.length != resultLeRet.arrData.length) {
                    resultHash.arrData = new byte[resultLeRet.arrData.length];
                }
                System.arraycopy(resultLeRet.arrData,
                        0,
                        resultHash.arrData,
                        0,
                        resultLeRet.arrData.length);
            }
            return 0L;
        } else {
            // Card errors keep the status word in the low 16 bits under a fixed prefix. For
            // example, 0x6A80 becomes 0xE0106A80.
            return (lastStatus = sw1sw2 | 0xe0100000L);
        }
    }

    /**
     * Sends a SELECT command (00 A4, header P2 always 0). P1 = 0 selects by the two-byte id in
     * blockIndexOrEntry, and P1 = 4 selects by the raw bytes in entry. The local p2 is the data
     * length, which is placed in front of the data as its length byte. No reply data is kept; only
     * success or the mapped status is returned.
     */
    private long readBlock(byte p1, int blockIndexOrEntry, ArrayList<Byte> entry) {
        // data域
        ArrayList<Byte> commandData = new ArrayList<>();
        ArrayList<Byte> firstPara;
        byte p2;

        // Without a reader, no command can be built or sent, so the method fails at once.
        if (cardReader == null) {
            return (lastStatus = 3759341593L);
        }

        switch (p1) {
            case 4:
                // For selection by name, the length byte is the entry's byte count and the entry
                // bytes themselves form the data field.
                p2 = (byte) entry.size();
                firstPara = new ArrayList<>(entry);
                break;
            case 0:
                p2 = 2;
                // For selection by id, the file id is always encoded in two bytes, for example
                // 0x4000 for the main directory used by getAbilityInfo and enumerateFiles.
                firstPara = ByteUtils.intToByteList(blockIndexOrEntry, 2);
                break;
            default:
                // Any other P1 is rejected with a fixed code, without sending anything and without
                // updating lastStatus.
                return 3759144965L;
        }
        // Lc
        commandData.add(p2);
        CommandBuffer cb = new CommandBuffer(bufferSize, CardType.EID_SMART_CARD);
        cb.setCommandLists((byte) 0, (byte) 0xA4, p1, (byte) 0x0, commandData, firstPara);
        ByteResult resultLeRet = new ByteResult();
        ByteResult nestResult = new ByteResult();
        long ret = cardReader.SendApdu(cb.getBuffer(), resultLeRet, nestResult);

        if (ret != 0L) {
            return (lastStatus = ret);
        }

        // 获取SW1.SW2
        int sw1sw2 = ByteUtils.bytesToIntBig(nestResult.arrData);
        if (sw1sw2 != 0x9000) {
            return (lastStatus = sw1sw2 | 0xe0100000L);
        }
        return 0L;
    }

    @Override
    public final long enumerateAll() {
        // Always enumerates with bIsSDMGR true, so enumerateFiles goes straight to the registry
        // entries and does not first try to select 0x4000.
        return enumerateFiles(true);
    }

    @Override
    public final long selectFile(int targetFid) {
        // Selects by file id with P1 = 0. The empty list is not read in that branch.
        return readBlock((byte) 0, targetFid, new ArrayList<>());
    }

    /**
     * Reads file data from targetId starting at offset. The file is selected first. A length of
     * zero hands the whole read to readFileData; any other length is read in chunks and appended
     * to data, which is not cleared first.
     */
    @Override
    public final long readBinary(int targetId, int offset, int length, ArrayList<Byte> data) {
        if (cardReader == null) {
            return (lastStatus = 3759341593L);
        }
        // Offsets rejected by checkFirstIndex fail before anything is sent, and in that case
        // lastStatus is not changed.
        if (!checkFirstIndex(offset)) {
            return 3759144990L;
        }

        // READ BINARY reads from the currently selected file, so the target must be selected
        // first. A selection error is returned unchanged.
        long lRet = selectFile(targetId);
        if (lRet != 0L) {
            return lRet;
        }

        if (length == 0) {
            // With a length of zero the chunk loop is skipped, and readFileData is called with the
            // same target and offset.
            return readFileData(targetId, offset, data);
        } else {
            // 待读取长度大于0
            byte actualByteToRead;
            // Each pass reads at most maxChunkSize bytes at the current offset. A request for 500
            // bytes at offset 0 sends reads of 240 at 0, 240 at 240 and 20 at 480.
            while (length > 0) {
                // 读取高字节
                byte offsetHigh = (byte) ((offset >> 8) & 0xFF);
                // 读取低字节
                byte offsetLow = (byte) (offset & 0xFF);
                // Choosing the smaller of the two keeps each count at or below 240, which still
                // fits the one-byte Le once it is masked back with 0xFF below.
                if (maxChunkSize < length) {
                    // 若设定读取长度大于单次命令可以携带的数据长度，则将字节长度设为该值
                    actualByteToRead = (byte) maxChunkSize;
                } else {
                    // 若设定读取长度小于等于单次命令可以携带的数据长度，则将字节长度设为设定长度
                    actualByteToRead = (byte) length;
                }
                byte[] leArray = new byte[1];
                leArray[0] = actualByteToRead;
                // 构建读取命令
                CommandBuffer cb = new CommandBuffer(bufferSize, CardType.EID_SMART_CARD);
                // READ BINARY (00 B0) carries the 16-bit offset as P1 high byte and P2 low byte,
                // with the chunk size as Le. For example, offset 0x01F0 gives P1 0x01 and P2 0xF0.
                cb.setCommandData((byte) 0x00, (byte) 0xB0, offsetHigh, offsetLow, leArray);

                ByteResult leResult = new ByteResult();
                ByteResult nestResult = new ByteResult();
                long ret = cardReader.SendApdu(cb.getBuffer(), leResult, nestResult);
                if (ret != 0L) {
                    return (lastStatus = ret);
                }

                // 获取返回码
                int sw1sw2 = ByteUtils.bytesToIntBig(nestResult.arrData);
                if (sw1sw2 != 0x9000) {
                    return (lastStatus = sw1sw2 | 0xe0100000L);
                }

                // The bytes actually returned are appended to data. The offset and remaining
                // length, however, move on by the requested chunk size, masked with 0xFF so that
                // 240 is not treated as a negative byte.
                if (leResult.arrData != null) {
                    for (int i = 0; i < leResult.arrData.length; i++) {
                        data.add(leResult.arrData[i]);
                    }
                    offset += (actualByteToRead & 0xFF);
                    length -= (actualByteToRead & 0xFF);
                } else {
                    // A successful status with no data array still counts as a failure, and data
                    // keeps whatever earlier chunks added.
                    return (lastStatus = 3759144961L);
                }
            }
            return 0L;
        }
    }

    /**
     * Requests a random value sized for a symmetric algorithm. It builds a raw five-byte command
     * 80 D8 algId P2 len, drops the first two reply bytes and puts the rest in
     * uchPinResolvedRandom, which is cleared first. lastStatus is preset so that a failed
     * checkIndex returns it.
     */
    @Override
    public final long getRandom(int iVlidLen, TEID_SYMMERTIC_ALG ulAlg, ArrayList<Byte> uchPinResolvedRandom) {
        lastStatus = 3759144961L;
        // Both the output list and the algorithm are required. A null for either returns the fixed
        // argument error.
        if ((uchPinResolvedRandom == null) || (ulAlg == null)) {
            return (lastStatus = 3759144965L);
        }
        if (uchPinResolvedRandom.size() > 0) {
            uchPinResolvedRandom.clear();
        }
        // Only the low three bits of iVlidLen are checked, and P2 below is built from iVlidLen - 1
        // in the same three bits. For example, 3 is checked as 3 and sent as P2 0x02.
        int offset = iVlidLen & 0x07;
        if (!checkIndex(offset)) {
            return lastStatus;
        }
        // 随机数长度及算法标识
        int randomLen = 16;
        int algId;
        // Maps each algorithm to its one-byte id on the card. SM1 and SM1_16 share id 1. Any
        // algorithm not listed here is rejected before the command is built.
        switch (ulAlg) {
            case TEID_ALG_SM1:
            case TEID_ALG_SM1_16:
                algId = 1;
                break;
            case TEID_ALG_SSF33:
                algId = 2;
                break;
            case TEID_ALG_DES:
                algId = 4;
                // DES asks for 8 bytes, three-key triple DES for 24, every other algorithm for 16.
                randomLen = 8;
                break;
            case TEID_ALG_TDES:
                algId = 5;
                break;
            case TEID_ALG_TDES_192:
                algId = 6;
                randomLen = 24;
                break;
            case TEID_ALG_AES:
                algId = 7;
                break;
            default:
                return (lastStatus = 3759144967L);
        }
        // P2
        byte P2 = (byte) (0x00 | (iVlidLen - 1) & 0x07);
        // 命令数据区
        ArrayList<Byte> arrCommandData = new ArrayList<>();
        // Lc
        byte Lc = (byte) (randomLen + 2);
        // Data
        arrCommandData.add((byte) 0x80);
        arrCommandData.add((byte) 0xd8);
        arrCommandData.add((byte) algId);
        arrCommandData.add(P2);
        // 此处Lc
        arrCommandData.add(Lc);
        CommandBuffer cb = new CommandBuffer(bufferSize, CardType.EID_SMART_CARD);
        // The whole command, header included, comes from the list, so setBufferFromList is used
        // instead of the header-and-data setters.
        cb.setBufferFromList(arrCommandData);
        ByteResult resultLeRet = new ByteResult();
        ByteResult nestResult = new ByteResult();
        long ret = cardReader.SendApdu(cb.getBuffer(), resultLeRet, nestResult);
        if (ret != 0L) {
            return (lastStatus = ret);
        }
        int sw1sw2 = ByteUtils.bytesToIntBig(nestResult.arrData);
        if (sw1sw2 != 0x9000) {
            return (lastStatus = sw1sw2 | 0xe0100000L);
        }
        // Drops the first two bytes of the reply. The reply must therefore hold at least two
        // bytes; with 18 bytes, 16 are kept.
        byte[] random = Arrays.copyOfRange(resultLeRet.arrData, 2, resultLeRet.arrData.length);
        for (int i = 0; i < random.length; i++) {
            uchPinResolvedRandom.add(random[i]);
        }
        return 0L;
    }

    @Override
    public final long encryptSymmetric(int keyId, TEID_SYMMERTIC_MODE ulMode, ArrayList<Byte> arrIV,
                                     TEID_SYMMERTIC_ALG ulAlg, ArrayList<Byte> arrPlainText,
                                     ArrayList<Byte> arrCipherText) {
        // Encryption is symmetricCipher with bIsEnc set to true. keyId is passed as ulValidLen,
        // which symmetricCipher turns into key index keyId - 1, and arrIV is passed as its IV
        // list.
        return symmetricCipher(true, ulAlg, keyId, ulMode, arrIV, arrPlainText, arrCipherText);
    }


    /**
     * Sends GET CHALLENGE (00 84 00 00) for iVlidLen bytes. Unlike the algorithm overload, the
     * bytes are appended without clearing uchPinResolvedRandom.
     */
    @Override
    public final long getRandom(int iVlidLen, ArrayList<Byte> uchPinResolvedRandom) {
        if (cardReader == null) {
            return (lastStatus = 3759341593L);
        }
        CommandBuffer cb = new CommandBuffer(bufferSize, CardType.EID_SMART_CARD);
        lastStatus = 3759144961L;
        // GET CHALLENGE template 00 84 00 00 Le. The default Le of 8 is always replaced by the
        // requested length, which the byte cast keeps to its low eight bits.
        byte[] randomBuffer = new byte[]{(byte) 0x00, (byte) 0x84, (byte) 0x00, (byte) 0x00, (byte) 0x08};
        // 随机数长度
        randomBuffer[4] = (byte) iVlidLen;
        ByteResult leResult = new ByteResult();
        ByteResult nestResult = new ByteResult();
        cb.setBuffer(randomBuffer);
        long ret = cardReader.SendApdu(cb.getBuffer(), leResult, nestResult);
        if (ret != 0) {
            return (lastStatus = ret);
        }
        // 获取SW1.SW2
        int sw1sw2 = ByteUtils.bytesToIntBig(nestResult.arrData);
        if (sw1sw2 != 0x9000) {
            return (lastStatus = sw1sw2 | 0xe0100000L);
        }

        // 随机数结果写入内存
        for (int i = 0; i < leResult.arrData.length; i++) {
            uchPinResolvedRandom.add(leResult.arrData[i]);
        }
        return (lastStatus = 0L);
    }

    /**
     * Reads a public key from file ulKeyValidLen into tPubKeyOutData. The file is read from offset
     * 2 for a size fixed by the algorithm: each RSA size is the modulus plus a 4-byte exponent
     * (1024 bits: 128 + 4 = 132, 1280: 160 + 4 = 164, 2048: 256 + 4 = 260), and SM2 is 64 bytes.
     * The remaining parameters are not read here.
     */
    @Override
    public final long exportPublicKey(TEID_ASYMMERTIC_ALG ulKeyAlg, int ulKeyValidLen,
                                    TEID_PUBLIC_KEY tPubKeyOutData, int ulAuth,
                                    TEID_ASYMMERTIC_ALG ulAuthKeyAlg, TEID_EXPORT_PUBLICKEY_TYPE ulPubKeyOutFmt,
                                    TEID_HASH_ALG ulHashAlg, ArrayList<Byte> arrSessionRandomAndSig) {
        ArrayList<Byte> pubKey = new ArrayList<>();

        if (cardReader == null) {
            return (lastStatus = 3759341593L);
        }

        CommandBuffer cb = new CommandBuffer(bufferSize, CardType.EID_SMART_CARD);
        lastStatus = 3759144961L;
        // The key file id must pass checkRole. On failure the preset lastStatus is returned.
        if (!checkRole(ulKeyValidLen)) {
            return lastStatus;
        }

        long ret = 0L;
        int pubkey_exp_len = 0;
        switch (ulKeyAlg) {
            case TEID_ALG_RSA1024:
                pubkey_exp_len = 132;
                break;
            case TEID_ALG_RSA1280:
                pubkey_exp_len = 164;
                break;
            case TEID_ALG_RSA2048:
                pubkey_exp_len = 260;
                break;
            case TEID_ALG_SM2:
                pubkey_exp_len = 64;
                break;
            default:
                lastStatus = 3759144967L;
                return lastStatus;
        }

        // readBinary selects the key file and reads pubkey_exp_len bytes from offset 2. On failure
        // this method returns lastStatus, which readBinary updates for reader and card errors.
        ret = readBinary(ulKeyValidLen, 2, pubkey_exp_len, pubKey);
        if (ret != 0L) {
            return lastStatus;
        }

        // 密钥算法类型
        tPubKeyOutData.ulAlg = ulKeyAlg;
        switch (ulKeyAlg) {
            case TEID_ALG_RSA1024:
            case TEID_ALG_RSA1280:
            case TEID_ALG_RSA2048:
                // 截取模数M
                for (int i = 0; i < pubkey_exp_len - 4; i++) {
                    tPubKeyOutData.uchM[i] = pubKey.get(i);
                }
                // 截取指数E
                for (int i = pubkey_exp_len - 4; i < pubkey_exp_len; i++) {
                    tPubKeyOutData.uchE[i + 4 - pubkey_exp_len] = pubKey.get(i);
                }
                break;
            case TEID_ALG_SM2:
                // SM2 keys are copied whole, all 64 bytes, into S.
                for (int i = 0; i < pubkey_exp_len; i++) {
                    tPubKeyOutData.S[i] = pubKey.get(i);
                }
                break;
            // The first switch has already rejected every other algorithm, so this branch is only
            // a guard.
            default:
                lastStatus = 3759144967L;
                return lastStatus;
        }
        return (lastStatus = 0L);
    }

    /**
     * Encrypts arrPlainText with the key in file ulValidLen and appends the card's reply to
     * arrCipherText. RSA uses header 80 46 C0 with P2 00, 01 or 02 for 1024, 1280 or 2048 bits,
     * and SM2 uses 80 4C 00 00. The data field is a C0 TLV with the two-byte key id, then a C1 tag
     * with a BER length, then the plaintext.
     */
    @Override
    public final long encryptAsymmetric(TEID_ASYMMERTIC_ALG ulAlg, int ulValidLen,
                                      ArrayList<Byte> arrPlainText, ArrayList<Byte> arrCipherText) {
        if (cardReader == null) {
            return (lastStatus = 3759341593L);
        }

        CommandBuffer cb = new CommandBuffer(bufferSize, CardType.EID_SMART_CARD);
        lastStatus = 3759144961L;
        if (!checkRole(ulValidLen)) {
            return lastStatus;
        }

        // The length bytes after C1 follow BER long form: 81 80 for 128 bytes, 81 A0 for 160, 82
        // 01 00 for 256 and 82 00 60 for 96. The variable Lc holds each form's last byte and is
        // appended just before the plaintext.
        ArrayList<Byte> arrCommandData = new ArrayList<Byte>();
        byte[] firstPara = new byte[]{0x00, 0x00, 0x00, 0x00};
        firstPara[1] = (byte) 70;
        firstPara[3] = (byte) 0x00;
        byte Lc;

        switch (ulAlg) {
            case TEID_ALG_RSA1024:
                // RSA密钥长度
                if (arrPlainText.size() != 128) {
                    return (lastStatus = 3759144966L);
                }
                firstPara[0] = (byte) 0x80;
                firstPara[2] = (byte) 0xC0;

                arrCommandData.add((byte) 0xC0);
                arrCommandData.add((byte) 0x02);
                arrCommandData.add((byte) ((ulValidLen >> 8) & 0xFF));
                arrCommandData.add((byte) (ulValidLen & 0xFF));
                arrCommandData.add((byte) 0xC1);
                arrCommandData.add((byte) 0x81);
                Lc = (byte) 0x80;
                break;
            case TEID_ALG_RSA1280:
                if (arrPlainText.size() != 160) {
                    return (lastStatus = 3759144966L);
                }
                firstPara[0] = (byte) 0x80;
                firstPara[2] = (byte) 0xC0;
                firstPara[3] = (byte) 0x01;
                arrCommandData.add((byte) 0xC0);
                arrCommandData.add((byte) 0x02);
                arrCommandData.add((byte) ((ulValidLen >> 8) & 0xFF));
                arrCommandData.add((byte) (ulValidLen & 0xFF));
                arrCommandData.add((byte) 0xC1);
                arrCommandData.add((byte) 0x81);
                Lc = (byte) 0xA0;
                break;
            case TEID_ALG_RSA2048:
                if (arrPlainText.size() != 256) {
                    return (lastStatus = 3759144966L);
                }
                firstPara[0] = (byte) 0x80;
                firstPara[2] = (byte) 0xC0;
                firstPara[3] = (byte) 0x02;
                arrCommandData.add((byte) 0xC0);
                arrCommandData.add((byte) 0x02);
                arrCommandData.add((byte) ((ulValidLen >> 8) & 0xFF));
                arrCommandData.add((byte) (ulValidLen & 0xFF));
                arrCommandData.add((byte) 0xC1);
                arrCommandData.add((byte) 0x82);
                arrCommandData.add((byte) 0x01);
                Lc = (byte) 0x00;
                break;
            case TEID_ALG_SM2:
                if (arrPlainText.size() != 96) {
                    return (lastStatus = 3759144966L);
                }
                firstPara[0] = (byte) 0x80;
                // SM2 changes the instruction byte to 0x4C and clears both parameter bytes that
                // the RSA cases use.
                firstPara[1] = (byte) 0x4C;
                firstPara[2] = (byte) 0x00;
                firstPara[3] = (byte) 0x00;
                arrCommandData.add((byte) 0xC0);
                arrCommandData.add((byte) 0x02);
                arrCommandData.add((byte) ((ulValidLen >> 8) & 0xFF));
                arrCommandData.add((byte) (ulValidLen & 0xFF));
                arrCommandData.add((byte) 0xC1);
                arrCommandData.add((byte) 0x82);
                arrCommandData.add((byte) 0x00);
                Lc = (byte) 0x60;
                break;
            default:
                return (lastStatus = 3759144967L);
        }

        // Lc
        arrCommandData.add(Lc);
        // Data
        arrCommandData.addAll(arrPlainText);
        // The data length is encoded in lengthFieldSize bytes, which is one. For RSA1024 the data
        // is the 6 TLV header bytes, the length byte and 128 plaintext bytes, so 135.
        cb.setCommandFromHeader(firstPara, ByteUtils.intToByteList(arrCommandData.size(), lengthFieldSize), arrCommandData);
        ByteResult leResult = new ByteResult();
        ByteResult nestResult = new ByteResult();
        long ret = cardReader.SendApdu(cb.getBuffer(), leResult, nestResult);
        if (ret != 0) {
            return (lastStatus = ret);
        }

        // 获取SW1.SW2
        int sw1sw2 = ByteUtils.bytesToIntBig(nestResult.arrData);
        if (sw1sw2 != 0x9000) {
            return (lastStatus = sw1sw2 | 0xe0100000L);
        }
        // Output is appended; existing contents of arrCipherText are kept.
        if (leResult.arrData != null) {
            for (int i = 0; i < leResult.arrData.length; i++) {
                arrCipherText.add(leResult.arrData[i]);
            }
        }

        return (lastStatus = 0L);
    }

    /**
     * Hashes on the card, optionally bound to key id ulValidLen. The mode is chosen from what is
     * present: both a key id and data give 0x80, only a key id gives 0x40, and only data gives
     * 0x00. Data longer than 64 bytes is sent as a chunk sequence; anything else is sent in a
     * single command with code 0x01.
     */
    @Override
    public final long hashData(TEID_HASH_ALG ulHashAlg, int ulValidLen, ArrayList<Byte> aPlainText, ByteResult resultHash) {
        // resultHash is required; this check and the other argument checks here return codes
        // without setting lastStatus.
        if (resultHash == null) {
            return 3759144965L;
        }
        int aPlainText_len = 0;
        byte[] recvArray = null;
        if (aPlainText != null) {
            recvArray = ByteUtils.toByteArray(aPlainText);
            aPlainText_len = aPlainText.size();
        }

        byte byFirHash;
        // A zero key id with no data (null or empty) matches none of the modes and is rejected.
        if ((ulValidLen != 0) && (aPlainText_len > 0)) {
            byFirHash = (byte) 0x80;
        } else if ((ulValidLen != 0) && (aPlainText_len == 0)) {
            byFirHash = (byte) 0x40;
        } else if ((ulValidLen == 0) && (aPlainText_len > 0)) {
            byFirHash = (byte) 0x00;
        } else {
            return 3759144965L;
        }
        byte HashAlg = 0;
        // The card's hash ids are 1 for SHA-1, 2 for SHA-256 and 3 for SM3; these go in P2 of
        // every chunk.
        switch (ulHashAlg) {
            case TEID_ALG_SHA1:
                HashAlg = (byte) 0x01;
                break;
            case TEID_ALG_SHA256:
                HashAlg = (byte) 0x02;
                break;
            case TEID_ALG_SM3:
                HashAlg = (byte) 0x03;
                break;
            default:
                return 3759144967L;
        }
        // 携带数据的包
        if ((byFirHash == (byte) 0x80) || (byFirHash == 0x00)) {
            if (aPlainText.size() == 0) {
                return 3759144965L;
            }

            int iCalcDataLen = 0;
            // 分片运算
            if (aPlainText.size() > HASH_BLOCK_LEN) {
                // Splits the input into HASH_BLOCK_LEN (64) byte chunks. The first chunk gets
                // continuation code 0x00, middle chunks 0x02 and the last 0x03. For 150 bytes that
                // is 64 (0x00), 64 (0x02), 22 (0x03).
                for (int iResidualDataLen = aPlainText.size(); iResidualDataLen > 0; iResidualDataLen -= iCalcDataLen) {
                    byte byContinurOp;
                    if (HASH_BLOCK_LEN < iResidualDataLen) {
                        iCalcDataLen = HASH_BLOCK_LEN;
                        byContinurOp = 0x02;
                    } else {
                        iCalcDataLen = iResidualDataLen;
                        byContinurOp = 0x03;
                    }
                    // The first pass always overrides the code to 0x00. Since this path needs more
                    // than 64 bytes, the first chunk is always a full 64 bytes.
                    if (iResidualDataLen == aPlainText.size()) {
                        byContinurOp = 0x00;
                    }

                    byte[] bySeg = new byte[iCalcDataLen];
                    Arrays.fill(bySeg, (byte) 0x00);
                    // Copies the next chunk from where the previous one ended: size minus the
                    // bytes still left. For 150 bytes the chunks start at 0, 64 and 128.
                    System.arraycopy(recvArray, aPlainText.size() - iResidualDataLen, bySeg, 0, iCalcDataLen);

                    // A failing chunk stops the sequence, and its error is returned. resultHash
                    // may then hold the reply to an earlier chunk.
                    long lRet = sendHashChunk(byFirHash, byContinurOp, HashAlg, ulValidLen, bySeg, resultHash);
                    if (lRet != 0L) {
                        return lRet;
                    }
                }
                return 0L;
            } else {
                // Inputs of 64 bytes or fewer go out whole as one command with continuation code
                // 0x01.
                recvArray = ByteUtils.toByteArray(aPlainText);
            }
        }

        // In key-only mode recvArray can still be null, because the 0x40 branch of sendHashChunk
        // never reads the data; P1 is then 0x41.
        return sendHashChunk(byFirHash, (byte) 0x01, HashAlg, ulValidLen, recvArray, resultHash);
    }

    /**
     * Reads the first 64 bytes of file 0x4000 and decodes them at fixed offsets into abilityInfo.
     * The layout is: bytes 0-1, 2-3 and 4-5 are the symmetric, asymmetric and hash algorithm
     * counts; 6-7 the issuer; 8-15 the carrier id; 16 the DLL version; 17-18 COS; 19-20 chip;
     * 21-22 Java; 23 the offline flag; 24-25 the file-system version; 26 the asymmetric algorithm
     * type; and 28-63 reserved.
     */
    @Override
    public final long getAbilityInfo(UaiInfo.ABILITY_INFO abilityInfo)// 获取卡片能力信息
    {
        byte[] ReadBuff;

        //读取套接文件中的前64字节
        final int ISSUER_ORG_OFFSET_START  = 6;
        final int ISSUER_ORG_OFFSET_END    = 8;

        final int IDCARRIER_OFFSET_START   = 8;
        final int IDCARRIER_OFFSET_END     = 16;

        final int DLL_VER_OFFSET_START     = 16;
        final int DLL_VER_OFFSET_END       = 17;

        final int COS_VER_OFFSET_START     = 17;
        final int COS_VER_OFFSET_END       = 19;

        final int CHIP_VER_OFFSET_START    = 19;
        final int CHIP_VER_OFFSET_END      = 21;

        final int JAVA_VER_OFFSET_START    = 21;
        final int JAVA_VER_OFFSET_END      = 23;

        final int FLAG_OFFSEF_START        = 23;
        final int FLAG_OFFSEF_END          = 24;

        final int FILESYS_VER_OFFSEF_START = 24;
        final int FILESYS_VER_OFFSEF_END   = 26;

        final int ASYMM_ALG_OFFSEF_START   = 26;

        final int RFU_OFFSET_START2        = 28;
        final int RFU_OFFSET_END2          = 64;

        ArrayList<Byte> readData = new ArrayList<>();
        // readBinary selects 0x4000 before reading, and its error is returned unchanged. The
        // offsets below assume the full 64 bytes came back.
        long ulRet = readBinary(0x4000, 0x00, 64, readData);
        if (ulRet != 0L)
            return ulRet;

        ReadBuff = ByteUtils.toByteArray(readData);

        byte[] dllVer = new byte[1];
        Arrays.fill(dllVer, (byte) 0x00);

        System.arraycopy(ReadBuff, DLL_VER_OFFSET_START, dllVer, 0, DLL_VER_OFFSET_END - DLL_VER_OFFSET_START);
        // Casting the single byte to short sign-extends it, so 0x7F gives 127 and 0x80 gives -128.
        abilityInfo.shDllVer = (short) dllVer[0];

        byte[] chipVer = new byte[2];
        Arrays.fill(chipVer, (byte) 0x00);
        System.arraycopy(ReadBuff, CHIP_VER_OFFSET_START, chipVer, 0, CHIP_VER_OFFSET_END - CHIP_VER_OFFSET_START);
        // The chip, Java and COS versions have their two bytes swapped by toReversedByteList
        // before bytesToShort, while the file-system version further down is passed as read. The
        // two groups are therefore decoded in opposite byte orders.
        abilityInfo.shChipVer = ByteUtils.bytesToShort(ByteUtils.toByteArray((ByteUtils.toReversedByteList(chipVer, 2))));

        byte[] javaVer = new byte[2];
        Arrays.fill(javaVer, (byte) 0x00);
        System.arraycopy(ReadBuff, JAVA_VER_OFFSET_START, javaVer, 0, JAVA_VER_OFFSET_END - JAVA_VER_OFFSET_START);
        abilityInfo.shJavaVer = ByteUtils.bytesToShort(ByteUtils.toByteArray((ByteUtils.toReversedByteList(javaVer, 2))));

        byte[] offlineFlag = new byte[1];
        Arrays.fill(offlineFlag, (byte) 0x00);
        System.arraycopy(ReadBuff, FLAG_OFFSEF_START, offlineFlag, 0, FLAG_OFFSEF_END - FLAG_OFFSEF_START);
        abilityInfo.shOfflineFlag = (short)offlineFlag[0];

        byte[] cosVer = new byte[2];
        Arrays.fill(cosVer, (byte) 0x00);
        System.arraycopy(ReadBuff, COS_VER_OFFSET_START, cosVer, 0, COS_VER_OFFSET_END - COS_VER_OFFSET_START);
        abilityInfo.shCosVer = ByteUtils.bytesToShort(ByteUtils.toByteArray((ByteUtils.toReversedByteList(cosVer, 2))));

        //读取对称算法数量，非对称算法数量，Hash算法数量
        final int SYMMETRIC_ALG_NUM_OFFSET_START = 0;
        final int SYMMETRIC_ALG_NUM_OFFSET_END = 2;
        final int ASYMMETRIC_ALG_NUM_OFFSET_START = 2;
        final int ASYMMETRIC_ALG_NUM_OFFSET_END = 4;
        final int HASH_ALG_NUM_OFFSET_START = 4;
        final int HASH_ALG_NUM_OFFSET_END = 6;

        byte[] symmCount = new byte[2];
        Arrays.fill(symmCount, (byte) 0x00);
        System.arraycopy(ReadBuff, SYMMETRIC_ALG_NUM_OFFSET_START, symmCount, 0, SYMMETRIC_ALG_NUM_OFFSET_END - SYMMETRIC_ALG_NUM_OFFSET_START);
        // The three counts use bytesToIntBig, so bytes 00 05 give 5.
        abilityInfo.symmetricItems = ByteUtils.bytesToIntBig(symmCount);

        byte[] asymmCount = new byte[2];
        Arrays.fill(asymmCount, (byte) 0x00);
        System.arraycopy(ReadBuff, ASYMMETRIC_ALG_NUM_OFFSET_START, asymmCount, 0, ASYMMETRIC_ALG_NUM_OFFSET_END - ASYMMETRIC_ALG_NUM_OFFSET_START);
        abilityInfo.asymmetricItems = ByteUtils.bytesToIntBig(asymmCount);

        byte[] hashCount = new byte[2];
        Arrays.fill(hashCount, (byte) 0x00);
        System.arraycopy(ReadBuff, HASH_ALG_NUM_OFFSET_START, hashCount, 0, HASH_ALG_NUM_OFFSET_END - HASH_ALG_NUM_OFFSET_START);
        abilityInfo.hashItems = ByteUtils.bytesToIntBig(hashCount);

        byte[] fsVer = new byte[2];
        Arrays.fill(fsVer, (byte) 0x00);
        System.arraycopy(ReadBuff, FILESYS_VER_OFFSEF_START, fsVer, 0, FILESYS_VER_OFFSEF_END - FILESYS_VER_OFFSEF_START);
        abilityInfo.shFileSystemVer = ByteUtils.bytesToShort(fsVer);

        abilityInfo.shUserAsymAlgType = (short)ReadBuff[ASYMM_ALG_OFFSEF_START];

        // These copies need issuerOrg, idCarrier and reserved to be at least 2, 8 and 36 bytes
        // long, or System.arraycopy throws.
        System.arraycopy(ReadBuff, ISSUER_ORG_OFFSET_START, abilityInfo.issuerOrg, 0, ISSUER_ORG_OFFSET_END - ISSUER_ORG_OFFSET_START);
        System.arraycopy(ReadBuff, IDCARRIER_OFFSET_START,  abilityInfo.idCarrier, 0, IDCARRIER_OFFSET_END  - IDCARRIER_OFFSET_START);
        System.arraycopy(ReadBuff, RFU_OFFSET_START2,  abilityInfo.reserved,  0, RFU_OFFSET_END2 - RFU_OFFSET_START2);

        return 0L;
    }

    @Override
    public final long getPinLimits(PinMinMaxLen pinLimits) {
        // Returns the constructor's bounds, 4 and 12, without talking to the card.
        pinLimits.ulMin = pinMinLength;
        pinLimits.ulMax = pinMaxLength;
        return (lastStatus = 0L);
    }

    /**
     * Sends VERIFY (00 20 00 00) with the PIN digits packed two per byte as hex. Odd lengths are
     * padded with F, so "12345" becomes 12 34 5F. result is reset before the length check and
     * filled from the status word on failure.
     */
    @Override
    public final long verifyPin(String pin, PinResult result) {
        if (cardReader == null) {
            return (lastStatus = 3759341593L);
        }
        CommandBuffer cb = new CommandBuffer(bufferSize, CardType.EID_SMART_CARD);
        lastStatus = 3759144961L;
        String sTmp = new String(pin);
        if (result != null) {
            result.bIsLock = false;
            result.iRetryNum = 0;
        }

        // setStatus judges the PIN length. On rejection the preset lastStatus is returned and
        // nothing is sent.
        if (!setStatus(pin.length())) {
            return lastStatus;
        } else {
            // 奇数位补F
            if (sTmp.length() % 2 == 1) {
                sTmp = sTmp + "F";
            }
            byte[] bTmp = ByteUtils.hexToBytes(sTmp);
            // If hexToBytes produces no bytes, the method fails with the argument error before
            // anything is sent.
            if (bTmp.length == 0) {
                return (lastStatus = 3759144965L);
            }
            byte[] arrLe = new byte[]{(byte) bTmp.length};
            cb.setCommandDataAndLe((byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x00, arrLe, bTmp);
            ByteResult resultLeRet = new ByteResult();
            ByteResult nestResult = new ByteResult();
            long ret = cardReader.SendApdu(cb.getBuffer(), resultLeRet, nestResult);
            if (ret != 0) {
                return (lastStatus = ret);
            }
            int sw1sw2 = ByteUtils.bytesToIntBig(nestResult.arrData);
            if (sw1sw2 != 0x9000) {
                if (result != null) {
                    // Status 0x6983 marks the PIN as blocked. 0x63Cx reports x tries left: for
                    // example, 0x63C2 gives 2, and 0x63C0 also sets the locked flag.
                    if ((sw1sw2 & 0xffff) == 0x6983) {
                        result.bIsLock = true;
                    } else if ((sw1sw2 & 0xfff0) == 0x63C0) {
                        result.iRetryNum = (int) (sw1sw2 & 0x000F);
                        if (result.iRetryNum == 0) {
                            result.bIsLock = true;
                        }
                    }
                }
                return (lastStatus = sw1sw2 | 0xe0100000L);
            }
            // 验证pin成功
            return (lastStatus = 0L);
        }
    }

    /**
     * Sends 80 5E 01 00 with the old PIN, a 0xFF separator and the new PIN, each packed like
     * verifyPin. For example, "1234" and "567890" give 12 34 FF 56 78 90 with a length of 6. Both
     * lengths are checked before result is reset, so on a length failure result is left unchanged.
     */
    @Override
    public final long changePin(String oldPin, String newPin, PinResult result) {
        if (cardReader == null) {
            return (lastStatus = 3759341593L);
        }
        CommandBuffer cb = new CommandBuffer(bufferSize, CardType.EID_SMART_CARD);
        lastStatus = 3759144961L;

        if (!setStatus(oldPin.length())) {
            return lastStatus;
        }
        if (!setStatus(newPin.length())) {
            return lastStatus;
        }
        if (result != null) {
            result.bIsLock = false;
            result.iRetryNum = 0;
        }
        String oldpin = new String(oldPin);
        String newpin = new String(newPin);
        if (oldpin.length() % 2 == 1) {
            oldpin = oldpin + "F";
        }
        if (newpin.length() % 2 == 1) {
            newpin = newpin + "F";
        }
        byte[] oldBTmp = ByteUtils.hexToBytes(oldpin);
        byte[] newBTmp = ByteUtils.hexToBytes(newpin);
        // Both PINs must produce at least one byte; otherwise the argument error is returned
        // without sending.
        if ((oldBTmp.length == 0) || (newBTmp.length == 0)) {
            return (lastStatus = 3759144965L);
        }
        ArrayList<Byte> arrCommandData = new ArrayList<>();

        // Lc
        byte[] Lc = new byte[]{(byte) (oldBTmp.length + 1 + newBTmp.length)};
        arrCommandData.addAll(ByteUtils.toByteList(oldBTmp));
        arrCommandData.add((byte) 0xFF);
        arrCommandData.addAll(ByteUtils.toByteList(newBTmp));

        cb.setCommandDataList((byte) 0x80, (byte) 0x5e, (byte) 0x01, (byte) 0x00, Lc, arrCommandData);
        ByteResult resultLeRet = new ByteResult();
        ByteResult nestResult = new ByteResult();
        long ret = cardReader.SendApdu(cb.getBuffer(), resultLeRet, nestResult);
        if (ret != 0L) {
            return (lastStatus = ret);
        }
        int sw1sw2 = ByteUtils.bytesToIntBig(nestResult.arrData);
        if (sw1sw2 != 0x9000) {
            if (result != null) {
                // The status handling matches verifyPin: 0x6983 means locked, and 0x63Cx means x
                // tries remain, with 0 treated as locked.
                if ((sw1sw2 & 0xffff) == 0x6983) {
                    result.bIsLock = true;
                } else if ((sw1sw2 & 0xfff0) == 0x63C0) {
                    result.iRetryNum = (sw1sw2 & 0x000F);
                    if (result.iRetryNum == 0) {
                        result.bIsLock = true;
                    }
                }
            }
            return (lastStatus = sw1sw2 | 0xe0100000L);
        }

        // 修改pin成功返回
        return (lastStatus = 0L);
    }

    /**
     * Sends a MAC command (80 4A). P1 is the algorithm id, and P2 packs the flags: 0x80 when the
     * key is passed encrypted under key ulValidLen, 0x20 for SM2 or 0x60 for RSA2048 as the
     * wrapping key, 0x10 for big order, and a MAC algorithm in the low three bits. For example,
     * SM1 with an SM2 wrapping key and big order gives 0x80|0x20|0x10|0x01 = 0xB1.
     */
    @Override
    public final long generateMac(ArrayList<Byte> arrPlainText,// 待运算数据
                                  TEID_SYMMERTIC_ALG ulAlg,// 对称加密算法ID
                                  int ulValidLen,
                                  // 设置对称密钥/传递对称密钥：对称密钥索引/对称密钥发送索引+对称密钥加密密钥发送索引
                                  TEID_END_ORDER ulBigOrSmallEnd,// 大小端标识
                                  IntResult iMacRet, TEID_ASYMMERTIC_ALG ulEntKeyAlg) // 传递对称密钥中，对称密钥加密算法
    {
        if (cardReader == null) {
            return (lastStatus = 3759341593L);
        }
        CommandBuffer cb = new CommandBuffer(bufferSize, CardType.EID_SMART_CARD);
        lastStatus = 3759144961L;
        // 是否是传递对称密钥方式
        boolean bIsEntKey = false;
        ArrayList<Byte> arrCommandData = new ArrayList<Byte>();
        byte Lc;
        byte byKayIdx = 0;
        int ulKeyLen = 0;

        // A nonzero ulValidLen selects the encrypted-key form, and that key id must also pass
        // checkRole.
        if (ulValidLen != 0) {
            bIsEntKey = true;
        } else {
            bIsEntKey = false;
        }

        // 传递对称密钥时判断密钥索引
        if (bIsEntKey) {
            if (!checkRole(ulValidLen)) {
                return lastStatus;
            }
        }

        // 通过ID获取算法标识及密钥长度
        switch (ulAlg) {
            case TEID_ALG_0XFF:
                ulKeyLen = 0;
                byKayIdx = (byte) 0xFF;
                break;
            case TEID_ALG_SM1:
            case TEID_ALG_SM1_16:
                ulKeyLen = 16;
                byKayIdx = (byte) 0x01;
                break;
            case TEID_ALG_SSF33:
                ulKeyLen = 16;
                byKayIdx = (byte) 0x02;
                break;
            case TEID_ALG_DES:
                byKayIdx = (byte) 0x04;
                ulKeyLen = 8;
                break;
            case TEID_ALG_TDES:
                byKayIdx = (byte) 0x05;
                ulKeyLen = 16;
                break;
            case TEID_ALG_TDES_192:
                ulKeyLen = 24;
                byKayIdx = (byte) 0x06;
                break;
            case TEID_ALG_AES:
                byKayIdx = (byte) 0x07;
                ulKeyLen = 16;
                break;
            default:
                return (lastStatus = 3759144967L);
        }

        byte byKeyFlag = 0;
        if (bIsEntKey) {
            byKeyFlag = (byte) 0x80;
        }

        // 是否是传递密钥形式
        if (bIsEntKey) {
            switch (ulEntKeyAlg) {
                // An RSA1024 wrapping key adds no bits to the 0x80 flag, and wrapping algorithms
                // not listed here are rejected.
                case TEID_ALG_RSA1024:
                    byKeyFlag = (byte) (byKeyFlag);
                    break;
                case TEID_ALG_RSA2048:
                    byKeyFlag = (byte) (byKeyFlag | 0x60);
                    break;
                case TEID_ALG_SM2:
                    byKeyFlag = (byte) (byKeyFlag | 0x20);
                    break;
                default:
                    return (lastStatus = 3759144967L);
            }
        }

        byte ucOrder;
        // A null or unlisted order is rejected with the argument error, before the MAC bits are
        // added.
        if (ulBigOrSmallEnd == null) {
            return (lastStatus = 3759144965L);
        } else {
            switch (ulBigOrSmallEnd) {
                case TEID_BIG_ORDER:
                    ucOrder = (byte) (byKeyFlag | 0x10);
                    break;
                case TEID_SMALL_ORDER:
                    ucOrder = byKeyFlag;
                    break;
                default:
                    return (lastStatus = 3759144965L);
            }
        }
        // MAC算法标识
        switch (ulAlg) {
            case TEID_ALG_0XFF:
                // For TEID_ALG_0XFF the caller picks the MAC algorithm through the low three bits
                // of iMacRet.iResult; for example, 5 gives ...101. Every other algorithm uses
                // 0x01.
                ucOrder = (byte) (ucOrder | 0x07 & iMacRet.iResult);
                break;
            default:
                ucOrder = (byte) (ucOrder | 0x01);
                break;
        }
        if (bIsEntKey) {
            // 计算传递密钥的数据长度tlv Lc
            switch (ulEntKeyAlg) {
                // In the encrypted-key form, the data is a C2 TLV with the two-byte key id, then a
                // C1 tag with a BER length, then the wrapped key. The RSA1024 length 0x87 (135)
                // covers the 7 TLV bytes and 128 key bytes.
                case TEID_ALG_RSA1024:
                    Lc = (byte) 0x87;
                    arrCommandData.add((byte) 0xC2);
                    arrCommandData.add((byte) 0x02);
                    arrCommandData.add((byte) ((ulValidLen >> 8) & 0xFF));
                    arrCommandData.add((byte) (ulValidLen & 0xFF));
                    arrCommandData.add((byte) 0xC1);
                    arrCommandData.add((byte) 0x81);
                    arrCommandData.add((byte) 0x80);
                    break;
                case TEID_ALG_RSA2048:
                    Lc = (byte) 0x08;
                    arrCommandData.add((byte) 0xC2);
                    arrCommandData.add((byte) 0x02);
                    arrCommandData.add((byte) ((ulValidLen >> 8) & 0xFF));
                    arrCommandData.add((byte) (ulValidLen & 0xFF));
                    arrCommandData.add((byte) 0xC1);
                    arrCommandData.add((byte) 0x82);
                    arrCommandData.add((byte) 0x01);
                    arrCommandData.add((byte) 0x00);
                    break;
                case TEID_ALG_SM2:
                    // 计算密钥长度
                    ulKeyLen = ulKeyLen + 0x68;
                    Lc = (byte) ulKeyLen;
                    arrCommandData.add((byte) 0xC2);
                    arrCommandData.add((byte) 0x02);
                    arrCommandData.add((byte) ((ulValidLen >> 8) & 0xFF));
                    arrCommandData.add((byte) (ulValidLen & 0xFF));
                    arrCommandData.add((byte) 0xC1);
                    arrCommandData.add((byte) 0x82);
                    arrCommandData.add((byte) ((arrPlainText.size() >> 8) & 0xFF));
                    arrCommandData.add((byte) arrPlainText.size());
                    break;
                default:
                    return (lastStatus = 3759144967L);
            }
        } else {
            // In the plain form the key bytes must match the algorithm's key length, for example 8
            // for DES. TEID_ALG_0XFF therefore requires empty input and sends no data, with a
            // length of 0.
            if (ulKeyLen != arrPlainText.size()) {
                return (lastStatus = 3759144966L);
            } else {
                if (ulAlg == TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
                    Lc = 0;
                } else {
                    // A plain key is wrapped as C1, its length and the key itself, so the data
                    // length is key length + 2, for example 10 for DES.
                    Lc = (byte) (ulKeyLen + 2);
                    arrCommandData.add((byte) 0xC1);
                    arrCommandData.add((byte) ulKeyLen);
                }
            }
        }

        // data
        arrCommandData.addAll(arrPlainText);
        cb.setCommandLists((byte) 0x80, (byte) 0x4a, byKayIdx, ucOrder, ByteUtils.intToByteList(Lc, lengthFieldSize), arrCommandData);
        ByteResult resultLeRet = new ByteResult();
        ByteResult nestResult = new ByteResult();
        long ret = cardReader.SendApdu(cb.getBuffer(), resultLeRet, nestResult);
        if (ret != 0) {
            return (lastStatus = ret);
        }

        // 获取SW1.SW2
        int sw1sw2 = ByteUtils.bytesToIntBig(nestResult.arrData);
        if (sw1sw2 != 0x9000) {
            return (lastStatus = sw1sw2 | 0xe0100000L);
        }

        // iResult is reused as output. It becomes 0 for TEID_ALG_0XFF; otherwise it is the reply
        // decoded by bytesToIntLittle plus one, or just 1 when the reply has no data.
        iMacRet.iResult = 0;
        if (ulAlg != TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
            if (resultLeRet.arrData != null) {
                iMacRet.iResult = ByteUtils.bytesToIntLittle(resultLeRet.arrData);
            }
            iMacRet.iResult++;
        }
        return (lastStatus = 0L);
    }

    @Override
    public final long loadFiles(boolean bIsSDMGR) {
        // Always enumerates with false, whatever bIsSDMGR holds, so 0x4000 is tried first.
        return enumerateFiles(false);
    }

    /**
     * Sends one block of a symmetric operation as 80 FA with P1 = ulLastBlockFlag: 0 single, 1
     * first, 2 middle, 3 last. Single and first blocks set P2 0x40, plus 0x80 for decryption and
     * 0x01 for CBC, and open the data with 00 00, the two-byte key index and the CBC IV. Middle
     * and last blocks use P2 0 and carry only data. For example, CBC decryption of a first block
     * gives P2 0xC1.
     */
    @Override
    public final long symmetricCipherBlock(boolean bIsEnc,
                                         int ulValidLen,
                                         TEID_SYMMERTIC_MODE ulMode, int ulLastBlockFlag,
                                         ArrayList<Byte> ParamAndArrPlainText,
                                         ArrayList<Byte> ptCipherText,
                                         ArrayList<Byte> arrIV) {
        if (cardReader == null) {
            return (lastStatus = 3759341593L);
        }

        CommandBuffer cb = new CommandBuffer(bufferSize, CardType.EID_SMART_CARD);
        lastStatus = 3759144961L;

        // 解密标识
        int ucFlag = 0;
        if (!bIsEnc) {
            ucFlag = 0x80;
        }

        // 包标识
        byte P2 = 0;
        switch (ulLastBlockFlag) {
            case 0:// 单包运算
            case 1:// 首包
                P2 = (byte) (ucFlag | 0x40);
                break;
            case 2: // 中间包
            case 3: // 尾包
                P2 = 0;
                break;
            default:
                return (lastStatus = 3759144965L);
        }

        // 模式
        ArrayList<Byte> ptIV;
        switch (ulMode) {
            case TEID_MODE_CBC:
                // Only single and first blocks carry the CBC bit and the IV. Later blocks send
                // ptIV as null, so the IV is sent once per sequence.
                if ((ulLastBlockFlag == 0) || (ulLastBlockFlag == 1)) {
                    P2 = (byte) (P2 | 0x01);
                }
                ptIV = arrIV;
                break;
            case TEID_MODE_ECB:
                P2 = (byte) (P2);
                // ECB drops the IV even if one was passed in.
                ptIV = null;
                break;
            default:
                return (lastStatus = 3759144965L);
        }

        ArrayList<Byte> arrCommandData = new ArrayList<>();
        // 单包或首包
        switch (ulLastBlockFlag) {
            case 0:
            case 1:
                arrCommandData.add((byte) 0x00);
                arrCommandData.add((byte) 0x00);
                arrCommandData.add((byte) ((ulValidLen >> 8) & 0xFF));
                arrCommandData.add((byte) (ulValidLen & 0xFF));
                if (ptIV != null) {
                    arrCommandData.addAll(ptIV);
                }
                break;
            case 2:
            case 3:
                break;
            default:
                return (lastStatus = 3759144965L);
        }

        arrCommandData.addAll(ParamAndArrPlainText);
        // The one-byte data length covers the header fields plus the block: 4 bytes, an 8-byte IV
        // and 8 bytes of data give 20.
        cb.setCommandLists((byte) 0x80, (byte) 0xfa, (byte) ulLastBlockFlag, P2, ByteUtils.intToByteList(arrCommandData.size(), lengthFieldSize), arrCommandData);
        ByteResult leResult = new ByteResult();
        ByteResult nestResult = new ByteResult();
        long ret = cardReader.SendApdu(cb.getBuffer(), leResult, nestResult);
        if (ret != 0L) {
            return (lastStatus = ret);
        }
        int sw1sw2 = ByteUtils.bytesToIntBig(nestResult.arrData);
        if (sw1sw2 != 0x9000) {
            return (lastStatus = sw1sw2 | 0xe0100000L);
        }
        // Reply bytes are appended to ptCipherText. A successful reply is expected to carry a data
        // array.
        for (int i = 0; i < leResult.arrData.length; i++) {
            ptCipherText.add(leResult.arrData[i]);
        }

        return (lastStatus = 0L);
    }

    /**
     * Encrypts or decrypts arrPlainText with key index ulValidLen - 1 and appends the result to
     * arrCipherText. Input no longer than one block goes out as a single command. Longer input
     * goes out as a first block, full middle blocks and a final block holding what is left. Only
     * SM1_16 and SSF33 (16-byte blocks) and the DES family (8-byte blocks) are accepted.
     */
    @Override
    public final long symmetricCipher(boolean bIsEnc, TEID_SYMMERTIC_ALG ulAlg,
                                    int ulValidLen, TEID_SYMMERTIC_MODE ulMode,
                                    ArrayList<Byte> arrEntSymmetricAndSymmetric,
                                    ArrayList<Byte> arrPlainText, ArrayList<Byte> arrCipherText) {
        // 根据算法获取包大小
        int ulBlockSize = 0;
        ArrayList<Byte> ptIV = null;
        ArrayList<Byte> arrCommandData = new ArrayList<Byte>();
        long lRet = 0L;
        int ulSrcDataLen = 0;
        int ulLastBlockLen = 0;
        lastStatus = 3759144961L;
        switch (ulAlg) {
            case TEID_ALG_SM1_16:
            case TEID_ALG_SSF33:
                ulBlockSize = 16;
                break;
            case TEID_ALG_DES:
            case TEID_ALG_TDES:
            case TEID_ALG_TDES_192:
                ulBlockSize = 8;
                break;
            default:
                return (lastStatus = 3759144967L);
        }

        // 模式
        switch (ulMode) {
            case TEID_MODE_CBC:
            case TEID_MODE_ECB:
                // Only a non-empty list is used as the IV for the first block; the single-block
                // path passes the caller's list as given.
                if ((arrEntSymmetricAndSymmetric != null) && (arrEntSymmetricAndSymmetric.size() > 0)) {
                    ptIV = arrEntSymmetricAndSymmetric;
                }
                break;
            default:
                return (lastStatus = 3759144965L);
        }

        // 分组运算使用的密钥索引
        int keyIndex = ulValidLen - 1;
        ulSrcDataLen = arrPlainText.size();
        // 不超过分组长度
        if (ulSrcDataLen <= ulBlockSize) {
            // Input up to one block uses flag 0; for example, 8 bytes of DES go out in one
            // command.
            return symmetricCipherBlock(bIsEnc, keyIndex, ulMode, 0, arrPlainText, arrCipherText, arrEntSymmetricAndSymmetric);
        } else {
            ArrayList<Byte> ptSegmentData = new ArrayList<Byte>();
            // 首包运算
            int temp = ulBlockSize;
            for (int i = 0; i < temp; i++) {
                ptSegmentData.add(arrPlainText.get(i));
            }
            lRet = symmetricCipherBlock(bIsEnc, keyIndex, ulMode, 1, ptSegmentData, arrCommandData,
                    ptIV);
            if (lRet != 0L) {
                // On failure this returns lastStatus, which symmetricCipherBlock has already set
                // to the reader or card error.
                return lastStatus;
            }
            // arrCommandData is a scratch list that receives each block's reply. It is copied to
            // the output and cleared after every block so that replies do not pile up.
            arrCipherText.addAll(arrCommandData);
            arrCommandData.clear();

            // The loop keeps sending middle blocks while more than a full block remains. For 20
            // bytes of DES: bytes 0-7 go first, 8-15 go as a middle block, and 16-19 go last. For
            // exactly 16 bytes there is no middle block, and 8-15 go last.
            ulLastBlockLen = ulSrcDataLen - ulBlockSize;
            int i = 0;
            for (i = 1; ulLastBlockLen > ulBlockSize; i++) {
                // 中间包运算
                ptSegmentData.clear();
                temp = ulBlockSize * i;
                for (int j = temp; j < temp + ulBlockSize; j++) {
                    ptSegmentData.add(arrPlainText.get(j));
                }
                lRet = symmetricCipherBlock(bIsEnc, keyIndex, ulMode, 2, ptSegmentData,
                        arrCommandData, null);
                if (lRet != 0L) {
                    return lastStatus;
                }
                arrCipherText.addAll(arrCommandData);
                arrCommandData.clear();
                ulLastBlockLen = ulLastBlockLen - ulBlockSize;
            }
            // 尾包运算
            ptSegmentData.clear();
            // After the loop, i counts the blocks already sent, so the last block starts at i *
            // block size.
            temp = ulBlockSize * i;
            for (int j = temp; j < temp + ulLastBlockLen; j++) {
                ptSegmentData.add(arrPlainText.get(j));
            }
            lRet = symmetricCipherBlock(bIsEnc, keyIndex, ulMode, 3, ptSegmentData, arrCommandData,
                    null);
            if (lRet != 0L) {
                return lastStatus;
            }

            arrCipherText.addAll(arrCommandData);
        }

        lastStatus = 0L;
        return lastStatus;
    }

    @Override
    public final long decryptSymmetric(int keyId, TEID_SYMMERTIC_MODE ulMode, ArrayList<Byte> arrIV,
                                     TEID_SYMMERTIC_ALG ulAlg, ArrayList<Byte> arrCipherText,
                                     ArrayList<Byte> arrPlainText) {
        // Decryption is symmetricCipher with bIsEnc set to false. arrCipherText is the input and
        // arrPlainText receives the output.
        return symmetricCipher(false, ulAlg, keyId, ulMode, arrIV, arrCipherText, arrPlainText);
    }

    /**
     * Signs the input with key file ulValidLen and appends the card's reply to arrSigOut. RSA uses
     * header 80 48 40 with P2 00, 01 or 02 for 1024, 1280 or 2048 bits, and SM2 uses 80 4E 00 00.
     * The data is a C2 TLV with the two-byte key id, a C1 tag with a BER length, and then the
     * input.
     */
    @Override
    public final long signAsymmetric(TEID_ASYMMERTIC_ALG ulAlg, int ulValidLen,
                                   ArrayList<Byte> arrSessionRandomAndSig, ArrayList<Byte> arrSigOut) {
        if (cardReader == null) {
            return (lastStatus = 3759341593L);
        }

        CommandBuffer cb = new CommandBuffer(bufferSize, CardType.EID_SMART_CARD);
        lastStatus = 3759144961L;
        if (!checkRole(ulValidLen)) {
            return lastStatus;
        }

        ArrayList<Byte> arrCommandData = new ArrayList<Byte>();

        byte[] firstPara = new byte[]{0x00, 0x00, 0x00, 0x00};
        firstPara[0] = (byte) 0x80;
        firstPara[1] = (byte) 72;
        firstPara[2] = (byte) 0x40;
        firstPara[3] = (byte) 0x00;
        byte Lc;

        switch (ulAlg) {
            case TEID_ALG_RSA1024:
                // The input must exactly match the key size: 128, 160 or 256 bytes for RSA, or 32
                // bytes for SM2, whose length bytes are 82 00 20.
                if (arrSessionRandomAndSig.size() != 128) {
                    return (lastStatus = 3759144966L);
                }
                firstPara[2] = (byte) 0x40;
                firstPara[3] = (byte) 0x00;
                arrCommandData.add((byte) 0xC2);
                arrCommandData.add((byte) 0x02);
                arrCommandData.add((byte) ((ulValidLen >> 8) & 0xFF));
                arrCommandData.add((byte) (ulValidLen & 0xFF));
                arrCommandData.add((byte) 0xC1);
                arrCommandData.add((byte) 0x81);
                Lc = (byte) 0x80;
                break;
            case TEID_ALG_RSA1280:
                if (arrSessionRandomAndSig.size() != 160) {
                    return (lastStatus = 3759144966L);
                }
                firstPara[2] = (byte) 0x40;
                firstPara[3] = (byte) 0x01;
                arrCommandData.add((byte) 0xC2);
                arrCommandData.add((byte) 0x02);
                arrCommandData.add((byte) ((ulValidLen >> 8) & 0xFF));
                arrCommandData.add((byte) (ulValidLen & 0xFF));
                arrCommandData.add((byte) 0xC1);
                arrCommandData.add((byte) 0x81);
                Lc = (byte) 0xA0;
                break;
            case TEID_ALG_RSA2048:
                if (arrSessionRandomAndSig.size() != 256) {
                    return (lastStatus = 3759144966L);
                }
                firstPara[2] = (byte) 0x40;
                firstPara[3] = (byte) 0x02;
                arrCommandData.add((byte) 0xC2);
                arrCommandData.add((byte) 0x02);
                arrCommandData.add((byte) ((ulValidLen >> 8) & 0xFF));
                arrCommandData.add((byte) (ulValidLen & 0xFF));
                arrCommandData.add((byte) 0xC1);
                arrCommandData.add((byte) 0x82);
                arrCommandData.add((byte) 0x01);
                Lc = 0;
                break;
            case TEID_ALG_SM2:
                if (arrSessionRandomAndSig.size() != 32) {
                    return (lastStatus = 3759144966L);
                }
                firstPara[1] = (byte) 0x4E;
                firstPara[2] = (byte) 0x00;
                firstPara[3] = (byte) 0x00;
                arrCommandData.add((byte) 0xC2);
                arrCommandData.add((byte) 0x02);
                arrCommandData.add((byte) ((ulValidLen >> 8) & 0xFF));
                arrCommandData.add((byte) (ulValidLen & 0xFF));
                arrCommandData.add((byte) 0xC1);
                arrCommandData.add((byte) 0x82);
                arrCommandData.add((byte) 0x00);
                Lc = 0x20;
                break;
            default:
                return (lastStatus = 3759144967L);
        }
        // Lc
        arrCommandData.add(Lc);
        // Data
        arrCommandData.addAll(arrSessionRandomAndSig);
        // The data length is encoded in one byte, as in encryptAsymmetric. For SM2 it is 7 TLV
        // bytes, 1 length byte and 32 input bytes, so 40.
        cb.setCommandFromHeader(firstPara, ByteUtils.intToByteList(arrCommandData.size(), lengthFieldSize), arrCommandData);
        ByteResult leResult = new ByteResult();
        ByteResult nestResult = new ByteResult();
        long ret = cardReader.SendApdu(cb.getBuffer(), leResult, nestResult);
        if (ret != 0) {
            return (lastStatus = ret);
        }

        // 获取SW1.SW2
        int sw1sw2 = ByteUtils.bytesToIntBig(nestResult.arrData);
        if (sw1sw2 != 0x9000) {
            return (lastStatus = sw1sw2 | 0xe0100000L);
        }
        if (leResult.arrData != null) {
            for (int i = 0; i < leResult.arrData.length; i++) {
                arrSigOut.add(leResult.arrData[i]);
            }
        }

        return (lastStatus = 0L);
    }

    /*
        枚举外部目录/4000主目录文件上的文件（CPU卡）
    */
    @Override
    public final long enumerateFiles(boolean bIsSDMGR) {
        // When bIsSDMGR is false, selecting 0x4000 is tried first, and if it succeeds the method
        // returns 0 without touching the shared FileRegistry.entries list. Otherwise each entry is
        // selected by name with P1 4. If any selection fails, a second pass reselects only the
        // non-empty entries and returns the first error it meets. If every entry is empty, it
        // returns the earlier failure.
        ArrayList<FileDirectory.Entry> entries = FileRegistry.entries;
        boolean sel = true;
        long ulRet = 0L;
        if (!bIsSDMGR) {
            ulRet = selectFile(0x4000);
            sel = (ulRet == 0L);
        }
        if (!sel || bIsSDMGR) {
            int i = 0;
            boolean ok = true;
            for (i = 0; i < entries.size(); i++) {
                // Each entry's data bytes are the name sent with SELECT; only the status of each
                // selection matters.
                ulRet = readBlock((byte) 4, 0, entries.get(i).data);
                if (ulRet != 0L) {
                    ok = false;
                    break;
                }
            }
            if (!ok) {
                boolean notEmpty = false;
                for (i = 0; i < entries.size(); i++) {
                    if ((entries.get(i).data == null) || (entries.get(i).data.size() == 0)) {
                        continue;
                    }

                    ulRet = readBlock((byte) 4, 0, entries.get(i).data);
                    if (ulRet != 0L) {
                        return ulRet;
                    }
                    notEmpty = true;
                }
                // notEmpty stays false only when no entry had data. In that case the failure from
                // the first pass is returned rather than 0.
                if (!notEmpty) {
                    return ulRet;
                }
            }
        }

        return 0L;
    }

    /**
     * 常量数值定义
     */
    private static final int HASH_BLOCK_LEN = 64;//Hash算法单次运算数据长度
}
