/*
 * Implements card operations for an eID smart card, built on EidOperation, which supplies the
 * reader, the limits and the application info. Most operations build a command with CommandBuffer
 * and send it through the reader's sendApdu. A reply status of 0x9000 counts as success. Any other
 * status word is ORed with 0xE0100000 and returned, while a reader error is returned unchanged.
 * File reads select the file first and then read it in chunks. When the application reports
 * version 2.0, PIN verification and change first fetch a random challenge through readRecord. They
 * then derive a key from the PIN with SHA-1/3DES or SM3/SM4, chosen by apa; setPinProtected, used
 * by resetCard and setSecureMode, reselects the application by AID.
 */
package cn.telvotec.card.adapter;

import cn.telvotec.card.CardOperations;
import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.apdu.CommandBuffer;
import cn.telvotec.apdu.CommandBuffer.CardType;
import cn.telvotec.apdu.DebugLog;
import cn.telvotec.apdu.digest.Command;
import cn.telvotec.apdu.digest.Sha1Digest;
import cn.telvotec.apdu.digest.Sm3Digest;
import cn.telvotec.apdu.digest.Sm4Cipher;
import cn.telvotec.card.op.EidOperation;
import cn.telvotec.card.types.ContainerInfo;
import cn.telvotec.enums.Algorithm;
import cn.telvotec.enums.AlgorithmId;
import cn.telvotec.enums.ByteOrder;
import cn.telvotec.enums.ExportMode;
import cn.telvotec.enums.Role;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.IntResult;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.reader.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

public final class CosCard extends EidOperation {

    /**
     * Fixes the card-specific limits used by the inherited checks and by the command builders
     * below. They are assigned after super(reader), so they replace any values the base
     * constructor set.
     */
    public CosCard(final CardReader reader) {
        super(reader);
        // The PIN length range for this card; setPinLenRange copies these two values out to
        // callers.
        pinLenRange.min = 4L;
        pinLenRange.max = 12L;
        maxSize = 32767L;
        maxCount = 65535L;
        // A one-byte length field means every Lc that intToByteList builds in signData,
        // processData and writeFile takes a single byte.
        lengthFieldSize = 1;
        bufferSize = 4096L;
        // Largest Le that sendCommand asks for in one read command. 240 is stored in a byte as -16
        // and turned back into 240 with & 255 when offset and length advance.
        maxChunkSize = 240;
    }

    // P1 = 0 selects by two-byte file id, P1 = 4 selects by AID
    private long selectApdu(byte firstType, int fileID, final ArrayList<Byte> aid) {
        long nRet = 0L;
        // Each method that talks to the reader directly makes this check first and returns a fixed
        // error code when no reader is attached.
        if (this.reader == null) {
            return 3759341593L;
        }
        ArrayList<Byte> aidlen = new ArrayList<>();
        byte len = 2;
        ArrayList<Byte> arrayList;
        // Builds a SELECT (CLA 00, INS A4, P2 00) with P1 taken from firstType. For P1 0 the data
        // is fileID as two bytes from intToByteList with Lc 2. For P1 4 the data is a copy of the
        // AID bytes, and Lc is their count.
        switch (firstType) {
            case 0:
                arrayList = ByteUtils.intToByteList(fileID, 2);
                break;
            case 4:
                len = (byte)aid.size();
                arrayList = new ArrayList<>(aid);
                break;
            default:
                // Any other P1 is rejected before anything is sent to the card.
                return 3759144965L;
        }
        aidlen.add(len);
        CardType cardType = CardType.EID_SMART_CARD;
        CommandBuffer cmd = new CommandBuffer(this.bufferSize, cardType);
        cmd.setCommandLists((byte)0, (byte)-92, firstType, (byte)0, aidlen, arrayList);
        ByteResult response = new ByteResult();
        ByteResult status = new ByteResult();
        nRet = this.reader.sendApdu(cmd.getBuffer(), response, status);
        if (nRet != 0L) {
            return nRet;
        }
        // The status bytes are read big-endian, so 90 00 gives 36864, the only success value. Any
        // other status is ORed into the error range: for example 6A 82 becomes 0xE0106A82, and
        // callers can still take the raw status from the low 16 bits.
        nRet = ByteUtils.bytesToIntBig(status.data);
        if (nRet != 36864L) {
            nRet |= 0xe0100000L;
            return nRet;
        }
        return 0L;
    }

    @Override
    public final long selectFile(final int id_path) {
        // Selects by file id; the empty AID list is ignored because P1 is 0.
        return this.selectApdu((byte)0, id_path, new ArrayList<>());
    }

    @Override
    public final long sendCommand(int fileId, int offset, int length, final ArrayList<Byte> outData) {
        // Reads length bytes of file fileId from offset and appends them to outData, which is not
        // cleared first. The file is selected before reading, so the read commands that follow act
        // on it. A length of 0 hands the whole job to readFile instead.
        long nRet = 0L;
        if (this.reader == null) {
            return 3759341593L;
        }
        if ((nRet = this.checkMaxSize(offset)) != 0L) {
            return nRet;
        }
        if ((nRet = this.selectFile(fileId)) != 0L) {
            return nRet;
        }
        if (length == 0) {
            return this.readFile(fileId, offset, outData);
        }
        // read in chunks of at most the configured block size
        while (length > 0) {
            // The offset goes into P1 and P2 as its high and low byte, so offset 300 gives P1 01,
            // P2 2C; only the low 16 bits of the offset reach the card.
            byte p1 = (byte)(offset >> 8 & 255);
            byte p2 = (byte)(offset & 255);
            byte fileSize;
            // Each chunk asks for at most maxChunkSize bytes. Example: offset 2 and length 300
            // send Le 240 at offset 2, then Le 60 at offset 242, and the loop then stops with
            // length 0.
            if (super.maxChunkSize < length) {
                fileSize = (byte)maxChunkSize;
            } else {
                fileSize = (byte)length;
            }
            byte[] le = new byte[]{fileSize};
            CardType cardType = CardType.EID_SMART_CARD;
            CommandBuffer cmd = new CommandBuffer(this.bufferSize, cardType);
            // CLA 00, INS B0 (READ BINARY), P1 and P2 carry the offset, and a one-byte Le gives
            // the chunk size.
            cmd.setCommandData((byte)0, (byte)-80, p1, p2, le);
            ByteResult response = new ByteResult();
            ByteResult status = new ByteResult();
            nRet = this.reader.sendApdu(cmd.getBuffer(), response, status);
            if (nRet != 0L) {
                return nRet;
            }
            nRet = ByteUtils.bytesToIntBig(status.data);
            if (nRet != 36864L) {
                nRet |= 0xe0100000L;
                return nRet;
            }
            if (response.data != null) {
                for (int i = 0; i < response.data.length; ++i) {
                    outData.add(response.data[i]);
                }
                // Offset and length move on by the requested chunk size, not by the number of
                // bytes the card actually returned.
                offset += fileSize & 255;
                length -= fileSize & 255;
            }
        }
        return 0L;
    }

    /**
     * Sends CLA 00, INS 84 (GET CHALLENGE), P1 and P2 00, with Le taken from offset, so offset is
     * the number of random bytes requested. verifyPin and changePin ask for 8 bytes with 3DES and
     * 16 bytes with SM4, and the returned bytes are appended to data.
     */
    @Override
    public final long readRecord(final int offset, final ArrayList<Byte> data) {
        if (this.reader == null) {
            return 3759341593L;
        }
        CardType cardType = CardType.EID_SMART_CARD;
        CommandBuffer cmd = new CommandBuffer(this.bufferSize, cardType);
        byte[] buff = new byte[]{0, -124, 0, 0, 8};
        // Only the low 8 bits of offset fit into the Le byte.
        buff[4] = (byte)offset;
        cmd.setBuffer(buff);
        ByteResult response = new ByteResult();
        ByteResult status = new ByteResult();
        long nRet = this.reader.sendApdu(cmd.getBuffer(), response, status);
        if (nRet != 0L) {
            return nRet;
        }
        nRet = ByteUtils.bytesToIntBig(status.data);
        if (nRet != 36864L) {
            nRet |= 0xe0100000L;
            return nRet;
        }
        for (int i = 0; i < response.data.length; ++i) {
            data.add(response.data[i]);
        }
        return 0L;
    }

    /**
     * Reads the public key of container container_id from that container's file, from offset 2,
     * and splits it into the arrays of container; no key is generated on the card by this code.
     */
    @Override
    public final long generateKeyPair(AlgorithmId alg_id, int container_id, ContainerInfo container, int nProtectionSize, AlgorithmId exp, ExportMode nFlag, HashAlg nHashId, ArrayList<Byte> pubkey) {
        long nRet = 0L;
        if (this.reader == null) {
            return 3759341593L;
        }
        int[] length = new int[1];
        ArrayList<Byte> key_container = new ArrayList<>();
        CardType cardType = CardType.EID_SMART_CARD;
        CommandBuffer cmd = new CommandBuffer(this.bufferSize, cardType);
        // container_id goes through checkMaxCount, and any non-zero result is returned before the
        // file is read.
        if ((nRet = this.checkMaxCount(container_id)) != 0L) {
            return nRet;
        }
        // For RSA the file holds the modulus followed by a 4-byte exponent: RSA1024 reads 132
        // bytes (128 + 4), RSA1280 reads 164 (160 + 4) and RSA2048 reads 260 (256 + 4). The
        // exponent index is the position minus the modulus length, so byte 130 of an RSA1024 read
        // lands in exponent[2].
        switch (alg_id) {
            case TEID_ALG_RSA1024:
                nRet = this.sendCommand(container_id, 2, 132, key_container);
                if (nRet != 0L) {
                    return nRet;
                }
                for (length[0] = 0; length[0] < 128; ++length[0]) {
                    container.modulus[length[0]] = key_container.get(length[0]);
                }
                for (length[0] = 128; length[0] < 132; ++length[0]) {
                    container.exponent[length[0] + 4 - 132] = key_container.get(length[0]);
                }
                return 0L;
            case TEID_ALG_RSA1280:
                nRet = this.sendCommand(container_id, 2, 164, key_container);
                if (nRet != 0L) {
                    return nRet;
                }
                for (length[0] = 0; length[0] < 160; ++length[0]) {
                    container.modulus[length[0]] = key_container.get(length[0]);
                }
                for (length[0] = 160; length[0] < 164; ++length[0]) {
                    container.exponent[length[0] + 4 - 164] = key_container.get(length[0]);
                }
                return 0L;
            case TEID_ALG_RSA2048:
                nRet = this.sendCommand(container_id, 2, 260, key_container);
                if (nRet != 0L) {
                    return nRet;
                }
                for (length[0] = 0; length[0] < 256; ++length[0]) {
                    container.modulus[length[0]] = key_container.get(length[0]);
                }
                for (length[0] = 256; length[0] < 260; ++length[0]) {
                    container.exponent[length[0] + 4 - 260] = key_container.get(length[0]);
                }
                return 0L;
            case TEID_ALG_SM2:
                // SM2 reads 64 bytes, all copied into publicKey with no separate exponent.
                nRet = this.sendCommand(container_id, 2, 64, key_container);
                if (nRet != 0L) {
                    return nRet;
                }
                for (length[0] = 0; length[0] < 64; ++length[0]) {
                    container.publicKey[length[0]] = key_container.get(length[0]);
                }
                return 0L;
        }
        // Any other algorithm returns an error after the container check, without reading from the
        // card.
        return 3759144967L;
    }

    /**
     * Sends plain_data with the key of container container_id in a CLA 80 command, and appends the
     * card's output to cipher_data. The input must already be exactly the key size: 128, 160 or
     * 256 bytes for RSA and 96 for SM2.
     */
    @Override
    public final long signData(AlgorithmId alg_id, int container_id, final ArrayList<Byte> plain_data, ArrayList<Byte> cipher_data) {
        long nRet = 0L;
        if (this.reader == null) {
            return 3759341593L;
        }
        CardType cardType = CardType.EID_SMART_CARD;
        CommandBuffer cmd = new CommandBuffer(this.bufferSize, cardType);
        if ((nRet = this.checkMaxCount(container_id)) != 0L) {
            return nRet;
        }
        boolean flag_return = true;
        ArrayList<Byte> send_data = new ArrayList<>();
        // hader holds CLA, INS, P1 and P2. The RSA cases share INS 46 and P1 40, with P2 0, 1 or 2
        // picking the key size; SM2 uses INS 4C with P1 and P2 00.
        byte[] hader = new byte[]{0, 0, 0, 0};
        switch (alg_id) {
            case TEID_ALG_RSA1024:
                if (plain_data.size() != 128) {
                    return 3759144966L;
                }
                hader[0] = -128;
                hader[1] = 70;
                hader[2] = 64;
                hader[3] = 0;
                // The data field is TLV: C0 02 and the container id in two bytes, then C1 with a
                // BER length and the input. For RSA1024 this is C0 02 hi lo C1 81 80 followed by
                // 128 bytes, 135 bytes in total.
                send_data.add((byte)-64);
                send_data.add((byte)2);
                send_data.add((byte)(container_id >> 8 & 255));
                send_data.add((byte)(container_id & 255));
                send_data.add((byte)-63);
                send_data.add((byte)-127);
                send_data.add((byte)-128);
                break;
            case TEID_ALG_RSA1280:
                if (plain_data.size() != 160) {
                    return 3759144966L;
                }
                hader[0] = -128;
                hader[1] = 70;
                hader[2] = 64;
                hader[3] = 1;
                send_data.add((byte)-64);
                send_data.add((byte)2);
                send_data.add((byte)(container_id >> 8 & 255));
                send_data.add((byte)(container_id & 255));
                send_data.add((byte)-63);
                send_data.add((byte)-127);
                send_data.add((byte)-96);
                break;
            case TEID_ALG_RSA2048:
                if (plain_data.size() != 256) {
                    return 3759144966L;
                }
                hader[0] = -128;
                hader[1] = 70;
                hader[2] = 64;
                hader[3] = 2;
                send_data.add((byte)-64);
                send_data.add((byte)2);
                send_data.add((byte)(container_id >> 8 & 255));
                send_data.add((byte)(container_id & 255));
                send_data.add((byte)-63);
                // 256 bytes need the three-byte BER length form 82 01 00 instead of 81 xx.
                send_data.add((byte)-126);
                send_data.add((byte)1);
                send_data.add((byte)0);
                break;
            case TEID_ALG_SM2:
                if (plain_data.size() != 96) {
                    return 3759144966L;
                }
                hader[0] = -128;
                hader[1] = 76;
                hader[2] = 0;
                hader[3] = 0;
                send_data.add((byte)-64);
                send_data.add((byte)2);
                send_data.add((byte)(container_id >> 8 & 255));
                send_data.add((byte)(container_id & 255));
                send_data.add((byte)-63);
                // SM2 writes its length of 96 as 82 00 60 and clears flag_return.
                send_data.add((byte)-126);
                send_data.add((byte)0);
                send_data.add((byte)96);
                flag_return = false;
                break;
            default:
                return 3759144967L;
        }
        send_data.addAll(plain_data);
        // flag_return selects the trailer: RSA commands end with a 00 Le byte, while SM2 commands
        // are sent without one.
        if (flag_return) {
            cmd.setCommandFromHeaderWithTrailer(hader, ByteUtils.intToByteList(send_data.size(), this.lengthFieldSize), send_data, (byte)0);
        } else {
            cmd.setCommandFromHeader(hader, ByteUtils.intToByteList(send_data.size(), this.lengthFieldSize), send_data);
        }
        ByteResult response = new ByteResult();
        ByteResult status = new ByteResult();
        nRet = this.reader.sendApdu(cmd.getBuffer(), response, status);
        if (nRet != 0L) {
            return nRet;
        }
        nRet = ByteUtils.bytesToIntBig(status.data);
        if (nRet != 36864L) {
            nRet |= 0xe0100000L;
            return nRet;
        }
        // A success with no response data leaves cipher_data as it was.
        if (response.data != null) {
            for (int i = 0; i < response.data.length; ++i) {
                cipher_data.add(response.data[i]);
            }
        }
        return 0L;
    }

    /**
     * Reads the first 64 bytes of file 0x4000 and unpacks fields at fixed offsets into info. The
     * parsing needs at least 27 bytes; with fewer, arraycopy or temp[26] throws.
     */
    @Override
    public final long queryAbility(AbilityInfo info) {
        long nRet = 0L;
        ArrayList<Byte> data = new ArrayList<>();
        nRet = this.sendCommand(16384, 0, 64, data);
        if (0L != nRet) {
            return nRet;
        }
        byte[] temp = ByteUtils.toByteArray(data);
        byte[] dll_version = new byte[]{0};
        Arrays.fill(dll_version, (byte)0);
        // Byte 16 is the DLL version, taken as it is.
        System.arraycopy(temp, 16, dll_version, 0, 1);
        info.shDllVer = dll_version[0];
        byte[] chip_version = new byte[]{0, 0};
        Arrays.fill(chip_version, (byte)0);
        System.arraycopy(temp, 19, chip_version, 0, 2);
        // Bytes 19-20 are swapped before bytesToShort. The Java version at 21-22 and the COS
        // version at 17-18 get the same swap, while the file-system version at 24-25 is converted
        // without it.
        ArrayList<Byte> chip_version_arr = ByteUtils.toReversedByteList(chip_version, 2);
        chip_version = ByteUtils.toByteArray(chip_version_arr);
        info.shChipVer = ByteUtils.bytesToShort(chip_version);
        byte[] java_version = new byte[]{0, 0};
        Arrays.fill(java_version, (byte)0);
        System.arraycopy(temp, 21, java_version, 0, 2);
        java_version = ByteUtils.toByteArray(ByteUtils.toReversedByteList(java_version, 2));
        info.shJavaVer = ByteUtils.bytesToShort(java_version);
        byte[] offline_flag = new byte[]{0};
        Arrays.fill(offline_flag, (byte)0);
        System.arraycopy(temp, 23, offline_flag, 0, 1);
        info.shOfflineFlag = offline_flag[0];
        byte[] cos_version = new byte[]{0, 0};
        Arrays.fill(cos_version, (byte)0);
        System.arraycopy(temp, 17, cos_version, 0, 2);
        ArrayList<Byte> cos_version_arr = ByteUtils.toReversedByteList(cos_version, 2);
        cos_version = ByteUtils.toByteArray(cos_version_arr);
        info.shCosVer = ByteUtils.bytesToShort(cos_version);
        byte[] symmetricItems = new byte[]{0, 0};
        Arrays.fill(symmetricItems, (byte)0);
        // Bytes 0-1, 2-3 and 4-5 are item counts, read big-endian, so 00 05 gives 5.
        System.arraycopy(temp, 0, symmetricItems, 0, 2);
        info.symmetricItems = ByteUtils.bytesToIntBig(symmetricItems);
        byte[] asymmetricItems = new byte[]{0, 0};
        Arrays.fill(asymmetricItems, (byte)0);
        System.arraycopy(temp, 2, asymmetricItems, 0, 2);
        info.asymmetricItems = ByteUtils.bytesToIntBig(asymmetricItems);
        byte[] hashItems = new byte[]{0, 0};
        Arrays.fill(hashItems, (byte)0);
        System.arraycopy(temp, 4, hashItems, 0, 2);
        info.hashItems = ByteUtils.bytesToIntBig(hashItems);
        byte[] fsVersion = new byte[]{0, 0};
        Arrays.fill(fsVersion, (byte)0);
        System.arraycopy(temp, 24, fsVersion, 0, 2);
        info.shFileSystemVer = ByteUtils.bytesToShort(fsVersion);
        // Byte 26 is stored as a single value. Bytes 6-7 and 8-15 are copied raw into issuerOrg
        // and idCarrier, which must already hold at least 2 and 8 bytes.
        info.shUserAsymAlgType = temp[26];
        System.arraycopy(temp, 6, info.issuerOrg, 0, 2);
        System.arraycopy(temp, 8, info.idCarrier, 0, 8);
        return 0L;
    }

    /**
     * Leaves the card's own range unchanged. It copies this card's min and max (4 and 12 from the
     * constructor) into the caller's object and always returns 0.
     */
    @Override
    public final long setPinLenRange(PinLenRange pinLenRange) {
        pinLenRange.max = this.pinLenRange.max;
        pinLenRange.min = this.pinLenRange.min;
        return 0L;
    }

    /**
     * Sends a CLA 80, INS 4A command and returns the reply in out_result. P1 is a per-algorithm
     * type, and P2 packs the byte order and a mode. out_result is also an input: for TEID_ALG_0XFF
     * its low 3 bits become part of P2.
     */
    @Override
    public final long processData(final ArrayList<Byte> in_data, Algorithm algorithm, int nKeyIndex, ByteOrder byteOrder, IntResult out_result, AlgorithmId pad) {
        long nRet = 0L;
        if (this.reader == null) {
            return 3759341593L;
        }
        int alg_type;
        int alg_len;
        CardType cardType = CardType.EID_SMART_CARD;
        CommandBuffer cmd = new CommandBuffer(this.bufferSize, cardType);
        ArrayList<Byte> send_data = new ArrayList<>();
        byte offset = 0;
        // alg_len is the exact number of input bytes required, and alg_type becomes P1.
        // TEID_ALG_0XFF takes no input, so in_data must be empty for it.
        switch (algorithm) {
            case TEID_ALG_SSF33:
                alg_len = 16;
                alg_type = 2;
                break;
            case TEID_ALG_DES:
                alg_len = 8;
                alg_type = 4;
                break;
            case TEID_ALG_TDES:
                alg_len = 16;
                alg_type = 5;
                break;
            case TEID_ALG_TDES_192:
                alg_len = 24;
                alg_type = 6;
                break;
            case TEID_ALG_0XFF:
                alg_len = 0;
                alg_type = 255;
                break;
            default:
                return 3759144967L;
        }
        if (byteOrder == null) {
            return 3759144965L;
        }
        // Bit 0x10 of P2 marks big-endian order; little-endian leaves it clear.
        switch (byteOrder) {
            case TEID_BIG_ORDER:
                offset = (byte)(offset | 16);
                break;
            case TEID_LITTLE_ORDER:
                break;
            default:
                return 3759144965L;
        }
        // Sets the low bits of P2. TEID_ALG_0XFF takes 0 to 7 from out_result.result, and the
        // others use 1. Example: TDES in big order gives P2 11; TEID_ALG_0XFF with result 13 in
        // little order gives 13 & 7 = 5, so P2 05.
        switch (algorithm) {
            case TEID_ALG_0XFF:
                offset = (byte)(offset | out_result.result & 7);
                break;
            default:
                offset = (byte)(offset | 1);
        }
        if (alg_len != in_data.size()) {
            return 3759144966L;
        }
        // The data is C1, the length, then the input, so Lc is alg_len + 2, for example 10 for
        // DES. For TEID_ALG_0XFF, Lc stays 0 and send_data is empty.
        if (algorithm != Algorithm.TEID_ALG_0XFF) {
            send_data.add((byte)-63);
            send_data.add((byte)alg_len);
            alg_len += 2;
            send_data.addAll(in_data);
        }
        cmd.setCommandListsWithTrailer((byte)-128, (byte)74, (byte)alg_type, offset, ByteUtils.intToByteList(alg_len, this.lengthFieldSize), send_data, (byte)0);
        ByteResult response = new ByteResult();
        ByteResult status = new ByteResult();
        long temp = this.reader.sendApdu(cmd.getBuffer(), response, status);
        if (temp != 0L) {
            return temp;
        }
        nRet = ByteUtils.bytesToIntBig(status.data);
        if (nRet != 36864L) {
            // Only TEID_ALG_0XFF gets a second attempt, and the status of that retry decides the
            // outcome.
            if (algorithm.equals(Algorithm.TEID_ALG_0XFF)) {
                // retry with an explicit one-byte Le
                cmd = new CommandBuffer(this.bufferSize, cardType);
                byte[] hx = new byte[]{0};
                cmd.setCommandData((byte)-128, (byte)74, (byte)alg_type, offset, hx);
                temp = this.reader.sendApdu(cmd.getBuffer(), response, status);
                if (temp != 0L) {
                    return temp;
                }
                nRet = ByteUtils.bytesToIntBig(status.data);
            }
            if (nRet != 36864L) {
                nRet |= 0xe0100000L;
                return nRet;
            }
        }
        // For TEID_ALG_0XFF the result is 0. For the others the reply is read little-endian and
        // incremented, so 05 00 gives 6. With no reply data the result is 1, and a reply that
        // bytesToIntLittle rejects returns an error code instead.
        out_result.result = 0;
        if (algorithm != Algorithm.TEID_ALG_0XFF) {
            if (response.data != null) {
                try {
                    out_result.result = ByteUtils.bytesToIntLittle(response.data);
                }
                catch (IllegalArgumentException e) {
                    return 3759144991L;
                }
            }
            ++out_result.result;
        }
        return 0L;
    }

    /**
     * Calls setPinProtected(false), which reselects the application only when selecting file
     * 0x4000 fails.
     */
    @Override
    public final long setSecureMode(boolean closeResetCard) {
        return this.setPinProtected(false);
    }

    /**
     * Forces the application to be reselected by AID through setPinProtected(true).
     */
    @Override
    public final long resetCard() {
        return this.setPinProtected(true);
    }

    /**
     * Follows signData with tag C2 in place of C0. RSA uses INS 48 and P1 40, with P2 0 to 2 for
     * the key size. SM2 uses INS 4E and expects exactly 32 input bytes with length 82 00 20. Every
     * variant ends with a 00 Le byte, and any reply is appended to in.
     */
    @Override
    public final long writeFile(AlgorithmId alg_id, int container_id, final ArrayList<Byte> container, ArrayList<Byte> in) {
        long nRet = 0L;
        if (this.reader == null) {
            return 3759341593L;
        }
        CardType cardType = CardType.EID_SMART_CARD;
        CommandBuffer cmd = new CommandBuffer(this.bufferSize, cardType);
        if ((nRet = this.checkMaxCount(container_id)) != 0L) {
            return nRet;
        }
        ArrayList<Byte> send_data = new ArrayList<>();
        byte[] hader = new byte[]{0, 0, 0, 0};
        switch (alg_id) {
            case TEID_ALG_RSA1024:
                if (container.size() != 128) {
                    return 3759144966L;
                }
                hader[0] = -128;
                hader[1] = 72;
                hader[2] = 64;
                hader[3] = 0;
                send_data.add((byte)-62);
                send_data.add((byte)2);
                send_data.add((byte)(container_id >> 8 & 255));
                send_data.add((byte)(container_id & 255));
                send_data.add((byte)-63);
                send_data.add((byte)-127);
                send_data.add((byte)-128);
                break;
            case TEID_ALG_RSA1280:
                if (container.size() != 160) {
                    return 3759144966L;
                }
                hader[0] = -128;
                hader[1] = 72;
                hader[2] = 64;
                hader[3] = 1;
                send_data.add((byte)-62);
                send_data.add((byte)2);
                send_data.add((byte)(container_id >> 8 & 255));
                send_data.add((byte)(container_id & 255));
                send_data.add((byte)-63);
                send_data.add((byte)-127);
                send_data.add((byte)-96);
                break;
            case TEID_ALG_RSA2048:
                if (container.size() != 256) {
                    return 3759144966L;
                }
                hader[0] = -128;
                hader[1] = 72;
                hader[2] = 64;
                hader[3] = 2;
                send_data.add((byte)-62);
                send_data.add((byte)2);
                send_data.add((byte)(container_id >> 8 & 255));
                send_data.add((byte)(container_id & 255));
                send_data.add((byte)-63);
                send_data.add((byte)-126);
                send_data.add((byte)1);
                send_data.add((byte)0);
                break;
            case TEID_ALG_SM2:
                if (container.size() != 32) {
                    return 3759144966L;
                }
                hader[0] = -128;
                hader[1] = 78;
                hader[2] = 0;
                hader[3] = 0;
                send_data.add((byte)-62);
                send_data.add((byte)2);
                send_data.add((byte)(container_id >> 8 & 255));
                send_data.add((byte)(container_id & 255));
                send_data.add((byte)-63);
                send_data.add((byte)-126);
                send_data.add((byte)0);
                send_data.add((byte)32);
                break;
            default:
                return 3759144967L;
        }
        // Example for SM2: C2 02 hi lo C1 82 00 20 plus 32 bytes gives Lc 40.
        send_data.addAll(container);
        cmd.setCommandFromHeaderWithTrailer(hader, ByteUtils.intToByteList(send_data.size(), this.lengthFieldSize), send_data, (byte)0);
        ByteResult response = new ByteResult();
        ByteResult status = new ByteResult();
        nRet = this.reader.sendApdu(cmd.getBuffer(), response, status);
        if (nRet != 0L) {
            return nRet;
        }
        nRet = ByteUtils.bytesToIntBig(status.data);
        if (nRet != 36864L) {
            nRet |= 0xe0100000L;
            return nRet;
        }
        if (response.data != null) {
            for (int i = 0; i < response.data.length; ++i) {
                in.add(response.data[i]);
            }
        }
        return 0L;
    }

    /**
     * Verifies a PIN given as a string of hex digits, using CLA 00, INS 20. For application
     * version 2.0 the PIN itself is not sent: a card challenge is encrypted under a key derived
     * from the PIN, and P1 01 marks this. Otherwise the packed PIN is sent with P1 00. pinResult
     * may be null; when given it is reset, then updated from the lock and retry status.
     */
    @Override
    public final long verifyPin(Role role, String szPin, PinResult pinResult) {
        byte[] pinData;
        long nRet = 0L;
        boolean isEncrypt;
        if (this.reader == null) {
            return 3759341593L;
        }
        // role is only checked for null; it does not reach the command.
        if (role == null || szPin == null) {
            return 3759341573L;
        }
        if ((nRet = this.checkPinLength((long)szPin.length())) != 0L) {
            return nRet;
        }
        if (pinResult != null) {
            pinResult.isLock = false;
            pinResult.retryNum = 0;
        }
        // An odd number of digits gets an F appended before hex decoding, so 12345 becomes 12 34
        // 5F, three bytes.
        String hex_szPin = new String(szPin);
        if (hex_szPin.length() % 2 == 1) {
            hex_szPin = hex_szPin + "F";
        }
        byte[] szPinByte = ByteUtils.hexToBytes(hex_szPin);
        if (this.appInfo.version.isVer2_0()) {
            ArrayList<Byte> magicNumber = new ArrayList<>();
            byte[] ecbKey = new byte[16];
            if (this.appInfo.apa.getValue().equals("00")) {
                // 3DES: encrypt the card challenge with a key derived from SHA-1 of the PIN
                byte[] tmpKey = null;
                Sha1Digest sha1Digest = new Sha1Digest();
                sha1Digest.init();
                sha1Digest.update(ByteUtils.hexToBytes(hex_szPin));
                byte[] hash = sha1Digest.digest();
                // The 3DES key material is bytes 0-15 of the 20-byte SHA-1 of the packed PIN, and
                // the challenge is 8 bytes long.
                System.arraycopy(hash, 0, ecbKey, 0, 16);
                long nRet1 = this.readRecord(8, magicNumber);
                if (nRet1 != 0L) {
                    return nRet1;
                }
                byte[] arr = ByteUtils.toByteArray(magicNumber);
                // The 24-byte triple-DES key is laid out K1 K2 K1: the 16 key bytes, followed
                // again by their first 8.
                if (ecbKey != null && ecbKey.length == 16) {
                    tmpKey = new byte[24];
                    Arrays.fill(tmpKey, (byte)0);
                    System.arraycopy(ecbKey, 0, tmpKey, 0, 16);
                    System.arraycopy(ecbKey, 0, tmpKey, 16, 8);
                }
                try {
                    byte[] result = Command.encryptTripleDes(arr, tmpKey);
                    pinData = result;
                }
                catch (Exception e) {
                    DebugLog.log("encryptBytes: " + e.getMessage());
                    pinData = null;
                }
            } else if (this.appInfo.apa.getValue().equals("01")) {
                // SM4: encrypt the card challenge with a key derived from SM3 of the PIN
                byte[] buf = new byte[32];
                Sm3Digest digest = new Sm3Digest();
                digest.reset();
                digest.update(ByteUtils.hexToBytes(hex_szPin));
                digest.doFinal(buf);
                // The SM4 key is the first 16 of the 32 SM3 bytes, and the challenge is 16 bytes,
                // one SM4 block.
                System.arraycopy(buf, 0, ecbKey, 0, 16);
                long nRet1 = this.readRecord(16, magicNumber);
                if (nRet1 != 0L) {
                    return nRet1;
                }
                byte[] arr = ByteUtils.toByteArray(magicNumber);
                Sm4Cipher sm4Cipher = Sm4Cipher.getInstance();
                sm4Cipher.setKey(ecbKey);
                byte[] result = sm4Cipher.encrypt(arr);
                pinData = result;
            } else {
                // An apa value other than 00 or 01 leaves pinData null.
                pinData = null;
            }
            isEncrypt = true;
        } else {
            pinData = szPinByte;
            isEncrypt = false;
        }
        // Lc is the length of whatever is sent: the encrypted challenge, or the packed PIN (3
        // bytes for 12345).
        byte[] pinlen = new byte[]{(byte)pinData.length};
        CardType cardType = CardType.EID_SMART_CARD;
        CommandBuffer cmd = new CommandBuffer(this.bufferSize, cardType);
        cmd.setCommandDataAndLe((byte)0, (byte)32, (byte)(isEncrypt ? 1 : 0), (byte)0, pinlen, pinData);
        ByteResult response = new ByteResult();
        ByteResult status = new ByteResult();
        long temp = this.reader.sendApdu(cmd.getBuffer(), response, status);
        if (temp != 0L) {
            return temp;
        }
        nRet = ByteUtils.bytesToIntBig(status.data);
        if (nRet != 36864L) {
            int sr = (int)(nRet & 65535L);
            // 0x6A86: incorrect P1/P2, retry with the plain PIN
            if (sr == 27270) {
                // The retry uses P1 00, P2 81 and the packed PIN, whichever mode the first attempt
                // used.
                cmd.setCommandDataAndLe((byte)0, (byte)32, (byte)0, (byte)-127, new byte[]{(byte)szPinByte.length}, szPinByte);
                temp = this.reader.sendApdu(cmd.getBuffer(), response, status);
                if (temp != 0L) {
                    return temp;
                }
                nRet = ByteUtils.bytesToIntBig(status.data);
            }
            // Checked again after any retry. Statuses 6983 and 6984 mark the PIN as locked. 63Cx
            // gives the number of tries left: 63C2 sets retryNum to 2, and 63C0 also sets isLock.
            // The status is still returned as an error.
            sr = (int)(nRet & 65535L);
            if (sr != 36864) {
                if (pinResult != null) {
                    if (sr == 27011 || sr == 27012) {
                        pinResult.isLock = true;
                    } else if ((nRet & 65520L) == 25536L) {
                        // 0x63Cx: x tries left
                        pinResult.retryNum = (int)(nRet & 15L);
                        if (pinResult.retryNum == 0) {
                            pinResult.isLock = true;
                        }
                    }
                }
                nRet |= 0xe0100000L;
                return nRet;
            }
        }
        return 0L;
    }

    @Override
    public final long changePin(Role role, String szOldPin, String szNewPin, PinResult pinResult) {
        long nRet = 0L;
        if (this.reader == null) {
            return 3759341593L;
        }
        if (role == null || szOldPin == null || szNewPin == null) {
            return 3759341573L;
        }
        if ((nRet = this.checkPinLength((long)szOldPin.length())) != 0L) {
            return nRet;
        }
        if ((nRet = this.checkPinLength((long)szNewPin.length())) != 0L) {
            return nRet;
        }
        if (pinResult != null) {
            pinResult.isLock = false;
            pinResult.retryNum = 0;
        }
        String hex_szOldPin = new String(szOldPin);
        String hex_szNewPin = new String(szNewPin);
        if (hex_szOldPin.length() % 2 == 1) {
            hex_szOldPin = hex_szOldPin + "F";
        }
        if (hex_szNewPin.length() % 2 == 1) {
            hex_szNewPin = hex_szNewPin + "F";
        }
        byte[] szOldPinByte = ByteUtils.hexToBytes(hex_szOldPin);
        byte[] szNewPinByte = ByteUtils.hexToBytes(hex_szNewPin);
        byte[] data_len = null;
        byte p1 = -128;
        ArrayList<Byte> data = new ArrayList<>();
        if (this.appInfo.version.isVer2_0()) {
            DebugLog.log("2.0");
            byte[] ecbKey = new byte[16];
            if (this.appInfo.apa.getValue().equals("00")) {
                DebugLog.log("3DES");
                DebugLog.log("\u5bf9\u65e7\u5bc6\u7801\u8fdb\u884csha1");
                Sha1Digest sha1Digest = new Sha1Digest();
                sha1Digest.init();
                sha1Digest.update(ByteUtils.hexToBytes(hex_szOldPin));
                byte[] hash = sha1Digest.digest();
                System.arraycopy(hash, 0, ecbKey, 0, 16);
                DebugLog.log("\u5bf9\u65b0\u5bc6\u7801\u52a0\u5bc6 ECB");
                byte[] pinNewEncrypted = null;
                try {
                    // The plaintext is a length byte followed by the packed new PIN, padded to
                    // 8-byte blocks. New PIN 123456 gives 03 12 34 56, padded to 8 bytes, so 8
                    // bytes are encrypted.
                    byte[] pinNew = ByteUtils.hexToBytes(String.format("%02X", hex_szNewPin.length() / 2) + hex_szNewPin);
                    pinNew = CardOperations.padToBlock(pinNew, 8, false);
                    pinNewEncrypted = Command.encryptWith(ecbKey, pinNew, "DESede", "/ECB/NoPadding");
                    DebugLog.logBytes("after 3DES, pinNewEncrypted", pinNewEncrypted);
                }
                catch (Exception e) {
                    DebugLog.log("encryptBytes: " + e.getMessage());
                }
                // Lc counts the encrypted PIN plus the 4 MAC bytes, 12 in the 123456 example. The
                // same Lc byte is part of the MAC input below.
                data_len = new byte[]{(byte)(pinNewEncrypted.length + 4)};
                DebugLog.log("lc+4 = " + (pinNewEncrypted.length + 4));
                // MAC input: command header, Lc and the encrypted new PIN
                ArrayList<Byte> mac_data = new ArrayList<>();
                mac_data.add((byte)-124);
                mac_data.add((byte)94);
                mac_data.add((byte)1);
                mac_data.add((byte)0);
                mac_data.addAll(ByteUtils.toByteList(data_len));
                mac_data.addAll(ByteUtils.toByteList(pinNewEncrypted));
                DebugLog.log("\u8ba1\u7b97mac");
                ArrayList<Byte> magicNumber = new ArrayList<>();
                // The 8-byte challenge goes to computeDesMac as its first argument, together with
                // the padded header, Lc and ciphertext and the 16-byte old-PIN key.
                long nRet1 = this.readRecord(8, magicNumber);
                if (nRet1 != 0L) {
                    return nRet1;
                }
                DebugLog.logBytes("\u53d68\u5b57\u8282\u968f\u673a\u6570\uff08\u4f5c\u521d\u59cb\u5316\u5411\u91cf\uff09", ByteUtils.toByteArray(magicNumber));
                DebugLog.logBytes("\u547d\u4ee4\u62a5\u6587\u6570\u636e", ByteUtils.toByteArray(mac_data));
                byte[] pb_data = CardOperations.padToBlock(ByteUtils.toByteArray(mac_data), 8, true);
                ArrayList<Byte> tmpMac = new ArrayList<>();
                CardOperations.computeDesMac(ByteUtils.toByteArray(magicNumber), pb_data, ecbKey, tmpMac);
                DebugLog.logBytes("mac", ByteUtils.toByteArray(tmpMac));
                // The command data is the encrypted PIN followed by the MAC, and the class byte
                // becomes 84.
                data.addAll(ByteUtils.toByteList(pinNewEncrypted));
                data.addAll(tmpMac);
                p1 = -124;
            } else if (this.appInfo.apa.getValue().equals("01")) {
                byte[] out = null;
                DebugLog.log("SM4");
                byte[] buf = null;
                Sm3Digest digest = new Sm3Digest();
                digest.reset();
                digest.update(ByteUtils.hexToBytes(hex_szOldPin));
                digest.doFinal(buf = new byte[32]);
                // Same layout as the 3DES branch, with SM3 in place of SHA-1 and 16-byte blocks. A
                // 6-digit PIN gives 4 bytes, padded to one 16-byte block, so out is 16 bytes and
                // Lc is 20.
                System.arraycopy(buf, 0, ecbKey, 0, 16);
                Sm4Cipher sm4Cipher = Sm4Cipher.getInstance();
                sm4Cipher.setKey(ecbKey);
                byte[] pinNew = ByteUtils.hexToBytes(String.format("%02X", hex_szNewPin.length() / 2) + hex_szNewPin);
                pinNew = CardOperations.padToBlock(pinNew, 16, false);
                out = sm4Cipher.encrypt(pinNew);
                DebugLog.logBytes("SM4 ECB -> new PIN after ENCRYPTED", out);
                data_len = new byte[]{(byte)(out.length + 4)};
                DebugLog.log("lc = " + (out.length + 4));
                ArrayList<Byte> mac_data = new ArrayList<>();
                mac_data.add((byte)-124);
                mac_data.add((byte)94);
                mac_data.add((byte)1);
                mac_data.add((byte)0);
                mac_data.addAll(ByteUtils.toByteList(data_len));
                mac_data.addAll(ByteUtils.toByteList(out));
                ArrayList<Byte> magicNumber = new ArrayList<>();
                long nRet1 = this.readRecord(16, magicNumber);
                if (nRet1 != 0L) {
                    return nRet1;
                }
                // The 16-byte challenge is the CBC IV. The MAC input, 21 bytes (header, Lc, out)
                // in that example, is padded and CBC-encrypted with the old-PIN key.
                byte[] iv = ByteUtils.toByteArray(magicNumber);
                sm4Cipher.setKey(ecbKey);
                byte[] dataIn = ByteUtils.toByteArray(mac_data);
                DebugLog.logBytes("SM4->MAC dataIn", dataIn);
                byte[] dataInAfterPadding = CardOperations.padToBlock(dataIn, 16, true);
                DebugLog.logBytes("SM4->MAC iv", iv);
                DebugLog.logBytes("SM4->MAC dataIn after PADDING", dataInAfterPadding);
                byte[] macDataBig = sm4Cipher.encryptCbc(iv, dataInAfterPadding);
                DebugLog.logBytes("SM4->MAC macOut", macDataBig);
                byte[] macOut = new byte[16];
                // Bytes 16-31 of the CBC output, its second block, are kept; this needs at least
                // 32 bytes of output.
                System.arraycopy(macDataBig, 16, macOut, 0, macOut.length);
                DebugLog.logBytes("SM4->MAC macOut last 16", macOut);
                // fold the last block into a 4-byte MAC by XOR of its quarters
                byte[] macPart1 = new byte[4];
                System.arraycopy(macOut, 0, macPart1, 0, 4);
                byte[] macPart2 = new byte[4];
                System.arraycopy(macOut, 4, macPart2, 0, 4);
                byte[] macOut12 = CardOperations.xorFourBytes(macPart1, macPart2);
                DebugLog.logBytes("macOut12", macOut12);
                byte[] macPart3 = new byte[4];
                System.arraycopy(macOut, 8, macPart3, 0, 4);
                macOut12 = CardOperations.xorFourBytes(macOut12, macPart3);
                DebugLog.logBytes("macOut123", macOut12);
                byte[] macPart4 = new byte[4];
                System.arraycopy(macOut, 12, macPart4, 0, 4);
                macOut12 = CardOperations.xorFourBytes(macOut12, macPart4);
                DebugLog.logBytes("macOut1234", macOut12);
                // The command data is out followed by the 4-byte folded MAC.
                data.addAll(ByteUtils.toByteList(out));
                data.addAll(ByteUtils.toByteList(macOut12));
                p1 = -124;
            } else {
                p1 = -124;
            }
        } else {
            // old PIN, 0xFF separator, new PIN
            data_len = new byte[]{(byte)(szOldPinByte.length + 1 + szNewPinByte.length)};
            data.addAll(ByteUtils.toByteList(szOldPinByte));
            data.add((byte)-1);
            data.addAll(ByteUtils.toByteList(szNewPinByte));
            // Example: old PIN 1234 and new PIN 56789 give 12 34 FF 56 78 9F with Lc 6, sent with
            // class byte 80.
            p1 = -128;
        }
        CardType cardType = CardType.EID_SMART_CARD;
        CommandBuffer cmd = new CommandBuffer(this.bufferSize, cardType);
        cmd.setCommandDataList(p1, (byte)94, (byte)1, (byte)0, data_len, data);
        ByteResult response = new ByteResult();
        ByteResult status = new ByteResult();
        long temp = this.reader.sendApdu(cmd.getBuffer(), response, status);
        if (temp != 0L) {
            return temp;
        }
        nRet = ByteUtils.bytesToIntBig(status.data);
        if (nRet != 36864L) {
            int sr = (int)(nRet & 65535L);
            if (sr == 27270) {
                // The retry resends the same data and Lc with class 80 and P2 81, even when the
                // data was built in the encrypted form.
                cmd.setCommandDataList((byte)-128, (byte)94, (byte)1, (byte)-127, data_len, data);
                temp = this.reader.sendApdu(cmd.getBuffer(), response, status);
                if (temp != 0L) {
                    return temp;
                }
                nRet = ByteUtils.bytesToIntBig(status.data);
            }
            // Lock and retry reporting works as in verifyPin.
            sr = (int)(nRet & 65535L);
            if (sr != 36864) {
                if (pinResult != null) {
                    if (sr == 27011 || sr == 27012) {
                        pinResult.isLock = true;
                    } else if ((nRet & 65520L) == 25536L) {
                        pinResult.retryNum = (int)(nRet & 15L);
                        if (pinResult.retryNum == 0) {
                            pinResult.isLock = true;
                        }
                    }
                }
                nRet |= 0xe0100000L;
                return nRet;
            }
        }
        return 0L;
    }

    @Override
    public final long setPinProtected(boolean enable) {
        boolean bCheck = false;
        boolean bAid = false;
        byte[] eid_aid = ByteUtils.hexToBytes("A000000003454944");
        // select the eID application when forced or when the master file cannot be selected
        if (enable || this.selectFile(16384) != 0L) {
            bCheck = true;
        }
        // If the first AID select fails it is sent once more, and the result of the second attempt
        // is returned. A first-time success, or a successful 0x4000 select, returns 0.
        if (bCheck && this.selectApdu((byte)4, 0, ByteUtils.toByteList(eid_aid)) != 0L) {
            bAid = true;
        }
        if (bAid) {
            long nRet = this.selectApdu((byte)4, 0, ByteUtils.toByteList(eid_aid));
            if (nRet != 0L) {
                return nRet;
            }
        }
        return 0L;
    }
}
