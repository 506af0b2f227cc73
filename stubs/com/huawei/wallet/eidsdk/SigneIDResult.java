// Stand-in for the Huawei Wallet eID SDK (com.huawei.wallet.eidsdk), which no registry serves:
// a plain stand-in for a device wallet, with only the members the project calls.
package com.huawei.wallet.eidsdk;

public class SigneIDResult {
    private final String resultCode;
    private final String resultDesc;
    private final String signResultData;

    SigneIDResult(String resultCode, String resultDesc, String signResultData) {
        this.resultCode = resultCode;
        this.resultDesc = resultDesc;
        this.signResultData = signResultData;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    /** The signature as hex text. */
    public String getSignResultData() {
        return signResultData;
    }
}
