// Stand-in for the Huawei Wallet eID SDK (com.huawei.wallet.eidsdk), which no registry serves:
// a plain stand-in for a device wallet, with only the members the project calls.
package com.huawei.wallet.eidsdk;

public class BaseResult {
    private final int resultCode;
    private final String resultDesc;

    BaseResult(int resultCode, String resultDesc) {
        this.resultCode = resultCode;
        this.resultDesc = resultDesc;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }
}
