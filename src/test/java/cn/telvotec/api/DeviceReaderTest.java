package cn.telvotec.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.telvotec.card.types.HashItemFlag;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.HashDataFrom;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.SignAlg;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.defines.SignResult;
import cn.telvotec.enums.AlgorithmId;

import java.security.Signature;
import java.util.Collections;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.junit.Test;
import org.valtebex.warning.Eid.test.MyErrorCode;

/**
 * The eID card real-name check as SignTest runs it: open, PIN login, sign a challenge on the card,
 * logout, read the sign algorithms and close, against a scripted card.
 */
public class DeviceReaderTest {
    private static final int SHA1 = HashItemFlag.TEID_SHA1.getValue();
    private static final int SHA256 = HashItemFlag.TEID_SHA256.getValue();
    private static final int SM3 = HashItemFlag.TEID_SM3.getValue();
    private static final byte[] MESSAGE = "1700000000:4821:a1b2c3".getBytes();

    private static DeviceReader loggedIn(FakeEidCard card) {
        DeviceReader reader = new DeviceReader(card);
        assertEquals(0, reader.openDevice());
        assertEquals(0, reader.login(FakeEidCard.PIN, new PinResult()));
        return reader;
    }

    private static long sign(DeviceReader reader, SignResult result) {
        long ret = reader.signInit(SignAlg.TEID_ALG_AUTO, HashDataFrom.DEFAULT);
        if (ret == 0) {
            ret = reader.signUpdate(MESSAGE);
        }
        return ret == 0 ? reader.signFinal(result) : ret;
    }

    @Test
    public void sm2CardSignsTheChallengeAfterAnSm4PinCheck() throws Exception {
        FakeEidCard card = new FakeEidCard("01", true, SM3);
        DeviceReader reader = loggedIn(card);
        SignResult result = new SignResult();
        assertEquals(0, sign(reader, result));
        assertEquals(AlgorithmId.TEID_ALG_SM2, result.alg);

        // A standard SM2 verifier with the card's public key and idCarrier as user id accepts it.
        SM2Signer verifier = new SM2Signer(PlainDSAEncoding.INSTANCE);
        verifier.init(false, new ParametersWithID(new ECPublicKeyParameters(card.sm2Public,
                new ECDomainParameters(FakeEidCard.SM2)), FakeEidCard.ID_CARRIER));
        verifier.update(MESSAGE, 0, MESSAGE.length);
        assertTrue(verifier.verifySignature(result.data));

        BoolResult verified = new BoolResult();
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
        assertEquals(Collections.singletonList(SignAlg.TEID_ALG_SM3_WITH_SM2), algs.algList);
        assertEquals(0, reader.closeDevice());
        assertFalse(card.isOpen());
    }

    @Test
    public void rsaCardSignsWithTheHashItOffersAfterA3desPinCheck() throws Exception {
        // SHA-1 and SHA-256 on the card: AUTO takes SHA-1. SHA-256 alone: SHA-256.
        int[] hashItems = {SHA1 | SHA256, SHA256};
        String[] algorithms = {"SHA1withRSA", "SHA256withRSA"};
        DeviceReader reader = null;
        SignResult result = null;
        for (int i = 0; i < hashItems.length; i++) {
            FakeEidCard card = new FakeEidCard("00", false, hashItems[i]);
            reader = loggedIn(card);
            result = new SignResult();
            assertEquals(0, sign(reader, result));
            assertEquals(AlgorithmId.TEID_ALG_RSA1024, result.alg);
            Signature verifier = Signature.getInstance(algorithms[i]);
            verifier.initVerify(card.rsaPublic);
            verifier.update(MESSAGE);
            assertTrue(algorithms[i], verifier.verify(result.data));
        }
        // The card's public key operation recovers and checks the SHA-256 signature too.
        BoolResult verified = new BoolResult();
        assertEquals(0, reader.verifyInit(result, HashDataFrom.DEFAULT));
        assertEquals(0, reader.verifyUpdate(MESSAGE));
        assertEquals(0, reader.verifyFinal(verified));
        assertTrue(verified.result);
    }

    @Test
    public void wrongPinGivesTheRetriesInTheAppsWording() throws Exception {
        DeviceReader reader = new DeviceReader(new FakeEidCard("01", true, SM3));
        assertEquals(0, reader.openDevice());
        PinResult pin = new PinResult();
        long code = reader.login("654321", pin);
        assertEquals(0xE01063C2L, code);
        assertEquals(2, pin.retryNum);
        assertFalse(pin.isLock);
        assertEquals("密码错误,剩余错误次数为2", MyErrorCode.getErrorDescription(code));
    }
}
