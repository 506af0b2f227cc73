/*
 * Login screen that takes a phone number and password or a third-party OAuth authorization, hands
 * the actual login to LoginPresenter, and serves as the LoginView that the presenter calls back
 * into. On creation it also starts a location request. The first fix is kept in
 * mLatitude/mLongitude and updates then stop; loginSucceed later uses these fields to decide
 * whether to upload the position. The "extra" intent value decides where the user goes after login
 * or on Back: when it equals "ok", MainActivity is opened before this screen finishes. A
 * registration result comes back through onActivityResult, which fills both fields and logs in at
 * once.
 */
package org.valtebex.warning.LoginAndRegister;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.ToastShow;
import org.valtebex.view.cascadingmenu.NotifyActivity;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.ILocationView;
import org.valtebex.warning.LawActivity;
import org.valtebex.warning.LocationPresenter;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,
		LoginView,ILocationView{

	private static final String TAG ="LoginActivity";
	public static final int REQ_LOGIN = 0x2017;
	private EditText mPhoneNumberEdtx;
	private EditText mPasswordEdtx;
	private Button mLoginBtn;
	private LoginPresenter mLoginPresenter;
	private LocationPresenter mLocationPresenter;
	private TencentLocationManager mLocationManager;
	private CCSERConfig ccserConfig;

	/*分享与登录
	 */
  private ImageView loagin_qq;
	private ImageView login_weibo;
	private ImageView login_weixin;
	private LinearLayout login_account;
	private LinearLayout login_password;

	private UMShareAPI mShareAPI = null;
	private TextView tv_privacy;
	/**
	 * Overwritten in onCreate with the starting intent's "extra" string, which is null when the
	 * caller set none; that is why every comparison checks for null before equals.
	 */
	private String extra = "";
	/**
	 * 纬度
	 */
	private double mLatitude;
	//经度
	private double mLongitude;


	@Override
	protected  void  onCreate(Bundle bundle){
		super.onCreate(bundle);
		getWindow().setFormat(PixelFormat.RGB_565);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_login);
		extra = getIntent().getStringExtra("extra");
		mShareAPI = UMShareAPI.get(LoginActivity.this);
		// The activity is passed both as the LoginView for callbacks and as the Context the
		// presenter later uses for toasts.
		mLoginPresenter = new LoginPresenter(this, this);
		mPhoneNumberEdtx = (EditText) findViewById(R.id.phone_edittext);
		mPasswordEdtx = (EditText) findViewById(R.id.password_edittext);
		mLoginBtn = (Button) findViewById(R.id.login_btn);

		login_account = (LinearLayout) findViewById(R.id.login_account);
		login_password = (LinearLayout) findViewById(R.id.login_password);

		loagin_qq = (ImageView) findViewById(R.id.login_qq);
		loagin_qq.setOnClickListener(this);

		login_weibo =(ImageView) findViewById(R.id.login_weibo);
		login_weibo.setOnClickListener(this);

		login_weixin =(ImageView) findViewById(R.id.login_weixin);
		login_weixin.setOnClickListener(this);

		tv_privacy= (TextView) findViewById(R.id.tv_privacy);
		// The policy title spans character indices 12 to 22: index 12 is the opening 《 and index
		// 21 the last title character before the closing 》 at 22.
		SpannableString privacy = new SpannableString("注册(登录)即代表您同意《CCSER隐私政策》");
		// The red colour covers indices 12 to 21, since the end index 22 is exclusive, so the
		// closing 》 keeps the default colour.
		privacy.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), 12, 22, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		privacy.setSpan(new PrivacyClickSpan(), 12, 22, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		// A ClickableSpan only receives taps when the TextView uses LinkMovementMethod, so this is
		// needed for PrivacyClickSpan to work.
		tv_privacy.setMovementMethod(LinkMovementMethod.getInstance());
		tv_privacy.setText(privacy);

		mLoginBtn.setOnClickListener(this);
		initview();
		findViewById(R.id.forget_pwd_tv).setOnClickListener(this);
		findViewById(R.id.register_tv).setOnClickListener(this);
		ccserConfig = CCSERConfig.getInstance(this);
		// On first run LawActivity is started on top of this screen, while this screen goes on
		// initialising underneath.
		if(ccserConfig.getFirstIn()){
			Intent intent=new Intent(this,LawActivity.class);
			startActivity(intent);
		}
		// Prefills the phone number that the presenter saves after a successful phone login.
		mPhoneNumberEdtx.setText(ccserConfig.getPhoneNumber());
		//定位服务
		mLocationManager = TencentLocationManager.getInstance(this);
		// Positions are requested in the GCJ-02 coordinate system, so the latitude and longitude
		// later uploaded by doLonLat are in that system.
		mLocationManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02);
		// Must come after mLocationManager is assigned, because startLocation uses it.
		startLocation();

	}

	/**
	 * 初始化各个控件
	 */
	public void initview(){
		// Mirrors each field's focus into the selected state of its surrounding layout, so only
		// the row being edited is marked as selected.
		mPhoneNumberEdtx.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					login_account.setSelected(true);
				}else{
					login_account.setSelected(false);
				}
			}
		});

		mPasswordEdtx.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					login_password.setSelected(true);
				}else{
					login_password.setSelected(false);
				}
			}
		});
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// The action bar home button simply closes this screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.login_btn:
				// doLogin validates the fields and posts asynchronously; the outcome returns
				// through loginSucceed, loginFaild or one of the show errors.
				mLoginPresenter.doLogin();
				break;
			case R.id.forget_pwd_tv:
				// Opens the forgotten-password screen through an implicit intent matched by its
				// action string.
				final Intent froget = new Intent("org.ccser.warning.froget_password");
				startActivity(froget);
				break;
			case R.id.register_tv:
				// 跳转到注册页
				Intent registIntent = new Intent(this, RegisterActivity.class);
				// The registration result is handled in onActivityResult under REQ_REGISTER.
				startActivityForResult(registIntent, RegisterActivity.REQ_REGISTER);
				break;
			case R.id.login_qq:
				// QQ授权登录
				mShareAPI.doOauthVerify(LoginActivity.this, SHARE_MEDIA.QQ, umAuthListener);
				break;

			case R.id.login_weibo:
				// 微博授权登录
				mShareAPI.doOauthVerify(LoginActivity.this, SHARE_MEDIA.SINA, umAuthListener);
				break;

			case R.id.login_weixin:
				// 微信授权登录
				mShareAPI.doOauthVerify(LoginActivity.this, SHARE_MEDIA.WEIXIN, umAuthListener);
				break;

			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is first passed to the share API, whatever its request code, so that OAuth
		// callbacks to umAuthListener can fire.
		mShareAPI.HandleQQError(LoginActivity.this, requestCode, umAuthListener);
		mShareAPI.onActivityResult(requestCode, resultCode, data);
		// The returned phone and password are written into the fields before doLogin, because
		// doLogin reads them back through getPhoneNumber and getPassword.
		if (requestCode == RegisterActivity.REQ_REGISTER && resultCode == RESULT_OK) {
			String phone = data.getExtras().getString("phone");
			String pwd = data.getExtras().getString("pwd");
			mPhoneNumberEdtx.setText(phone);
			mPasswordEdtx.setText(pwd);
			mLoginPresenter.doLogin();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String getPhoneNumber() {
		// Returns the raw text; the presenter trims the phone number but does not trim the
		// password.
		return mPhoneNumberEdtx.getText().toString();
	}

	@Override
	public String getPassword() {
		return mPasswordEdtx.getText().toString();
	}

	@Override
	public void showPhoneNoError(int messageId) {
			// Shows the message and moves focus to the phone field so the user can correct it.
			ToastShow.getInstance(LoginActivity.this).toastShow( getString(messageId));
		mPhoneNumberEdtx.requestFocus();
	}

	@Override
	public void showPasswordError(int messageId) {
		ToastShow.getInstance(LoginActivity.this).toastShow( getString(messageId));
		mPasswordEdtx.requestFocus();
	}

	@Override
	public void loginSucceed() {
		stopProgressDialog();
		// Both fields stay at 0 until getLocationSucceed runs, so the position is uploaded only
		// after a fix has arrived; if no fix came, both are 0.0 and the upload is skipped.
		if (mLatitude != 0 || mLongitude != 0) {
			mLoginPresenter.doLonLat();
		}
		// Uses the token and token id the presenter saved just before calling loginSucceed. Both
		// requests are asynchronous, and the activity finishes without waiting for them.
		mLoginPresenter.getUserInfo();
		// On the first login the user is sent to InviteFriendsActivity, with "ok" passed on, and
		// the flag is cleared so later logins take the else branch.
		if (ccserConfig.getIsFristLogin()){
			Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
			Intent in=new Intent(this,InviteFriendsActivity.class);
			if (extra!=null&&extra.equals("ok")){
				in.putExtra("extra","ok");
			}
			startActivity(in);
			ccserConfig.saveIsFristLogin(false);
			finish();
		}else {
			// On later logins, "ok" leads to MainActivity; otherwise the screen just finishes and
			// returns to whatever started it.
			if (extra!=null&&extra.equals("ok")){
				startActivity(new Intent(this, MainActivity.class));
				Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				finish();
			}
		}
	}

	@Override
	public void loginFaild(String message) {
		// Closes the dialog that the presenter opened through startprogress before sending the
		// request.
		stopProgressDialog();
		ToastShow.getInstance(LoginActivity.this).toastShow(message);
	}

	@Override
	public double getLatitude() {
		return mLatitude;
	}

	@Override
	public double getLongitude() {
		return mLongitude;
	}

	@Override
	public void startprogress() {
		startProgressDialog();
	}

	@Override
	public void stopprogress() {
		stopProgressDialog();
	}

	/**
	 * 开启定位
	 */
	public void startLocation() {
		// Asks for admin-area detail with an update interval of 3000 ms.
		TencentLocationRequest request = TencentLocationRequest.create();
		request.setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA);
		request.setInterval(3000);
		// The shared LocationPresenter acts as the manager's listener and forwards fixes to its
		// registered views, so this screen must be added before updates are requested.
		mLocationPresenter = LocationPresenter.Instance();
		mLocationPresenter.addLocationViews(LoginActivity.this);
		mLocationManager.requestLocationUpdates(request,mLocationPresenter);
	}

	/**
	 * 关闭定位
	 */
	public void stopLocation() {
		// Runs after the first fix and again in onDestroy, so it can be called twice for one
		// request.
		mLocationManager.removeUpdates(mLocationPresenter);
		Log.w("LoginActivity", "停止定位");
	}

	@Override
	public void getLocationSucceed(double latitude, double longitude) {
		// Only the first fix is kept: updates are stopped and this view is detached right away.
		this.mLatitude =latitude;
		this.mLongitude = longitude;
		stopLocation();
		mLocationPresenter.removeLocationView(LoginActivity.this);
	}

	/**
	 * A failure leaves both coordinates at 0, so loginSucceed skips the position upload.
	 */
	@Override
	public void getLocationFaild() {
	}

	@Override
	protected void onDestroy() {
		// Stops updates and detaches the view whether or not a fix already did so.
		stopLocation();
		mLocationPresenter.removeLocationView(LoginActivity.this);
		super.onDestroy();
	}
	/*
	协议
	 */
class PrivacyClickSpan extends ClickableSpan {
	/**
	 * Tapping the highlighted policy title opens NotifyActivity with an integer "code" extra of 1.
	 */
	@Override
	public void onClick(View widget) {
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this,NotifyActivity.class);
		intent.putExtra("code",1);
		startActivity(intent);
	}
}

	/**
	 * Set up when the activity object is constructed, before onCreate, so onClick and
	 * onActivityResult can always pass it.
	 */
	private UMAuthListener umAuthListener = new UMAuthListener() {
		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			MyLog.d("ceshi",platform.name());
			String three = "";
			String token = "";
			String source = "";
			// Sina identifies the user by "uid", while QQ and WeChat use "openid". Each platform
			// sends its own source value. Any other platform leaves all three strings empty.
			switch (platform.name()){
				case "QQ":
					three =data.get("openid");
					token = data.get("access_token");
					source = "3";
					break;
				case "SINA":
					three = data.get("uid");
					token = data.get("access_token");
					source = "4";
					break;
				case "WEIXIN":
					three = data.get("openid");
					token = data.get("access_token");
					source = "2";
					break;
			}
			// Only logs whether an access token was present; the token value itself is never
			// written out.
			for (String key : data.keySet()) {
				if (key.equals("access_token")) {
					// 只记录是否拿到token，不输出token内容
					MyLog.d("检查token=", data.get(key) == null ? "null" : "***");
					break;
				}
			}
			// Colons are removed from the token before it is sent.
			mLoginPresenter.doLogin(three,source,token.replace(":",""));
		}

		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			// The failure toast appends the throwable's message.
			Toast.makeText(getApplicationContext(), "授权失败" + t.getMessage(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			Toast.makeText(getApplicationContext(), "授权取消", Toast.LENGTH_SHORT).show();
		}
	};


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On Back with "ok" set, MainActivity is opened before this screen finishes; without it,
		// the screen only finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			if (extra!=null&&extra.equals("ok")){
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
			} else {
				finish();
			}
		}
		return false;
	}

}
