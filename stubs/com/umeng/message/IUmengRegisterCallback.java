// Stand-in for the Umeng push SDK (com.umeng.message): hears this device's registration id.
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onRegistered(String registrationId);
}
