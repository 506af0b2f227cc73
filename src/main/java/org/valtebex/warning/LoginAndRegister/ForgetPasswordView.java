/*
 * Callbacks the forgotten-password presenter uses to read the three input fields and to report
 * check, code-request and reset results to the screen.
 */
package org.valtebex.warning.LoginAndRegister;

public interface ForgetPasswordView {
    void resetSucceed();
    void resetFaild(String error);
    void showNetWorkError();
    void showinfoempty();
    String getPhoneNumber();
    String getAuthCode();
    String getPassword();
    void showToast(int resId);
    void StopProsgress();
    void getPhoneNumberError();
    void getPhoneNumberSuccess();
    void getAuthCodeFaild(String error);
}
