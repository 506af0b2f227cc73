// Stand-in for the Huawei Wallet eID SDK (com.huawei.wallet.eidsdk), which no registry serves:
// a plain stand-in for a device wallet, with only the members the project calls.
package com.huawei.wallet.eidsdk;

public class SigneIDInfo {
    private final String idcarrier;

    SigneIDInfo(String idcarrier) {
        this.idcarrier = idcarrier;
    }

    public String getAppletVersion() {
        return "1.0";
    }

    public String getCarrierType() {
        return "eSE";
    }

    public String getCosVersion() {
        return "1.0";
    }

    public String getDeveloper() {
        return "stand-in";
    }

    public String getFwVersion() {
        return "1.0";
    }

    /** The carrier's id as Base64 text. */
    public String getIdcarrier() {
        return idcarrier;
    }

    public String getIssuerOrg() {
        return "stand-in";
    }
}
