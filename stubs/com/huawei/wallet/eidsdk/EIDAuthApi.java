// Stand-in for the Huawei Wallet eID SDK (com.huawei.wallet.eidsdk), which no registry serves:
// a plain stand-in for the device's wallet that holds one eID: a random id-carrier and a key pair,
// made once per process. It reports the eID as available, answers the id-carrier, and signs the
// authData of the pass it is given. getIdCarrier/getPublicKey give what the eID's issuer knows.
package com.huawei.wallet.eidsdk;

import android.content.Context;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;

import org.json.JSONException;
import org.json.JSONObject;

public class EIDAuthApi {
    private static final int EID_AND_DIGITAL_ID = 2;

    private static final byte[] ID_CARRIER = new byte[8];
    private static KeyPair keyPair;

    static {
        new SecureRandom().nextBytes(ID_CARRIER);
    }

    public EIDAuthApi(Context context) {
    }

    /** The eID's id-carrier, as its issuer knows it. */
    public static byte[] getIdCarrier() {
        return ID_CARRIER.clone();
    }

    /** The eID's public key (X.509 DER), as its issuer knows it. */
    public static synchronized byte[] getPublicKey() {
        if (keyPair == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(256);
                keyPair = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return keyPair.getPublic().getEncoded();
    }

    public BaseResult getWalletVersion() {
        return new BaseResult(0, "stand-in 1.0");
    }

    public int eIDAvailable() {
        return EID_AND_DIGITAL_ID;
    }

    public int createeID() {
        return 0;
    }

    public SigneIDApplyResult signApply(SigneIDApplyRequest request) {
        return new SigneIDApplyResult("0", "",
                new SigneIDInfo(Base64.encodeToString(ID_CARRIER, Base64.NO_WRAP)));
    }

    public synchronized SigneIDResult sign(SigneIDRequest request) {
        if (request.signData == null || request.signData.isEmpty()) {
            return new SigneIDResult("1", "signData is empty", null);
        }
        try {
            String authData = new JSONObject(request.signData).getString("authData");
            getPublicKey();
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(keyPair.getPrivate());
            signer.update(authData.getBytes("UTF-8"));
            byte[] signature = signer.sign();
            StringBuilder hex = new StringBuilder();
            for (byte b : signature) {
                hex.append(String.format("%02X", b));
            }
            return new SigneIDResult("0", "", hex.toString());
        } catch (JSONException e) {
            return new SigneIDResult("1", "signData is not a pass: " + e.getMessage(), null);
        } catch (Exception e) {
            return new SigneIDResult("1", e.toString(), null);
        }
    }
}
