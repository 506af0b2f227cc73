/*
 * Base for eID card operations over a CardReader. Each concrete method builds an APDU with
 * CommandBuffer sized by bufferSize and sends it through reader.sendApdu. A transport error code
 * is returned unchanged. Status word 36864 becomes 0, and any other status word is OR-ed with
 * 0xE0100000. readAppInfo selects the application by its AID and hands the response to the static
 * parseAppInfo. The hash methods cut input into 64-byte blocks: every block except a
 * result-bearing last one goes out with third command byte 2, and the last one with 3. Subclasses
 * supply selectFile, which readFile calls before reading.
 */
package cn.telvotec.card.op;

import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.apdu.CommandBuffer;
import cn.telvotec.card.types.ContainerInfo;
import cn.telvotec.enums.Algorithm;
import cn.telvotec.enums.AlgorithmId;
import cn.telvotec.enums.ByteOrder;
import cn.telvotec.enums.ExportMode;
import cn.telvotec.enums.Role;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.ApaInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.AppStandardVer;
import cn.telvotec.defines.AsymAlgTag;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.IntResult;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.reader.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

/************************************************************************
* EidOperation
*
************************************************************************/
public abstract class EidOperation {
    /**
     * checkPinLength accepts lengths from min to max, both ends included.
     */
    protected PinLenRange pinLenRange;
    /**
     * checkMaxSize rejects anything strictly above this value. Left at its constructor value of 0,
     * it rejects every positive size until a subclass raises it.
     */
    protected long maxSize;
    /**
     * checkMaxCount rejects counts strictly above this value. At 0 it rejects every positive
     * count.
     */
    protected long maxCount;
    protected int lengthFieldSize;
    /**
     * Passed to every CommandBuffer built here.
     */
    protected long bufferSize;
    protected int maxChunkSize;
    protected CardReader reader;
    /**
     * Stored by setAppInfo. No method shown here reads it.
     */
    protected AppInfo appInfo;

    /************************************************************************
    * EidOperation
    *
    ************************************************************************/
    public EidOperation(CardReader reader) {
        this.pinLenRange = new PinLenRange();
        this.maxSize = 0;
        this.maxCount = 0;
        this.lengthFieldSize = 0;
        this.bufferSize = 0;
        this.maxChunkSize = 0;
        this.reader = null;
        this.appInfo = null;
        this.reader = reader;
    }

    /************************************************************************
    * parseAppInfo
    *
    ************************************************************************/
    public static long parseAppInfo(byte[] fciEntries, AppInfo appInfo) {
        // Every path through this method returns 0. Failure is signalled only by appInfo.reset(),
        // so callers must inspect appInfo rather than the return code. A null appInfo throws
        // NullPointerException.
        if (fciEntries == null || fciEntries.length == 0) {
            appInfo.reset();
            return 0;
        }

        long ret;
        // The input is searched as text. indexOf finds the first matching pair of characters at
        // any position, even an odd one or inside another value. It is case-sensitive, so only
        // uppercase hex digits match.
        String fciEntriesStr = ByteUtils.toHex(fciEntries);
        int index = fciEntriesStr.indexOf("6F");
        if (-1 == index) {
            appInfo.reset();
            return 0;
        }

        fciEntriesStr = fciEntriesStr.substring(index + 2);
        index = fciEntriesStr.indexOf("84");
        if (-1 == index) {
            appInfo.reset();
            return 0;
        }

        // the AID under tag 84 must be the eID application
        if (!fciEntriesStr.substring(index + 4, index + 4 + 16).equals("A000000003454944")) {
            appInfo.reset();
            return 0;
        }

        fciEntriesStr = fciEntriesStr.substring(index + 4 + 16);
        index = fciEntriesStr.indexOf("73");
        if (-1 == index) {
            appInfo.reset();
            return 0;
        }

        // Unlike the earlier steps, the cut keeps tag 73 itself, so the 92 and 90 searches start
        // at that tag.
        fciEntriesStr = fciEntriesStr.substring(index);
        index = fciEntriesStr.indexOf("92");
        if (-1 == index) {
            appInfo.reset();
            return 0;
        }

        // The version is the 4 characters (2 bytes) after tag 92's length byte. If isVer2_0
        // returns false, parsing stops with a reset.
        String appEntryStr = fciEntriesStr.substring(index + 4, index + 4 + 4);
        appInfo.version = new AppStandardVer(appEntryStr);
        if (!appInfo.version.isVer2_0()) {
            appInfo.reset();
            return 0;
        }

        // The string was not advanced past tag 92, so this search for 90 starts again at tag 73.
        index = fciEntriesStr.indexOf("90");
        if (-1 == index) {
            appInfo.reset();
            return 0;
        }

        // The APA value is the single byte (2 characters) right after tag 90's length. The string
        // then moves past it.
        fciEntriesStr = fciEntriesStr.substring(index + 4);
        appEntryStr = fciEntriesStr.substring(0, 2);
        appInfo.apa = new ApaInfo(appEntryStr);
        fciEntriesStr = fciEntriesStr.substring(2);
        index = fciEntriesStr.indexOf("91");
        if (-1 == index) {
            appInfo.reset();
            return 0;
        }

        // The developer value is 4 characters. The cut advances 8 characters past the length,
        // which is 4 beyond the end of that value.
        appInfo.developer = fciEntriesStr.substring(index + 4, index + 4 + 4);
        fciEntriesStr = fciEntriesStr.substring(index + 4 + 8);
        index = fciEntriesStr.indexOf("94");
        if (-1 == index) {
            appInfo.reset();
            return 0;
        }

        // The COS version, applet version and asymmetric algorithm tag are each one byte (2
        // characters) after their tag's length byte.
        appInfo.cosVer = fciEntriesStr.substring(index + 4, index + 4 + 2);
        fciEntriesStr = fciEntriesStr.substring(index + 4 + 2);
        index = fciEntriesStr.indexOf("95");
        if (-1 == index) {
            appInfo.reset();
            return 0;
        }

        appInfo.appletVer = fciEntriesStr.substring(index + 4, index + 4 + 2);
        fciEntriesStr = fciEntriesStr.substring(index + 4 + 2);
        index = fciEntriesStr.indexOf("96");
        if (-1 == index) {
            appInfo.reset();
            return 0;
        }

        appEntryStr = fciEntriesStr.substring(index + 4, index + 4 + 2);
        appInfo.asymAlg = new AsymAlgTag(appEntryStr);
        ret = 0;
        return ret;
    }

    /************************************************************************
    * sendHashBlock
    *
    ************************************************************************/
    private long sendHashBlock(HashAlg alg, byte[] data) {
        // Only SHA1, SHA256 and SM3 are accepted, and they map to 1, 2 and 3 for the fourth
        // command byte. Any other value returns 3759144967L without contacting the card.
        int algs;
        switch(alg) {
            case TEID_ALG_SHA1:
                algs = 1;
                break;
            case TEID_ALG_SHA256:
                algs = 2;
                break;
            case TEID_ALG_SM3:
                algs = 3;
                break;
            default:
                return 3759144967L;
        }

        ArrayList<Byte> cmddata = new ArrayList();
        // lc counts the 0xC1 tag byte (-63), the length byte and the data. A 64-byte block from
        // hashData gives lc 66 and data C1 40 followed by the 64 bytes. The byte casts wrap once
        // data exceeds 253 bytes for lc, or 255 for the length byte.
        byte lc = (byte)(data.length + 2);
        cmddata.add((byte) -63);
        cmddata.add((byte) data.length);
        cmddata.addAll(ByteUtils.toByteList(data));
        byte[] lcBytes = new byte[]{lc};
        ByteResult rawdata = new ByteResult();
        ByteResult sw = new ByteResult();
        CommandBuffer cmd = new CommandBuffer(this.bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
        // The first four command bytes are 0x80 and 0xC4, then 2, then the algorithm code. The
        // third byte is 3 in sendHashBlockResult and 64 in selectHashAlg.
        cmd.setCommandDataList((byte)-128, (byte)-60, (byte)2, (byte)algs, lcBytes, cmddata);
        long ret = this.reader.sendApdu(cmd.getBuffer(), rawdata, sw);
        if (ret != 0) {
            return ret;
        } else {
            int swi = ByteUtils.bytesToIntBig(sw.data);
            // Only 36864 counts as success. Any other status is kept in the low bits, so status
            // 0x6A82 comes back as 0xE0106A82.
            return swi != 36864 ? swi | 0xE0100000L : 0;
        }
    }

    /************************************************************************
    * sendHashBlockResult
    *
    ************************************************************************/
    private long sendHashBlockResult(HashAlg alg, byte[] data, ByteResult result) {
        int algs;
        switch(alg) {
            case TEID_ALG_SHA1:
                algs = 1;
                break;
            case TEID_ALG_SHA256:
                algs = 2;
                break;
            case TEID_ALG_SM3:
                algs = 3;
                break;
            default:
                return 3759144967L;
        }

        ArrayList<Byte> cmddata = new ArrayList();
        byte lc = (byte)(data.length + 2);
        cmddata.add((byte) -63);
        cmddata.add((byte) data.length);
        cmddata.addAll(ByteUtils.toByteList(data));
        byte[] lcBytes = new byte[]{lc};
        ByteResult rawdata = new ByteResult();
        ByteResult sw = new ByteResult();
        CommandBuffer cmd = new CommandBuffer(this.bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
        // Same command as sendHashBlock, except that the third byte is 3 and a trailing 0 byte is
        // appended, after which the card's response data is expected.
        cmd.setCommandDataListWithTrailer((byte)-128, (byte)-60, (byte)3, (byte)algs, lcBytes, cmddata, (byte)0);
        long ret = this.reader.sendApdu(cmd.getBuffer(), rawdata, sw);
        if (ret != 0) {
            return ret;
        } else {
            int swi = ByteUtils.bytesToIntBig(sw.data);
            if (swi != 36864) {
                return swi | 0xE0100000L;
            } else {
                // An empty or null response leaves result untouched. If result.data already exists
                // and is shorter than the response, arraycopy throws
                // ArrayIndexOutOfBoundsException. If it is longer, its trailing old bytes remain.
                // hashDataWithResult always passes a non-empty array, so the allocation branch is
                // reached only by direct calls.
                if (rawdata.data != null && rawdata.data.length > 0) {
                    if (result.data == null) {
                        result.data = new byte[rawdata.data.length];
                    }

                    System.arraycopy(rawdata.data, 0, result.data, 0, rawdata.data.length);
                }

                return 0;
            }
        }
    }

    /************************************************************************
    * selectFile
    *
    ************************************************************************/
    public abstract long selectFile(int n);

    /************************************************************************
    * sendCommand
    *
    ************************************************************************/
    public abstract long sendCommand(int n, int n2, int n3, ArrayList<Byte> arrayList);

    /************************************************************************
    * readFile
    *
    ************************************************************************/
    protected final long readFile(int fileID, int size, ArrayList<Byte> data) {
        // Unlike the other senders here, this one checks for a missing reader and returns
        // 3759341593L.
        if (this.reader == null) {
            return 3759341593L;
        }
        else {
            // The size limit is checked before anything is sent, and selectFile must succeed next.
            // The read is tied to whatever file that call leaves selected.
            long ret = checkMaxSize(size);
            if (ret != 0) {
                return ret;
            } else {
                ret = this.selectFile(fileID);
                if (ret != 0) {
                    return ret;
                } else {
                    byte[] le = new byte[1];
                    le[0] = 0;

                    CommandBuffer cmd = new CommandBuffer(this.bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
                    // size is split big-endian into the third and fourth bytes after 0x00 and 0xB0
                    // (-80). For example, 300 becomes 0x01 and 0x2C. The single byte 0 follows.
                    cmd.setCommandData((byte)0, (byte)-80, (byte)(size >> 8 & 0xFF), (byte)size, le);
                    ByteResult rawdata = new ByteResult();
                    ByteResult sw = new ByteResult();
                    ret = this.reader.sendApdu(cmd.getBuffer(), rawdata, sw);
                    if (ret != 0) {
                        return ret;
                    } else {
                        int swi = ByteUtils.bytesToIntBig(sw.data);
                        if (swi != 36864) {
                            return swi | 0xE0100000L;
                        } else {
                            // Response bytes are appended to data, and existing contents are not
                            // cleared. A null response adds nothing and still returns 0.
                            if (rawdata.data != null) {
                                for(int i = 0; i < rawdata.data.length; ++i) {
                                    data.add(rawdata.data[i]);
                                }
                            }

                            return 0;
                        }
                    }
                }
            }
        }
    }

    /************************************************************************
    * readRecord
    *
    ************************************************************************/
    public abstract long readRecord(int p1, ArrayList<Byte> p2);

    /************************************************************************
    * checkPinLength
    *
    ************************************************************************/
    protected final long checkPinLength(long pinLen) {
        // With min 6 and max 8, lengths 6 and 8 pass and 9 returns 3759144989L.
        return pinLen >= this.pinLenRange.min && pinLen <= this.pinLenRange.max ? 0 : 3759144989L;
    }

    /************************************************************************
    * signData
    *
    ************************************************************************/
    public abstract long generateKeyPair(AlgorithmId p1, int p2, ContainerInfo p3, int p4, AlgorithmId p5, ExportMode p6, HashAlg p7, ArrayList<Byte> p8);

    /************************************************************************
    * writeFile
    *
    ************************************************************************/
    public abstract long writeFile(AlgorithmId p1, int p2, ArrayList<Byte> p3, ArrayList<Byte> p4);

    /************************************************************************
    * verifyPin
    *
    ************************************************************************/
    public abstract long verifyPin(Role p1, String p2, PinResult p3);

    /************************************************************************
    * changePin
    *
    ************************************************************************/
    public abstract long changePin(Role p1, String p2, String p3, PinResult p4);

    /************************************************************************
    * queryAbility
    *
    ************************************************************************/
    public abstract long queryAbility(AbilityInfo p1);

    /************************************************************************
    * selectHashAlg
    *
    ************************************************************************/
    public final long selectHashAlg(HashAlg hashAlg, int containerID) {
        // The algorithm mapping and the error for other values are the same as in sendHashBlock.
        int algs;
        switch(hashAlg) {
            case TEID_ALG_SHA1:
                algs = 1;
                break;
            case TEID_ALG_SHA256:
                algs = 2;
                break;
            case TEID_ALG_SM3:
                algs = 3;
                break;
            default:
                return 3759144967L;
        }

        // The command data is C0 02 followed by containerID in two bytes. The single byte 4 passed
        // in the slot that sendHashBlock uses for lc equals those four data bytes. Any response
        // data is discarded.
        ArrayList<Byte> cmddata = new ArrayList();
        cmddata.add((byte) -64);
        cmddata.add((byte) 2);
        cmddata.addAll(ByteUtils.intToByteList(containerID, 2));
        byte[] le = new byte[]{4};
        ByteResult rawdata = new ByteResult();
        ByteResult sw = new ByteResult();
        CommandBuffer cmd = new CommandBuffer(this.bufferSize, CommandBuffer.CardType.EID_SMART_CARD);
        cmd.setCommandDataList((byte)-128, (byte)-60, (byte)64, (byte)algs, le, cmddata);
        long ret = this.reader.sendApdu(cmd.getBuffer(), rawdata, sw);
        if (ret != 0) {
            return ret;
        } else {
            int swi = ByteUtils.bytesToIntBig(sw.data);
            return swi != 36864 ? swi | 0xE0100000L : 0;
        }
    }

    /************************************************************************
    * hashData
    *
    ************************************************************************/
    public final long hashData(HashAlg alg, byte[] data) {
        // Null or empty data returns 3759144965L. Blocks are sent in order, and the first failure
        // stops the loop, after earlier blocks have already reached the card. For 150 bytes, the
        // blocks are 64, 64 and 22 bytes, taken from offsets 0, 64 and 128 (data.length - len).
        // None of them asks for a result.
        if (data != null && data.length != 0) {
            if (data.length <= 64) {
                return sendHashBlock(alg, data);
            } else {
                int len = data.length;

                while(len > 0) {
                    int block_len = 64 < len ? 64 : len;
                    byte[] block = new byte[block_len];
                    Arrays.fill(block, (byte)0);
                    System.arraycopy(data, data.length - len, block, 0, block_len);
                    long ret = this.sendHashBlock(alg, block);
                    if (ret != 0L) {
                        return ret;
                    }

                    len -= block_len;
                }

                return 0;
            }
        } else {
            return 3759144965L;
        }
    }

    /************************************************************************
    * hashDataWithResult
    *
    ************************************************************************/
    public final long hashDataWithResult(HashAlg alg, byte[] data, ByteResult resultData) {
        // Both the input and a pre-sized, non-empty resultData.data are required. Each missing one
        // returns the same 3759144965L, so the two cases look alike to callers.
        if (data != null && data.length != 0) {
            if (resultData != null && resultData.data != null && resultData.data.length != 0) {
                if (data.length <= 64) {
                    return this.sendHashBlockResult(alg, data, resultData);
                } else {
                    int len = data.length;

                    int block_len;
                    // Blocks longer than the remainder's 64-byte limit go through sendHashBlock.
                    // The final block, whatever is left when len is 64 or less, goes through
                    // sendHashBlockResult. For 128 bytes, the first 64 go out plain and the last
                    // 64 fetch the result. For 130 bytes, the blocks are 64 plain, 64 plain, then
                    // 2 with result.
                    for(; len > 0; len -= block_len) {
                        byte[] block;
                        long ret;
                        if (64 < len) {
                            block_len = 64;
                            block = new byte[block_len];
                            Arrays.fill(block, (byte)0);
                            System.arraycopy(data, data.length - len, block, 0, block_len);
                            ret = this.sendHashBlock(alg, block);
                            if (ret != 0L) {
                                return ret;
                            }
                        } else {
                            block_len = len;
                            block = new byte[len];
                            Arrays.fill(block, (byte)0);
                            System.arraycopy(data, data.length - len, block, 0, len);
                            ret = this.sendHashBlockResult(alg, block, resultData);
                            if (ret != 0L) {
                                return ret;
                            }
                        }
                    }

                    return 0;
                }
            } else {
                return 3759144965L;
            }
        } else {
            return 3759144965L;
        }
    }

    /************************************************************************
    * setPinLenRange
    *
    ************************************************************************/
    public abstract long setPinLenRange(PinLenRange p1);

    /************************************************************************
    * processData
    *
    ************************************************************************/
    public long processData(ArrayList<Byte> data, Algorithm alg, int padding, ByteOrder inputDataType, IntResult outputData, AlgorithmId outputDataType) {
        return 0L;
    }

    /************************************************************************
    * setSecureMode
    *
    ************************************************************************/
    public abstract long setSecureMode(boolean p1);

    /************************************************************************
    * getReader
    *
    ************************************************************************/
    public final CardReader getReader() {
        return this.reader;
    }

    /************************************************************************
    * setAppInfo
    *
    ************************************************************************/
    public final void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    /************************************************************************
    * resetCard
    *
    ************************************************************************/
    public abstract long resetCard();

    /************************************************************************
    * checkMaxSize
    *
    ************************************************************************/
    protected final long checkMaxSize(long size) {
        // Equal to maxSize still passes, and only strictly larger sizes return 3759144990L.
        return size > this.maxSize ? 3759144990L : 0;
    }

    /************************************************************************
    * exchangeData
    *
    ************************************************************************/
    public abstract long signData(AlgorithmId p1, int p2, ArrayList<Byte> p3, ArrayList<Byte> p4);

    /************************************************************************
    * readAppInfo
    *
    ************************************************************************/
    public final long readAppInfo(AppInfo info) {
        // This buffer is built without the EID_SMART_CARD type that the other commands here pass.
        // The command is 0x00, 0xA4 (-92), 4, 0, with a length list holding 8 followed by the 8
        // AID bytes.
        CommandBuffer cmdBuff = new CommandBuffer(this.bufferSize);
        String strAID = "A000000003454944";
        byte[] bytesAID = ByteUtils.hexToBytes(strAID);
        ArrayList<Byte> lc = new ArrayList();
        lc.add((byte) bytesAID.length);
        cmdBuff.setCommandLists((byte)0, (byte)-92, (byte)4, (byte)0x00, lc, ByteUtils.toByteList(bytesAID));
        ByteResult rawData = new ByteResult();
        ByteResult sw = new ByteResult();
        long dwResult = this.reader.sendApdu(cmdBuff.getBuffer(), rawData, sw);
        if (dwResult != 0) {
            return dwResult;
        }
        int sw_value = ByteUtils.bytesToIntBig(sw.data);
        if (sw_value != 36864) {
            return sw_value | 0xE0100000L;
        }
        // Reached only after status 36864. Because parseAppInfo always returns 0, a 0 here does
        // not show that info was filled. A failed parse leaves info reset.
        dwResult = EidOperation.parseAppInfo(rawData.data, info);
        return dwResult;
    }

    /************************************************************************
    * setPinProtected
    *
    ************************************************************************/
    public abstract long setPinProtected(boolean p1);

    /************************************************************************
    * checkMaxCount
    *
    ************************************************************************/
    protected final long checkMaxCount(long count) {
        // Strictly greater counts return 3759144973L, and a count equal to maxCount passes.
        return count > this.maxCount ? 3759144973L : 0;
    }
}
