/*
 * Drives a smart card through one CardApi session to hash data, to sign and check signatures, and
 * to pass many single card calls straight through. Most key operations follow one path: read the
 * card's abilities, pick a container name from its key type and file system version, then call the
 * session with that container and the sign key usage. Digests are computed in memory by the SHA-1,
 * SHA-256 and SM3 digest classes. The exception is the EXTERNAL_AND_CARD mode of plain hashing,
 * which streams each chunk to the card. For SHA-1 and SHA-256 signing, the digest is placed behind
 * a fixed prefix before it reaches the card, and SM3 flows start their digest with a value built
 * by buildSm2Hash.
 */
package cn.telvotec.mobile.opensdk.core.stdeid;

import cn.telvotec.apdu.digest.CodecUtil;
import cn.telvotec.card.CardApi;
import cn.telvotec.card.types.ContainerInfo;
import cn.telvotec.card.types.HashItemFlag;
import cn.telvotec.card.types.UserAsymAlgType;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.FinancialCardInfo;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.HashAlgList;
import cn.telvotec.defines.HashDataFrom;
import cn.telvotec.defines.HashResult;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.RandomLen;
import cn.telvotec.defines.SignAlg;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.enums.AlgorithmId;
import cn.telvotec.enums.FileSystemType;
import cn.telvotec.enums.KeyUsage;
import cn.telvotec.enums.Role;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.DebugLog;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sha1Digest;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sha256Digest;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sm3Digest;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.SignResult;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.reader.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Wraps a CardApi and keeps three multi-step flows on shared fields. Plain hashing runs
 * through initHash, updateHashData and hashData. The flow started by signInit continues with
 * updateHash and ends with verifyFinal(BoolResult). The flow started by verifyInit continues
 * with verifyFinal(byte[]) and ends with signFinal. Every call returns a long code, and 0 means
 * success. hashAlg and the digest objects are shared, so starting one flow replaces the algorithm
 * and digests that another open flow is using.
 */
public class HashSignProcessor {
    private static final String TAG = "cn.telvotec.mobile.opensdk.core.stdeid.b";

    /**
     * The card session behind every card call in this class. It is created once in the constructor
     * and never replaced, so all flows share one open card.
     */
    private CardApi session = null;

    /**
     * Java runs the field initializers below before this body, whatever their place in the source.
     * The reset calls therefore only repeat those defaults, and no flow is open after
     * construction.
     */
    public HashSignProcessor() {
        session = new CardApi();

        // The three resets cover separate flag sets: plain hashing, the verifyInit flow and the
        // signInit flow.
        this.resetHashState();
        this.resetVerifyState();
        this.resetSignState();
    }

    /**
     * The hash algorithm of whichever flow was started last. initHash, signInit and verifyInit
     * each overwrite it. Every later update or final call dispatches on it, so it must not change
     * while a flow is still open.
     */
    HashAlg hashAlg = HashAlg.TEID_ALG_AUTO;
    /**
     * EXTERNAL_AND_CARD sends data to the card for hashing, and any other value hashes in memory.
     * Only initHash sets it, and resetHashState puts back EXTERNAL.
     */
    HashDataFrom hashDataFrom = HashDataFrom.EXTERNAL;
    /**
     * In card hashing mode this holds a copy of the most recent chunk from updateHashData. That
     * chunk is held back until the next chunk or hashData arrives.
     */
    byte[] externalData = null;
    /**
     * Set by initHash and required by updateHashData. For SHA-1 and SHA-256 it is the result of
     * the digest's init().
     */
    boolean initialized = false;
    /**
     * Set by the first successful updateHashData, and required by hashData, so a hash over no data
     * is refused.
     */
    boolean dataSet = false;
    /**
     * Set by verifyInit and required by verifyFinal(byte[]).
     */
    boolean verifyReady = false;
    /**
     * Set by verifyFinal(byte[]) once data has gone into the digest, and required by signFinal.
     */
    boolean signReady = false;
    /**
     * Set by signInit and required by updateHash.
     */
    boolean hashReady = false;
    /**
     * Set by updateHash once data has gone into the digest, and required by
     * verifyFinal(BoolResult).
     */
    boolean finalReady = false;
    /**
     * The signature given to signInit. verifyFinal(BoolResult) checks it and resetSignState clears
     * it.
     */
    SignResult signResult = null;

    /**
     * One in-memory digest per algorithm. A flow creates a fresh instance when it starts, and
     * resets do not clear these fields. Only the instance matching hashAlg is used.
     */
    Sha1Digest sha1Hasher = null;
    Sha256Digest sha256Hasher = null;
    Sm3Digest  sm3Hasher = null;

    /**
     * These byte tables are copied in front of a raw digest before RSA signing and compared
     * against the card's output after RSA verification. Their lengths, 19 for SHA-256 and 15 for
     * SHA-1, set the expected input sizes: 51 and 35 bytes.
     */
    private final static byte[] SHA256_PREFIX = new byte[] {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
    private final static byte[] SHA1_PREFIX = new byte[] {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    /**
     * TEID_ALG_AUTO counts as supported here, which lets initHash hand the choice to
     * selectHashAlg.
     */
    private boolean isSupportedHashAlg(HashAlg alg) {
        if (alg == HashAlg.TEID_ALG_AUTO) {
            return true;
        } else if (alg == HashAlg.TEID_ALG_SHA1) {
            return true;
        } else if (alg == HashAlg.TEID_ALG_SHA256) {
            return true;
        } else if (alg == HashAlg.TEID_ALG_SM3) {
            return true;
        }

        return false;
    }

    /**
     * TEID_ALG_AUTO is not accepted, so signInit needs an explicit algorithm, while verifyInit
     * does not call this check.
     */
    private boolean isSupportedSignAlg(SignAlg alg) {
        if (alg == SignAlg.TEID_ALG_SHA1_WITH_RSA) {
            return true;
        } else if (alg == SignAlg.TEID_ALG_SM3_WITH_SM2) {
            return true;
        }

        return false;
    }

    /**
     * Digest sizes in bytes. TEID_ALG_AUTO and any other value give 0, so hashData would produce
     * an empty array if hashAlg were not resolved.
     */
    int getHashLength(HashAlg alg) {
        switch (alg) {
            case TEID_ALG_SHA1:
                return 20;
            case TEID_ALG_SHA256:
                return 32;
            case TEID_ALG_SM3:
                return 32;
            default:
                return 0;
        }
    }

    /**
     * Signature buffer sizes in bytes. Any value other than SM3_WITH_SM2 falls back to 128.
     */
    int getSignLength(SignAlg alg) {
        switch (alg) {
            case TEID_ALG_SHA1_WITH_RSA:
                return 128;
            case TEID_ALG_SM3_WITH_SM2:
                return 64;
            default:
                return 128;
        }
    }

    /**
     * Signs a prepared digest with the card's sign key and writes the algorithm and signature
     * buffer into result. hashResult.data must already have the form that signFinal builds: prefix
     * plus digest for SHA-1 and SHA-256, or the raw 32-byte digest for SM3. privateKeyAlg is only
     * checked for null.
     */
    long privateKeySign(AlgorithmId privateKeyAlg, HashResult hashResult, SignResult result) {
        // The length rules follow the shared hashAlg field, not hashResult.alg. For example, with
        // SHA-1 the data must be 15 + 20 = 35 bytes, or the call returns 3759407109 before
        // touching the card.
        if (privateKeyAlg != null && hashResult != null && hashResult.data != null && hashResult.data.length > 0 && hashResult.alg != null) {
            if (result == null) {
                return 3759407109L;
            } else if (hashAlg == HashAlg.TEID_ALG_SHA1) {
                int length = SHA1_PREFIX.length + 20;
                if (hashResult.data.length != length) {
                    return 3759407109L;
                }
            } else if (hashAlg == HashAlg.TEID_ALG_SHA256) {
                int length = SHA256_PREFIX.length + 32;
                if (hashResult.data.length != length) {
                    return 3759407109L;
                }
            } else if (hashAlg == HashAlg.TEID_ALG_SM3) {
                if (hashResult.data.length != 32) {
                    return 3759407109L;
                }
            }
        } else {
            return 3759407109L;
        }

        // The abilities are read again on every call, because they decide the container name.
        AbilityInfo capabilities = new AbilityInfo();
        long error = this.readCardCapabilities(capabilities);
        if (0L != error) {
            return error;
        }

        // A null name means the card reported an asymmetric key type that this class does not
        // handle. The call then stops with 3759407139.
        byte[] container = this.getContainerName(capabilities);
        if (container == null) {
            return 3759407139L;
        }

        // result.data is allocated here, 128 bytes for SHA-1 with RSA or 64 for SM3 with SM2, and
        // passed to signData as the buffer for the signature.
        if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
            result.alg = SignAlg.TEID_ALG_SHA1_WITH_RSA;
            result.data = new byte[getSignLength(result.alg)];
        } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
            result.alg = SignAlg.TEID_ALG_SM3_WITH_SM2;
            result.data = new byte[getSignLength(result.alg)];
        }

        DebugLog.debugBytes("privateKeySign - container", container);
        DebugLog.debugBytes("privateKeySign - hashResult", hashResult.data);
        DebugLog.debugBytes("privateKeySign - signResult", result.data);

        // Any nonzero card code is returned unchanged, and result.data may then hold no valid
        // signature.
        error = this.session.signData(container, true, KeyUsage.TEID_SIGN, hashResult.data, result.data, 0);
        if (0L != error) {
            return error;
        }
        return 0L;
    }

    /**
     * Fills exportSignkeyResult with the sign key's data through getCertData. buildSm2Hash reads
     * the first 64 bytes of its publicKey from here.
     */
    long exportSignKey(ContainerInfo exportSignkeyResult) {
        AbilityInfo capabilities = new AbilityInfo();
        long error = this.readCardCapabilities(capabilities);
        if (0L != error) {
            return error;
        }

        byte[] container = this.getContainerName(capabilities);
        if (container == null) {
            return 3759407139L;
        }

        error = this.session.getCertData(container, KeyUsage.TEID_SIGN, exportSignkeyResult, 0);
        if (0L != error) {
            return error;
        }
        return 0L;
    }

    /**
     * Passes the card's code back unchanged: 0 on success, otherwise the card's error.
     */
    public long readFinancialCard(FinancialCardInfo info) {
        long error = this.session.readFinancialCardInfo(info);
        if (0L != error) {
            return error;
        }
        return 0L;
    }

    /**
     * Resolves the requested algorithm against what the card reports and appends exactly one
     * choice to hashAlgList. It appends rather than replaces, so callers pass a fresh list and
     * read index 0.
     */
    long selectHashAlg(HashAlg alg, HashAlgList hashAlgList) {
        HashAlgList hashAlgs = new HashAlgList();
        long error = this.getHashAlgList(hashAlgs);
        if (0L != error) {
            return error;
        }

        boolean support_sha1 = false;
        boolean support_sha256 = false;
        boolean support_sm3 = false;

        // This loop variable hides the hashAlg field inside the loop. Only the three local flags
        // are written.
        for (HashAlg hashAlg: hashAlgs.algList) {
            if (hashAlg == HashAlg.TEID_ALG_SHA1) {
                support_sha1 = true;
            } else if (hashAlg == HashAlg.TEID_ALG_SHA256) {
                support_sha256 = true;
            } else if (hashAlg == HashAlg.TEID_ALG_SM3) {
                support_sm3 = true;
            }
        }

        // getHashAlgList already fails on an empty list, so this branch only catches algorithms
        // outside the three known ones.
        if (support_sha1 == false && support_sha256 == false && support_sm3 == false) {
            return 3759407169L;
        } else {
            if (hashAlgList.algList == null) {
                hashAlgList.algList = new ArrayList<HashAlg>();
            }

            // 优先使用 SM3，其次 SHA1，仅支持 SHA256 时才使用 SHA256
            if (alg == HashAlg.TEID_ALG_AUTO) {
                // Examples: if the card offers SM3, AUTO gives SM3. If it offers SHA-1 and SHA-256
                // but not SM3, the final else gives SHA-1. SHA-256 is chosen only when it is the
                // sole option.
                if (support_sm3) {
                    hashAlgList.algList.add(HashAlg.TEID_ALG_SM3);
                } else {
                    if (support_sha1 && support_sha256 == false) {
                        hashAlgList.algList.add(HashAlg.TEID_ALG_SHA1);
                    } else if (support_sha1 == false && support_sha256) {
                        hashAlgList.algList.add(HashAlg.TEID_ALG_SHA256);
                    } else {
                        hashAlgList.algList.add(HashAlg.TEID_ALG_SHA1);
                    }
                }
            } else if (alg == HashAlg.TEID_ALG_SHA1 && support_sha1) {
                // An explicit request is honoured only if the card lists that algorithm. Otherwise
                // the method returns 3759407169.
                hashAlgList.algList.add(HashAlg.TEID_ALG_SHA1);
            } else if (alg == HashAlg.TEID_ALG_SHA256 && support_sha256) {
                hashAlgList.algList.add(HashAlg.TEID_ALG_SHA256);
            } else if (alg == HashAlg.TEID_ALG_SM3 && support_sm3) {
                hashAlgList.algList.add(HashAlg.TEID_ALG_SM3);
            } else {
                return 3759407169L;
            }
        }

        return 0L;
    }

    /**
     * Starts a plain hash. The session check comes first, and the reset runs before argument
     * checks, so a failed call still drops any earlier plain-hash state.
     */
    public long initHash(HashAlg alg, HashDataFrom dataFrom) {
        long error = this.session.verifyReady();
        if (0L != error) {
            return error;
        }

        // 释放本轮哈希相关资源
        this.resetHashState();

        // A null or unknown algorithm, or a null source, returns 3759407109 with nothing
        // initialised.
        if (alg == null) {
            return 3759407109L;
        } else if (dataFrom == null) {
            return 3759407109L;
        } else if (this.isSupportedHashAlg(alg) == false) {
            return 3759407109L;
        }

        HashAlgList hashAlgList = new HashAlgList();
        error = this.selectHashAlg(alg, hashAlgList);
        if (0L != error) {
            return error;
        }

        // The list always holds exactly one entry after a successful selectHashAlg.
        this.hashAlg = hashAlgList.algList.get(0);
        this.hashDataFrom = dataFrom;
        // Card mode only clears the held-back chunk and starts the card's hash, passing the fixed
        // value 12288 to it. No in-memory digest is created.
        if (HashDataFrom.EXTERNAL_AND_CARD == this.hashDataFrom) {
            this.externalData = null;

            error = session.initHash(this.hashAlg, 12288);
            if (0L != error) {
                return error;
            }
        } else {
            // For SHA-1 and SHA-256, initialized takes the digest's init() result and the method
            // returns at once. Only the SM3 and card paths reach the assignment below.
            if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
                this.sha1Hasher = new Sha1Digest();
                this.initialized = this.sha1Hasher.init();
                return 0L;
            } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
                this.sha256Hasher = new Sha256Digest();
                this.initialized = this.sha256Hasher.init();
                return 0L;
            } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
                // SM3 is prepared with reset() rather than init() and always counts as
                // initialised.
                this.sm3Hasher = new  Sm3Digest();

                this.sm3Hasher.reset();
            } else {
                return 0L;
            }
        }

        this.initialized = true;

        return 0L;
    }

    /**
     * Passes the requested length and the result holder to the card, and returns its code.
     */
    public long getRandom(RandomLen len, ByteResult random) {
        return this.session.generateRandom(len, random, 0);
    }

    /**
     * The ability record read here drives container selection, the algorithm lists and the SM2
     * user ID.
     */
    public long readCardCapabilities(AbilityInfo info) {
        return this.session.getAbility(info);
    }

    public long readCardInfo(AppInfo cardInfo) {
        return this.session.getAppInfo(cardInfo);
    }

    public long readVerifyResult(BoolResult bResult) {
        return this.session.getBoolState(bResult);
    }

    /**
     * Reads data tied to the sign key container into byteResult through processData.
     */
    public long exportKey(ByteResult byteResult) {
        AbilityInfo capabilities = new AbilityInfo();
        long error = this.readCardCapabilities(capabilities);
        if (0L != error) {
            return error;
        }

        byte[] container = this.getContainerName(capabilities);
        if (container == null) {
            return 3759407139L;
        }

        return this.session.processData(container, KeyUsage.TEID_SIGN, byteResult, 0);
    }

    /**
     * Clears and refills the caller's list from the card's hash bit flags, always in the order
     * SHA-1, SHA-256, SM3. For example, if both the SHA-1 and SM3 bits are set, the list becomes
     * [SHA1, SM3].
     */
    public long getHashAlgList(HashAlgList algList) {
        if (algList == null) {
            return 3759407109L;
        }

        AbilityInfo capabilities = new AbilityInfo();
        long error = this.readCardCapabilities(capabilities);
        if (0L != error) {
            return error;
        }

        // Clearing matters, because selectHashAlg would otherwise count entries left from an
        // earlier call.
        if (algList.algList != null) {
            algList.algList.clear();
        } else {
            algList.algList = new ArrayList<HashAlg>();
        }

        // Each test needs every bit of the flag to be set in hashItems, not just any one of them.
        if ((capabilities.hashItems & HashItemFlag.TEID_SHA1.getValue()) == HashItemFlag.TEID_SHA1.getValue()) {
            algList.algList.add(HashAlg.TEID_ALG_SHA1);
        }
        if ((capabilities.hashItems & HashItemFlag.TEID_SHA256.getValue()) == HashItemFlag.TEID_SHA256.getValue()) {
            algList.algList.add(HashAlg.TEID_ALG_SHA256);
        }
        if ((capabilities.hashItems & HashItemFlag.TEID_SM3.getValue()) == HashItemFlag.TEID_SM3.getValue()) {
            algList.algList.add(HashAlg.TEID_ALG_SM3);
        }

        // A card that reports none of the three bits yields 3759407177 and an empty list.
        if (algList.algList.size() > 0) {
            return 0L;
        } else {
            return 3759407177L;
        }
    }

    /**
     * Ends a plain hash and writes the digest, with no prefix, into hashResult. The state is reset
     * only on success, so a failed card call leaves the flow open for another try.
     */
    public long hashData(HashResult hashResult) {
        long error = this.session.verifyReady();
        if (0L != error) {
            return error;
        }

        // dataSet prevents finishing a hash that never received data. It also prevents finishing
        // one whose initHash failed, because reset cleared the flag.
        if (this.dataSet == false) {
            return 3759407172L;
        }

        if (hashResult == null) {
            return 3759407109L;
        }

        // The length comes from the hash algorithm chosen at initHash: 20 bytes for SHA-1, 32 for
        // SHA-256 or SM3.
        int hashLength = getHashLength(this.hashAlg);
        hashResult.alg = this.hashAlg;
        // In card mode the held-back last chunk goes along with the final card call. For example,
        // after chunks A, B and C, updateHashData has already sent A and B, and C is sent here.
        if (HashDataFrom.EXTERNAL_AND_CARD == this.hashDataFrom) {
            ByteResult byteResult = new ByteResult();
            byteResult.data = new byte[hashLength];
            // byteResult.data is pre-sized to the digest length before the card call, and exactly
            // that many bytes are copied out after it.
            error = this.session.computeHashResult(this.hashAlg, this.externalData, byteResult);
            if (0L != error) {
                return error;
            }
            hashResult.data = new byte[hashLength];
            System.arraycopy(byteResult.data, 0, hashResult.data, 0, hashLength);
        } else {
            // The SHA digests return a new array, while SM3 writes straight into the given buffer.
            hashResult.data = new byte[hashLength];
            if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
                byte[] resultData = this.sha1Hasher.finish();
                System.arraycopy(resultData, 0, hashResult.data, 0, resultData.length);
            } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
                byte[] resultData = this.sha256Hasher.finish();
                System.arraycopy(resultData, 0, hashResult.data, 0, resultData.length);
            } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
                this.sm3Hasher.finish(hashResult.data);
            }
        }

        // This clears the flags and the held-back chunk, but not hashAlg or the digest objects.
        // Another hash needs a new initHash.
        this.resetHashState();

        return 0L;
    }

    /**
     * Checks a signature against a digest with the card's sign key and sets verifyResult.result.
     * The returned code reports card errors, while a mismatch is returned as 0 with result false.
     */
    long verifySignature(HashResult hashResult, SignResult signedResult, BoolResult verifyResult) {
        if (hashResult == null || hashResult.data == null || hashResult.data.length <= 0 || hashResult.alg == null) {
            return 3759407109L;
        } else if (signedResult == null || signedResult.data == null || signedResult.data.length <= 0) {
            return 3759407109L;
        } else if (verifyResult == null) {
            return 3759407109L;
        }

        // Sizes are checked against the shared hashAlg. SHA-1 needs 35 bytes of data and a
        // 128-byte signature, SHA-256 needs 51 and 128, and SM3 needs 32 and 64.
        if (hashAlg == HashAlg.TEID_ALG_SHA1) {
            int length = SHA1_PREFIX.length + 20;
            if (hashResult.data.length != length) {
                return 3759407109L;
            } else if (signedResult.data.length != 128) {
                return 3759407109L;
            }
        } else if (hashAlg == HashAlg.TEID_ALG_SHA256) {
            int length = SHA256_PREFIX.length + 32;
            if (hashResult.data.length != length) {
                return 3759407109L;
            } else if (signedResult.data.length != 128) {
                return 3759407109L;
            }
        } else if (hashAlg == HashAlg.TEID_ALG_SM3) {
            if (hashResult.data.length != 32) {
                return 3759407109L;
            } else if (signedResult.data.length != 64) {
                return 3759407109L;
            }
        }

        // The same abilities-then-container sequence as signing, so both operations use the same
        // key.
        AbilityInfo capabilities = new AbilityInfo();
        long error = this.readCardCapabilities(capabilities);
        if (0L != error) {
            return error;
        }

        byte[] container = this.getContainerName(capabilities);
        if (container == null) {
            return 3759407139L;
        }

        // For RSA, the card turns the signature back into plain data of prefix-plus-digest length.
        // Both parts are then compared here rather than by the card.
        if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
            byte[] plainData = new byte[SHA1_PREFIX.length + 20];
            error = this.session.verifyData(container, false, KeyUsage.TEID_SIGN, signedResult.data, plainData, 0);

            // A card code whose low 16 bits equal 8 counts as a failed match rather than an error.
            // The result is false and the return is 0.
            if ((error & 0xffffL) == 8L) {
                verifyResult.result = false;
                return 0L;
            } else if (0L != error) {
                return error;
            }

            // For example, with SHA-1, bytes 0 to 14 of plainData must equal SHA1_PREFIX and bytes
            // 15 to 34 must equal bytes 15 to 34 of hashResult.data. The prefix held in hashResult
            // itself is never compared.
            byte[] currentPrefix = new byte[SHA1_PREFIX.length];
            System.arraycopy(plainData, 0, currentPrefix, 0, currentPrefix.length);
            boolean isPrefixDataSame = Arrays.equals(currentPrefix, SHA1_PREFIX);

            byte[] oldSha1HashData = new byte[20];
            System.arraycopy(plainData, currentPrefix.length, oldSha1HashData, 0, oldSha1HashData.length);

            byte[] sha1HashData = new byte[20];
            System.arraycopy(hashResult.data, SHA1_PREFIX.length, sha1HashData, 0, sha1HashData.length);

            boolean isHashDataSame = Arrays.equals(sha1HashData, oldSha1HashData);

            // The result is set to false first, so it is true only when both comparisons match.
            verifyResult.result = false;
            if (isPrefixDataSame && isHashDataSame) {
                verifyResult.result = true;
            }

        } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
            // Same steps as SHA-1, with a 51-byte buffer, and with the 32-byte digest taken from
            // offset 19 of both arrays.
            byte[] plainData = new byte[SHA256_PREFIX.length + 32];
            DebugLog.debugBytes("待验签数据", signedResult.data);
            error = this.session.verifyData(container, false, KeyUsage.TEID_SIGN, signedResult.data, plainData, 0);
            DebugLog.debugHexValue("publicKeyCalc", error);

            if ((error & 0xffffL) == 8L) {
                verifyResult.result = false;
                return 0L;
            } else if (0L != error) {
                return error;
            }
            DebugLog.debugBytes("验签结果", plainData);

            byte[] currentPrefix = new byte[SHA256_PREFIX.length];
            System.arraycopy(plainData, 0, currentPrefix, 0, currentPrefix.length);
            DebugLog.debugBytes("SHA256_OID", SHA256_PREFIX);
            DebugLog.debugBytes("SHA256_OID_out", currentPrefix);

            boolean isPrefixDataSame = Arrays.equals(currentPrefix, SHA256_PREFIX);

            byte[] oldSha256HashData = new byte[32];
            System.arraycopy(plainData, currentPrefix.length, oldSha256HashData, 0, oldSha256HashData.length);
            DebugLog.debugBytes("实际签名数据", oldSha256HashData);
            DebugLog.debugBytes("hash数据（含SHA256-OID）", hashResult.data);
            byte[] sha256HashData = new byte[32];
            // This skips hashResult's own 19-byte prefix and takes only the digest part for
            // comparison.
            System.arraycopy(hashResult.data, SHA256_PREFIX.length, sha256HashData, 0, sha256HashData.length);
            DebugLog.debugBytes("hash数据", sha256HashData);
            boolean isHashDataSame = Arrays.equals(sha256HashData, oldSha256HashData);

            verifyResult.result = false;
            if (isPrefixDataSame && isHashDataSame) {
                verifyResult.result = true;
            }

        } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
            DebugLog.debugBytes("hashResult", hashResult.data);
            DebugLog.debugBytes("signResult", signedResult.data);

            // sm3-with-sm2 验签时，需要同时提供hash数据和签名数据组成的数组
            byte[] total = new byte[32 + 64];
            // Example layout: bytes 0 to 31 hold the digest and bytes 32 to 95 hold the signature.
            // The card does the whole check, and no bytes are compared here.
            System.arraycopy(hashResult.data, 0, total, 0, 32);
            System.arraycopy(signedResult.data, 0, total, 32, 64);

            DebugLog.debugBytes("total", total);

            // signedResult.data is passed again as the second buffer. The decision rests only on
            // the returned code.
            long publicKeyCalc = this.session.verifyData(container, false, KeyUsage.TEID_SIGN, total, signedResult.data, 0);
            DebugLog.debugHexValue("publicKeyCalc", publicKeyCalc);

            // Two low-16-bit codes, 0x6988 and 0x6300, mean no match and return 0 with result
            // false. Any other nonzero code is returned as an error.
            if (((publicKeyCalc & 0xffff) == 0x6988) || ((publicKeyCalc & 0xffff) == 0x6300)) {
                verifyResult.result = false;
                return 0L;
            } else if (0L != publicKeyCalc) {
                verifyResult.result = false;
                return publicKeyCalc;
            }

            // Here publicKeyCalc is 0, so success returns 0.
            verifyResult.result = true;
            return publicKeyCalc;
        }

        return 0L;
    }

    /**
     * Passes the PIN length range query straight to the card.
     */
    public long readCardFile(PinLenRange fileInfo) {
        return this.session.getPinLenRange(fileInfo, 0);
    }

    /**
     * Lists at most one sign algorithm, based on the card's key type and hash flags. An RSA or
     * default card with the SHA-1 bit gives SHA1_WITH_RSA, and an SM2 card with the SM3 bit gives
     * SM3_WITH_SM2. Any other case returns 3759407184.
     */
    public long getSignAlgList(SignAlgList algList) {
        if (algList == null) {
            return 3759407109L;
        }

        AbilityInfo capabilities = new AbilityInfo();
        long error = this.readCardCapabilities(capabilities);
        if (0L != error) {
            return error;
        }

        if (algList.algList != null) {
            algList.algList.clear();
        } else {
            algList.algList = new ArrayList<SignAlg>();
        }

        // SHA-256 support never adds a sign algorithm here, so the signInit flow can only resolve
        // to SHA-1 or SM3.
        if (UserAsymAlgType.TEID_USER_ASYM_ALG_DEFAULT.getValue() == capabilities.shUserAsymAlgType || UserAsymAlgType.TEID_USER_ASYM_ALG_RSA.getValue() == capabilities.shUserAsymAlgType) {
            if ((capabilities.hashItems & HashItemFlag.TEID_SHA1.getValue()) == HashItemFlag.TEID_SHA1.getValue()) {
                algList.algList.add(SignAlg.TEID_ALG_SHA1_WITH_RSA);
            }

            if (algList.algList.size() > 0) {
                return 0L;
            }
        } else if (UserAsymAlgType.TEID_USER_ASYM_ALG_SM2.getValue() == capabilities.shUserAsymAlgType) {
            // The SM2 branch returns as soon as it adds an entry. Without the SM3 bit it falls
            // through to the error code.
            if ((capabilities.hashItems & HashItemFlag.TEID_SM3.getValue()) == HashItemFlag.TEID_SM3.getValue()) {
                algList.algList.add(SignAlg.TEID_ALG_SM3_WITH_SM2);

                return 0L;
            }
        }

        return 3759407184L;
    }

    /**
     * Ends the flow that verifyInit opened: finishes the digest, formats it the way privateKeySign
     * requires, and has the card sign it into signResult.
     */
    public long signFinal(SignResult signResult) {
        long error = this.session.verifyReady();
        if (0L != error) {
            return error;
        }

        // signReady is set only by verifyFinal(byte[]), so at least one chunk must have gone into
        // the digest.
        if (this.signReady == false) {
            return 3759407174L;
        } else if (signResult == null) {
            return 3759407109L;
        }

        // result.data becomes 35 bytes for SHA-1 (15-byte prefix plus 20) or 51 bytes for SHA-256
        // (19 plus 32). For SM3 it is the raw 32-byte digest, which already starts from the
        // buildSm2Hash value fed in by verifyInit.
        HashResult result = new HashResult();
        byte[] resultData = null;
        AlgorithmId privateKeyAlg = null;
        if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
            resultData = sha1Hasher.finish();
            DebugLog.debugBytes("signFinal - hashResultDataSHA1", resultData);
            if (resultData == null) {
                return 3759407110L;
            }

            byte[] finalData= new byte[SHA1_PREFIX.length + resultData.length];
            System.arraycopy(SHA1_PREFIX, 0, finalData, 0, SHA1_PREFIX.length);
            System.arraycopy(resultData, 0, finalData, SHA1_PREFIX.length, resultData.length);

            result.alg = HashAlg.TEID_ALG_SHA1;
            result.data = new byte[finalData.length];
            System.arraycopy(finalData, 0, result.data, 0, finalData.length);

            privateKeyAlg = AlgorithmId.TEID_ALG_RSA1024;
        } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
            resultData = sha256Hasher.finish();
            DebugLog.debugBytes("signFinal - hashResultDataSHA256", resultData);

            if (resultData == null) {
                return 3759407110L;
            }

            byte[] finalData = new byte[SHA256_PREFIX.length + resultData.length];
            System.arraycopy(SHA256_PREFIX, 0, finalData, 0, SHA256_PREFIX.length);
            System.arraycopy(resultData, 0, finalData, SHA256_PREFIX.length, resultData.length);

            result.alg = HashAlg.TEID_ALG_SHA256;
            result.data = new byte[finalData.length];
            System.arraycopy(finalData, 0, result.data, 0, finalData.length);
            privateKeyAlg = AlgorithmId.TEID_ALG_RSA1024;

        } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
            // SM3 gets no prefix. privateKeySign expects exactly 32 bytes for it.
            int length = this.getHashLength(hashAlg);

            result.alg = HashAlg.TEID_ALG_SM3;
            result.data = new byte[length];
            this.sm3Hasher.finish(result.data);

            privateKeyAlg = AlgorithmId.TEID_ALG_SM2;
        }

        // The field hashAlg must still hold the algorithm chosen by verifyInit. Otherwise
        // privateKeySign checks lengths against a different algorithm.
        error = this.privateKeySign(privateKeyAlg, result, signResult);

        // The reset runs even when signing failed, so a retry needs a new verifyInit and new data.
        this.resetVerifyState();

        return error;
    }

    /**
     * Starts the flow ended by verifyFinal(BoolResult). signedResult must carry a supported
     * algorithm and non-empty signature data. It is kept as this.signResult and later checked
     * against the digest of the data passed to updateHash. Card hashing is refused. The previous
     * state is cleared before the checks, so a failed call also drops an earlier signResult.
     */
    public long signInit(SignResult signedResult, HashDataFrom dataFrom, boolean allowCert) {
        // The session check comes before the reset, so a card that is not ready leaves the earlier
        // signInit state in place.
        long error = this.session.verifyReady();
        if (0L != error) {
            return error;
        }

        // 以下资源的释放， 避免多次init进而导致的资源累积
        this.resetSignState();

        // Every rejected argument returns 3759407109, and nothing new is stored.
        if (signedResult == null) {
            return 3759407109L;
        } else if (signedResult.alg == null) {
            return 3759407109L;
        } else if (signedResult.data == null || signedResult.data.length <= 0) {
            return 3759407109L;
        } else if (dataFrom == null) {
            return 3759407109L;
        } else if (dataFrom == HashDataFrom.EXTERNAL_AND_CARD) {    // 不能与哈希同时使用
            return 3759407109L;
        } else if (this.isSupportedSignAlg(signedResult.alg) == false) {
            return 3759407109L;
        }

        // Only the reference is kept, so changes the caller makes to this object before
        // verifyFinal(BoolResult) affect the check.
        this.signResult = signedResult;

        HashAlgList hashAlgList = new HashAlgList();
        // This maps SHA1_WITH_RSA to SHA-1 and SM3_WITH_SM2 to SM3, and only if getSignAlgList
        // reports that algorithm for this card.
        error = this.selectSignHashAlg(this.signResult.alg, hashAlgList);
        if (0L != error) {
            return error;
        }

        this.hashAlg = hashAlgList.algList.get(0);

        // For SHA-1 and SHA-256, hashReady is the result of init(). SM3 sets it true only after
        // the user ID value has been fed in.
        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            this.sha1Hasher = new Sha1Digest();
            this.hashReady = this.sha1Hasher.init();
        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            this.sha256Hasher = new Sha256Digest();
            this.hashReady = this.sha256Hasher.init();
        } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            this.sm3Hasher = new Sm3Digest();
            this.sm3Hasher.reset();

            // 伪签名用户ID
            ByteResult sm2Data = new ByteResult();
            // The user ID is either the certificate serial number, as hex text turned into bytes,
            // or a copy of the card's idCarrier bytes, chosen by allowCert.
            byte[] userid = null;

            if (allowCert) {
                CertInfo certInfo = new CertInfo();

                error = this.readCertInfo(certInfo);
                if (0L != error) {
                    return error;
                }

                // The serial number is read through readCertInfo, which uses the same sign-key
                // container.
                userid = ByteUtils.hexToBytes(certInfo.getSN());
            } else {
                AbilityInfo capabilities = new AbilityInfo();

                error = this.readCardCapabilities(capabilities);
                if (0L != error) {
                    return error;
                }

                // The copy makes sure the card's ability record is not changed when the buffer is
                // used.
                userid = new byte[capabilities.idCarrier.length];
                System.arraycopy(capabilities.idCarrier, 0, userid, 0, capabilities.idCarrier.length);
            }

            // An empty user ID fails inside buildSm2Hash with 3759407109, so hashReady stays
            // false.
            error = this.buildSm2Hash(userid, sm2Data);
            if (0L != error) {
                return error;
            }

            // The value built from the user ID and key goes into the digest before any caller
            // data. The final SM3 digest therefore covers it first.
            this.sm3Hasher.update(sm2Data.data);

            this.hashReady = true;
        }

        return 0L;
    }

    /**
     * Fills info with the certificate details of the sign key container through parseCertInfo.
     */
    public long readCertInfo(CertInfo info) {
        AbilityInfo capabilities = new AbilityInfo();
        long error = this.readCardCapabilities(capabilities);
        if (0L != error) {
            return error;
        }

        byte[] container = this.getContainerName(capabilities);
        if (container == null) {
            return 3759407139L;
        }

        error = this.session.parseCertInfo(container, KeyUsage.TEID_SIGN, info);
        if (0L != error) {
            return error;
        }
        return 0L;
    }

    /**
     * Appends exactly one hash algorithm to hashAlgList for an explicit sign algorithm, and only
     * when the card lists that sign algorithm. If the card lists a different one, the result is
     * 3759407169.
     */
    long selectSignHashAlg(SignAlg signAlg, HashAlgList hashAlgList) {
        SignAlgList signAlgs = new SignAlgList();

        long error = this.getSignAlgList(signAlgs);
        if (0L != error) {
            return error;
        }

        boolean support_sha1_rsa = false;
        boolean support_sm2_sm3 = false;
        // getSignAlgList returns at most one entry, so at most one flag ends up true.
        for (SignAlg alg: signAlgs.algList) {
            if (alg == SignAlg.TEID_ALG_SHA1_WITH_RSA) {
                support_sha1_rsa = true;
            } else if (alg == SignAlg.TEID_ALG_SM3_WITH_SM2) {
                support_sm2_sm3 = true;
            }
        }

        HashAlg hashAlg = null;

        // Other sign algorithms, TEID_ALG_AUTO included, leave hashAlg null and fail below.
        if (signAlg == SignAlg.TEID_ALG_SHA1_WITH_RSA && support_sha1_rsa) {
            hashAlg = HashAlg.TEID_ALG_SHA1;
        }

        if (signAlg == SignAlg.TEID_ALG_SM3_WITH_SM2 && support_sm2_sm3) {
            hashAlg = HashAlg.TEID_ALG_SM3;
        }

        if (hashAlg == null) {
            return 3759407169L;
        }

        if (hashAlgList.algList == null) {
            hashAlgList.algList = new ArrayList<HashAlg>();
        }

        hashAlgList.algList.add(hashAlg);

        return 0L;
    }

    /**
     * Starts the flow ended by verifyFinal(byte[]) and signFinal. Unlike signInit, it accepts
     * TEID_ALG_AUTO, because isSupportedSignAlg is not called here.
     */
    public long verifyInit(SignAlg signAlg, HashDataFrom dataFrom, boolean allowCert) {
        long error = this.session.verifyReady();
        if (0L != error) {
            return error;
        }

        // Only verifyReady and signReady are cleared. hashAlg keeps its old value until a hash
        // algorithm is selected below.
        this.resetVerifyState();

        // Card hashing is refused, so this flow always hashes in memory.
        if (signAlg == null) {
            return 3759407109L;
        } else if (dataFrom == null) {
            return 3759407109L;
        } else if (dataFrom == HashDataFrom.EXTERNAL_AND_CARD) { // 不支持与卡内哈希运算同时进行
            return 3759407109L;
        }

        HashAlgList hashAlgList = new HashAlgList();

        // Unsupported or unlisted algorithms return 3759407170 from here, which differs from the
        // code signInit gets for the same case.
        error = this.selectVerifyHashAlg(signAlg, hashAlgList);
        if (0L != error) {
            return error;
        }

        this.hashAlg = hashAlgList.algList.get(0);

        // SM3 is prepared as in signInit: the digest starts with the buildSm2Hash value made from
        // the serial number or idCarrier bytes.
        if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            this.sm3Hasher = new Sm3Digest();
            this.sm3Hasher.reset();

            // 伪签名用户ID
            ByteResult sm2Data = new ByteResult();
            byte[] userid = null;

            // allowCert picks the user ID source, and it must match the choice used when the
            // signature was made, or the SM3 digests differ.
            if (allowCert) {
                CertInfo certInfo = new CertInfo();

                error = this.readCertInfo(certInfo);
                if (0L != error) {
                    return error;
                }

                userid = ByteUtils.hexToBytes(certInfo.getSN());
            } else {
                AbilityInfo capabilities = new AbilityInfo();

                error = this.readCardCapabilities(capabilities);
                if (0L != error) {
                    return error;
                }

                userid = new byte[capabilities.idCarrier.length];
                System.arraycopy(capabilities.idCarrier, 0, userid, 0, capabilities.idCarrier.length);
            }

            error = this.buildSm2Hash(userid, sm2Data);
            if (0L != error) {
                return error;
            }
            // verifyReady is set only after the value has gone into the digest, so any card
            // failure above leaves the flow closed.
            this.sm3Hasher.update(sm2Data.data);
            this.verifyReady = true;
        } else if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            this.sha1Hasher = new Sha1Digest();
            this.verifyReady = this.sha1Hasher.init();
        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            this.sha256Hasher = new Sha256Digest();
            this.verifyReady = this.sha256Hasher.init();
        }

        return 0L;
    }

    /**
     * Opens the session on the given reader and returns the card's code. Every flow method checks
     * this session through verifyReady first.
     */
    public long readCardReader(CardReader reader) {
        return this.session.open(reader);
    }

    /**
     * Fills result through readCardNumber.
     */
    public long readString(StringResult result) {
        return this.session.readCardNumber(result, 0);
    }

    /**
     * Always checks the PIN for the user role, and the card's answer goes into pinResult.
     */
    public long verifyPin(String password, PinResult pinResult) {
        return this.session.verifyPin(Role.TEID_ROLE_USER, password, pinResult, 0);
    }

    /**
     * Changes the user-role PIN, with the old PIN as the check.
     */
    public long changePin(String oldPassword, String newPassword, PinResult pinResult) {
        return this.session.changePin(Role.TEID_ROLE_USER, oldPassword, newPassword, pinResult, 0);
    }

    /**
     * Feeds data into the flow opened by signInit, refusing null or empty input. finalReady, which
     * verifyFinal(BoolResult) requires, is set only after data has actually gone into a digest.
     */
    public long updateHash(byte[] inputData) {
        // The card must be ready even though the data is hashed only in memory.
        long error = this.session.verifyReady();
        if (0L != error) {
            return error;
        }

        // Without an open signInit flow the call returns 3759407175 and feeds nothing.
        if (this.hashReady == false) {
            return 3759407175L;
        } else if (inputData == null || inputData.length <= 0) {
            return 3759407109L;
        }

        // Feeds the digest matching the hashAlg chosen by signInit. If another flow has started
        // since then, a different digest receives the data.
        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            sha1Hasher.update(inputData);
        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            sha256Hasher.update(inputData);
        } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            sm3Hasher.update(inputData);
        } else {
            return 0L;
        }

        this.finalReady = true;

        return 0L;
    }

    /**
     * Builds the value that the SM3 digest starts with. It joins a 2-byte bit count of userid,
     * userid itself, four fixed 32-byte values and the 64-byte public sign key, then hashes the
     * result with CodecUtil.encode. Every call reads the public key from the card.
     */
    long buildSm2Hash(byte[] userid, ByteResult sm2Data) {
        // An error from the key export is returned unchanged. Every other failure returns
        // 3759407109.
        long error = 0;

        // A null or empty user ID is refused before any card access.
        if (userid == null || userid.length <= 0) {
            return 3759407109L;
        } else if (sm2Data == null) {
            return 3759407109L;
        }

        // Four fixed 32-byte arrays, a, b, xG and yG, are copied in this order after the user ID.
        // Each is 32 bytes, so together they take 128 bytes.
        byte[] a = new byte[] {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xfe, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
                (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, 0x00, 0x00, 0x00, 0x00, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xfc};
        byte[] b = new byte[] {0x28, (byte)0xe9, (byte)0xfa, (byte)0x9e, (byte)0x9d, (byte)0x9f, 0x5e, 0x34, 0x4d, 0x5a, (byte)0x9e, 0x4b, (byte)0xcf, 0x65, 0x09, (byte)0xa7,
                (byte)0xf3, (byte)0x97, (byte)0x89, (byte)0xf5, 0x15, (byte)0xab, (byte)0x8f, (byte)0x92, (byte)0xdd, (byte)0xbc, (byte)0xbd, 0x41, 0x4d, (byte)0x94, 0x0e, (byte)0x93};
        byte[] xG = new byte[] {0x32, (byte)0xc4, (byte)0xae, 0x2c, 0x1f, 0x19, (byte)0x81, 0x19, 0x5f, (byte)0x99, 0x04, 0x46, 0x6a, 0x39, (byte)0xc9, (byte)0x94,
                (byte)0x8f, (byte)0xe3, 0x0b, (byte)0xbf, (byte)0xf2, 0x66, 0x0b, (byte)0xe1, 0x71, 0x5a, 0x45, (byte)0x89, 0x33, 0x4c, 0x74, (byte)0xc7};
        byte[] yG = new byte[] {(byte)0xbc, 0x37, 0x36, (byte)0xa2, (byte)0xf4, (byte)0xf6, 0x77, (byte)0x9c, 0x59, (byte)0xbd, (byte)0xce, (byte)0xe3, 0x6b, 0x69, 0x21, 0x53,
                (byte)0xd0, (byte)0xa9, (byte)0x87, 0x7c, (byte)0xc6, 0x2a, 0x47, 0x40, 0x02, (byte)0xdf, 0x32, (byte)0xe5, 0x21, 0x39, (byte)0xf0, (byte)0xa0};

        // The bit count fits the two bytes only while userid is at most 8191 bytes long. Beyond
        // that, its upper bits are dropped.
        int messageLength = userid.length;
        int bitLength = messageLength * 8;

        // The total length is 2 + n + 128 + 64. For example, a 16-byte user ID gives 210 bytes,
        // and data[0] = 0x00, data[1] = 0x80 for 128 bits.
        int length = 2 + messageLength + a.length + b.length + xG.length + yG.length + 64;
        byte[] data = new byte[length];

        Arrays.fill(data, (byte) 0);

        // 去入签名数字用户ID的bit数目，即8*userid长度， 固定占2个字节
        data[0] = (byte) ((bitLength >> 8) & 0xff);// 设置数据第一部分数据， 数据长度
        data[1] = (byte) (bitLength & 0xff);

        // The user ID starts at offset 2, right after the two length bytes.
        System.arraycopy(userid, 0, data, 2, messageLength);// 设置原始数据

        // offset advances by each part's length. With a 16-byte ID the parts start at 18, 50, 82
        // and 114, and the key at 146.
        int offset = 2;
        offset = offset + messageLength;
        System.arraycopy(a, 0, data, offset, a.length);

        offset = offset + a.length;
        System.arraycopy(b, 0, data, offset, b.length);

        offset = offset + b.length;
        System.arraycopy(xG, 0, data, offset, xG.length);

        offset = offset + xG.length;
        System.arraycopy(yG, 0, data, offset, yG.length);

        offset = offset + yG.length;

        // The public key is read from the card on every call rather than cached, so a card failure
        // here stops signInit and verifyInit.
        ContainerInfo publicKeyResult = new ContainerInfo();

        error = this.exportSignKey(publicKeyResult);
        if (0L != error) {
            return error;
        }

        // publicKeyResult.publicKey must hold at least 64 bytes. A shorter array throws
        // ArrayIndexOutOfBoundsException instead of returning a code.
        System.arraycopy(publicKeyResult.publicKey, 0, data, offset, 64);

        {
            byte[] newxA = new byte[64];
            Arrays.fill(newxA, (byte) 0);
            System.arraycopy(publicKeyResult.publicKey, 0, newxA, 0, 64);
        }

        // sm2Data.data is set only on success. Any exception from encode becomes 3759407109.
        try {
            sm2Data.data = CodecUtil.encode(data);
        } catch (Exception e) {
            return 3759407109L;
        }

        return 0L;
    }

    /**
     * Resets only the plain-hash flags and the held-back chunk. hashAlg and the digest objects
     * stay as they are.
     */
    void resetHashState() {
        this.hashDataFrom = HashDataFrom.EXTERNAL;
        this.externalData = null;
        this.initialized = false;
        this.dataSet = false;
    }

    /**
     * Ends the signInit flow: finishes the digest, builds the same prefix-plus-digest or raw SM3
     * form as signFinal, and checks it against the stored signResult through verifySignature.
     */
    public long verifyFinal(BoolResult verifyResult) {
        long error = this.session.verifyReady();
        if (0L != error) {
            return error;
        }

        // finalReady is set only by a successful updateHash, so a signature cannot be checked
        // against a digest of no data.
        if (this.finalReady == false) {
            return 3759407176L;
        }

        // For SHA-1 this gives 35 bytes and for SHA-256 51 bytes, the exact sizes verifySignature
        // requires. SM3 gives 32 raw bytes.
        HashResult result = new HashResult();

        byte[] resultData = null;
        // The branch follows the shared hashAlg, which any later initHash or verifyInit could have
        // replaced.
        if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
            resultData = sha1Hasher.finish();

            if (resultData == null) {
                return 3759407110L;
            }

            byte[] finalData= new byte[SHA1_PREFIX.length + resultData.length];
            System.arraycopy(SHA1_PREFIX, 0, finalData, 0, SHA1_PREFIX.length);
            System.arraycopy(resultData, 0, finalData, SHA1_PREFIX.length, resultData.length);

            result.alg = HashAlg.TEID_ALG_SHA1;
            result.data = new byte[finalData.length];
            System.arraycopy(finalData, 0, result.data, 0, finalData.length);
        } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
            resultData = sha256Hasher.finish();
            if (resultData == null) {
                return 3759407110L;
            }

            byte[] finalData = new byte[SHA256_PREFIX.length + resultData.length];
            System.arraycopy(SHA256_PREFIX, 0, finalData, 0, SHA256_PREFIX.length);
            System.arraycopy(resultData, 0, finalData, SHA256_PREFIX.length, resultData.length);

            result.alg = HashAlg.TEID_ALG_SHA256;
            result.data = new byte[finalData.length];
            System.arraycopy(finalData, 0, result.data, 0, finalData.length);
        } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
            // finish fills the 32-byte buffer directly. The SM3 digest already started from the
            // buildSm2Hash value.
            int length = this.getHashLength(hashAlg);

            result.alg = HashAlg.TEID_ALG_SM3;
            result.data = new byte[length];
            this.sm3Hasher.finish(result.data);
        }

        // The error code and verifyResult come only from verifySignature. A mismatch is code 0
        // with result false.
        error = this.verifySignature(result, this.signResult, verifyResult);

        // State is cleared whatever the outcome, so a second check needs a new signInit.
        this.resetSignState();

        return error;
    }

    /**
     * Chooses the hash algorithm for verifyInit from the sign algorithm that getSignAlgList
     * reports for this card, and appends it to hashAlgList.
     */
    long selectVerifyHashAlg(SignAlg signAlg, HashAlgList hashAlgList) {
        SignAlgList signAlgs = new SignAlgList();

        long error = this.getSignAlgList(signAlgs);
        if (0L != error) {
            return error;
        }

        boolean support_sha1_rsa = false;
        boolean support_sm2_sm3 = false;
        for (SignAlg alg : signAlgs.algList) {
            if (alg == SignAlg.TEID_ALG_SHA1_WITH_RSA) {
                support_sm2_sm3 = true;
            }
            if (alg == SignAlg.TEID_ALG_SM3_WITH_SM2) {
                support_sha1_rsa = true;
            }
        }

        if (hashAlgList.algList == null) {
            hashAlgList.algList = new ArrayList<HashAlg>();
        }

        HashAlg hashAlg = null;
        // An explicit SHA1_WITH_RSA gives SHA-1, and an explicit SM3_WITH_SM2 gives SM3. Each is
        // accepted only when the card lists that same sign algorithm. Anything else returns
        // 3759407170.
        if (signAlg != SignAlg.TEID_ALG_AUTO) {
            if (signAlg == SignAlg.TEID_ALG_SHA1_WITH_RSA && support_sm2_sm3) {
                hashAlg = HashAlg.TEID_ALG_SHA1;
            } else if (signAlg == SignAlg.TEID_ALG_SM3_WITH_SM2 && support_sha1_rsa) {
                hashAlg = HashAlg.TEID_ALG_SM3;
            } else {
                return 3759407170L;
            }
        } else {
            // With TEID_ALG_AUTO, SM3 is chosen when the card lists SM3_WITH_SM2. Otherwise SHA-1
            // is chosen: the card's single listed algorithm is then SHA1_WITH_RSA, because an
            // empty list failed earlier.
            if (support_sha1_rsa) {
                hashAlg = HashAlg.TEID_ALG_SM3;
            } else {
                hashAlg = HashAlg.TEID_ALG_SHA1;
            }
        }

        hashAlgList.algList.add(hashAlg);

        return 0L;
    }

    /**
     * Feeds data into the flow opened by verifyInit and enables signFinal. Repeated calls add more
     * data to the same digest.
     */
    public long verifyFinal(byte[] updateData) {
        long error = this.session.verifyReady();
        if (0L != error) {
            return error;
        }

        // Without verifyInit the call returns 3759407173. Null or empty data returns 3759407109
        // and leaves signReady unchanged.
        if (this.verifyReady == false) {
            return 3759407173L;
        } else if (updateData == null || updateData.length <= 0) {
            return 3759407109L;
        }

        // The digest matching the current hashAlg receives the data, as in updateHash.
        if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
            sha1Hasher.update(updateData);
        } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
            sha256Hasher.update(updateData);
        } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
            sm3Hasher.update(updateData);
        } else {
            return 0L;
        }

        // signReady stays true across further calls until signFinal or a new verifyInit clears it.
        this.signReady = true;

        return 0L;
    }

    /**
     * Only the two flags are cleared. The digest object and hashAlg are left in place.
     */
    void resetVerifyState() {
        this.verifyReady = false;
        this.signReady = false;
    }

    /**
     * Maps the card's key type to one of two fixed container names as bytes. RSA and default cards
     * use the first name. SM2 cards use the second, except on file system TEID_FS_101, which uses
     * the first. Any other key type returns null.
     */
    byte[] getContainerName(AbilityInfo capabilities) {
        String container = null;
        if (UserAsymAlgType.TEID_USER_ASYM_ALG_DEFAULT.getValue() == capabilities.shUserAsymAlgType || UserAsymAlgType.TEID_USER_ASYM_ALG_RSA.getValue() == capabilities.shUserAsymAlgType) {
            container = "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}";
        } else if (UserAsymAlgType.TEID_USER_ASYM_ALG_SM2.getValue() == capabilities.shUserAsymAlgType) {
            // The file system version matters only for SM2 cards.
            if (FileSystemType.TEID_FS_101.getCode() != capabilities.shFileSystemVer) {
                container = "{A677D82B-35F5-4094-BC41-883EC0F67D79}";
            } else {
                container = "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}";
            }
        } else {
            // Every caller turns this null into 3759407139.
            return null;
        }
        return container.getBytes();
    }

    /**
     * Feeds one chunk into the plain hash opened by initHash. Null or empty chunks are refused.
     */
    public long updateHashData(byte[] inputData) {
        long error = this.session.verifyReady();
        if (0L != error) {
            return error;
        }

        // The call returns 3759407171 when initHash has not succeeded since the last reset.
        if (this.initialized == false) {
            return 3759407171L;
        } else if (inputData == null || inputData.length <= 0) {
            return 3759407109L;
        }

        // Card mode is always one chunk behind: the chunk held from the previous call is sent now,
        // and the new one is kept for the next call or for hashData.
        if (HashDataFrom.EXTERNAL_AND_CARD == this.hashDataFrom) {
            // 如果之前存在数据，先对其执行一次哈希
            if (this.externalData != null) {
                // If sending fails, the held chunk is kept and the new chunk is not stored. A
                // retry with the same input therefore repeats the send.
                error = this.session.computeHash(this.hashAlg, this.externalData);
                if (0L != error) {
                    return error;
                }
            }

            // The input is copied, so the caller may reuse its array after the call returns.
            this.externalData = new byte[inputData.length];
            System.arraycopy(inputData, 0, this.externalData, 0, inputData.length);
        } else {
            // In memory mode the digest receives the chunk at once.
            if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
                sha1Hasher.update(inputData);
            } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
                sha256Hasher.update(inputData);
            } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
                sm3Hasher.update(inputData);
            } else {
                return 0L;
            }
        }

        // Set only after the data has been accepted. hashData needs this flag.
        this.dataSet = true;

        return 0L;
    }

    /**
     * 释放签名运算过程中创建的资源
     */
    void resetSignState() {
        // Clearing signResult drops the stored reference, so verifyFinal(BoolResult) cannot reuse
        // an old signature.
        this.hashReady = false;
        this.finalReady = false;
        this.signResult = null;
    }

    /**
     * Returns the code of session.getCardStatus(0) and produces no other output.
     */
    public long readIdentity() {
        return this.session.getCardStatus(0);
    }

    /**
     * Returns the code of session.close(0) and produces no other output.
     */
    public long readCertificate() {
        return this.session.close(0);
    }

    /**
     * Returns the code of session.getVersion(0) and produces no other output.
     */
    public long readPublicInfo() {
        return this.session.getVersion(0);
    }

    /**
     * Returns the code of session.getChipSerial(0) and produces no other output.
     */
    public long readPrivateInfo() {
        return this.session.getChipSerial(0);
    }

    /**
     * Returns the code of session.getSlotInfo(0) and produces no other output.
     */
    public long readAppInfo() {
        return this.session.getSlotInfo(0);
    }

    /**
     * Returns the code of session.getDeviceInfo(). This is the only pass-through here with no
     * argument.
     */
    public long readCardId() {
        return this.session.getDeviceInfo();
    }

    /**
     * Returns the code of session.getTerminalInfo(0) and produces no other output.
     */
    public long readFileList() {
        return this.session.getTerminalInfo(0);
    }
}
