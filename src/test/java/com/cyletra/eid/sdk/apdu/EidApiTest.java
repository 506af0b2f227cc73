/*
 * Runs EidApi over two CardReader subclasses. FakeCard answers a few APDUs from an in-memory file
 * map, a PIN and a retry counter, so tests can plant exact file bytes; StandInCard hands each APDU
 * to an EidCard and splits its reply into data and status word. openCard plants the files EidApi
 * reads while opening and requires open to return 0. Tests then cover PIN verify and change,
 * exporting a named container's certificate, reading an SM2 public key, and a session key's round
 * trip, with encryption checked against the JCE.
 */
package com.cyletra.eid.sdk.apdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.enums.CipherMode;
import cn.telvotec.enums.Role;
import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.KEY_HANDLE_STRUCT;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;
import devices.EidCard;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.x509.Certificate;
import org.junit.Before;
import org.junit.Test;

/** EidApi over a card whose files and PIN are scripted below, through the real session and channel. */
public class EidApiTest {

    /** A card with transparent files, SELECT by id or name, READ BINARY, VERIFY and GET CHALLENGE. */
    static class FakeCard extends CardReader {
        /**
         * File id to contents; a SELECT by id looks up here and sets selected, which READ BINARY
         * then reads.
         */
        final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
        byte[] pin;
        /**
         * A correct PIN resets this to 3, each wrong one lowers it by one, and at 0 every VERIFY
         * answers 6983.
         */
        int retries = 3;
        private byte[] selected;

        FakeCard() {
            // Gives CardReader null; every device method is overridden below to succeed without
            // it.
            super(null);
        }

        @Override
        public long SendApdu(byte[] apdu, ByteResult response, ByteResult sw) {
            byte[] data = new byte[0];
            int status = 0x9000;
            // Dispatches on INS, the second APDU byte; any INS not handled here answers 6D00.
            switch (apdu[1] & 0xFF) {
                case 0xA4:
                    // Only P1 = 0 looks up a file, from the two data bytes after Lc; other
                    // SELECTs, such as by name, answer 9000 and leave selected unchanged.
                    if (apdu[2] == 0) {
                        selected = files.get((apdu[5] & 0xFF) << 8 | apdu[6] & 0xFF);
                        status = selected == null ? 0x6A82 : 0x9000;
                    }
                    break;
                case 0xB0: {
                    // P1 and P2 form the offset and Le 0 reads to the end of the file; a short
                    // read returns what is left with 6282, e.g. a 24-byte file at offset 16 with
                    // Le 16 returns 8 bytes.
                    int offset = (apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF;
                    int le = apdu[4] & 0xFF;
                    int end = le == 0 ? selected.length : Math.min(offset + le, selected.length);
                    data = Arrays.copyOfRange(selected, offset, end);
                    status = le != 0 && end - offset < le ? 0x6282 : 0x9000;
                    break;
                }
                case 0x20:
                    if (retries == 0) {
                        status = 0x6983;
                    } else if (Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + apdu[4]), pin)) {
                        retries = 3;
                    } else {
                        // Decrements before combining, so a wrong PIN with 3 tries left answers
                        // 63C2.
                        status = 0x63C0 | --retries;
                    }
                    break;
                case 0x84:
                    // GET CHALLENGE returns Le zero bytes.
                    data = new byte[apdu[4]];
                    break;
                default:
                    status = 0x6D00;
            }
            response.arrData = data;
            sw.arrData = new byte[]{(byte) (status >> 8), (byte) status};
            // The transport call returns 0 every time; outcomes travel only in sw.
            return 0L;
        }

        @Override public long GetDeviceState() { return 0L; }
        @Override public long OpenDevice() { return 0L; }
        @Override public long CloseDevice() { return 0L; }
        @Override public byte[] GetCardATS() { return new byte[0]; }
        @Override public long Reset() { return 0L; }
        @Override public long Lock() { return 0L; }
        @Override public long Unlock() { return 0L; }
    }

    /** The stand-in eID card on the reader. */
    static class StandInCard extends FakeCard {
        private final EidCard card;

        StandInCard(EidCard card) {
            this.card = card;
            card.reset();
        }

        @Override
        public long SendApdu(byte[] apdu, ByteResult response, ByteResult sw) {
            // The EidCard reply ends with the two status-word bytes, which are split off from the
            // data.
            byte[] answer = card.transceive(apdu);
            response.arrData = Arrays.copyOf(answer, answer.length - 2);
            sw.arrData = Arrays.copyOfRange(answer, answer.length - 2, answer.length);
            return 0L;
        }
    }

    /**
     * openCard recreates both before each test, so planted files and retry changes do not leak
     * between tests.
     */
    private FakeCard card;
    private EidApi api;

    @Before
    public void openCard() {
        card = new FakeCard();
        byte[] ability = new byte[64];
        ability[0x18] = 0x01;   // file system 0x0101
        ability[0x19] = 0x01;
        card.files.put(0x4000, ability);
        // open must return 0 with these files planted.
        card.files.put(0x3001, new byte[]{8});
        card.files.put(0x0FFE, new byte[24]);
        card.files.put(0x0FFD, new byte[]{0x03, 0x00});   // slots 0 and 1 hold containers
        // Eight 60-byte container records, 8 × 60 = 480 bytes; the export test writes names into
        // records 0 and 1.
        card.files.put(0x0FFF, new byte[8 * 60]);
        card.pin = new byte[]{0x12, 0x34, 0x5F};
        api = new EidApi();
        assertEquals(0L, api.open(card));
    }

    @Test
    public void verifyPinReportsTriesLeftThenLock() {
        UaiInfo.PinResult result = new UaiInfo.PinResult();
        // From 3 tries the card answers 63C2, which reaches the caller as 0xE01063C2 with
        // iRetryNum 2.
        assertEquals(0xE01063C2L, api.verifyPin(Role.TEID_ROLE_USER, "1111", result, 0));
        assertEquals(2, result.iRetryNum);
        assertFalse(result.bIsLock);

        // "12345" goes to the card as 12 34 5F
        assertEquals(0L, api.verifyPin(Role.TEID_ROLE_USER, "12345", result, 0));

        // With one try left, the next wrong PIN drops to 0: 63C0 and bIsLock true.
        card.retries = 1;
        assertEquals(0xE01063C0L, api.verifyPin(Role.TEID_ROLE_USER, "1111", result, 0));
        assertTrue(result.bIsLock);
    }

    @Test
    public void verifyPinChecksTheStandInCardsPin() {
        EidApi onCard = new EidApi();
        assertEquals(0L, onCard.open(new StandInCard(new EidCard("123456", true, "01", 0x01))));
        UaiInfo.PinResult result = new UaiInfo.PinResult();
        assertEquals(0xE01063C2L, onCard.verifyPin(Role.TEID_ROLE_USER, "654321", result, 0));
        assertEquals(0L, onCard.verifyPin(Role.TEID_ROLE_USER, "123456", result, 0));
    }

    @Test
    public void exportKeyReadsTheContainersCertificateInChunks() {
        byte[] records = card.files.get(0x0FFF);
        // Record 0 gets a different name, so the lookup must match on the name rather than take
        // the first record.
        System.arraycopy("eid-other".getBytes(), 0, records, 0, 9);
        byte[] name = "eid-sign".getBytes();
        System.arraycopy(name, 0, records, 60, name.length);
        records[60 + 40] = 0x01;   // exchange pair RSA1024
        records[60 + 41] = 0x01;   // signing pair RSA1024
        records[60 + 48] = 0x01;   // signing certificate in file 0x0C01, little-endian
        records[60 + 49] = 0x0C;
        byte[] cert = new byte[4 + 300];   // 30 82 01 2C: 300 bytes of value
        cert[0] = 0x30;
        cert[1] = (byte) 0x82;
        cert[2] = 0x01;
        cert[3] = 0x2C;
        // Numbering each byte makes misplaced chunks visible; the DER header 30 82 01 2C gives 4 +
        // 300 = 304 bytes, more than any nonzero one-byte Le (at most 255) can ask for.
        for (int i = 4; i < cert.length; i++) {
            cert[i] = (byte) i;
        }
        card.files.put(0x0C01, cert);

        ByteResult out = new ByteResult();
        assertEquals(0L, api.exportKey(name, Constants.TEID_KEY_TYPE.TEID_SIGN, out, 0));
        assertArrayEquals(cert, out.arrData);
        // The record sets only the signing certificate file, so exporting the exchange certificate
        // fails with this code.
        assertEquals(0xE011000DL, api.exportKey(name, Constants.TEID_KEY_TYPE.TEID_KEYEX, out, 0));
    }

    private static EidApi onStandInCard(EidCard card) {
        EidApi onCard = new EidApi();
        assertEquals(0L, onCard.open(new StandInCard(card)));
        return onCard;
    }

    @Test
    public void changePinInClearCountsAWrongOldPinThenOnlyTheNewPinVerifies() {
        EidApi onCard = onStandInCard(new EidCard("802417", true, "01", 0x01));
        UaiInfo.PinResult result = new UaiInfo.PinResult();
        // A wrong old PIN costs a try (2 left); the change with the right old PIN resets the
        // counter, so the old PIN then fails again with 2 left, not 1.
        assertEquals(0xE01063C2L, onCard.changePin(Role.TEID_ROLE_USER, "111111", "135790", result, 0));
        assertEquals(2, result.iRetryNum);
        assertEquals(0L, onCard.changePin(Role.TEID_ROLE_USER, "802417", "135790", result, 0));
        assertEquals(0xE01063C2L, onCard.verifyPin(Role.TEID_ROLE_USER, "802417", result, 0));
        assertEquals(0L, onCard.verifyPin(Role.TEID_ROLE_USER, "135790", result, 0));
    }

    @Test
    public void readPublicKeyOfAnSm2CardGivesTheCertificatesPoint() {
        EidCard card = new EidCard("123456", true, "01", 0x01);
        Constants.TEID_PUBLIC_KEY key = new Constants.TEID_PUBLIC_KEY();
        assertEquals(0L, onStandInCard(card).readPublicKey("{A677D82B-35F5-4094-BC41-883EC0F67D79}".getBytes(),
                Constants.TEID_KEY_TYPE.TEID_SIGN, key, 0));
        byte[] point = Certificate.getInstance(card.getCertificate()).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        // The certificate's key bits are an uncompressed point, a format byte then the two 32-byte
        // coordinates; key.S must start with those 64 coordinate bytes.
        assertArrayEquals(Arrays.copyOfRange(point, 1, 65), Arrays.copyOf(key.S, 64));
    }

    @Test
    public void sessionKeyEncryptsDecryptsGivesItsDataUntilReleased() throws Exception {
        EidApi onCard = onStandInCard(new EidCard("123456", false, "00", 0x02));
        SecureRandom random = new SecureRandom();
        byte[] key = new byte[16], iv = new byte[8], message = new byte[24];
        random.nextBytes(key);
        random.nextBytes(iv);
        random.nextBytes(message);
        KEY_HANDLE_STRUCT handle = new KEY_HANDLE_STRUCT();
        // Imports a random 16-byte key as a TDES session key; later calls reach it only through
        // the handle.
        assertEquals(0L, onCard.symmetricCrypt(Constants.TEID_SYMMERTIC_ALG.TEID_ALG_TDES, key, null,
                Constants.TEID_KEY_TYPE.TEID_SIGN, Constants.TEID_END_ORDER.TEID_BIG_ORDER, handle, 0));

        ArrayList<Byte> encrypted = new ArrayList<Byte>();
        assertEquals(0L, onCard.symmetricEncrypt(handle, CipherMode.TEID_MODE_CBC, iv, message, encrypted, 0));
        // Two-key 3DES for the JCE: 24 bytes laid out K1 K2 K1, the first 8 bytes repeated at the
        // end.
        byte[] threeKeys = new byte[24];
        System.arraycopy(key, 0, threeKeys, 0, 16);
        System.arraycopy(key, 0, threeKeys, 16, 8);
        // NoPadding suffices because the 24-byte message is exactly three 8-byte DES blocks.
        Cipher jce = Cipher.getInstance("DESede/CBC/NoPadding");
        jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(threeKeys, "DESede"), new IvParameterSpec(iv));
        assertArrayEquals(jce.doFinal(message), ByteUtils.toByteArray(encrypted));

        ArrayList<Byte> decrypted = new ArrayList<Byte>();
        assertEquals(0L, onCard.symmetricDecrypt(handle, CipherMode.TEID_MODE_CBC, iv, ByteUtils.toByteArray(encrypted), decrypted, 0));
        assertArrayEquals(message, ByteUtils.toByteArray(decrypted));
        ArrayList<Byte> keyData = new ArrayList<Byte>();
        // getKeyData returns the imported key bytes unchanged.
        assertEquals(0L, onCard.getKeyData(handle, keyData, 0));
        assertArrayEquals(key, ByteUtils.toByteArray(keyData));

        assertEquals(0L, onCard.releaseKey(handle));
        // After releaseKey the handle no longer resolves, so getKeyData fails with this code.
        assertEquals(0xE011000AL, onCard.getKeyData(handle, keyData, 0));
    }
}
