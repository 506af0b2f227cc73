package cn.telvotec.api;

import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.reader.CardReader;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Test stand-in for an eID card behind a reader: one key container (RSA-1024 or SM2) in the file
 * layout, PIN check by encrypted challenge (APA 00: 3DES, APA 01: SM4) and the card's private and
 * public key operations, answering the APDUs that CosCard sends.
 */
final class FakeEidCard extends CardReader {
    static final String PIN = "123456";
    static final byte[] ID_CARRIER = ByteUtils.hexToBytes("1122334455667788");
    static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final int CERT = 0x0E01, PRIVATE_KEY = 0x0E02, PUBLIC_KEY = 0x0E03;

    final boolean sm2;
    private final String apa;
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private BigInteger sm2Private;
    ECPoint sm2Public;
    RSAPublicKey rsaPublic;
    private RSAPrivateKey rsaPrivate;
    private byte[] file, challenge;
    private boolean open, verified;
    private int retries = 3;

    FakeEidCard(String apa, boolean sm2, int hashItems) throws Exception {
        super(null);
        this.apa = apa;
        this.sm2 = sm2;
        byte[] ability = new byte[64];
        ability[5] = (byte) hashItems;
        System.arraycopy(ID_CARRIER, 0, ability, 8, 8);
        ability[24] = 0x01;
        ability[25] = (byte) (sm2 ? 0x03 : 0x01);
        ability[26] = (byte) (sm2 ? 2 : 1);
        files.put(0x4000, ability);
        files.put(4094, new byte[24]);
        files.put(4093, new byte[]{0x01, 0x00});
        files.put(12289, new byte[]{1});
        byte[] slot = new byte[60];
        byte[] name = (sm2 ? "{A677D82B-35F5-4094-BC41-883EC0F67D79}" : "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}").getBytes();
        System.arraycopy(name, 0, slot, 0, name.length);
        slot[40] = slot[41] = (byte) (sm2 ? 0x04 : 0x01);
        int[] ids = {0, 0, 0, CERT, PRIVATE_KEY, PUBLIC_KEY};
        for (int i = 0; i < ids.length; i++) {
            slot[42 + 2 * i] = (byte) ids[i];
            slot[43 + 2 * i] = (byte) (ids[i] >> 8);
        }
        files.put(4095, slot);
        byte[] publicKeyFile = new byte[66];
        if (sm2) {
            sm2Private = new BigInteger(256, random).mod(SM2.getN().subtract(BigInteger.ONE)).add(BigInteger.ONE);
            sm2Public = SM2.getG().multiply(sm2Private).normalize();
            System.arraycopy(sm2Public.getEncoded(false), 1, publicKeyFile, 2, 64);
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            KeyPair pair = generator.generateKeyPair();
            rsaPublic = (RSAPublicKey) pair.getPublic();
            rsaPrivate = (RSAPrivateKey) pair.getPrivate();
        }
        files.put(PUBLIC_KEY, publicKeyFile);
        files.put(PRIVATE_KEY, new byte[0]);
    }

    boolean isOpen() {
        return open;
    }

    @Override
    public long openDevice() {
        open = true;
        return 0;
    }

    @Override
    public long closeDevice() {
        open = false;
        return 0;
    }

    @Override
    public long getDeviceState() {
        return open ? 0 : 0xE0150002L;
    }

    @Override
    public long lock() {
        return 0;
    }

    @Override
    public long unlock() {
        return 0;
    }

    @Override
    public long reset() {
        return 0;
    }

    @Override
    public byte[] getCardATS() {
        return null;
    }

    @Override
    public byte[] getSelectResponse() {
        return null;
    }

    @Override
    public long sendApdu(byte[] apdu, ByteResult data, ByteResult sw) {
        try {
            byte[] reply = answer(apdu);
            data.data = Arrays.copyOf(reply, reply.length - 2);
            sw.data = Arrays.copyOfRange(reply, reply.length - 2, reply.length);
            return 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private byte[] answer(byte[] apdu) throws Exception {
        if (!open) {
            return sw(0x6F00);
        }
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] body = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        switch (ins) {
            case 0xA4:
                if (p1 == 4) {
                    verified = false;
                    return reply(ByteUtils.hexToBytes("6F1E8408A000000003454944A512731092020200" + "9001" + apa
                            + "910400010000940101950101960102"));
                }
                file = files.get((body[0] & 0xFF) << 8 | body[1] & 0xFF);
                return sw(file == null ? 0x6A82 : 0x9000);
            case 0xB0:
                int offset = p1 << 8 | p2;
                return reply(Arrays.copyOfRange(file, offset, Math.min(file.length, offset + (apdu[4] & 0xFF))));
            case 0x84:
                challenge = new byte[apdu[4]];
                random.nextBytes(challenge);
                return reply(challenge);
            case 0x20:
                if (Arrays.equals(body, encryptedChallenge())) {
                    verified = true;
                    return sw(0x9000);
                }
                return sw(0x63C0 | --retries);
            case 0x48:
            case 0x4E:
                if (!verified) {
                    return sw(0x6982);
                }
                if (keyId(body) != PRIVATE_KEY) {
                    return sw(0x6A88);
                }
                byte[] in = Arrays.copyOfRange(body, body.length - (sm2 ? 32 : 128), body.length);
                return reply(sm2 ? sm2Sign(in) : rsa(in, rsaPrivate.getPrivateExponent()));
            case 0x46:
            case 0x4C:
                if (keyId(body) != PUBLIC_KEY) {
                    return sw(0x6A88);
                }
                if (sm2) {
                    return sw(sm2Verify(Arrays.copyOfRange(body, 8, 40), Arrays.copyOfRange(body, 40, 104)) ? 0x9000 : 0x6988);
                }
                return reply(rsa(Arrays.copyOfRange(body, body.length - 128, body.length), rsaPublic.getPublicExponent()));
            default:
                return sw(0x6D00);
        }
    }

    private static int keyId(byte[] body) {
        return (body[2] & 0xFF) << 8 | body[3] & 0xFF;
    }

    private byte[] encryptedChallenge() throws Exception {
        byte[] pin = ByteUtils.hexToBytes(PIN);
        if ("00".equals(apa)) {
            byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(pin), 24);
            System.arraycopy(k, 0, k, 16, 8);
            Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return des.doFinal(challenge);
        }
        SM3Digest sm3 = new SM3Digest();
        sm3.update(pin, 0, pin.length);
        byte[] hash = new byte[32];
        sm3.doFinal(hash, 0);
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(Arrays.copyOf(hash, 16)));
        byte[] out = new byte[16];
        sm4.processBlock(challenge, 0, out, 0);
        return out;
    }

    private byte[] rsa(byte[] in, BigInteger exponent) {
        return fixed(new BigInteger(1, in).modPow(exponent, rsaPublic.getModulus()), 128);
    }

    private byte[] sm2Sign(byte[] e) {
        BigInteger n = SM2.getN(), r, s;
        do {
            BigInteger k = new BigInteger(256, random).mod(n.subtract(BigInteger.ONE)).add(BigInteger.ONE);
            r = new BigInteger(1, e).add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            s = sm2Private.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(sm2Private))).mod(n);
        } while (r.signum() == 0 || s.signum() == 0);
        byte[] sig = new byte[64];
        System.arraycopy(fixed(r, 32), 0, sig, 0, 32);
        System.arraycopy(fixed(s, 32), 0, sig, 32, 32);
        return sig;
    }

    private boolean sm2Verify(byte[] e, byte[] sig) {
        BigInteger n = SM2.getN();
        BigInteger r = new BigInteger(1, Arrays.copyOf(sig, 32)), s = new BigInteger(1, Arrays.copyOfRange(sig, 32, 64));
        ECPoint point = SM2.getG().multiply(s).add(sm2Public.multiply(r.add(s).mod(n))).normalize();
        return r.equals(new BigInteger(1, e).add(point.getAffineXCoord().toBigInteger()).mod(n));
    }

    private static byte[] fixed(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[length];
        int copy = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - copy, out, length - copy, copy);
        return out;
    }

    private static byte[] reply(byte[] data) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) 0x90;
        return out;
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}
