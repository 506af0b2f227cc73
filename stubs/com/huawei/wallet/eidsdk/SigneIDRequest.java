// Stand-in for the Huawei Wallet eID SDK (com.huawei.wallet.eidsdk), which no registry serves:
// a plain stand-in for a device wallet, with only the members the project calls.
package com.huawei.wallet.eidsdk;

public class SigneIDRequest {
    String serviceId;
    String signData;

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }
}
