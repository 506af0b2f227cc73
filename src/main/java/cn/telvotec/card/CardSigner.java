/*
 * Wraps a CardApi session and drives three streaming pipelines over it: plain hashing (initHash,
 * updateHash, finishHash), signing (initSign, updateSign, finishSign) and verification
 * (initVerify, updateVerify, verifySignature). Each init call picks a hash from the card's
 * reported abilities, either through resolveHashAlg or through the sign-algorithm list. The update
 * calls feed the local SHA-1, SHA-256 or SM3 digest object, or the session when hashing on the
 * card. The finish calls turn the digest into a prefixed RSA input or a raw SM3 value and pass it
 * to the session with a container identifier derived from the card's key type. All three pipelines
 * share the hashAlg field and the digest objects, so one pipeline's init call can change what
 * another unfinished pipeline hashes.
 */
package cn.telvotec.card;

import cn.telvotec.apdu.DebugLog;
import cn.telvotec.apdu.digest.CodecUtil;
import cn.telvotec.apdu.digest.Sha1Digest;
import cn.telvotec.apdu.digest.Sha256Digest;
import cn.telvotec.apdu.digest.Sm3Digest;
import cn.telvotec.enums.AlgorithmId;
import cn.telvotec.card.types.ContainerInfo;
import cn.telvotec.enums.FileSystemType;
import cn.telvotec.card.types.HashItemFlag;
import cn.telvotec.enums.KeyUsage;
import cn.telvotec.enums.Role;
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
import cn.telvotec.defines.SignAlgInfo;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.defines.SignResult;
import cn.telvotec.defines.StringResult;
import cn.telvotec.reader.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Card signing service that wraps smart card operations including hashing,
 * signing, verification, and device information queries.
 */
public class CardSigner {
    /**
     * Prepended to a 20-byte SHA-1 digest in finishSign and verifySignature, giving a 35-byte card
     * input; verifySignature also requires the first 15 bytes recovered from the card to equal it.
     */
    private static final byte[] SHA1_PREFIX;
    /**
     * Same role for a 32-byte SHA-256 digest: 19 prefix bytes plus the digest give the 51 bytes
     * that finishSign signs and verifySignature compares.
     */
    private static final byte[] SHA256_PREFIX;

    static {
        CardSigner.class.getName();
        SHA1_PREFIX = new byte[]{0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14};
        SHA256_PREFIX = new byte[]{0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
    }

    /**
     * Session that every card call goes through; created in the constructor and opened on a reader
     * by bindReader.
     */
    private CardApi cardSession = null;
    /**
     * Hash chosen by the latest initHash, initSign or initVerify; the update and finish methods of
     * all three pipelines dispatch on it, and none of the reset methods touch it.
     */
    private HashAlg hashAlg = HashAlg.TEID_ALG_AUTO;
    /**
     * Only EXTERNAL_AND_CARD changes hashing behaviour: with it, updateHash and finishHash route
     * data through the session instead of a local digest.
     */
    private HashDataFrom hashDataFrom = HashDataFrom.EXTERNAL;
    /**
     * Last chunk passed to updateHash in card mode, held back so finishHash can send it with
     * computeHashResult; null until the first chunk arrives.
     */
    private byte[] externalData = null;
    /**
     * hashInitialized gates updateHash and hashUpdated gates finishHash, so at least one non-empty
     * chunk must be accepted before a hash can be finished.
     */
    private boolean hashInitialized = false;
    private boolean hashUpdated = false;
    /**
     * Same gating pair for the sign pipeline: updateSign needs signInitialized and finishSign
     * needs signUpdated.
     */
    private boolean signInitialized = false;
    private boolean signUpdated = false;
    /**
     * Same gating pair for verification: updateVerify needs verifyInitialized and verifySignature
     * needs verifyUpdated.
     */
    private boolean verifyInitialized = false;
    private boolean verifyUpdated = false;
    /**
     * Signature handed to initVerify, kept by reference until verifySignature checks it against
     * the recomputed digest; cleared by resetVerifyState.
     */
    private SignResult signResult = null;
    /**
     * Digest objects reused across pipelines; each init call re-initializes or resets the one
     * matching the chosen hash.
     */
    private Sha1Digest sha1Hasher = new Sha1Digest();
    private Sha256Digest sha256Hasher = new Sha256Digest();
    private Sm3Digest sm3Hasher = new Sm3Digest();

    /**
     * Creates the session object that bindReader later opens; the three reset calls leave the
     * flags at the same values the field initializers already gave them.
     */
    public CardSigner() {
        cardSession = new CardApi();
        resetHashState();
        resetSignState();
        resetVerifyState();
    }

    /**
     * Output buffer size for finishSign: 64 bytes for TEID_ALG_SM2, and 128 for TEID_ALG_RSA1024
     * and for any other value through the default branch.
     */
    private static int signatureLength(AlgorithmId alg) {
        int length = 128;
        switch (alg) {
            case TEID_ALG_RSA1024:
                break;
            case TEID_ALG_SM2:
                length = 64;
                break;
            default:
                return 128;
        }
        return length;
    }

    /**
     * Digest length: 20 for SHA-1, 32 for SHA-256 and SM3, and 0 for AUTO or any other value,
     * which would give finishHash an empty result buffer.
     */
    private static int hashLength(HashAlg alg) {
        int length = 32;
        switch (alg) {
            case TEID_ALG_SHA1:
                length = 20;
                break;
            case TEID_ALG_SHA256:
            case TEID_ALG_SM3:
                break;
            default:
                return 0;
        }
        return length;
    }

    /**
     * Builds the identity prefix that initSign and initVerify feed into SM3 before any message
     * data, so both sides hash the same leading bytes. Layout: a 2-byte big-endian bit length of
     * info.idCarrier, idCarrier itself, four fixed 32-byte blocks, then the card's 64-byte signing
     * public key. For a 16-byte idCarrier the length field holds 128 (0x00 0x80) and the blob is
     * 16 + 2 + 128 + 64 = 210 bytes. The blob is passed through CodecUtil.encode into result.data.
     * Null arguments or a null idCarrier give 0xE0140005.
     */
    private long buildIdentityBlob(AbilityInfo info, ByteResult result) {
        if (result == null || info == null) {
            return 0xE0140005L;
        }
        if (info.idCarrier == null) {
            return 0xE0140005L;
        }

        // The four constant blocks headerBytes, part1, part2 and part3 are copied in that order
        // right after the identity.
        byte[] headerBytes = new byte[]{
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                0x00, 0x00, 0x00, 0x00,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFC};

        byte[] part1 = new byte[]{
                0x28, (byte) 0xE9, (byte) 0xFA, (byte) 0x9E,
                (byte) 0x9D, (byte) 0x9F, 0x5E, 0x34,
                0x4D, 0x5A, (byte) 0x9E, 0x4B,
                (byte) 0xCF, 0x65, 0x09, (byte) 0xA7,
                (byte) 0xF3, (byte) 0x97, (byte) 0x89, (byte) 0xF5,
                0x15, (byte) 0xAB, (byte) 0x8F, (byte) 0x92,
                (byte) 0xDD, (byte) 0xBC, (byte) 0xBD, 0x41,
                0x4D, (byte) 0x94, 0x0E, (byte) 0x93};

        byte[] part2 = new byte[]{
                0x32, (byte) 0xC4, (byte) 0xAE, 0x2C,
                0x1F, 0x19, (byte) 0x81, 0x19,
                0x5F, (byte) 0x99, 0x04, 0x46,
                0x6A, 0x39, (byte) 0xC9, (byte) 0x94,
                (byte) 0x8F, (byte) 0xE3, 0x0B, (byte) 0xBF,
                (byte) 0xF2, 0x66, 0x0B, (byte) 0xE1,
                0x71, 0x5A, 0x45, (byte) 0x89,
                0x33, 0x4C, 0x74, (byte) 0xC7};

        byte[] part3 = new byte[]{
                (byte) 0xBC, 0x37, 0x36, (byte) 0xA2,
                (byte) 0xF4, (byte) 0xF6, 0x77, (byte) 0x9C,
                0x59, (byte) 0xBD, (byte) 0xCE, (byte) 0xE3,
                0x6B, 0x69, 0x21, 0x53,
                (byte) 0xD0, (byte) 0xA9, (byte) 0x87, 0x7C,
                (byte) 0xC6, 0x2A, 0x47, 0x40,
                0x02, (byte) 0xDF, 0x32, (byte) 0xE5,
                0x21, 0x39, (byte) 0xF0, (byte) 0xA0};

        int idCarrierLength = info.idCarrier.length;
        int idCarrierBitLength = idCarrierLength * 8;
        byte[] blob = new byte[idCarrierLength + 2 + headerBytes.length + part1.length + part2.length + part3.length + 64];
        Arrays.fill(blob, (byte) 0);
        // High byte then low byte of the bit count, so only idCarrier lengths up to 8191 bytes fit
        // the 16-bit field; 20 bytes gives 160, written as 0x00, 0xA0.
        blob[0] = (byte) (idCarrierBitLength >> 8);
        blob[1] = (byte) idCarrierBitLength;
        System.arraycopy(info.idCarrier, 0, blob, 2, idCarrierLength);
        int offset = 2 + idCarrierLength;
        System.arraycopy(headerBytes, 0, blob, offset, headerBytes.length);
        offset += headerBytes.length;
        System.arraycopy(part1, 0, blob, offset, part1.length);
        offset += part1.length;
        System.arraycopy(part2, 0, blob, offset, part2.length);
        offset += part2.length;
        System.arraycopy(part3, 0, blob, offset, part3.length);
        offset += part3.length;

        // The key fields start null, and only getCertData fills publicKey.
        ContainerInfo containerInfo = new ContainerInfo();
        containerInfo.publicKey = null;
        containerInfo.modulus = null;
        containerInfo.exponent = null;
        long err = 0;
        // The key is fetched after a new getAbility call, so info supplies only idCarrier; an
        // exception from any of these card calls becomes 0xE0140001.
        try {
            AbilityInfo abilityInfo = new AbilityInfo();
            err = getAbility(abilityInfo);
            if (0L == err) {
                byte[] container = getContainerId(abilityInfo);
                if (container != null) {
                    err = cardSession.getCertData(container, KeyUsage.TEID_SIGN, containerInfo, 0);
                } else {
                    err = 0xE0140023L;
                }
            }
        } catch (Exception ex) {
            return 0xE0140001L;
        }
        if (0L != err) {
            return err;
        }

        // Copies exactly 64 key bytes into the last 64 bytes of the blob, which were sized for
        // them.
        System.arraycopy(containerInfo.publicKey, 0, blob, offset, 64);
        try {
            // Any exception from the encoding step is reported as 0xE0140005 rather than
            // propagated.
            result.data = CodecUtil.encode(blob);
            return 0L;
        } catch (Exception ex) {
            return 0xE0140005L;
        }
    }

    /**
     * Appends the hash to use for the requested algorithm to list, which may already hold entries;
     * callers pass a fresh list and read element 0. The card's supported hashes come from
     * getSupportedHashAlgs, and an error from that query is returned as is.
     */
    private long resolveHashAlg(HashAlg alg, HashAlgList list) {
        HashAlgList supportedList = new HashAlgList();
        long err = getSupportedHashAlgs(supportedList);
        if (0L != err) {
            return err;
        }

        boolean containsSha1 = false;
        boolean containsSha256 = false;
        boolean containsSm3 = false;
        for (HashAlg item : supportedList.algList) {
            if (HashAlg.TEID_ALG_SHA1 == item) {
                containsSha1 = true;
            } else if (HashAlg.TEID_ALG_SHA256 == item) {
                containsSha256 = true;
            } else if (HashAlg.TEID_ALG_SM3 == item) {
                containsSm3 = true;
            }
        }
        if (!containsSha1 && !containsSha256 && !containsSm3) {
            return 0xE0140041L;
        }

        if (null == list.algList) {
            list.algList = new ArrayList<>();
        }
        // An explicit algorithm is accepted only when the card lists it; otherwise 0xE0140041, for
        // example when SM3 is requested on a card that lists only SHA-1 and SHA-256.
        if (HashAlg.TEID_ALG_AUTO != alg) {
            if ((HashAlg.TEID_ALG_SHA1 == alg && containsSha1)
                    || (HashAlg.TEID_ALG_SHA256 == alg && containsSha256)
                    || (HashAlg.TEID_ALG_SM3 == alg && containsSm3)) {
                list.algList.add(alg);
                return 0L;
            }
            return 0xE0140041L;
        }

        // For AUTO, collect the hash of each supported sign algorithm that the card also lists as
        // a hash, in sign-list order.
        SignAlgList signAlgList = new SignAlgList();
        err = getSupportedSignAlgs(signAlgList);
        if (0L != err) {
            return err;
        }
        for (SignAlg signAlg : signAlgList.algList) {
            if (SignAlg.TEID_ALG_SHA1_WITH_RSA == signAlg && containsSha1) {
                list.algList.add(HashAlg.TEID_ALG_SHA1);
            }
            if (SignAlg.TEID_ALG_SHA256_WITH_RSA == signAlg && containsSha256) {
                list.algList.add(HashAlg.TEID_ALG_SHA256);
            }
            if (SignAlg.TEID_ALG_SM3_WITH_SM2 == signAlg && containsSm3) {
                list.algList.add(HashAlg.TEID_ALG_SM3);
            }
        }
        // A card listing SHA-1 and SHA-256 but not SM3 is narrowed to SHA-1 alone: an RSA card
        // with both flags first yields [SHA1, SHA256] and ends with [SHA1].
        if (containsSha1 && containsSha256 && !containsSm3) {
            list.algList.clear();
            list.algList.add(HashAlg.TEID_ALG_SHA1);
        }
        return 0L;
    }

    /**
     * Maps the card's key type to a container identifier. RSA or default keys use the first
     * string. SM2 keys use the second string unless shFileSystemVer equals the TEID_FS_101 code,
     * in which case they also use the first. Any other key type gives null, which every caller
     * turns into 0xE0140023. getBytes uses the platform default charset, and these strings hold
     * only ASCII characters.
     */
    private static byte[] getContainerId(AbilityInfo info) {
        String container = null;
        if (UserAsymAlgType.TEID_USER_ASYM_ALG_DEFAULT.getValue() == info.shUserAsymAlgType
                || UserAsymAlgType.TEID_USER_ASYM_ALG_RSA.getValue() == info.shUserAsymAlgType) {
            container = "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}";
        } else if (UserAsymAlgType.TEID_USER_ASYM_ALG_SM2.getValue() == info.shUserAsymAlgType) {
            if (FileSystemType.TEID_FS_101.getCode() != info.shFileSystemVer) {
                container = "{A677D82B-35F5-4094-BC41-883EC0F67D79}";
            } else {
                container = "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}";
            }
        } else {
            return null;
        }
        return container.getBytes();
    }

    /**
     * Clears hash-pipeline progress but leaves hashAlg and the digest objects as they are; the
     * next init call re-selects and re-initializes them.
     */
    private void resetHashState() {
        hashDataFrom = HashDataFrom.EXTERNAL;
        externalData = null;
        hashInitialized = false;
        hashUpdated = false;
    }

    /**
     * Clears only the flags; the digest state is reset by the next initSign.
     */
    private void resetSignState() {
        signInitialized = false;
        signUpdated = false;
    }

    /**
     * Also drops the stored signature, so verifySignature cannot run again without a new
     * initVerify.
     */
    private void resetVerifyState() {
        verifyInitialized = false;
        verifyUpdated = false;
        signResult = null;
    }

    /**
     * Closes the session with argument 0; the pipeline flags in this object are not reset.
     */
    public final long close() {
        return cardSession.close(0);
    }

    /**
     * Ability query behind every algorithm and container decision in this class; nothing is cached
     * here, so each decision queries the session again.
     */
    public final long getAbility(AbilityInfo info) {
        return cardSession.getAbility(info);
    }

    public final long queryAppInfo(AppInfo info) {
        return cardSession.getAppInfo(info);
    }

    public final long queryBool(BoolResult result) {
        return cardSession.getBoolState(result);
    }

    /**
     * Resolves the signing container from the card's key type and passes it to processData with
     * the sign key usage; a key type with no container gives 0xE0140023.
     */
    public final long getContainerSignature(ByteResult result) {
        AbilityInfo abilityInfo = new AbilityInfo();
        long err = getAbility(abilityInfo);
        if (0L != err) {
            return err;
        }
        byte[] container = getContainerId(abilityInfo);
        if (container == null) {
            return 0xE0140023L;
        }
        return cardSession.processData(container, KeyUsage.TEID_SIGN, result, 0);
    }

    /**
     * Same container lookup as getContainerSignature, then parseCertInfo fills info for the sign
     * key usage.
     */
    public final long getCertificate(CertInfo info) {
        AbilityInfo abilityInfo = new AbilityInfo();
        long err = getAbility(abilityInfo);
        if (0L != err) {
            return err;
        }
        byte[] container = getContainerId(abilityInfo);
        if (container == null) {
            return 0xE0140023L;
        }
        return cardSession.parseCertInfo(container, KeyUsage.TEID_SIGN, info);
    }

    public final long queryFinancialCard(FinancialCardInfo info) {
        return cardSession.readFinancialCardInfo(info);
    }

    /**
     * Starts the hash pipeline. The readiness check comes first, so a failing session leaves
     * earlier hash state in place. After that check the state is cleared before any argument is
     * validated, so even a rejected call drops a hash in progress. AUTO is resolved through
     * resolveHashAlg, and element 0 of its list becomes hashAlg.
     */
    public final long initHash(HashAlg alg, HashDataFrom from) {
        long err = cardSession.verifyReady();
        if (0L != err) {
            return err;
        }
        resetHashState();
        if (null == alg) {
            return 0xE0140005L;
        }
        if (null == from) {
            return 0xE0140005L;
        }
        if ((HashAlg.TEID_ALG_AUTO != alg
                && HashAlg.TEID_ALG_SHA1 != alg
                && HashAlg.TEID_ALG_SHA256 != alg
                && HashAlg.TEID_ALG_SM3 != alg)) {
            return 0xE0140005L;
        }

        HashAlgList list = new HashAlgList();
        err = resolveHashAlg(alg, list);
        if (0L != err) {
            return err;
        }

        hashAlg = list.algList.get(0);
        hashDataFrom = from;
        // In card mode the session starts the hash with the chosen algorithm and 12288, and
        // hashInitialized is set at the end only if that call returns 0.
        if (HashDataFrom.EXTERNAL_AND_CARD == hashDataFrom) {
            externalData = null;
            err = cardSession.initHash(hashAlg, 12288);
            if (0L != err) {
                return err;
            }
        } else if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
            hashInitialized = sha1Hasher.init();
            return 0L;
        } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
            hashInitialized = sha256Hasher.init();
            return 0L;
        } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
            // SM3 is reset and then marked ready below.
            sm3Hasher.reset();
        } else {
            return 0L;
        }
        hashInitialized = true;
        return 0L;
    }

    /**
     * Reads hashItems from the card and lists each of SHA-1, SHA-256 and SM3 whose flag bits are
     * all set, in that order. The list is cleared or created first, and an empty outcome gives
     * 0xE0140049.
     */
    public final long getSupportedHashAlgs(HashAlgList list) {
        long err;
        if (null == list) {
            return 0xE0140005L;
        }
        AbilityInfo abilityInfo = new AbilityInfo();
        err = getAbility(abilityInfo);
        if (0L != err) {
            return err;
        }
        if (list.algList != null) {
            list.algList.clear();
        } else {
            list.algList = new ArrayList<>();
        }
        // With hashItems holding only the SHA-1 and SM3 flags, the list becomes [SHA1, SM3].
        if ((abilityInfo.hashItems & HashItemFlag.TEID_SHA1.getValue()) == HashItemFlag.TEID_SHA1.getValue()) {
            list.algList.add(HashAlg.TEID_ALG_SHA1);
        }
        if ((abilityInfo.hashItems & HashItemFlag.TEID_SHA256.getValue()) == HashItemFlag.TEID_SHA256.getValue()) {
            list.algList.add(HashAlg.TEID_ALG_SHA256);
        }
        if ((abilityInfo.hashItems & HashItemFlag.TEID_SM3.getValue()) == HashItemFlag.TEID_SM3.getValue()) {
            list.algList.add(HashAlg.TEID_ALG_SM3);
        }
        if (list.algList.size() > 0) {
            return 0L;
        }
        return 0xE0140049L;
    }

    /**
     * Ends the hash pipeline. At least one accepted updateHash chunk is needed (else 0xE0140044),
     * and the output is hashLength(hashAlg) bytes, for example 20 for SHA-1. On success the hash
     * state is cleared. On a card error it is not cleared, and result.alg has already been set.
     */
    public final long finishHash(HashResult result) {
        long err = cardSession.verifyReady();
        if (0L != err) {
            return err;
        }
        if (!hashUpdated) {
            return 0xE0140044L;
        }
        if (null == result) {
            return 0xE0140005L;
        }
        int hashOutputLen = hashLength(hashAlg);
        result.alg = hashAlg;
        // In card mode the held-back last chunk goes to computeHashResult, and the first
        // hashOutputLen bytes of the card's output are copied out.
        if (HashDataFrom.EXTERNAL_AND_CARD == hashDataFrom) {
            ByteResult byteResult = new ByteResult();
            byteResult.data = new byte[hashOutputLen];
            err = cardSession.computeHashResult(hashAlg, externalData, byteResult);
            if (0L != err) {
                return err;
            }
            {
                result.data = new byte[hashOutputLen];
                System.arraycopy(byteResult.data, 0, result.data, 0, hashOutputLen);
            }
        } else {
            // In local mode the digest fills result.data, which is sized from hashLength; SM3
            // writes straight into that buffer through doFinal.
            result.data = new byte[hashOutputLen];
            if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
                byte[] digest = sha1Hasher.digest();
                System.arraycopy(digest, 0, result.data, 0, digest.length);
            } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
                byte[] digest = sha256Hasher.digest();
                System.arraycopy(digest, 0, result.data, 0, digest.length);
            } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
                sm3Hasher.doFinal(result.data);
            }
        }
        resetHashState();
        return 0L;
    }

    public final long getPinLenRange(PinLenRange range) {
        return cardSession.getPinLenRange(range, 0);
    }

    public final long generateRandom(RandomLen len, ByteResult result) {
        return cardSession.generateRandom(len, result, 0);
    }

    /**
     * Starts the sign pipeline, with hashing always done locally: EXTERNAL_AND_CARD is rejected
     * with 0xE0140005, and from is otherwise only checked, never stored. The sign algorithm maps
     * to its hash, and any other value maps to AUTO. resolveHashAlg then confirms the card lists
     * that hash, so TEID_ALG_SHA256_WITH_RSA on a card listing only SHA-1 gives 0xE0140041.
     */
    public final long initSign(SignAlg alg, HashDataFrom from) {
        long err = cardSession.verifyReady();
        if (0L != err) {
            return err;
        }
        resetSignState();
        if (null == alg) {
            return 0xE0140005L;
        }
        if (null == from) {
            return 0xE0140005L;
        }
        if (HashDataFrom.EXTERNAL_AND_CARD == from) {
            return 0xE0140005L;
        }

        HashAlgList algList = new HashAlgList();
        HashAlg requestedAlg;
        switch (alg) {
            case TEID_ALG_SHA1_WITH_RSA:
                requestedAlg = HashAlg.TEID_ALG_SHA1;
                break;
            case TEID_ALG_SHA256_WITH_RSA:
                requestedAlg = HashAlg.TEID_ALG_SHA256;
                break;
            case TEID_ALG_SM3_WITH_SM2:
                requestedAlg = HashAlg.TEID_ALG_SM3;
                break;
            default:
                requestedAlg = HashAlg.TEID_ALG_AUTO;
                break;
        }
        if (null == algList.algList) {
            algList.algList = new ArrayList<>();
        }
        // algList is a one-element wrapper; only its first entry reaches resolveHashAlg.
        algList.algList.add(requestedAlg);
        HashAlgList hashAlgList = new HashAlgList();
        err = resolveHashAlg(algList.algList.get(0), hashAlgList);
        if (0L != err) {
            return err;
        }
        {
            this.hashAlg = hashAlgList.algList.get(0);
        }

        // SM3 signing hashes the identity blob first and then every updateSign chunk, the same
        // prefix that initVerify feeds for the same card.
        if (HashAlg.TEID_ALG_SM3 == hashAlg) {
            sm3Hasher.reset();
            AbilityInfo abilityInfo = new AbilityInfo();
            err = getAbility(abilityInfo);
            if (0L != err) {
                signInitialized = false;
                return err;
            }
            ByteResult identityResult = new ByteResult();
            err = buildIdentityBlob(abilityInfo, identityResult);
            if (0L != err) {
                signInitialized = false;
                return err;
            }
            sm3Hasher.update(identityResult.data);
            signInitialized = true;
            return 0L;
        }
        // For SHA-1 and SHA-256 the method returns 0 whatever init() reports; a false result shows
        // up later as 0xE0140045 from updateSign.
        if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
            signInitialized = sha1Hasher.init();
            return 0L;
        }
        if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
            signInitialized = sha256Hasher.init();
        }
        return 0L;
    }

    /**
     * Chooses one sign algorithm for the card. RSA or default keys prefer SHA-1 over SHA-256, SM2
     * keys need the SM3 flag, and anything else gives 0xE0140050. An RSA card with only the
     * SHA-256 flag yields TEID_ALG_SHA256_WITH_RSA.
     */
    public final long getSignAlgInfo(SignAlgInfo signAlgInfo) {
        if (null == signAlgInfo) {
            return 0xE0140005L;
        }
        AbilityInfo abilityInfo = new AbilityInfo();
        long err = getAbility(abilityInfo);
        if (0L != err) {
            return err;
        }

        SignAlg target;
        if (UserAsymAlgType.TEID_USER_ASYM_ALG_DEFAULT.getValue() == abilityInfo.shUserAsymAlgType
                || UserAsymAlgType.TEID_USER_ASYM_ALG_RSA.getValue() == abilityInfo.shUserAsymAlgType) {
            if ((abilityInfo.hashItems & HashItemFlag.TEID_SHA1.getValue()) == HashItemFlag.TEID_SHA1.getValue()) {
                target = SignAlg.TEID_ALG_SHA1_WITH_RSA;
            } else if ((abilityInfo.hashItems & HashItemFlag.TEID_SHA256.getValue()) == HashItemFlag.TEID_SHA256.getValue()) {
                target = SignAlg.TEID_ALG_SHA256_WITH_RSA;
            } else {
                return 0xE0140050L;
            }
        } else {
            if (UserAsymAlgType.TEID_USER_ASYM_ALG_SM2.getValue() != abilityInfo.shUserAsymAlgType) {
                return 0xE0140050L;
            }
            if ((abilityInfo.hashItems & HashItemFlag.TEID_SM3.getValue()) != HashItemFlag.TEID_SM3.getValue()) {
                return 0xE0140050L;
            }
            target = SignAlg.TEID_ALG_SM3_WITH_SM2;
        }
        signAlgInfo.alg = target;
        return 0L;
    }

    /**
     * Lists every sign algorithm the card supports. RSA or default keys get one entry for each set
     * SHA-1 or SHA-256 flag, in that order. SM2 keys get the single SM3 pairing if its flag is
     * set. The list is cleared or created first, and an empty outcome gives 0xE0140050.
     */
    public final long getSupportedSignAlgs(SignAlgList list) {
        if (null == list) {
            return 0xE0140005L;
        }
        AbilityInfo abilityInfo = new AbilityInfo();
        long err = getAbility(abilityInfo);
        if (0L != err) {
            return err;
        }

        if (list.algList != null) {
            list.algList.clear();
        } else {
            list.algList = new ArrayList<>();
        }
        if (UserAsymAlgType.TEID_USER_ASYM_ALG_DEFAULT.getValue() == abilityInfo.shUserAsymAlgType
                || UserAsymAlgType.TEID_USER_ASYM_ALG_RSA.getValue() == abilityInfo.shUserAsymAlgType) {
            if ((abilityInfo.hashItems & HashItemFlag.TEID_SHA1.getValue()) == HashItemFlag.TEID_SHA1.getValue()) {
                list.algList.add(SignAlg.TEID_ALG_SHA1_WITH_RSA);
            }
            if ((abilityInfo.hashItems & HashItemFlag.TEID_SHA256.getValue()) == HashItemFlag.TEID_SHA256.getValue()) {
                list.algList.add(SignAlg.TEID_ALG_SHA256_WITH_RSA);
            }
            if (list.algList.size() > 0) {
                return 0L;
            }
            return 0xE0140050L;
        }
        if (UserAsymAlgType.TEID_USER_ASYM_ALG_SM2.getValue() == abilityInfo.shUserAsymAlgType
                && (abilityInfo.hashItems & HashItemFlag.TEID_SM3.getValue()) == HashItemFlag.TEID_SM3.getValue()) {
            list.algList.add(SignAlg.TEID_ALG_SM3_WITH_SM2);
            return 0L;
        }
        return 0xE0140050L;
    }

    /**
     * Ends the sign pipeline and asks the card to sign. At least one accepted updateSign chunk is
     * needed (else 0xE0140046). For RSA the card receives the prefixed digest: 15 + 20 = 35 bytes
     * for SHA-1, or 19 + 32 = 51 bytes for SHA-256. For SM2 it receives the raw 32-byte SM3
     * digest.
     */
    public final long finishSign(SignResult result) {
        long err = cardSession.verifyReady();
        if (0L != err) {
            return err;
        }
        if (!signUpdated) {
            return 0xE0140046L;
        }
        if (null == result) {
            return 0xE0140005L;
        }

        HashResult hashResult = new HashResult();
        AlgorithmId algorithmId = null;
        if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
            byte[] digest = sha1Hasher.digest();
            DebugLog.logBytes("signFinal - hashResultDataSHA1", digest);
            if (digest == null) {
                return 0xE0140006L;
            }
            // Prefix first, then digest; the SHA-256 branch below builds its input the same way
            // with its own prefix.
            byte[] paddedDigest = new byte[SHA1_PREFIX.length + digest.length];
            System.arraycopy(SHA1_PREFIX, 0, paddedDigest, 0, SHA1_PREFIX.length);
            System.arraycopy(digest, 0, paddedDigest, SHA1_PREFIX.length, digest.length);
            hashResult.alg = HashAlg.TEID_ALG_SHA1;
            hashResult.data = new byte[paddedDigest.length];
            System.arraycopy(paddedDigest, 0, hashResult.data, 0, paddedDigest.length);
            algorithmId = AlgorithmId.TEID_ALG_RSA1024;
        } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
            byte[] digest = sha256Hasher.digest();
            DebugLog.logBytes("signFinal - hashResultDataSHA256", digest);
            if (digest == null) {
                return 0xE0140006L;
            }
            byte[] paddedDigest = new byte[SHA256_PREFIX.length + digest.length];
            System.arraycopy(SHA256_PREFIX, 0, paddedDigest, 0, SHA256_PREFIX.length);
            System.arraycopy(digest, 0, paddedDigest, SHA256_PREFIX.length, digest.length);
            hashResult.alg = HashAlg.TEID_ALG_SHA256;
            hashResult.data = new byte[paddedDigest.length];
            System.arraycopy(paddedDigest, 0, hashResult.data, 0, paddedDigest.length);
            algorithmId = AlgorithmId.TEID_ALG_RSA1024;
        } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
            // The SM3 output goes unprefixed into a 32-byte buffer.
            int hashOutputLen = hashLength(hashAlg);
            hashResult.alg = HashAlg.TEID_ALG_SM3;
            hashResult.data = new byte[hashOutputLen];
            sm3Hasher.doFinal(hashResult.data);
            algorithmId = AlgorithmId.TEID_ALG_SM2;
        }

        // From this check on, every exit calls resetSignState, so a failed finish needs a new
        // initSign before signing again.
        if (algorithmId == null
                || hashResult == null
                || hashResult.data == null
                || hashResult.data.length <= 0
                || hashResult.alg == null
                || result == null) {
            resetSignState();
            return 0xE0140005L;
        }

        // Length guards per hash: 35, 51 or 32 bytes as built above; any other size ends with
        // 0xE0140005.
        if (hashAlg == HashAlg.TEID_ALG_SHA1) {
            if (hashResult.data.length != 20 + SHA1_PREFIX.length) {
                resetSignState();
                return 0xE0140005L;
            }
        } else if (hashAlg == HashAlg.TEID_ALG_SHA256) {
            if (hashResult.data.length != 32 + SHA256_PREFIX.length) {
                resetSignState();
                return 0xE0140005L;
            }
        } else if (hashAlg == HashAlg.TEID_ALG_SM3) {
            if (hashResult.data.length != 32) {
                resetSignState();
                return 0xE0140005L;
            }
        }
        AbilityInfo abilityInfo = new AbilityInfo();
        err = getAbility(abilityInfo);
        if (0L != err) {
            resetSignState();
            return err;
        }

        byte[] container = getContainerId(abilityInfo);
        if (container == null) {
            resetSignState();
            return 0xE0140023L;
        }
        // The output buffer is sized by signatureLength, 128 bytes for RSA1024 and 64 for SM2, and
        // signData writes the signature into result.data.
        if (HashAlg.TEID_ALG_SHA1 == hashAlg || HashAlg.TEID_ALG_SHA256 == hashAlg) {
            algorithmId = AlgorithmId.TEID_ALG_RSA1024;
            {
                result.alg = algorithmId;
                result.data = new byte[signatureLength(result.alg)];
            }
        } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
            algorithmId = AlgorithmId.TEID_ALG_SM2;
            {
                result.alg = algorithmId;
                result.data = new byte[signatureLength(result.alg)];
            }
        }

        DebugLog.logBytes("privateKeySign - container", container);
        DebugLog.logBytes("privateKeySign - hashResult", hashResult.data);
        DebugLog.logBytes("privateKeySign - signResult", result.data);
        // The sign state is cleared whatever signData returns, and its status is returned
        // unchanged.
        err = cardSession.signData(container, true, KeyUsage.TEID_SIGN, hashResult.data, result.data, 0);
        resetSignState();
        return err;
    }

    /**
     * Starts the verification pipeline. signResult_ must carry a non-null alg and non-empty data,
     * from must not be EXTERNAL_AND_CARD, and alg must be AUTO, RSA1024 or SM2; each failed check
     * gives 0xE0140005. The signature is kept by reference in the signResult field, so changes to
     * its data array before verifySignature are seen there.
     */
    public final long initVerify(SignResult signResult_, HashDataFrom from) {
        long err = cardSession.verifyReady();
        if (0L != err) {
            return err;
        }
        // Cleared before the argument checks, so even a rejected call discards any earlier
        // verification.
        resetVerifyState();
        if (null == signResult_ || null == signResult_.alg || null == signResult_.data || signResult_.data.length <= 0) {
            return 0xE0140005L;
        }
        if (null == from) {
            return 0xE0140005L;
        }
        if (HashDataFrom.EXTERNAL_AND_CARD == from) {
            return 0xE0140005L;
        }
        AlgorithmId requestedAlg = signResult_.alg;
        if (AlgorithmId.TEID_ALG_AUTO != requestedAlg
                && AlgorithmId.TEID_ALG_RSA1024 != requestedAlg
                && AlgorithmId.TEID_ALG_SM2 != requestedAlg) {
            return 0xE0140005L;
        }

        this.signResult = signResult_;
        HashAlgList hashAlgList = new HashAlgList();
        AlgorithmId algorithmId = this.signResult.alg;
        SignAlgList signAlgList = new SignAlgList();
        err = getSupportedSignAlgs(signAlgList);
        if (0L == err) {
            // This local hashAlg shadows the field; the field is set from hashAlgList after the
            // switch.
            HashAlg hashAlg = null;
            boolean containsSha1 = false;
            boolean containsSha256 = false;
            for (SignAlg signAlg : signAlgList.algList) {
                if (SignAlg.TEID_ALG_SHA1_WITH_RSA == signAlg) {
                    containsSha1 = true;
                } else if (SignAlg.TEID_ALG_SHA256_WITH_RSA == signAlg) {
                    containsSha256 = true;
                }
            }
            switch (algorithmId) {
                case TEID_ALG_RSA1024:
                    // For RSA1024, a card listing both RSA hashes gets SHA-1, and a card listing
                    // one gets that one. A card listing neither leaves hashAlg null and ends in
                    // 0xE0140041. When both are listed, resolveHashAlg's AUTO path also picks
                    // SHA-1, so signing and verifying choose the same hash.
                    if (!containsSha1 || !containsSha256) {
                        if (containsSha1) {
                            hashAlg = HashAlg.TEID_ALG_SHA1;
                        } else if (containsSha256) {
                            hashAlg = HashAlg.TEID_ALG_SHA256;
                        }
                    } else {
                        hashAlg = HashAlg.TEID_ALG_SHA1;
                    }
                    break;
                // SM2 maps straight to SM3; the card's sign list affects only the RSA1024 choice,
                // although the query still has to succeed.
                case TEID_ALG_SM2:
                    hashAlg = HashAlg.TEID_ALG_SM3;
                    break;
                default:
                    hashAlg = HashAlg.TEID_ALG_AUTO;
                    break;
            }
            // A null hash here comes only from an RSA1024 signature on a card that lists neither
            // RSA hash.
            if (null == hashAlg) {
                err = 0xE0140041L;
            } else {
                if (null == hashAlgList.algList) {
                    hashAlgList.algList = new ArrayList<>();
                }
                hashAlgList.algList.add(hashAlg);
                err = 0L;
            }
        }
        if (0L != err) {
            return err;
        }

        // Copies the derived hash into the field that updateVerify and verifySignature dispatch
        // on.
        hashAlg = hashAlgList.algList.get(0);
        if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
            verifyInitialized = sha1Hasher.init();
        } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
            verifyInitialized = sha256Hasher.init();
        } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
            // SM3 verification starts with the same identity blob as initSign, so for the same
            // message and card the recomputed digest lines up with the signed one.
            sm3Hasher.reset();
            AbilityInfo abilityInfo = new AbilityInfo();
            err = getAbility(abilityInfo);
            if (0L != err) {
                return err;
            }
            ByteResult identityResult = new ByteResult();
            err = buildIdentityBlob(abilityInfo, identityResult);
            if (0L != err) {
                return err;
            }
            sm3Hasher.update(identityResult.data);
            verifyInitialized = true;
        }
        return 0L;
    }

    /**
     * Reads the card number into result through the session.
     */
    public final long getStringInfo(StringResult result) {
        return cardSession.readCardNumber(result, 0);
    }

    /**
     * Opens the session on the given reader; the pipeline calls each begin with
     * cardSession.verifyReady() and return its status when nonzero.
     */
    public final long bindReader(CardReader reader) {
        return cardSession.open(reader);
    }

    /**
     * Verifies the PIN for the user role; result receives the session's outcome.
     */
    public final long verifyUserPin(String pin, PinResult result) {
        return cardSession.verifyPin(Role.TEID_ROLE_USER, pin, result, 0);
    }

    /**
     * Changes the user-role PIN from oldPin to newPin through the session.
     */
    public final long changeUserPin(String oldPin, String newPin, PinResult result) {
        return cardSession.changePin(Role.TEID_ROLE_USER, oldPin, newPin, result, 0);
    }

    /**
     * Feeds a chunk to the verification digest. A successful initVerify is needed (else
     * 0xE0140047), and null or empty data gives 0xE0140005 without setting verifyUpdated.
     */
    public final long updateVerify(byte[] data) {
        long err = cardSession.verifyReady();
        if (0L != err) {
            return err;
        }
        if (!verifyInitialized) {
            return 0xE0140047L;
        }
        if (data != null && data.length > 0) {
            if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
                sha1Hasher.update(data);
            } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
                sha256Hasher.update(data);
            } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
                sm3Hasher.update(data);
            } else {
                return 0L;
            }
            verifyUpdated = true;
            return 0L;
        }
        return 0xE0140005L;
    }

    /**
     * Returns the status of the session's getSlotInfo(0); no state in this class is cleared.
     */
    public final long reset() {
        return cardSession.getSlotInfo(0);
    }

    /**
     * Ends verification: recomputes the digest, checks sizes, then asks the card to check the
     * stored signature. For RSA the card's recovered bytes must equal the prefix plus the local
     * digest. For SM3 the card checks the digest and the signature together. The failure status
     * words set result.result to false and make the method return 0; otherwise the card status is
     * returned.
     */
    public final long verifySignature(BoolResult result) {
        long err = cardSession.verifyReady();
        long publicKeyCalc = 0;
        if (0L != err) {
            return err;
        }
        if (!verifyUpdated) {
            return 0xE0140048L;
        }

        // Same expected-value layout as finishSign: 35 bytes for SHA-1, 51 for SHA-256, 32 for
        // SM3.
        HashResult hashResult = new HashResult();
        if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
            byte[] digest = sha1Hasher.digest();
            if (digest == null) {
                return 0xE0140006L;
            }
            byte[] paddedDigest = new byte[SHA1_PREFIX.length + digest.length];
            System.arraycopy(SHA1_PREFIX, 0, paddedDigest, 0, SHA1_PREFIX.length);
            System.arraycopy(digest, 0, paddedDigest, SHA1_PREFIX.length, digest.length);
            hashResult.alg = HashAlg.TEID_ALG_SHA1;
            hashResult.data = new byte[paddedDigest.length];
            System.arraycopy(paddedDigest, 0, hashResult.data, 0, paddedDigest.length);
        } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
            byte[] digest = sha256Hasher.digest();
            if (digest == null) {
                return 0xE0140006L;
            }
            byte[] paddedDigest = new byte[SHA256_PREFIX.length + digest.length];
            System.arraycopy(SHA256_PREFIX, 0, paddedDigest, 0, SHA256_PREFIX.length);
            System.arraycopy(digest, 0, paddedDigest, SHA256_PREFIX.length, digest.length);
            hashResult.alg = HashAlg.TEID_ALG_SHA256;
            hashResult.data = new byte[paddedDigest.length];
            System.arraycopy(paddedDigest, 0, hashResult.data, 0, paddedDigest.length);
        } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
            int hashOutputLen = hashLength(hashAlg);
            hashResult.alg = HashAlg.TEID_ALG_SM3;
            hashResult.data = new byte[hashOutputLen];
            sm3Hasher.doFinal(hashResult.data);
        }

        // From here on every exit clears the verify state, including the stored signature.
        SignResult signValue = signResult;
        if (hashResult == null
                || hashResult.data == null
                || hashResult.data.length <= 0
                || hashResult.alg == null
                || null == signValue
                || null == signValue.data
                || signValue.data.length <= 0
                || result == null) {
            resetVerifyState();
            return 0xE0140005L;
        }

        // The signature length must also fit the key: 128 bytes for either RSA hash and 64 for
        // SM3, so a 64-byte signature checked with SHA-256 gives 0xE0140005.
        if (hashAlg == HashAlg.TEID_ALG_SHA1) {
            if (hashResult.data.length != 20 + SHA1_PREFIX.length || signValue.data.length != 128) {
                resetVerifyState();
                return 0xE0140005L;
            }
        } else if (hashAlg == HashAlg.TEID_ALG_SHA256) {
            if (hashResult.data.length != 32 + SHA256_PREFIX.length || signValue.data.length != 128) {
                resetVerifyState();
                return 0xE0140005L;
            }
        } else if (hashAlg == HashAlg.TEID_ALG_SM3) {
            if (hashResult.data.length != 32 || signValue.data.length != 64) {
                resetVerifyState();
                return 0xE0140005L;
            }
        }
        AbilityInfo abilityInfo = new AbilityInfo();
        err = getAbility(abilityInfo);
        if (0L != err) {
            publicKeyCalc = err;
            resetVerifyState();
            return publicKeyCalc;
        }

        byte[] container = getContainerId(abilityInfo);
        if (container == null) {
            resetVerifyState();
            return 0xE0140023L;
        }
        if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
            // The card writes the recovered data into a buffer of prefix plus digest length, 35
            // bytes here.
            byte[] recoveredData = new byte[SHA1_PREFIX.length + 20];
            err = cardSession.verifyData(container, false, KeyUsage.TEID_SIGN, signValue.data, recoveredData, 0);
            // A status word ending in 0x0008 means the signature did not verify, not that the call failed
            if ((err & ((1L << 16) - 1)) == 0x000000000008L) {
                result.result = false;
                resetVerifyState();
                return 0L;
            }
            // On success both halves must match: the first 15 recovered bytes against SHA1_PREFIX
            // and the remaining 20 against the local digest. Any other nonzero status leaves
            // result.result untouched and is returned.
            if (0L == err) {
                byte[] sha1Oid = new byte[SHA1_PREFIX.length];
                System.arraycopy(recoveredData, 0, sha1Oid, 0, SHA1_PREFIX.length);
                boolean sha1OidMatch = Arrays.equals(sha1Oid, SHA1_PREFIX);
                byte[] recoveredHash = new byte[20];
                System.arraycopy(recoveredData, SHA1_PREFIX.length, recoveredHash, 0, 20);
                byte[] expectedDigest = new byte[20];
                System.arraycopy(hashResult.data, SHA1_PREFIX.length, expectedDigest, 0, 20);
                boolean hashMatch = Arrays.equals(expectedDigest, recoveredHash);
                result.result = sha1OidMatch && hashMatch;
            }
        } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
            // Same check for SHA-256 with a 51-byte buffer: 19 prefix bytes, then 32 digest bytes
            // compared with the local digest.
            byte[] recoveredData = new byte[SHA256_PREFIX.length + 32];
            DebugLog.logBytes("待验签数据", signValue.data);
            err = cardSession.verifyData(container, false, KeyUsage.TEID_SIGN, signValue.data, recoveredData, 0);
            DebugLog.logLong("publicKeyCalc", err);
            // Same mask as the SHA-1 branch: only the low 16 bits count, so 0xE0140008 & 0xFFFF =
            // 0x0008 reports an invalid signature.
            if ((err & ((1L << 16) - 1)) == 0x000000000008L) {
                result.result = false;
                resetVerifyState();
                return 0L;
            }
            if (0L == err) {
                DebugLog.logBytes("验签结果", recoveredData);
                byte[] sha256Oid = new byte[SHA256_PREFIX.length];
                System.arraycopy(recoveredData, 0, sha256Oid, 0, SHA256_PREFIX.length);
                DebugLog.logBytes("SHA256_OID", SHA256_PREFIX);
                DebugLog.logBytes("SHA256_OID_out", sha256Oid);
                boolean sha256OidMatch = Arrays.equals(sha256Oid, SHA256_PREFIX);
                byte[] recoveredHash = new byte[32];
                System.arraycopy(recoveredData, SHA256_PREFIX.length, recoveredHash, 0, 32);
                DebugLog.logBytes("实际签名数据", recoveredHash);
                DebugLog.logBytes("hash数据（含SHA256-OID）", hashResult.data);
                byte[] expectedDigest = new byte[32];
                System.arraycopy(hashResult.data, SHA256_PREFIX.length, expectedDigest, 0, 32);
                DebugLog.logBytes("hash数据", expectedDigest);
                boolean hashMatch = Arrays.equals(expectedDigest, recoveredHash);
                result.result = sha256OidMatch && hashMatch;
            }
        } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
            boolean invalidInput = false;
            DebugLog.logBytes("hashResult", hashResult.data);
            DebugLog.logBytes("signResult", signValue.data);
            // The SM3 input is the 32-byte digest followed by the 64-byte signature, 96 bytes in
            // all; signValue.data is also passed as the output buffer.
            byte[] totalData = new byte[96];
            System.arraycopy(hashResult.data, 0, totalData, 0, 32);
            System.arraycopy(signValue.data, 0, totalData, 32, 64);
            DebugLog.logBytes("total", totalData);
            err = cardSession.verifyData(container, false, KeyUsage.TEID_SIGN, totalData, signValue.data, 0);
            DebugLog.logLong("publicKeyCalc", err);
            // Status words 0x6988 and 0x6300 report a failed verification
            if ((err & ((1L << 16) - 1)) == 0x6988L || (err & ((1L << 16) - 1)) == 0x6300L) {
                invalidInput = true;
            }
            if (invalidInput) {
                result.result = false;
                resetVerifyState();
                return 0L;
            }
            // Outside the two failure status words, the result is true only for status 0, and that
            // status is returned below.
            result.result = (0L == err);
        }
        resetVerifyState();
        return err;
    }

    /**
     * Feeds a chunk to the signing digest. A successful initSign is needed (else 0xE0140045), and
     * null or empty data gives 0xE0140005 without setting signUpdated.
     */
    public final long updateSign(byte[] data) {
        long err = cardSession.verifyReady();
        if (0L != err) {
            return err;
        }
        if (!signInitialized) {
            return 0xE0140045L;
        }
        if (data != null && data.length > 0) {
            if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
                sha1Hasher.update(data);
            } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
                sha256Hasher.update(data);
            } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
                sm3Hasher.update(data);
            } else {
                return 0L;
            }
            signUpdated = true;
            return 0L;
        }
        return 0xE0140005L;
    }

    /**
     * Returns the status of the session's getVersion(0); hash, sign and verify state are left
     * alone.
     */
    public final long lock() {
        return cardSession.getVersion(0);
    }

    /**
     * Feeds a chunk to the hash pipeline. A successful initHash is needed (else 0xE0140043), and
     * null or empty data gives 0xE0140005.
     */
    public final long updateHash(byte[] data) {
        long err = cardSession.verifyReady();
        if (0L != err) {
            return err;
        }
        if (!hashInitialized) {
            return 0xE0140043L;
        }
        if (data != null && data.length > 0) {
            // Card mode keeps one chunk in hand: each call first sends the held chunk to
            // computeHash, then holds the new one. For chunks A, B and C, the card receives A on
            // the second call and B on the third, and C waits for finishHash. If the send fails,
            // the new chunk is not kept.
            if (HashDataFrom.EXTERNAL_AND_CARD == hashDataFrom) {
                if (externalData != null) {
                    err = cardSession.computeHash(hashAlg, externalData);
                    if (0L != err) {
                        return err;
                    }
                }
                // A copy is held, so later changes to the caller's array do not alter what is
                // sent.
                externalData = new byte[data.length];
                System.arraycopy(data, 0, externalData, 0, data.length);
            } else if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
                sha1Hasher.update(data);
            } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
                sha256Hasher.update(data);
            } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
                sm3Hasher.update(data);
            } else {
                return 0L;
            }
            hashUpdated = true;
            return 0L;
        }
        return 0xE0140005L;
    }

    /**
     * Returns the status of the session's getChipSerial(0); no state in this class changes.
     */
    public final long unlock() {
        return cardSession.getChipSerial(0);
    }

    /**
     * Returns the status of the session's getTerminalInfo(0); no state in this class changes.
     */
    public final long logout() {
        return cardSession.getTerminalInfo(0);
    }

    /**
     * Returns the status of the session's getDeviceInfo(); opening the session on a reader is done
     * by bindReader.
     */
    public final long open() {
        return cardSession.getDeviceInfo();
    }

    /**
     * Returns the long produced by the session's getCardStatus(0).
     */
    public final long getVersion() {
        return cardSession.getCardStatus(0);
    }
}
