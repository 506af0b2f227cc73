// Stand-in for the Huawei Wallet eID SDK (com.huawei.wallet.eidsdk), which no registry serves:
// a plain stand-in for a device wallet, with only the members the project calls.
package com.huawei.wallet.eidsdk;

public class SigneIDApplyResult {
    private final String resultCode;
    private final String resultDesc;
    private final SigneIDInfo eIDInfo;

    SigneIDApplyResult(String resultCode, String resultDesc, SigneIDInfo eIDInfo) {
        this.resultCode = resultCode;
        this.resultDesc = resultDesc;
        this.eIDInfo = eIDInfo;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public SigneIDInfo geteIDInfo() {
        return eIDInfo;
    }
}
