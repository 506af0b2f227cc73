/*
 * Logs in against the remote API, either with a phone number and an MD5-hashed password or with a
 * third-party identity and access token, and reports the outcome through LoginView. Both login
 * paths post asynchronously. When the response code is "10000", they parse the response with Gson
 * and store the token, the token id and the logged-in flag in CCSERConfig before calling
 * loginSucceed; any other code passes the server's message to loginFaild. doLonLat and getUserInfo
 * read the stored token and token id, and the view calls them from loginSucceed once a login has
 * saved these values.
 */
package org.valtebex.warning.LoginAndRegister;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.User_Info;
import org.valtebex.Bean.login;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * M:Bean
 * V:LoginView
 * P:LoginPresenter 业务逻辑
 *
 */
public class LoginPresenter {
	private static final String TAG = "LoginPresenter";
	private LoginView mView;
	private Context mcontext;
	private  CCSERConfig ccserConfig;
	public LoginPresenter(LoginView view,Context context) {
		this.mView = view;
		// Configuration comes from the application context; the passed context is kept only for
		// toasts in getUserInfo.
		ccserConfig = CCSERConfig.getInstance(CcserApplication.context);
		this.mcontext=context;
	}

	/**
	 * 实现第三方登录（微信，qq,微博）
	 */
	public void doLogin(String three, String source,String access_token) {
		// Progress is shown first. onError closes it directly, while the response paths rely on
		// the view's loginSucceed or loginFaild to close it.
		mView.startprogress();
		Map<String, String> params = new HashMap<>();
		params.put("ccserm", "YOUR_CCSERM_KEY");
		params.put("access_token", access_token);
		params.put("source", source);
		params.put("three", three);
		params.put("v", "1");
		// "hx" carries the device token held in the configuration.
		params.put("hx", ccserConfig.getDiviceToken());
		MyLog.d("three="+three, ",source="+source);
		OkHttpClientManager.postAsyn("https://app.service.example/Api/Versionport/userLogin", params,
				new OkHttpClientManager.ResultCallback<String>() {
					// 失败
					@Override
					public void onError(Request request, Exception e) {
						// Only timeouts and refused connections show the network toast; other
						// exceptions just close the progress dialog and are logged.
						if(e instanceof SocketTimeoutException || e instanceof ConnectException) {
							ToastShow.getInstance(CcserApplication.context).toastShow("网络异常,请稍后重试");
						}
						mView.stopprogress();
						MyLog.e("okhttp", e.toString());
						e.printStackTrace();
					}

					// 成功
					@Override
					public void onResponse(String response) {
						MyLog.w("检查登录接口", "收到响应");
						try {
							// 解析JSON用户登陆信息返回
							JSONObject jobject = new JSONObject(response);
							// A missing "code" field throws JSONException, which ends in the
							// generic retry message.
							String code = jobject.getString("code");
							switch (code) {
								case "10000":
									// The anonymous TypeToken subclass keeps the generic type
									// M_Bean<login>, so Gson can build the inner login object.
									M_Bean<login> user = new Gson().fromJson(response, new TypeToken<M_Bean<login>>() {}.getType());
									ccserConfig.saveToken(user.getResultCode().getToken());
									ccserConfig.saveTokenId(user.getResultCode().getTokenid());
									ccserConfig.saveIsLogin(true);
									mView.loginSucceed();
									break;
								default:// 错误
									mView.loginFaild(jobject.getString("message"));
									break;
							}
						} catch (JSONException e) {
							mView.loginFaild("登录失败,请重试");
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 处理登录逻辑
	 */
	public void doLogin() {
		// The password is hashed from the untrimmed text, while the emptiness check below uses the
		// raw password.
		final String phoneNo = mView.getPhoneNumber().trim();
		String pwd = GeneralUtil.ToMD5(mView.getPassword());

		if (GeneralUtil.isEmpty(phoneNo)) {
			mView.showPhoneNoError(R.string.error_field_phoneempty);
			return;
		}

		// Checks run in order: empty phone, then length, then empty password; the first failure
		// returns. For example, "13800000000" passes this check, while " 1380000000 " trims to 10
		// characters and is rejected.
		if (phoneNo.length() != 11) {
			mView.showPhoneNoError(R.string.error_phone_number_require_11);
			return;
		}

		if (GeneralUtil.isEmpty(mView.getPassword())) {
			mView.showPasswordError(R.string.error_field_passwordempty);
			return;
		}
		mView.startprogress();

		Map<String, String> params = new HashMap<>();
		params.put("ccserm", "YOUR_CCSERM_KEY");
		params.put("mobile", phoneNo);
		params.put("pwd", pwd);
		params.put("v", "1");
		params.put("hx", ccserConfig.getDiviceToken());
		OkHttpClientManager.postAsyn("https://app.service.example/Api/Versionport/userLogin", params,
				new OkHttpClientManager.ResultCallback<String>() {
			// 失败
			@Override
			public void onError(Request request, Exception e) {
				if(e instanceof SocketTimeoutException || e instanceof ConnectException) {
					ToastShow.getInstance(CcserApplication.context).toastShow("网络异常,请稍后重试");
				}
				mView.stopprogress();
				MyLog.e("okhttp", e.toString());
				e.printStackTrace();
			}

			// 成功
			@Override
			public void onResponse(String response) {
				MyLog.w("检查登录接口", "收到响应");
				try {
					// 解析JSON用户登陆信息返回
					JSONObject jobject = new JSONObject(response);
					String code = jobject.getString("code");
					switch (code) {
						case "10000":
							MyLog.d("LoginPrester","检查是否登录成功");
							M_Bean<login> user = new Gson().fromJson(response, new TypeToken<M_Bean<login>>() {}.getType());
							ccserConfig.saveToken(user.getResultCode().getToken());
							ccserConfig.saveTokenId(user.getResultCode().getTokenid());
							// Only the phone login saves the number, and LoginActivity prefills it
							// on the next launch.
							ccserConfig.savePhoneNumber(phoneNo);
							ccserConfig.saveIsLogin(true);
							mView.loginSucceed();
							break;
						default:// 错误
							mView.loginFaild(jobject.getString("message"));
							break;
					}
				} catch (JSONException e) {
					mView.loginFaild("登录失败,请重试");
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 *上传经纬度
	 *
	 */
	public void doLonLat() {
		// The values are cast to float before being turned into strings, so only about 7
		// significant digits are sent.
		String strLa = "" + (float) mView.getLatitude();
		String strLon = "" + (float) mView.getLongitude();
		Map<String, String> params = new HashMap<>();
		params.put("token", ccserConfig.getToken());
		params.put("tokenid", ccserConfig.getTokenId());
		params.put("ccserm", "YOUR_CCSERM_KEY");
		params.put("lat", strLa);
		params.put("lon", strLon);
		// Both callbacks are empty, so the outcome of the upload never reaches the view.
		OkHttpClientManager.postAsyn("https://app.service.example/Api/Userinfo/userLonLat", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
			@Override
			public void onError(Request request, Exception e) {}

			@Override
			public void onResponse(M_Bean<String> response) {}
		});
	}


	/**
	 * 获取用户信息
	 */
	public void getUserInfo() {
		Map<String, String> params = new HashMap<>();
		String token = ccserConfig.getToken();
		params.put("ccserm", "YOUR_CCSERM_KEY");
		// 只记录token是否存在，不输出内容
		MyLog.d("LoginPresenter", "TOKEN:" + (token == null ? "null" : "***"));
		MyLog.d("LoginPresenter","TOKENID:"+(ccserConfig.getTokenId() == null ? "null" : "***"));
		params.put("token", ccserConfig.getToken());
		params.put("tokenid", ccserConfig.getTokenId());
		OkHttpClientManager.postAsyn("https://app.service.example/Api/Userinfo/userMessage", params, new OkHttpClientManager.ResultCallback<String>()
		{

			@Override
			public void onResponse(String response)
			{
				try
				{
					JSONObject jobject = new JSONObject(response);
					String code = null;
					// A code of "10000" stores the parsed user info; any other code shows the
					// server message as a toast.
					code = jobject.getString("code");
					switch (code)
					{
					case "10000":
						M_Bean<User_Info> result = new Gson().fromJson(response, new TypeToken<M_Bean<User_Info>>()
						{
						}.getType());
						ccserConfig.saveUserInfo(result.getResultCode());
						break;

					// 错误
					default:
						ToastShow.getInstance(mcontext).toastShow(jobject.getString("message"));
						break;
					}

				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			// A network failure here produces no feedback, and the stored user info stays as it
			// was.
			@Override
			public void onError(Request request, Exception e)
			{
			}
		});
	}
}
