// Stand-in for the Huawei Wallet eID SDK (com.huawei.wallet.eidsdk), which no registry serves:
// a plain stand-in for a device wallet, with only the members the project calls.
package com.huawei.wallet.eidsdk;

public class SigneIDApplyRequest {
    String serviceId;

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }
}
