// Stand-in for the Huawei Wallet eID SDK (com.huawei.wallet.eidsdk), which no registry serves:
// a plain stand-in for a device wallet that holds an eID. It reports the eID as available, answers
// a random id-carrier, and signs the given data with a key pair it generates.
package com.huawei.wallet.eidsdk;

import android.content.Context;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;

public class EIDAuthApi {
    private static final int EID_AND_DIGITAL_ID = 2;

    private final byte[] idCarrier = new byte[8];
    private KeyPair keyPair;

    public EIDAuthApi(Context context) {
        new SecureRandom().nextBytes(idCarrier);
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
                new SigneIDInfo(Base64.encodeToString(idCarrier, Base64.NO_WRAP)));
    }

    public synchronized SigneIDResult sign(SigneIDRequest request) {
        if (request.signData == null || request.signData.isEmpty()) {
            return new SigneIDResult("1", "signData is empty", null);
        }
        try {
            if (keyPair == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(256);
                keyPair = generator.generateKeyPair();
            }
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(keyPair.getPrivate());
            signer.update(request.signData.getBytes("UTF-8"));
            byte[] signature = signer.sign();
            StringBuilder hex = new StringBuilder();
            for (byte b : signature) {
                hex.append(String.format("%02X", b));
            }
            return new SigneIDResult("0", "", hex.toString());
        } catch (Exception e) {
            return new SigneIDResult("1", e.toString(), null);
        }
    }
}
