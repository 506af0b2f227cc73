/*
 * Drives DeviceReader through NFCReader over an IsoDep whose tag is backed by an EidCard via the
 * ShadowCardIsoDep shadow, so each reader call becomes APDU exchanges with the card object.
 * Helpers open and log in, and run the signInit, signUpdate, signFinal sequence, handing back the
 * first nonzero code. A signature is checked two ways: by a BouncyCastle verifier using the public
 * key from the card's own certificate, and by the reader's verifyInit, verifyUpdate, verifyFinal
 * sequence. Other tests cover retry counting and blocking, PIN change, hashing with two data
 * sources, and certificate info.
 */
package cn.telvotec.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.IsoDep;

import cn.telvotec.card.types.HashItemFlag;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.HashDataFrom;
import cn.telvotec.defines.HashResult;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.SignAlg;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.defines.SignResult;
import cn.telvotec.enums.AlgorithmId;
import cn.telvotec.reader.impl.NFCReader;

import devices.EidCard;
import devices.ShadowCardIsoDep;

import java.util.Arrays;
import java.util.Collections;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.valtebex.warning.Eid.test.MyErrorCode;

/**
 * The eID card real-name check as SignTest runs it: open, PIN login, sign a challenge on the card,
 * logout, read the sign algorithms and close, through the NFC reader to the stand-in card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class DeviceReaderTest {
    private static final String PIN = "123456";
    /**
     * HashItemFlag values are combined with OR to give a card more than one hash, as in SHA1 |
     * SHA256.
     */
    private static final int SHA1 = HashItemFlag.TEID_SHA1.getValue();
    private static final int SHA256 = HashItemFlag.TEID_SHA256.getValue();
    private static final int SM3 = HashItemFlag.TEID_SM3.getValue();
    /**
     * The one challenge signed and verified throughout; verifies() feeds the same bytes to the
     * standard verifier.
     */
    private static final byte[] MESSAGE = "1700000000:4821:a1b2c3".getBytes();

    private static DeviceReader reader(IsoDep isoDep) {
        return new DeviceReader(new NFCReader(isoDep));
    }

    /**
     * Opens the device and logs in with the right PIN, asserting 0 for both, so the caller starts
     * with a session able to sign.
     */
    private static DeviceReader loggedIn(EidCard card) {
        DeviceReader reader = reader(IsoDep.get(ShadowCardIsoDep.tag(card)));
        assertEquals(0, reader.openDevice());
        assertEquals(0, reader.login(PIN, new PinResult()));
        return reader;
    }

    /**
     * Runs init, a single update with MESSAGE, then final; the first nonzero code stops the
     * sequence and is returned, which is how the post-logout refusal reaches its assertion.
     */
    private static long sign(DeviceReader reader, SignResult result) {
        long ret = reader.signInit(SignAlg.TEID_ALG_AUTO, HashDataFrom.DEFAULT);
        if (ret == 0) {
            ret = reader.signUpdate(MESSAGE);
        }
        return ret == 0 ? reader.signFinal(result) : ret;
    }

    /** Checks the signature with a standard verifier and the public key of the card's certificate. */
    private static boolean verifies(Signer verifier, EidCard card, byte[] signature) throws Exception {
        // The key is taken from the certificate's SubjectPublicKeyInfo, so a pass shows the
        // signature matches the certificate the card presents.
        AsymmetricKeyParameter key = PublicKeyFactory.createKey(
                Certificate.getInstance(card.getCertificate()).getSubjectPublicKeyInfo());
        // SM2 verification needs the signer's user id, here the card's idCarrier, wrapped with
        // ParametersWithID; RSA verifiers take the bare key.
        verifier.init(false, verifier instanceof SM2Signer ? new ParametersWithID(key, card.getIdCarrier()) : key);
        verifier.update(MESSAGE, 0, MESSAGE.length);
        return verifier.verifySignature(signature);
    }

    @Test
    public void sm2CardSignsTheChallengeAfterAnSm4PinCheck() throws Exception {
        // In this file (true, "01") gives an SM2 card and (false, "00") an RSA card, as the
        // asserted algorithms show; the last argument is the hash item set.
        EidCard card = new EidCard(PIN, true, "01", SM3);
        IsoDep isoDep = IsoDep.get(ShadowCardIsoDep.tag(card));
        DeviceReader reader = reader(isoDep);
        assertEquals(0, reader.openDevice());
        assertEquals(0, reader.login(PIN, new PinResult()));
        SignResult result = new SignResult();
        assertEquals(0, sign(reader, result));
        assertEquals(AlgorithmId.TEID_ALG_SM2, result.alg);
        // SM2 with the card's idCarrier as user id.
        assertTrue(verifies(new SM2Signer(PlainDSAEncoding.INSTANCE), card, result.data));

        BoolResult verified = new BoolResult();
        // verifyInit takes the SignResult itself, so the algorithm and signature come straight
        // from signing; a different message still returns 0 but sets result false, so a mismatch
        // is a result, not an error code.
        assertEquals(0, reader.verifyInit(result, HashDataFrom.DEFAULT));
        assertEquals(0, reader.verifyUpdate(MESSAGE));
        assertEquals(0, reader.verifyFinal(verified));
        assertTrue(verified.result);
        assertEquals(0, reader.verifyInit(result, HashDataFrom.DEFAULT));
        assertEquals(0, reader.verifyUpdate("other".getBytes()));
        assertEquals(0, reader.verifyFinal(verified));
        assertFalse(verified.result);

        // After logout the card refuses its private key.
        assertEquals(0, reader.logout());
        assertEquals(0xE0106982L, sign(reader, new SignResult()));

        SignAlgList algs = new SignAlgList();
        assertEquals(0, reader.getSignAlgs(algs));
        // An SM2 card offering only SM3 lists exactly one algorithm.
        assertEquals(Collections.singletonList(SignAlg.TEID_ALG_SM3_WITH_SM2), algs.algList);
        assertEquals(0, reader.closeDevice());
        // closeDevice must leave the IsoDep disconnected.
        assertFalse(isoDep.isConnected());
    }

    @Test
    public void rsaCardSignsWithTheHashItOffersAfterA3desPinCheck() throws Exception {
        // SHA-1 and SHA-256 on the card: AUTO takes SHA-1. SHA-256 alone: SHA-256.
        int[] hashItems = {SHA1 | SHA256, SHA256};
        // hashItems[i] and digests[i] pair up: the hashes the card offers and the digest AUTO is
        // expected to choose.
        Digest[] digests = {new SHA1Digest(), new SHA256Digest()};
        DeviceReader reader = null;
        SignResult result = null;
        // Each pass builds a fresh card; after the loop, reader and result belong to the last card
        // (SHA-256 only), which the verify below uses.
        for (int i = 0; i < hashItems.length; i++) {
            EidCard card = new EidCard(PIN, false, "00", hashItems[i]);
            reader = loggedIn(card);
            result = new SignResult();
            assertEquals(0, sign(reader, result));
            assertEquals(AlgorithmId.TEID_ALG_RSA1024, result.alg);
            // The digest name is the failure message, so a failure names the hash case that broke.
            assertTrue(digests[i].getAlgorithmName(), verifies(new RSADigestSigner(digests[i]), card, result.data));
        }
        // The card's public key operation recovers and checks the SHA-256 signature too.
        BoolResult verified = new BoolResult();
        assertEquals(0, reader.verifyInit(result, HashDataFrom.DEFAULT));
        assertEquals(0, reader.verifyUpdate(MESSAGE));
        assertEquals(0, reader.verifyFinal(verified));
        assertTrue(verified.result);
    }

    @Test
    public void rsaCardWithBothHashesVerifiesItsOwnSignature() {
        // With both hashes offered, AUTO signs with SHA-1, and the card's own verify must accept
        // that signature.
        DeviceReader reader = loggedIn(new EidCard(PIN, false, "00", SHA1 | SHA256));
        SignResult result = new SignResult();
        assertEquals(0, sign(reader, result));
        BoolResult verified = new BoolResult();
        assertEquals(0, reader.verifyInit(result, HashDataFrom.DEFAULT));
        assertEquals(0, reader.verifyUpdate(MESSAGE));
        assertEquals(0, reader.verifyFinal(verified));
        assertTrue(verified.result);
    }

    @Test
    public void wrongPinsCountDownTheRetriesUntilThePinIsBlocked() {
        DeviceReader reader = reader(IsoDep.get(ShadowCardIsoDep.tag(new EidCard(PIN, true, "01", SM3))));
        assertEquals(0, reader.openDevice());
        PinResult pin = new PinResult();
        // Three tries at start; the first wrong PIN leaves 2, shown both as the code ending in
        // 63C2 and as retryNum.
        long code = reader.login("654321", pin);
        assertEquals(0xE01063C2L, code);
        assertEquals(2, pin.retryNum);
        assertFalse(pin.isLock);
        // MyErrorCode turns the code into the user-facing text that carries the remaining count.
        assertEquals("密码错误,剩余错误次数为2", MyErrorCode.getErrorDescription(code));

        // The second wrong PIN leaves 1 and is not checked; the third reaches 0, ending in 63C0
        // with isLock true.
        reader.login("654321", pin);
        assertEquals(0xE01063C0L, reader.login("654321", pin));
        assertTrue(pin.isLock);
        // Blocked: the right PIN is refused too.
        assertEquals(0xE0106983L, reader.login(PIN, pin));
        assertTrue(pin.isLock);
    }

    @Test
    public void changedPinSignsAndTheOldOneNoLonger() throws Exception {
        EidCard card = new EidCard(PIN, true, "01", SM3);
        DeviceReader reader = reader(IsoDep.get(ShadowCardIsoDep.tag(card)));
        assertEquals(0, reader.openDevice());
        PinResult pin = new PinResult();
        // A wrong old PIN costs a try just as a failed login does.
        assertEquals(0xE01063C2L, reader.changePin("111111", "654321", pin));
        assertEquals(2, pin.retryNum);
        assertEquals(0, reader.changePin(PIN, "654321", pin));
        // The old PIN now fails with 2 tries left, not 1, so the successful change reset the
        // counter to 3 before this attempt.
        assertEquals(0xE01063C2L, reader.login(PIN, pin));
        assertEquals(0, reader.login("654321", pin));
        SignResult result = new SignResult();
        assertEquals(0, sign(reader, result));
        assertTrue(verifies(new SM2Signer(PlainDSAEncoding.INSTANCE), card, result.data));
    }

    @Test
    public void cardHashesTheDataAsTheLocalDigestDoes() {
        DeviceReader reader = reader(IsoDep.get(ShadowCardIsoDep.tag(new EidCard(PIN, true, "01", SM3))));
        assertEquals(0, reader.openDevice());
        // 150 bytes runs past one 64-byte SM3 block and the second update adds a 22-byte tail, so
        // data split unevenly across update calls is covered.
        byte[] data = new byte[150];
        Arrays.fill(data, (byte) 'e');
        HashResult[] results = {new HashResult(), new HashResult()};
        // Same algorithm and the same two updates for both data sources; the test requires only
        // equal digests.
        HashDataFrom[] froms = {HashDataFrom.EXTERNAL_AND_CARD, HashDataFrom.DEFAULT};
        for (int i = 0; i < froms.length; i++) {
            assertEquals(0, reader.hashInit(HashAlg.TEID_ALG_SM3, froms[i]));
            assertEquals(0, reader.hashUpdate(data));
            assertEquals(0, reader.hashUpdate(MESSAGE));
            assertEquals(0, reader.hashFinal(results[i]));
        }
        assertArrayEquals(results[1].data, results[0].data);
    }

    @Test
    public void certInfoNamesTheIssuerAndSerialOfTheCardsCertificate() {
        EidCard card = new EidCard(PIN, true, "01", SM3);
        DeviceReader reader = reader(IsoDep.get(ShadowCardIsoDep.tag(card)));
        assertEquals(0, reader.openDevice());
        CertInfo info = new CertInfo();
        assertEquals(0, reader.getCert(info));
        Certificate certificate = Certificate.getInstance(card.getCertificate());
        // issuerSN is the SERIALNUMBER attribute of the issuer's name, not the certificate's
        // serial number.
        assertEquals(IETFUtils.valueToString(certificate.getIssuer().getRDNs(BCStyle.SERIALNUMBER)[0].getFirst().getValue()),
                info.getIssuerSN());
        // SN is the certificate serial as lowercase hex from BigInteger.toString(16), so leading
        // zero digits are dropped.
        assertEquals(certificate.getSerialNumber().getValue().toString(16), info.getSN());
    }
}
