package org.valtebex.warning.person;

/**
 * What ChangeUserPhonePresenter needs from its screen: reading the typed phone and code, and
 * showing results and errors.
 */
public interface ChangeUserPhoneView {
    /**
     * 绑定成功
     */
    void bindSucceed();

    /**
     * 获取输入的手机号
     * @return
     */
    String getPhoneNumber();

    /**
     * 显示错误
     * @param toString
     */
    void showError(String toString);

    /**
     * 获取验证码
     * @return
     */
    String getAuthCode();

    /**
     * 获取手机验证码
     */
    void getPhoneNumberSuccess();

    /**
     * 网络错误
     */
    void showNetWorkError();

    /**
     * toast
     * @param phone_type_error
     */
    void showToast(int phone_type_error);
}
