/*
 * Carries out smart-card operations by building APDU commands, sending them through the inherited
 * cardReader and turning the replies into result codes. These operations cover file selection and
 * reads, PIN checks, hashing, key generation, and symmetric and asymmetric ciphers. Each public
 * operation returns 0 on success or a long error code, and most also store that code in the shared
 * status field. A status word other than 0x9000 becomes that word ORed with 0xE0100000, so 0x6A82
 * yields 0xE0106A82. readFileBytes selects a file before reading it, exportPublicKey and
 * readChipInfo read through readFileBytes, and hashData and symmetricCipherChunked split long
 * input into ordered staged commands. Result lists are appended to rather than cleared, except in
 * generateSymmetricKey.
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
 * Declares no fields of its own: cardReader, status, fileRegistry and the limits set in the
 * constructor come from CardChannel and are shared by every method, so the status left by one call
 * stays visible to the next.
 */
public final class SmartCardOperations extends CardChannel {
    /**
     * Sets the inherited limits: bufferSize sizes every CommandBuffer, maxChunkSize caps each read
     * command in readFileBytes at 240 bytes, lengthFieldSize makes command length fields one byte,
     * and the PIN bounds are what getPinMinMaxLen reports.
     */
    public SmartCardOperations() {
        pinMinLength = 4L;
        pinMaxLength = 12L;
        maxShortValue = 32767L;
        maxUnsignedShort = 65535L;
        defaultRetryCount = 5L;
        lengthFieldSize = 1;
        bufferSize = 4096L;
        maxChunkSize = 240;
        byte[] defaultPattern = {1, 2, 3, 4};
    }

    /**
     * Sends one hash command for one piece of input. varChainingBit picks the payload: 0x80 sends
     * the total size as C0 02 plus two size bytes and then the piece as C1, length, data; 0x00
     * sends only the C1 part; 0x40 sends only the C0 part. hashLink is ORed into the same header
     * byte, so chaining 0x80 with link 0x02 gives 0x82. On status 0x9000 it returns 0 and copies
     * any non-empty reply into outputHash.
     */
    private long hashChunk(byte varChainingBit, byte hashLink, byte algorithmIdentifier, int totalMessageSize, byte[] chunkData, ByteResult outputHash) {
        byte commandCategory = (byte) (varChainingBit | hashLink);
        byte instructionCode = (byte) 0xC4;
        byte parameterOne = algorithmIdentifier;

        // Length byte for the 0x40 case: C0, 02 and two size bytes make 4. The other branches
        // replace it; for a 64-byte piece with chaining 0x80 it becomes 64 + 6 = 70.
        byte tempLength = 4;
        ArrayList<Byte> hashPayload = new ArrayList<>();
        if (varChainingBit == (byte) 0x80) {
            tempLength = (byte) (chunkData.length + 2 + 4);
            hashPayload.add((byte) 0xC0);
            hashPayload.add((byte) 2);
            hashPayload.addAll(ByteUtils.intToByteList(totalMessageSize, 2));
            hashPayload.add((byte) 0xC1);
            hashPayload.add((byte) chunkData.length);
            hashPayload.addAll(ByteUtils.toByteList(chunkData));
        } else if (varChainingBit == 0x00) {
            tempLength = (byte) (chunkData.length + 2);
            hashPayload.add((byte) 0xC1);
            hashPayload.add((byte) chunkData.length);
            hashPayload.addAll(ByteUtils.toByteList(chunkData));
        } else if (varChainingBit == 0x40) {
            hashPayload.add((byte) 0xC0);
            hashPayload.add((byte) 2);
            hashPayload.addAll(ByteUtils.intToByteList(totalMessageSize, 2));
        } else {
            tempLength = 0;
        }

        byte[] extendedLength = {tempLength};
        ByteResult responseData = new ByteResult();
        ByteResult sw2 = new ByteResult();
        CommandBuffer command = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
        command.setCommandDataList((byte) 0x80, instructionCode, commandCategory, parameterOne, extendedLength, hashPayload);

        // A non-zero transport result is kept in status and returned unchanged; only a transport
        // success reaches the status-word check.
        long result = cardReader.SendApdu(command.getBuffer(), responseData, sw2);
        if (result != 0) {
            this.status = result;
        } else {
            int tempInt = ByteUtils.bytesToIntBig(sw2.arrData);
            if (tempInt == 0x9000) {
                // An empty or missing reply leaves outputHash as it was, so a piece whose reply is
                // empty keeps whatever an earlier piece stored.
                if (responseData.arrData != null && responseData.arrData.length > 0) {
                    // The array is allocated when it is missing or of another length than the
                    // response.
                    if (outputHash.arrData == null || outputHash.arrData.length != responseData.arrData.length) {
                        outputHash.arrData = new byte[responseData.arrData.length];
                    }
                    System.arraycopy(responseData.arrData, 0, outputHash.arrData, 0, responseData.arrData.length);
                }
                return 0;
            } else {
                this.status = tempInt | 0xe0100000L;
            }
        }
        return status;
    }

    /**
     * Issues a select command built from 0x00, 0xA4, selectionMode and 0x00. Mode 0x00 sends the
     * two-byte identifier built from filePathOrId and ignores pathBytes. Mode 0x04 sends pathBytes
     * as given and ignores filePathOrId. Any other mode returns 3759144965L without touching
     * status. The missing-reader check runs first, so it takes precedence over a bad mode.
     */
    private long selectFileData(byte selectionMode, int filePathOrId, ArrayList<Byte> pathBytes) {
        byte commandClass = 0x00;
        byte commandInstruction = (byte) 0xA4;

        byte payloadLength;
        ArrayList<Byte> payloadData;
        ArrayList<Byte> headerData = new ArrayList<>();

        if (this.cardReader == null) {
            this.status = 3759341593L;
            return status;
        }

        switch (selectionMode) {
            case 0x00:
                payloadLength = (byte) 2;
                payloadData = ByteUtils.intToByteList(filePathOrId, 2);
                break;
            case 0x04:
                payloadLength = (byte) pathBytes.size();
                payloadData = new ArrayList<>(pathBytes);
                break;
            default:
                return 3759144965L;
        }

        // The one-byte length is the payload size: 2 for an identifier, or the list size for mode
        // 0x04, which must fit in one byte.
        headerData.add(payloadLength);
        CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
        commandBuffer.setCommandLists(commandClass, commandInstruction, selectionMode, (byte) 0x00, headerData, payloadData);

        ByteResult responseData = new ByteResult();
        ByteResult sw2 = new ByteResult();
        long result = cardReader.SendApdu(commandBuffer.getBuffer(), responseData, sw2);
        if (result != 0) {
            this.status = result;
            return status;
        }

        int tempSW = ByteUtils.bytesToIntBig(sw2.arrData);
        if (tempSW != 0x9000) {
            this.status = tempSW | 0xe0100000L;
            return status;
        }

        return 0;
    }

    @Override
    public final long readAllFiles() {
        return readFileTable(true);
    }

    @Override
    public final long selectFile(int fileIdentifier) {
        ArrayList<Byte> emptyPayload = new ArrayList<>();
        return selectFileData((byte) 0x00, fileIdentifier, emptyPayload);
    }

    @Override
    public final long readFileBytes(int fileIdentifier, int startingOffset, int totalLength, ArrayList<Byte> retrievedBytes) {
        if (this.cardReader == null) {
            this.status = 3759341593L;
            return status;
        }

        if (!checkFirstIndex(startingOffset)) {
            return 3759144990L;
        }

        // Selection must come before the reads because each read command names only an offset, not
        // the file.
        long selectResult = selectFile(fileIdentifier);
        if (0 != selectResult) {
            return selectResult;
        }

        if (totalLength == 0) {
            return readFileToEnd(fileIdentifier, startingOffset, retrievedBytes);
        }

        int currentPosition = startingOffset;
        int remaining = totalLength;

        // Read in chunks of at most maxChunkSize bytes
        while (remaining > 0) {
            // The offset is split high byte first: position 0x0102 gives 0x01 then 0x02, so
            // offsets must stay at or below 0xFFFF to be addressed as given.
            byte high = (byte) ((currentPosition >> 8) & 0xFF);
            byte low = (byte) (currentPosition & 0xFF);
            // Worked case, totalLength 500 with maxChunkSize 240: requests of 240, 240 and 20
            // bytes at startingOffset + 0, + 240 and + 480. As a signed byte 240 is negative,
            // which is why the counters below mask with 0xFF.
            byte readSize = (byte) remaining;

            if (maxChunkSize < remaining) {
                readSize = (byte) maxChunkSize;
            }

            byte commandInstruction = (byte) 0xB0;
            byte[] readRequestHeader = new byte[1];
            readRequestHeader[0] = readSize;

            CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
            commandBuffer.setCommandData((byte) 0x00, commandInstruction, high, low, readRequestHeader);

            ByteResult responseData = new ByteResult();
            ByteResult sw2 = new ByteResult();
            long result = cardReader.SendApdu(commandBuffer.getBuffer(), responseData, sw2);

            if (result != 0) {
                this.status = result;
                return status;
            }

            int tempSW = ByteUtils.bytesToIntBig(sw2.arrData);
            if (tempSW != 0x9000) {
                this.status = tempSW | 0xe0100000L;
                return status;
            }

            // A 0x9000 reply with no data array counts as an error here, not as an empty chunk.
            if (responseData.arrData == null) {
                this.status = 3759144961L;
                return status;
            }

            for (byte value : responseData.arrData) {
                retrievedBytes.add(value);
            }

            // The position moves on by the requested size, not the returned length, so a short
            // reply still advances by the full request.
            currentPosition += (readSize & 0xFF);
            remaining -= (readSize & 0xFF);
        }

        return 0x00;
    }

    @Override
    public final long generateSymmetricKey(int keyIndex, Constants.TEID_SYMMERTIC_ALG keyType, ArrayList<Byte> outputKey) {
        this.status = 3759144961L;

        if (outputKey == null || keyType == null) {
            this.status = 3759144965L;
            return status;
        }

        if (outputKey.size() > 0) {
            outputKey.clear();
        }

        // Only the low three bits of keyIndex are checked, the same three bits that go into the
        // slot byte below.
        if (!isValidSymmetricKeyIndex(keyIndex & 0x07)) {
            return status;
        }

        byte commandClass = 0x00;
        byte instructionCode = (byte) 0x80;
        byte instructionParameterOne = (byte) 0xD8;
        byte algorithmId;
        // Every algorithm except DES (8) and three-key triple DES (24) uses 16 here. SM1 and SM1_16
        // share algorithm id 1.
        int blockSize = 16;

        switch (keyType) {
            case TEID_ALG_DES:
                algorithmId = 4;
                blockSize = 8;
                break;
            case TEID_ALG_TDES:
                algorithmId = 5;
                break;
            case TEID_ALG_AES:
                algorithmId = 7;
                break;
            case TEID_ALG_SSF33:
                algorithmId = 2;
                break;
            case TEID_ALG_SM1:
                algorithmId = 1;
                break;
            case TEID_ALG_SM1_16:
                algorithmId = 1;
                break;
            case TEID_ALG_TDES_192:
                algorithmId = 6;
                blockSize = 24;
                break;
            default:
                this.status = 3759144967L;
                return status;
        }

        // The slot byte is (keyIndex - 1) & 0x07, so key index 3 gives 2 and key index 1 gives 0;
        // commandClass and the 0x00 add nothing to it.
        byte addrsParam = (byte) (commandClass | 0x00 | (byte) (((keyIndex - 1) & 0x07)));

        ArrayList<Byte> payloadBytes = new ArrayList<>();
        payloadBytes.add(instructionCode);
        payloadBytes.add(instructionParameterOne);
        payloadBytes.add(algorithmId);
        payloadBytes.add(addrsParam);
        // Expected length: AES with blockSize 16 asks for 18 bytes, DES for 10 and TDES_192 for
        // 26.
        payloadBytes.add((byte) (blockSize + 2));

        CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
        commandBuffer.setBufferFromList(payloadBytes);

        ByteResult responseData = new ByteResult();
        ByteResult sw2 = new ByteResult();
        long apduResult = cardReader.SendApdu(commandBuffer.getBuffer(), responseData, sw2);

        if (apduResult != 0L) {
            this.status = apduResult;
            return status;
        }

        int tempSW = ByteUtils.bytesToIntBig(sw2.arrData);
        if (tempSW != 0x9000) {
            this.status = tempSW | 0xe0100000L;
            return status;
        }

        // Drops the two leading reply bytes, so an 18-byte reply for AES leaves a 16-byte key.
        byte[] responseKey = Arrays.copyOfRange(responseData.arrData, 2, responseData.arrData.length);

        for (byte keyByte : responseKey) {
            outputKey.add(keyByte);
        }

        return 0;
    }

    @Override
    public final long symmetricEncrypt(int keyIndex, Constants.TEID_SYMMERTIC_MODE cipherMode,
                                       ArrayList<Byte> plainText, Constants.TEID_SYMMERTIC_ALG encryptionAlgorithm,
                                       ArrayList<Byte> cipherText, ArrayList<Byte> initVector) {
        // Encryption goes through symmetricCipherChunked with plainText in its input slot and
        // cipherText as the output, so the ciphertext is appended to cipherText.
        return symmetricCipherChunked(true, encryptionAlgorithm, keyIndex, cipherMode, initVector, plainText, cipherText);
    }

    @Override
    public final long getChallenge(int challengeSize, ArrayList<Byte> challenge) {
        if (this.cardReader == null) {
            this.status = 3759341593L;
            return status;
        }

        CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
        this.status = 3759144961L;
        // GET CHALLENGE, asking for challengeSize bytes. The response is appended to challenge,
        // which is not cleared.
        byte[] command = {0x00, (byte) 0x84, 0x00, 0x00, 8};
        // Overwrites the placeholder 8 in the last byte, so the requested length always comes from
        // challengeSize.
        command[4] = (byte) challengeSize;

        ByteResult responseData = new ByteResult();
        ByteResult sw2 = new ByteResult();
        commandBuffer.setBuffer(command);

        long result = cardReader.SendApdu(commandBuffer.getBuffer(), responseData, sw2);
        if (result != 0) {
            this.status = result;
            return status;
        }

        int tempSW = ByteUtils.bytesToIntBig(sw2.arrData);
        if (tempSW != 0x9000) {
            this.status = tempSW | 0xe0100000L;
            return status;
        }

        for (int i = 0; i < responseData.arrData.length; i++) {
            challenge.add(responseData.arrData[i]);
        }

        this.status = 0;
        return status;
    }

    @Override
    public final long exportPublicKey(Constants.TEID_ASYMMERTIC_ALG keyType, int keyIndex,
                                      Constants.TEID_PUBLIC_KEY publicKey, int isOptional,
                                      Constants.TEID_ASYMMERTIC_ALG algorithm,
                                      Constants.TEID_EXPORT_PUBLICKEY_TYPE exportType,
                                      Constants.TEID_HASH_ALG hashAlgorithm,
                                      ArrayList<Byte> additionalData) {
        ArrayList<Byte> responseBytes = new ArrayList<>();
        if (this.cardReader == null) {
            this.status = 3759341593L;
            return status;
        }

        CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
        this.status = 3759144961L;

        // An index rejected by isValidKeyIndex returns the status preset just above, before any
        // file is read.
        if (!isValidKeyIndex(keyIndex)) {
            return status;
        }

        int publicKeyLength;
        switch (keyType) {
            case TEID_ALG_RSA1024:
                publicKeyLength = 132;
                break;
            case TEID_ALG_RSA1280:
                publicKeyLength = 164;
                break;
            case TEID_ALG_RSA2048:
                publicKeyLength = 260;
                break;
            case TEID_ALG_SM2:
                publicKeyLength = 66;
                break;
            default:
                this.status = 3759144967L;
                return status;
        }

        // The public key is stored in the key file starting at offset 2
        long result = readFileBytes(keyIndex, 2, publicKeyLength, responseBytes);
        if (result != 0) {
            return status;
        }

        publicKey.ulAlg = keyType;
        switch (keyType) {
            case TEID_ALG_RSA1024:
            case TEID_ALG_RSA1280:
            case TEID_ALG_RSA2048:
                for (int i = 0; i < publicKeyLength - 4; i++) {
                    byte uchB = responseBytes.get(i);
                    publicKey.uchM[i] = uchB;
                }
                // Exponent bytes land in uchE[0] to uchE[3]; for RSA2048, reply index 256 goes to
                // uchE[0] and index 259 to uchE[3].
                for (int i = publicKeyLength - 4; i < publicKeyLength; i++) {
                    byte uchB = responseBytes.get(i);
                    publicKey.uchE[i + 4 - publicKeyLength] = uchB;
                }
                break;
            case TEID_ALG_SM2:
                for (int i = 0; i < publicKeyLength; i++) {
                    byte uchB = responseBytes.get(i);
                    publicKey.S[i] = uchB;
                }
                break;
            default:
                this.status = 3759144967L;
                return status;
        }

        this.status = 0;
        return status;
    }

    @Override
    public final long asymmetricEncrypt(Constants.TEID_ASYMMERTIC_ALG keyType, int keyIndex,
                                        ArrayList<Byte> symmetricKey, ArrayList<Byte> encryptedKey) {
        if (this.cardReader == null) {
            this.status = 3759341593L;
            return status;
        }

        CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
        this.status = 3759144961L;
        if (!isValidKeyIndex(keyIndex)) {
            return status;
        }

        ArrayList<Byte> commandDataBytes = new ArrayList<>();
        byte commandInstruction = (byte) 0x46;
        byte[] commandHeader = {0x00, 0x00, 0x00, 0x00};
        int lc_lenth;

        // For RSA1024 with key index 0x0102 the data is C0 02 01 02 C1 81 80 followed by the 128
        // input bytes, 135 bytes in all. The last header byte, 0x00, 0x01 or 0x02, picks the RSA
        // size.
        switch (keyType) {
            case TEID_ALG_RSA1024:
                if (symmetricKey.size() != 128) {
                    this.status = 3759144966L;
                    return status;
                }
                commandHeader[0] = (byte) 0x80;
                commandHeader[1] = commandInstruction;
                commandHeader[2] = (byte) 0xC0;
                commandHeader[3] = (byte) 0x00;
                lc_lenth = 128;
                commandDataBytes.add((byte) 0xC0);
                commandDataBytes.add((byte) 2);
                commandDataBytes.add((byte) ((keyIndex >> 8) & 0xFF));
                commandDataBytes.add((byte) keyIndex);
                commandDataBytes.add((byte) 0xC1);
                commandDataBytes.add((byte) 0x81);
                break;
            case TEID_ALG_RSA1280:
                if (symmetricKey.size() != 160) {
                    this.status = 3759144966L;
                    return status;
                }
                commandHeader[0] = (byte) 0x80;
                commandHeader[1] = commandInstruction;
                commandHeader[2] = (byte) 0xC0;
                commandHeader[3] = (byte) 0x01;
                lc_lenth = 160;
                commandDataBytes.add((byte) 0xC0);
                commandDataBytes.add((byte) 2);
                commandDataBytes.add((byte) ((keyIndex >> 8) & 0xFF));
                commandDataBytes.add((byte) keyIndex);
                commandDataBytes.add((byte) 0xC1);
                commandDataBytes.add((byte) 0x81);
                break;
            case TEID_ALG_RSA2048:
                if (symmetricKey.size() != 256) {
                    this.status = 3759144966L;
                    return status;
                }
                commandHeader[0] = (byte) 0x80;
                commandHeader[1] = commandInstruction;
                commandHeader[2] = (byte) 0xC0;
                commandHeader[3] = (byte) 0x02;
                lc_lenth = 256;
                commandDataBytes.add((byte) 0xC0);
                commandDataBytes.add((byte) 2);
                commandDataBytes.add((byte) ((keyIndex >> 8) & 0xFF));
                commandDataBytes.add((byte) keyIndex);
                commandDataBytes.add((byte) 0xC1);
                // For 256 bytes the length takes two bytes after 0x82: 0x01 here and the 0x00
                // appended after the switch, because 256 cast to a byte is 0.
                commandDataBytes.add((byte) 0x82);
                commandDataBytes.add((byte) 0x01);
                break;
            // SM2 uses its own header, 80 4C 00 00. Its length is 0x82 0x00 followed by 96 written
            // as 0x60.
            case TEID_ALG_SM2:
                if (symmetricKey.size() != 96) {
                    this.status = 3759144966L;
                    return status;
                }
                commandHeader[0] = (byte) 0x80;
                commandHeader[1] = (byte) 0x4C;
                commandHeader[2] = (byte) 0x00;
                commandHeader[3] = (byte) 0x00;
                lc_lenth = 96;
                commandDataBytes.add((byte) 0xC0);
                commandDataBytes.add((byte) 2);
                commandDataBytes.add((byte) ((keyIndex >> 8) & 0xFF));
                commandDataBytes.add((byte) keyIndex);
                commandDataBytes.add((byte) 0xC1);
                commandDataBytes.add((byte) 0x82);
                commandDataBytes.add((byte) 0x00);
                break;
            default:
                this.status = 3759144967L;
                return status;
        }

        // lc_lenth is appended here, after the switch, as the final length byte for every key
        // type.
        commandDataBytes.add((byte) lc_lenth);
        commandDataBytes.addAll(symmetricKey);

        // The command length field is the full data size in lengthFieldSize bytes, which the
        // constructor sets to 1; for RSA1024 that size is 135.
        commandBuffer.setCommandFromHeader(commandHeader, ByteUtils.intToByteList(commandDataBytes.size(), lengthFieldSize),
                commandDataBytes);

        ByteResult responseData = new ByteResult();
        ByteResult sw2 = new ByteResult();
        long result = cardReader.SendApdu(commandBuffer.getBuffer(), responseData, sw2);
        if (result != 0) {
            this.status = result;
            return status;
        }

        int tempInt = ByteUtils.bytesToIntBig(sw2.arrData);
        if (tempInt != 0x9000) {
            this.status = tempInt | 0xe0100000L;
            return status;
        }

        // A 0x9000 reply with no data is accepted here and leaves encryptedKey unchanged.
        if (responseData.arrData != null) {
            for (int i = 0; i < responseData.arrData.length; i++) {
                encryptedKey.add(responseData.arrData[i]);
            }
        }

        this.status = 0;
        return status;
    }

    @Override
    public final long hashData(Constants.TEID_HASH_ALG hashAlgorithm, int hashMode, ArrayList<Byte> inputData, ByteResult hashResult) {
        if (hashResult == null) {
            return 3759144965L;
        }

        byte[] inputBytes = null;
        byte varChainingBit;
        byte hashLink;
        byte algorithmIdentifier;
        int totalLength = 0;

        // A null inputData counts as length 0, so it is accepted only with a non-zero hashMode.
        if (inputData != null) {
            inputBytes = ByteUtils.toByteArray(inputData);
            totalLength = inputData.size();
        }

        if (hashMode != 0 && totalLength > 0) {
            varChainingBit = (byte) 0x80;
        } else if (hashMode != 0 && totalLength == 0) {
            varChainingBit = (byte) 0x40;
        } else if (hashMode == 0 && totalLength > 0) {
            varChainingBit = (byte) 0x00;
        } else {
            return 3759144965L;
        }

        switch (hashAlgorithm) {
            case TEID_ALG_SHA1:
                algorithmIdentifier = (byte) 0x01;
                break;
            case TEID_ALG_SHA256:
                algorithmIdentifier = (byte) 0x02;
                break;
            case TEID_ALG_SM3:
                algorithmIdentifier = (byte) 0x03;
                break;
            default:
                return 3759144967L;
        }

        // The 0x40 case skips this block and sends no data; inputBytes stays null there, and
        // hashChunk's 0x40 branch never reads it.
        if (varChainingBit == (byte) 0x80 || varChainingBit == (byte) 0x00) {
            if (inputData.size() == 0) {
                return 3759144965L;
            }

            // Data longer than 64 bytes is sent in 64-byte chunks: first 0x00, middle 0x02, last 0x03
            if (inputData.size() > 64) {
                int remainingLength = inputData.size();
                while (remainingLength > 0) {
                    int currentBlockSize;
                    // Worked case, 150 bytes: bytes 0-63 go with link 0x00, bytes 64-127 with 0x02
                    // and the last 22 with 0x03. The first-piece check runs last, so it overrides
                    // 0x02; 65 bytes give links 0x00 and then 0x03.
                    hashLink = (byte) 0x03;

                    if (64 < remainingLength) {
                        currentBlockSize = 64;
                        hashLink = (byte) 0x02;
                    } else {
                        currentBlockSize = remainingLength;
                    }
                    if (remainingLength == inputData.size()) {
                        hashLink = (byte) 0x00;
                    }

                    byte[] dataBuffer = new byte[currentBlockSize];
                    Arrays.fill(dataBuffer, (byte) 0);
                    System.arraycopy(inputBytes, inputData.size() - remainingLength, dataBuffer, 0, currentBlockSize);

                    // The first failing piece ends the loop with its code, and the pieces after it
                    // are not sent.
                    long result = hashChunk(varChainingBit, hashLink, algorithmIdentifier, hashMode, dataBuffer, hashResult);
                    if (result != 0) {
                        return result;
                    }

                    remainingLength -= currentBlockSize;
                }
                // hashResult holds whatever the last piece with a non-empty reply returned.
                return 0;
            } else {
                // Input of up to 64 bytes is rebuilt as an array here and sent below as one
                // command with link 0x01.
                inputBytes = ByteUtils.toByteArray(inputData);
            }
        }

        hashLink = (byte) 0x01;
        return hashChunk(varChainingBit, hashLink, algorithmIdentifier, hashMode, inputBytes, hashResult);
    }

    @Override
    public final long readChipInfo(UaiInfo.ABILITY_INFO chipInfo) {
        ArrayList<Byte> rawInfo = new ArrayList<>();
        long result = readFileBytes(16384, 0, 64, rawInfo);
        if (0 != result) {
            return result;
        }

        byte[] infoBytes = ByteUtils.toByteArray(rawInfo);

        byte[] reserved = new byte[1];
        Arrays.fill(reserved, (byte) 0);
        System.arraycopy(infoBytes, 16, reserved, 0, 1);
        // A byte cast to short keeps its sign, so 0xFF becomes -1; the same holds for the offline
        // flag and the algorithm type.
        chipInfo.shDllVer = (short) reserved[0];

        byte[] chipVerBytes = new byte[2];
        Arrays.fill(chipVerBytes, (byte) 0);
        System.arraycopy(infoBytes, 19, chipVerBytes, 0, 2);
        // The two bytes are reversed before bytesToShort, so these version fields use the opposite
        // byte order from shFileSystemVer, which is converted without reversal.
        chipInfo.shChipVer = ByteUtils.bytesToShort(ByteUtils.toByteArray(ByteUtils.toReversedByteList(chipVerBytes, 2)));

        byte[] javaVerBytes = new byte[2];
        Arrays.fill(javaVerBytes, (byte) 0);
        System.arraycopy(infoBytes, 21, javaVerBytes, 0, 2);
        chipInfo.shJavaVer = ByteUtils.bytesToShort(ByteUtils.toByteArray(ByteUtils.toReversedByteList(javaVerBytes, 2)));

        byte[] offlineFlagBytes = new byte[1];
        Arrays.fill(offlineFlagBytes, (byte) 0);
        System.arraycopy(infoBytes, 23, offlineFlagBytes, 0, 1);
        chipInfo.shOfflineFlag = (short) offlineFlagBytes[0];

        byte[] cosVerBytes = new byte[2];
        Arrays.fill(cosVerBytes, (byte) 0);
        System.arraycopy(infoBytes, 17, cosVerBytes, 0, 2);
        chipInfo.shCosVer = ByteUtils.bytesToShort(ByteUtils.toByteArray(ByteUtils.toReversedByteList(cosVerBytes, 2)));

        byte[] symmItemsBytes = new byte[2];
        Arrays.fill(symmItemsBytes, (byte) 0);
        System.arraycopy(infoBytes, 0, symmItemsBytes, 0, 2);
        chipInfo.symmetricItems = ByteUtils.bytesToIntBig(symmItemsBytes);

        byte[] asymmItemsBytes = new byte[2];
        Arrays.fill(asymmItemsBytes, (byte) 0);
        System.arraycopy(infoBytes, 2, asymmItemsBytes, 0, 2);
        chipInfo.asymmetricItems = ByteUtils.bytesToIntBig(asymmItemsBytes);

        byte[] hashItemsBytes = new byte[2];
        Arrays.fill(hashItemsBytes, (byte) 0);
        System.arraycopy(infoBytes, 4, hashItemsBytes, 0, 2);
        chipInfo.hashItems = ByteUtils.bytesToIntBig(hashItemsBytes);

        byte[] fileSystemVerBytes = new byte[2];
        Arrays.fill(fileSystemVerBytes, (byte) 0);
        System.arraycopy(infoBytes, 24, fileSystemVerBytes, 0, 2);
        chipInfo.shFileSystemVer = ByteUtils.bytesToShort(fileSystemVerBytes);

        chipInfo.shUserAsymAlgType = (short) infoBytes[26];

        System.arraycopy(infoBytes, 6, chipInfo.issuerOrg, 0, 2);
        System.arraycopy(infoBytes, 8, chipInfo.idCarrier, 0, 8);
        System.arraycopy(infoBytes, 28, chipInfo.reserved, 0, 36);

        return 0;
    }

    @Override
    public final long getPinMinMaxLen(UaiInfo.PinMinMaxLen pinLen) {
        // Reports the bounds set in the constructor, 4 and 12, without contacting the card, and
        // always returns 0.
        pinLen.ulMin = this.pinMinLength;
        pinLen.ulMax = this.pinMaxLength;
        this.status = 0;
        return status;
    }

    @Override
    public final long verifyPin(String pin, UaiInfo.PinResult pinResult) {
        if (this.cardReader == null) {
            this.status = 3759341593L;
            return status;
        }

        CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
        this.status = 3759144961L;

        String pinStr = new String(pin);

        if (pinResult != null) {
            pinResult.bIsLock = false;
            pinResult.iRetryNum = 0;
        }

        if (!isValidPinLength((long) pin.length())) {
            return status;
        }

        // Pad odd-length PINs with 'F' to a whole number of bytes
        if (pinStr.length() % 2 == 1) {
            pinStr += "F";
        }

        // Packing example: "12345" is padded to "12345F" and gives 0x12 0x34 0x5F, three bytes,
        // which become the length byte below.
        byte[] rawPinBytes = ByteUtils.hexToBytes(pinStr);
        if (rawPinBytes.length != 0) {
            byte len = (byte) rawPinBytes.length;
            byte id = (byte) 0x00;
            byte p1 = (byte) 0x20;
            byte p2 = (byte) 0x00;
            byte[] header = new byte[1];
            header[0] = len;
            commandBuffer.setCommandDataAndLe(id, p1, p2, p2, header, rawPinBytes);

            ByteResult responseData = new ByteResult();
            ByteResult sw2 = new ByteResult();
            long result = cardReader.SendApdu(commandBuffer.getBuffer(), responseData, sw2);
            if (result != 0) {
                this.status = result;
            } else {
                int tempInt = ByteUtils.bytesToIntBig(sw2.arrData);
                if (tempInt != 0x9000) {
                    if (pinResult != null) {
                        // Worked case: status word 0x63C2 gives iRetryNum 2 with bIsLock false,
                        // and 0x63C0 gives 0 retries with bIsLock true. Either way the returned
                        // code is the word ORed with 0xE0100000.
                        if ((0xFFFF & tempInt) == 0x6983) {
                            pinResult.bIsLock = true;
                        } else if ((0xFFF0 & tempInt) == 0x63C0) {
                            pinResult.iRetryNum = tempInt & 0x0F;
                            if (pinResult.iRetryNum == 0) {
                                pinResult.bIsLock = true;
                            }
                        }
                    }
                    this.status = tempInt | 0xe0100000L;
                } else {
                    this.status = 0;
                }
            }
        } else {
            this.status = 3759144965L;
        }
        return status;
    }

    @Override
    public final long changePin(String oldPin, String newPin, UaiInfo.PinResult pinResult) {
        if (this.cardReader == null) {
            this.status = 3759341593L;
            return status;
        }

        CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
        this.status = 3759144961L;

        if (!isValidPinLength((long) oldPin.length()) || !isValidPinLength((long) newPin.length())) {
            return status;
        }

        if (pinResult != null) {
            pinResult.bIsLock = false;
            pinResult.iRetryNum = 0;
        }

        String oldPinStr = new String(oldPin);
        String newPinStr = new String(newPin);

        if (oldPinStr.length() % 2 == 1) {
            oldPinStr += "F";
        }
        if (newPinStr.length() % 2 == 1) {
            newPinStr += "F";
        }

        byte[] oldPinBytes = ByteUtils.hexToBytes(oldPinStr);
        byte[] newPinBytes = ByteUtils.hexToBytes(newPinStr);

        if (oldPinBytes.length != 0 && newPinBytes.length != 0) {
            byte commandClass = (byte) 0x80;
            byte commandInstruction = (byte) 0x5E;
            byte instructionParameterOne = (byte) 0x01;
            byte instructionParameterTwo = (byte) 0x00;

            // Old and new PIN are separated by 0xFF
            byte commandDataLength = (byte) (oldPinBytes.length + 1 + newPinBytes.length);
            ArrayList<Byte> commandData = ByteUtils.toByteList(oldPinBytes);
            commandData.add((byte) 0xFF);
            commandData.addAll(ByteUtils.toByteList(newPinBytes));
            byte[] lengthField = new byte[1];
            lengthField[0] = commandDataLength;

            commandBuffer.setCommandDataList(commandClass, commandInstruction, instructionParameterOne, instructionParameterTwo, lengthField, commandData);

            ByteResult responseData = new ByteResult();
            ByteResult sw2 = new ByteResult();
            long result = cardReader.SendApdu(commandBuffer.getBuffer(), responseData, sw2);
            if (result != 0) {
                this.status = result;
            } else {
                int tempSW = ByteUtils.bytesToIntBig(sw2.arrData);
                if (tempSW != 0x9000) {
                    if (pinResult != null) {
                        if ((0xFFFF & tempSW) == 0x6983) {
                            pinResult.bIsLock = true;
                        } else if ((0xFFF0 & tempSW) == 0x63C0) {
                            pinResult.iRetryNum = tempSW & 0x0F;
                            if (pinResult.iRetryNum == 0) {
                                pinResult.bIsLock = true;
                            }
                        }
                    }
                    this.status = tempSW | 0xe0100000L;
                } else {
                    this.status = 0;
                }
            }
        } else {
            this.status = 3759144965L;
        }
        return status;
    }

    @Override
    public final long calculateMac(ArrayList<Byte> data, Constants.TEID_SYMMERTIC_ALG algorithm, int keyIndex,
                                   Constants.TEID_END_ORDER endianness, UaiInfo.IntResult macResult, Constants.TEID_ASYMMERTIC_ALG asymmAlgorithm) {
        if (this.cardReader == null) {
            this.status = 3759341593L;
            return status;
        }

        CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
        this.status = 3759144961L;

        ArrayList<Byte> commandData = new ArrayList<>();
        byte commandClass = (byte) 0x80;
        byte commandInstruction = (byte) 0x4A;

        int algoInt;
        int keyLen;
        int securityFlag = 0x00;
        boolean isPkiFlag;
        byte macLen;

        if (keyIndex != 0) {
            isPkiFlag = true;
        } else {
            isPkiFlag = false;
        }

        if (isPkiFlag && !isValidKeyIndex(keyIndex)) {
            return status;
        }

        switch (algorithm) {
            case TEID_ALG_0XFF:
                keyLen = 0;
                algoInt = 0xFF;
                break;
            case TEID_ALG_SM1:
            case TEID_ALG_SM1_16:
                keyLen = 16;
                algoInt = 0x01;
                break;
            case TEID_ALG_SSF33:
                keyLen = 16;
                algoInt = 0x02;
                break;
            case TEID_ALG_DES:
                keyLen = 8;
                algoInt = 0x04;
                break;
            case TEID_ALG_TDES:
                keyLen = 16;
                algoInt = 0x05;
                break;
            case TEID_ALG_TDES_192:
                keyLen = 24;
                algoInt = 0x06;
                break;
            case TEID_ALG_AES:
                keyLen = 16;
                algoInt = 0x07;
                break;
            default:
                this.status = 3759144967L;
                return status;
        }

        // Flag bits: 0x80 for a key index; 0x60 for RSA2048 or 0x20 for SM2, with RSA1024 adding
        // none; 0x10 for big order; and low bits set below. SM1 with SM2, big order and a key
        // index gives 0x80 | 0x20 | 0x10 | 0x01 = 0xB1.
        if (isPkiFlag) {
            securityFlag |= 0x80;
        }

        if (isPkiFlag) {
            switch (asymmAlgorithm) {
                case TEID_ALG_RSA1024:
                    break;
                case TEID_ALG_RSA2048:
                    securityFlag |= 0x60;
                    break;
                case TEID_ALG_SM2:
                    securityFlag |= 0x20;
                    break;
                default:
                    this.status = 3759144967L;
                    return status;
            }
        }

        if (endianness == null) {
            this.status = 3759144965L;
            return status;
        }
        switch (endianness) {
            case TEID_BIG_ORDER:
                securityFlag |= 0x10;
                break;
            case TEID_SMALL_ORDER:
                break;
            default:
                this.status = 3759144965L;
                return status;
        }

        // For TEID_ALG_0XFF the low three bits come from macResult.iResult, so the caller must set
        // it before the call; on success iResult is then overwritten with 0.
        if (algorithm == Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
            securityFlag |= (macResult.iResult & 0x07);
        } else {
            securityFlag |= 0x01;
        }

        if (isPkiFlag) {
            switch (asymmAlgorithm) {
                case TEID_ALG_RSA1024:
                    // RSA1024 wraps data as C2 02, the key index and C1 81 80, asks for 0x87 bytes
                    // back, and fixes the length byte at 0x80 here.
                    macLen = (byte) 0x87;
                    commandData.add((byte) 0xC2);
                    commandData.add((byte) 0x02);
                    commandData.add((byte) ((keyIndex >> 8) & 0xFF));
                    commandData.add((byte) keyIndex);
                    commandData.add((byte) 0xC1);
                    commandData.add((byte) 0x81);
                    commandData.add((byte) 0x80);
                    commandData.addAll(data);
                    break;
                case TEID_ALG_RSA2048:
                    commandData.add((byte) 0xC2);
                    commandData.add((byte) 2);
                    commandData.add((byte) ((keyIndex >> 8) & 0xFF));
                    commandData.add((byte) keyIndex);
                    commandData.add((byte) 0xC1);
                    commandData.add((byte) 0x82);
                    commandData.add((byte) 0x01);
                    commandData.add((byte) 0x00);
                    commandData.addAll(data);
                    macLen = 8;
                    break;
                case TEID_ALG_SM2:
                    // SM2 expects keyLen + 104 bytes back; with a 16-byte algorithm such as SM1
                    // that is 120. The data length goes in two bytes after C1 82, so 40 bytes are
                    // written as 00 28.
                    keyLen += 104;
                    macLen = (byte) keyLen;
                    commandData.add((byte) 0xC2);
                    commandData.add((byte) 2);
                    commandData.add((byte) ((keyIndex >> 8) & 0xFF));
                    commandData.add((byte) keyIndex);
                    commandData.add((byte) 0xC1);
                    commandData.add((byte) 0x82);
                    commandData.add((byte) ((data.size() >> 8) & 0xFF));
                    commandData.add((byte) data.size());
                    commandData.addAll(data);
                    break;
                default:
                    this.status = 3759144967L;
                    return status;
            }
        } else {
            // Without a key index the data size must match keyLen, so TEID_ALG_0XFF, with keyLen
            // 0, needs empty data, sends no data and puts 0 in the length slot.
            if (keyLen != data.size()) {
                this.status = 3759144966L;
                return status;
            }
            if (algorithm == Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
                macLen = 0;
            } else {
                commandData.add((byte) 0xC1);
                commandData.add((byte) keyLen);
                // Expected reply length is keyLen + 2, such as 18 for AES.
                macLen = (byte) (keyLen + 2);
                commandData.addAll(data);
            }
        }

        // macLen goes in the length slot, and a 0x00 byte follows the data.
        commandBuffer.setCommandDataListWithTrailer(commandClass, commandInstruction,
                (byte) algoInt, (byte) securityFlag, ByteUtils.intToByteList(macLen, lengthFieldSize),
                commandData, (byte) 0x00);

        ByteResult responseData = new ByteResult();
        ByteResult sw2 = new ByteResult();
        long result = cardReader.SendApdu(commandBuffer.getBuffer(), responseData, sw2);
        if (result != 0) {
            this.status = result;
        } else {
            int tempInt = ByteUtils.bytesToIntBig(sw2.arrData);
            if (tempInt != 0x9000) {
                this.status = tempInt | 0xe0100000L;
            } else {
                macResult.iResult = 0;
                if (algorithm != Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
                    if (responseData.arrData != null) {
                        // The reply is read little-endian and 1 is added, so a reply decoding to 5
                        // stores 6, and a missing reply stores 1.
                        macResult.iResult = ByteUtils.bytesToIntLittle(responseData.arrData);
                    }
                    macResult.iResult += 1;
                }
                this.status = 0;
            }
        }
        return status;
    }

    @Override
    public final long readFileTable(boolean readAll) {
        boolean hasRead = false;
        ArrayList<FileIndex.Entry> fileEntries = this.fileRegistry.entries;

        // The short-circuit keeps selectFile from running at all when readAll is true.
        if (!readAll && selectFile(0x4000) == 0) {
            hasRead = true;
        }

        if (!hasRead || readAll) {
            // Select every application by its AID; on failure retry only the entries that have one
            long result = 0;
            boolean allSelected = true;
            for (int i = 0; i < fileEntries.size(); i++) {
                result = selectFileData((byte) 0x04, 0, fileEntries.get(i).aid);
                if (result != 0) {
                    allSelected = false;
                    break;
                }
            }

            if (!allSelected) {
                boolean anySelected = false;
                // The retry starts again from the first entry, so entries that succeeded in the
                // first pass are selected once more.
                for (int i = 0; i < fileEntries.size(); i++) {
                    if (fileEntries.get(i).aid != null && fileEntries.get(i).aid.size() != 0) {
                        result = selectFileData((byte) 0x04, 0, fileEntries.get(i).aid);
                        if (result != 0) {
                            return result;
                        }
                        anySelected = true;
                    }
                }
                if (!anySelected) {
                    return result;
                }
            }
        }
        return 0;
    }

    @Override
    public final long readFiles(boolean loadAll) {
        return readFileTable(false);
    }

    @Override
    public final long symmetricCipherBlock(boolean encryptAction, int keyIndex, Constants.TEID_SYMMERTIC_MODE cipherMode,
                                           int hashMode, ArrayList<Byte> plainText, ArrayList<Byte> cipherText,
                                           ArrayList<Byte> initVector) {
        if (this.cardReader == null) {
            this.status = 3759341593L;
            return status;
        }

        CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
        this.status = 3759144961L;

        byte commandClass = (byte) 0x80;
        byte commandInstruction = (byte) 0xFA;
        byte commandParamP1;

        // Flag byte: 0x00 to encrypt or 0x80 to decrypt, plus 0x40 on stages 0 and 1 and 0x01 for
        // CBC on those stages, so decrypting a single CBC block gives 0xC1. Stages 2 and 3 use 0.
        byte param_p1 = (byte) (encryptAction ? 0x00 : 0x80);
        switch (hashMode) {
            case 0:
            case 1:
                commandParamP1 = (byte) (param_p1 | 0x40);
                break;
            case 2:
                commandParamP1 = 0;
                break;
            case 3:
                commandParamP1 = 0;
                break;
            default:
                this.status = 3759144965L;
                return status;
        }

        ArrayList<Byte> ivData;
        switch (cipherMode) {
            case TEID_MODE_CBC:
                if (hashMode == 0 || hashMode == 1) {
                    commandParamP1 = (byte) (commandParamP1 | 0x01);
                }
                ivData = initVector;
                break;
            case TEID_MODE_ECB:
                // ECB sends no IV bytes even when initVector is passed.
                ivData = null;
                break;
            default:
                this.status = 3759144965L;
                return status;
        }

        ArrayList<Byte> commandData = new ArrayList<>();
        switch (hashMode) {
            case 0:
            case 1:
                commandData.add((byte) 0x00);
                commandData.add((byte) 0x00);
                commandData.add((byte) ((keyIndex >> 8) & 0xFF));
                commandData.add((byte) keyIndex);
                if (ivData != null) {
                    commandData.addAll(ivData);
                }
                break;
            case 2:
            case 3:
                break;
            default:
                this.status = 3759144965L;
                return status;
        }

        commandData.addAll(plainText);

        commandBuffer.setCommandLists(commandClass, commandInstruction, (byte) hashMode, commandParamP1,
                ByteUtils.intToByteList(commandData.size(), lengthFieldSize), commandData);
        ByteResult responseData = new ByteResult();
        ByteResult sw2 = new ByteResult();

        long result = cardReader.SendApdu(commandBuffer.getBuffer(), responseData, sw2);
        if (result != 0) {
            this.status = result;
            return status;
        } else {
            int tempInt = ByteUtils.bytesToIntBig(sw2.arrData);
            if (tempInt != 0x9000) {
                this.status = tempInt | 0xe0100000L;
                return status;
            }
            // A 0x9000 reply is expected to carry a data array here.
            for (int i = 0; i < responseData.arrData.length; i++) {
                cipherText.add(responseData.arrData[i]);
            }
            this.status = 0;
            return status;
        }
    }

    @Override
    public final long symmetricCipherChunked(boolean encryptAction, Constants.TEID_SYMMERTIC_ALG keyType, int keyIndex,
                                             Constants.TEID_SYMMERTIC_MODE cipherMode, ArrayList<Byte> initVector,
                                             ArrayList<Byte> cipherText, ArrayList<Byte> plainText) {
        ArrayList<Byte> outputChunk = new ArrayList<>();
        this.status = 3759144961L;
        int blockSize;

        switch (keyType) {
            case TEID_ALG_DES:
            case TEID_ALG_TDES:
            case TEID_ALG_TDES_192:
                blockSize = 8;
                break;
            case TEID_ALG_SSF33:
            case TEID_ALG_SM1_16:
                blockSize = 16;
                break;
            default:
                this.status = 3759144967L;
                return status;
        }

        switch (cipherMode) {
            case TEID_MODE_ECB:
                break;
            case TEID_MODE_CBC:
                // For CBC, an empty IV list becomes null, so symmetricCipherBlock sends no IV
                // bytes.
                if (initVector == null || initVector.size() <= 0) {
                    initVector = null;
                }
                break;
            default:
                this.status = 3759144965L;
                return status;
        }

        int keyIdx = keyIndex - 1;
        int remainingLen = cipherText.size();

        // With block size 16, a 10-byte input goes as one stage-0 command carrying the key index
        // and IV.
        if (remainingLen <= blockSize) {
            return symmetricCipherBlock(encryptAction, keyIdx, cipherMode, 0, cipherText, plainText, initVector);
        }

        // Stages: 1 = first block (carries key and IV), 2 = middle blocks, 3 = last block
        ArrayList<Byte> dataBlock = new ArrayList<>();
        for (int i = 0; i < blockSize; i++) {
            dataBlock.add(cipherText.get(i));
        }

        long result = symmetricCipherBlock(encryptAction, keyIdx, cipherMode, 1, dataBlock, outputChunk, initVector);
        if (result != 0) {
            return status;
        }

        plainText.addAll(outputChunk);
        outputChunk.clear();
        remainingLen -= blockSize;
        int offset = 1;

        // Worked case, 40 bytes with block 16: bytes 0-15 go at stage 1, bytes 16-31 at stage 2
        // and the last 8 at stage 3. With exactly 32 bytes this loop does not run and bytes 16-31
        // go at stage 3, so the last command always carries 1 to blockSize bytes.
        while (remainingLen > blockSize) {
            dataBlock.clear();
            for (int i = offset * blockSize; i < (offset * blockSize) + blockSize; i++) {
                dataBlock.add(cipherText.get(i));
            }
            // Later stages get no IV; only the first command carries the key index and IV.
            result = symmetricCipherBlock(encryptAction, keyIdx, cipherMode, 2, dataBlock, outputChunk, null);
            // When a later stage fails, the output of the blocks already processed stays in
            // plainText.
            if (result != 0) {
                return status;
            }
            plainText.addAll(outputChunk);
            outputChunk.clear();
            remainingLen -= blockSize;
            offset++;
        }

        dataBlock.clear();
        for (int i = offset * blockSize; i < (offset * blockSize) + remainingLen; i++) {
            dataBlock.add(cipherText.get(i));
        }

        result = symmetricCipherBlock(encryptAction, keyIdx, cipherMode, 3, dataBlock, outputChunk, null);
        if (result != 0) {
            return status;
        }

        plainText.addAll(outputChunk);
        this.status = 0;
        return status;
    }

    @Override
    public final long symmetricDecrypt(int keyIndex, Constants.TEID_SYMMERTIC_MODE cipherMode,
                                       ArrayList<Byte> initVector, Constants.TEID_SYMMERTIC_ALG decryptionAlgorithm,
                                       ArrayList<Byte> cipherText, ArrayList<Byte> plainText) {
        return symmetricCipherChunked(false, decryptionAlgorithm, keyIndex, cipherMode, initVector, cipherText, plainText);
    }

    @Override
    public final long asymmetricDecrypt(Constants.TEID_ASYMMERTIC_ALG keyType, int keyIndex,
                                        ArrayList<Byte> encryptedKey, ArrayList<Byte> decryptedKey) {
        if (this.cardReader == null) {
            this.status = 3759341593L;
            return status;
        }

        CommandBuffer commandBuffer = new CommandBuffer(bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
        this.status = 3759144961L;

        if (!isValidKeyIndex(keyIndex)) {
            return status;
        }

        ArrayList<Byte> commandDataBytes = new ArrayList<>();
        byte[] header = {0x00, 0x00, 0x00, 0x00};
        byte commandInstruction = (byte) 0x48;
        int lc_lenth;

        switch (keyType) {
            case TEID_ALG_RSA1024:
                if (encryptedKey.size() != 128) {
                    this.status = 3759144966L;
                    return status;
                }
                header[0] = (byte) 0x80;
                header[1] = commandInstruction;
                header[2] = (byte) 0x40;
                header[3] = (byte) 0x00;
                lc_lenth = 128;
                commandDataBytes.add((byte) 0xC2);
                commandDataBytes.add((byte) 2);
                commandDataBytes.add((byte) ((keyIndex >> 8) & 0xFF));
                commandDataBytes.add((byte) keyIndex);
                commandDataBytes.add((byte) 0xC1);
                commandDataBytes.add((byte) 0x81);
                break;
            case TEID_ALG_RSA1280:
                if (encryptedKey.size() != 160) {
                    this.status = 3759144966L;
                    return status;
                }
                header[0] = (byte) 0x80;
                header[1] = commandInstruction;
                header[2] = (byte) 0x40;
                header[3] = (byte) 0x01;
                lc_lenth = 160;
                commandDataBytes.add((byte) 0xC2);
                commandDataBytes.add((byte) 2);
                commandDataBytes.add((byte) ((keyIndex >> 8) & 0xFF));
                commandDataBytes.add((byte) keyIndex);
                commandDataBytes.add((byte) 0xC1);
                commandDataBytes.add((byte) 0x81);
                break;
            case TEID_ALG_RSA2048:
                if (encryptedKey.size() != 256) {
                    this.status = 3759144966L;
                    return status;
                }
                header[0] = (byte) 0x80;
                header[1] = commandInstruction;
                header[2] = (byte) 0x40;
                header[3] = (byte) 0x02;
                lc_lenth = 256;
                commandDataBytes.add((byte) 0xC2);
                commandDataBytes.add((byte) 2);
                commandDataBytes.add((byte) ((keyIndex >> 8) & 0xFF));
                commandDataBytes.add((byte) keyIndex);
                commandDataBytes.add((byte) 0xC1);
                commandDataBytes.add((byte) 0x82);
                commandDataBytes.add((byte) 0x01);
                break;
            case TEID_ALG_SM2:
                if (encryptedKey.size() != 32) {
                    this.status = 3759144966L;
                    return status;
                }
                header[0] = (byte) 0x80;
                header[1] = (byte) 0x4E;
                header[2] = (byte) 0x00;
                header[3] = (byte) 0x00;
                lc_lenth = 32;
                commandDataBytes.add((byte) 0xC2);
                commandDataBytes.add((byte) 2);
                commandDataBytes.add((byte) ((keyIndex >> 8) & 0xFF));
                commandDataBytes.add((byte) keyIndex);
                commandDataBytes.add((byte) 0xC1);
                commandDataBytes.add((byte) 0x82);
                commandDataBytes.add((byte) 0x00);
                break;
            default:
                this.status = 3759144967L;
                return status;
        }

        commandDataBytes.add((byte) lc_lenth);
        commandDataBytes.addAll(encryptedKey);

        commandBuffer.setCommandFromHeader(header, ByteUtils.intToByteList(commandDataBytes.size(), lengthFieldSize),
                commandDataBytes);

        ByteResult responseData = new ByteResult();
        ByteResult sw2 = new ByteResult();
        long result = cardReader.SendApdu(commandBuffer.getBuffer(), responseData, sw2);
        if (result != 0) {
            this.status = result;
            return status;
        }

        int tempInt = ByteUtils.bytesToIntBig(sw2.arrData);
        if (tempInt != 0x9000) {
            this.status = tempInt | 0xe0100000L;
            return status;
        }

        for (int i = 0; i < responseData.arrData.length; i++) {
            decryptedKey.add(responseData.arrData[i]);
        }

        this.status = 0;
        return status;
    }
}
