package org.valtebex.warning.LoginAndRegister;

public interface LoginView {

	/** 获取手机号 */
	String getPhoneNumber();

	/** 获取密码 */
	String getPassword();

	/** 提示手机号错误 */
	void showPhoneNoError(int msgId);

	/** 提示密码错误 */
	void showPasswordError(int msgId);

	/** 登录成功 */
	void loginSucceed();

	/** 登录失败 */
	void loginFaild(String message);
	/** 用户的纬度 */
	double getLatitude();
	/** 用户的经度 */
	double getLongitude();
	/* 开启进度条 */
	void startprogress();
	/* 关闭进度条 */
	void stopprogress();
}
