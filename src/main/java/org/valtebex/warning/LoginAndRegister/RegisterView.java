/*
 * Contract between RegisterPresenter and its screen: three getters supply the user's input, and
 * the other methods report the results of requests and validation.
 */
package org.valtebex.warning.LoginAndRegister;

public interface RegisterView {
    String getPhoneNumber();

    String getAuthCode();

    String getPassword();

    void showNetWorkError();

    void showToast(int data);

    void getPhoneNumberSuccess();

    void getAuthCodeFaild(String mess);

    void registerSucceed();

    void registerFaild(String mess);
}
