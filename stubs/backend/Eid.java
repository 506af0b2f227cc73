/*
 * Stand-in for the app's backend: real-name verification. By name and ID number (GB 11643 format,
 * area, birth date and check digit), by eID card over NFC (the signed challenge must be one this
 * server handed out by gettime, unused and fresh, and signed by a card the issuer issued, the one
 * whose issuer's serial number and own serial number the app posts from its certificate), by eID
 * QR code (the fixed-width layout and its HMAC length), and by the wallet eID (request packet →
 * sign command → signed packet, its signature checked with the issued eID's key → status). What
 * the eID issuer knows (its cards' certificates, its wallet eIDs' keys) is recorded through
 * Main.issueCard / issueWallet. An identity (ID number, card, carrier) verifies one account only.
 */
package backend;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;

import static backend.Req.fail;
import static backend.Req.obj;
import static backend.Server.Kind.O;
import static backend.Server.Kind.S;

final class Eid {

    private static final long CHALLENGE_LIFE = 10 * 60 * 1000, SIGN_LIFE = 5 * 60 * 1000;
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK = "10X98765432";

    private Eid() {
    }

    static void routes(Server s) {
        s.on("Api/Userinfo/idApprove", S, Eid::idApprove);
        s.on("Api/Userinfo/gettime", S, Eid::time);
        s.on("Api/Eid/EID0201002", S, Eid::nfc);
        s.on("Api/Eid/EID0202003", S, Eid::scan);
        s.on("Api/Userinfo/eIDSignRequest", O, Eid::signRequest);
        s.on("Api/Userinfo/eIDSignVerify", S, Eid::signVerify);
        s.on("Api/Userinfo/queryEidAuthStatus", O, Eid::status);
    }

    /** Binds an identity to the user and marks the user verified. */
    private static void verify(Req r, Store.User u, String identity, String code) {
        String bound = r.s.identities.get(identity);
        if (bound != null && !bound.equals(u.id)) throw new Req.Fail("20000", "该身份已被其他用户认证", code);
        r.s.identities.put(identity, u.id);
        u.authed = true;
        r.message = "实名认证成功";
    }

    // ---- name and ID number ----

    private static Object idApprove(Req r) {
        Store.User u = r.user();
        String name = r.need("name", "请填写真实姓名");
        String id = r.need("idcard", "请填写身份证号").toUpperCase(Locale.US);
        if (name.length() < 2) throw fail("姓名格式不正确");
        if (!validId(r.s, id)) throw fail("身份证号码不正确");
        verify(r, u, "id:" + id, "");
        u.realname = name;
        u.idcard = id;
        return "";
    }

    /** GB 11643: 17 digits (area, birth date, sequence) and a check character. */
    static boolean validId(Store s, String id) {
        if (!id.matches("\\d{17}[\\dX]")) return false;
        if (s.area(id.substring(0, 2) + "0000") == null) return false;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
            f.setLenient(false);
            Date birth = f.parse(id.substring(6, 14));
            if (birth.after(new Date()) || birth.before(f.parse("19000101"))) return false;
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * WEIGHTS[i];
        return CHECK.charAt(sum % 11) == id.charAt(17);
    }

    // ---- eID card over NFC ----

    private static Object time(Req r) {
        String now = Store.now("yyyyMMddHHmmss");
        r.s.times.put(now, System.currentTimeMillis());
        return now;
    }

    private static byte[] base64(String text) {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    private static Object nfc(Req r) {
        Store.User u = r.user();
        for (String k : new String[]{"data_to_sign", "eid_sign", "eid_sign_algorithm", "eid_issuer_sn", "eid_sn"})
            if (!r.has(k)) throw new Req.Fail("20000", "认证信息不完整", "101");
        byte[] data = base64(r.get("data_to_sign"));
        String text = new String(data, StandardCharsets.UTF_8);
        Long issued = r.s.times.get(text.split(":")[0]);
        if (issued == null || System.currentTimeMillis() - issued > CHALLENGE_LIFE)
            throw new Req.Fail("20000", "签名原文已过期，请重试", "102");
        if (!r.s.usedChallenges.add(text)) throw new Req.Fail("20000", "签名原文已使用，请重试", "102");
        // the issued card whose key made the signature; its issuer's and its own serial number
        // must match those the app read from the certificate
        Certificate card = null;
        for (byte[] der : r.s.cards) {
            Certificate c = Certificate.getInstance(der);
            if (!r.get("eid_issuer_sn").equals(serialNumber(c.getIssuer()))
                    || !r.get("eid_sn").equalsIgnoreCase(c.getSerialNumber().getValue().toString(16)))
                continue;
            if (cardSigned(c, data, base64(r.get("eid_sign")))) card = c;
        }
        if (card == null) throw new Req.Fail("20000", "签名验证失败", "103");
        verify(r, u, "card:" + serialNumber(card.getIssuer()) + "/" + card.getSerialNumber().getValue().toString(16), "104");
        return "";
    }

    private static String serialNumber(X500Name name) {
        RDN[] rdn = name.getRDNs(BCStyle.SERIALNUMBER);
        return rdn.length == 0 ? "" : IETFUtils.valueToString(rdn[0].getFirst().getValue());
    }

    /** RSA with SHA-1 or SHA-256; SM2 with SM3, the card's id carrier (the subject's serial number) as user id. */
    private static boolean cardSigned(Certificate c, byte[] data, byte[] sign) {
        SubjectPublicKeyInfo key = c.getSubjectPublicKeyInfo();
        try {
            if (GMObjectIdentifiers.sm2p256v1.equals(key.getAlgorithm().getParameters())) {
                X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
                SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
                signer.init(false, new ParametersWithID(new ECPublicKeyParameters(sm2.getCurve().decodePoint(
                        key.getPublicKeyData().getBytes()), new ECDomainParameters(sm2)), hexBytes(serialNumber(c.getSubject()))));
                signer.update(data, 0, data.length);
                return signer.verifySignature(sign);
            }
            PublicKey rsa = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key.getEncoded()));
            for (String alg : new String[]{"SHA1withRSA", "SHA256withRSA"}) {
                Signature v = Signature.getInstance(alg);
                v.initVerify(rsa);
                v.update(data);
                if (v.verify(sign)) return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    // ---- eID QR code ----

    private static Object scan(Req r) {
        Store.User u = r.user();
        String q = r.get("biz_data").trim();
        if (q.length() != 72 && q.length() != 88) throw new Req.Fail("20000", "二维码格式不正确", "E0140006");
        String timestamp = q.substring(15, 29), hmac = q.substring(40, q.length() - 4);
        byte[] mac = base64(hmac);
        if (!q.substring(1, 3).matches("\\d\\d") || mac.length != (q.length() == 72 ? 20 : 32))
            throw new Req.Fail("20000", "二维码格式不正确", "E0140005");
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            f.setLenient(false);
            if (!timestamp.matches("\\d{14}")) throw new ParseException(timestamp, 0);
            long age = System.currentTimeMillis() - f.parse(timestamp).getTime();
            if (age > CHALLENGE_LIFE || age < -CHALLENGE_LIFE) throw new Req.Fail("20000", "二维码已过期，请刷新后重试", "E0140007");
        } catch (ParseException e) {
            throw new Req.Fail("20000", "二维码格式不正确", "E0140005");
        }
        verify(r, u, "qr:" + q.substring(3, 15), "E0140008");
        return "";
    }

    // ---- wallet eID ----

    /** eid_req_packet = Base64(version 1, channel 4 (eSE), the carrier id) → a sign command. */
    private static Object signRequest(Req r) {
        Store.User u = r.user();
        if (u.authed) throw new Req.Fail("20000", "您已完成实名认证，无需重复申请", obj());
        byte[] packet = base64(r.get("eid_req_packet"));
        if (packet.length < 3 || packet[0] != 1 || packet[1] != 4) throw new Req.Fail("20000", "请求包格式不正确", obj());
        Store.WalletReq w = new Store.WalletReq();
        w.relationId = Store.random(32);
        w.uid = u.id;
        w.carrier = hex(Arrays.copyOfRange(packet, 2, packet.length));
        w.created = System.currentTimeMillis();
        r.s.wallet.put(w.relationId, w);
        // version 1, channel 4, the 32-byte relation id, a 2-byte little-endian length, the data
        byte[] data = hexBytes(Store.random(64));
        w.data = hex(data).toUpperCase(Locale.US);
        ByteBuffer cmd = ByteBuffer.allocate(2 + 32 + 1 + 2 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        cmd.put((byte) 1).put((byte) 4).put(w.relationId.getBytes(StandardCharsets.US_ASCII)).put((byte) 2)
                .putShort((short) data.length).put(data);
        return obj("sign_cmd", Base64.getEncoder().encodeToString(cmd.array()));
    }

    /** eid_sign_packet = Base64(1, 4, relation id, 4, 4-byte big-endian length, signature). */
    private static Object signVerify(Req r) {
        Store.User u = r.user();
        byte[] p = base64(r.get("eid_sign_packet"));
        if (p.length < 2 + 32 + 5 || p[0] != 1 || p[1] != 4 || p[34] != 4) throw fail("签名包格式不正确");
        int len = ByteBuffer.wrap(p, 35, 4).getInt();
        if (len <= 0 || len != p.length - 39) throw fail("签名包格式不正确");
        Store.WalletReq w = r.s.wallet.get(new String(p, 2, 32, StandardCharsets.UTF_8));
        if (w == null || !w.uid.equals(u.id)) throw fail("签名请求不存在，请重新发起");
        if (w.verified) throw fail("该签名已提交验证");
        w.verified = true;
        if (System.currentTimeMillis() - w.created > SIGN_LIFE) {
            w.status = 2;
            w.message = "签名已超时，验证失败";
        } else if (!walletSigned(r.s.walletKeys.get(w.carrier), w.data, Arrays.copyOfRange(p, 39, p.length))) {
            w.status = 2;
            w.message = "eID签名验证失败";
        } else {
            try {
                verify(r, u, "carrier:" + w.carrier, "");
                w.status = 1;
                w.message = "实名认证成功";
            } catch (Req.Fail f) {
                w.status = 3;
                w.message = "该eID已绑定其他用户";
            }
        }
        r.message = "验证已发起";
        return "";
    }

    /** The wallet signs the data of the command (as the app hands it on, upper-case hex) with ECDSA. */
    private static boolean walletSigned(byte[] key, String data, byte[] sign) {
        try {
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key)));
            v.update(data.getBytes(StandardCharsets.UTF_8));
            return v.verify(sign);
        } catch (Exception e) {
            return false;
        }
    }

    private static Object status(Req r) {
        Store.User u = r.userOrNull();
        if (u == null) throw new Req.Fail("40000", "登录状态已过期，请重新登录", obj("status", 2));
        Store.WalletReq last = null;
        for (Store.WalletReq w : r.s.wallet.values()) if (w.uid.equals(u.id)) last = w;
        if (last == null) throw new Req.Fail("20000", "未发起验证", obj("status", 2));
        r.message = last.verified ? last.message : "验证中";
        return obj("status", last.verified ? last.status : 0);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static byte[] hexBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
