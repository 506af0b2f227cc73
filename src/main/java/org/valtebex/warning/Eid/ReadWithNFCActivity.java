/*
 * Runs an eID card authentication: on creation it asks for a PIN and requests a server time, then,
 * when the base class hands over an IsoDep tag, it reads the card on a background thread using
 * that PIN and time. The reader thread posts its result to a static handler bound to a looper,
 * which passes messages back to processMsg on that looper's thread. A result whose "error" entry
 * is non-empty opens a retry dialog. Otherwise the result map plus the stored token fields is
 * posted to the server, and code "10000" marks the user as authenticated and closes the screen.
 */
package org.valtebex.warning.Eid;

import android.content.DialogInterface;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import cn.telvotec.api.DeviceReader;
import cn.telvotec.reader.impl.NFCReader;
import cn.telvotec.tools.nfc.NFCManager;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.R;

public class ReadWithNFCActivity extends BaseNfcActivity{

	private static final int MSG_READ_BEGIN = 0;
	private static final int MSG_READ_END = 1;

	public final static String TAG = "ReadWithNFCActivityc";
	/**
	 * Static, so it is shared by every instance; it reaches the activity only through
	 * EventHandler.curAT, which onDestroy can clear.
	 */
	private static Handler handler = null;

	/**
	 * Holds the PIN accepted in the PIN dialog; the reader thread passes it to runTests, and
	 * onDestroy resets it to empty.
	 */
	private String oldPin = "";

	MyPINDlg pinDlg = null;
	Thread readCard = null;
	MyPromptDlg nfcDlg = null;
	private MyPromptDlg parseQRCodeFailedDlg = null;
	String apiName = null;
	/**
	 * Empty until the get_time response arrives; the reader thread passes whatever value it holds
	 * when it runs.
	 */
	String time = "";
	CCSERConfig ccserConfig;

		@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_with_nfc);
		TextView read_detail =  (TextView)findViewById(R.id.toolbar_title);
		read_detail.setText("eID贴卡认证");

		apiName="sign";
		// Set before the PIN dialog opens; it is cleared only once a PIN of at least four
		// characters is accepted, or when a read result is handled.
		isNfcBusy = true;
		ccserConfig=CCSERConfig.getInstance(this);
		get_time();
		showVerifyPinDlg();

		initializeHandler();
	}

	@Override
	protected void onResume(){
		super.onResume();

		// Checked on every resume, so returning from the system settings without enabling NFC
		// shows the prompt again.
		if (!NFCManager.getInstance(this).isEnabled()) {
			showPromptDlgForNFCClosed(res.getString(R.string.nfc_closed));
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");

		if(handler != null){
			// Drops any queued begin/end messages for this screen before it goes away.
			handler.removeCallbacksAndMessages(null);
			// Only detaches when the shared handler still points at this instance, so a newer
			// instance that re-created the handler keeps receiving messages; late messages then
			// fall through to Handler.handleMessage.
			if(handler instanceof EventHandler && ((EventHandler) handler).curAT == this){
				((EventHandler) handler).curAT = null;
			}
		}

		oldPin = "";

		if(nfcDlg != null){
			nfcDlg.dismiss();
			nfcDlg = null;
		}
		super.onDestroy();
	}

	@Override
	protected void execute(IsoDep iso){
		NFCReader reader = new NFCReader(iso);
		// Stores the wrapped reader in the inherited reader field before the thread starts, so the
		// read has a device to talk to.
		this.reader = new DeviceReader(reader);
		startReadCardThread();
	}

	private class ReadCardThread extends Thread{
		@Override
		public void run() {
			super.run();

			// Blocks on this worker thread; the result is handed to the handler so the dialog work
			// in processMsg runs on the handler's looper thread.
			BaseApiTest.ResultData resultMap = runTests(apiName, oldPin,time);
			Message msg = handler.obtainMessage(MSG_READ_END, resultMap);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Declared static so it keeps no hidden reference to the activity, only the explicit curAT
	 * field.
	 */
	private static class EventHandler extends Handler{
		private ReadWithNFCActivity curAT = null;

		public EventHandler(ReadWithNFCActivity curAT, Looper looper){
			super(looper);
			this.curAT = curAT; 
		}

		@Override
		public void handleMessage(Message msg) {
			if(curAT != null){
				curAT.processMsg(msg);
			}else{
				super.handleMessage(msg);
			}
		}
	}

	private void initializeHandler(){
		// myLooper returns null on a thread without a looper; onCreate runs on the main thread, so
		// the first branch is the usual one and the main looper is the fallback.
		Looper curLooper = Looper.myLooper();
		if(curLooper != null){
			handler = new EventHandler(this, curLooper);
		}else {
			curLooper = Looper.getMainLooper();
			if(curLooper != null){
				handler = new EventHandler(this, curLooper);
			}else {
				handler = null;
			}
		}
	}

	private void processMsg(Message msg){
		switch (msg.what) {
		case MSG_READ_BEGIN:
			showProgressDlg("正在读取NFC信息..");
			break;
		case MSG_READ_END:
			hideProgressDlg();
			// msg.obj is the ResultData built by ReadCardThread for MSG_READ_END.
			BaseApiTest.ResultData resultData = (BaseApiTest.ResultData)msg.obj;
			showResultPanel(apiName, resultData.map);
			break;
		default:
			break;
		}
	}

	private void showResultPanel(String apiName, Map<String,String> map){
		MyLog.w(TAG, "读卡结束");
		isNfcBusy = false;

		for (String s : map.keySet()) {
			MyLog.w(TAG, "key= " + s + " and value= " + map.get(s));
		}
		// An empty "error" value means the read succeeded; any other value is shown in the retry
		// dialog, with user-layer errors replaced by a prompt to tap the card again.
		if(!map.get("error").equals("")){
			if(map.get("error").contains("用户层错误")){
				map.put("error","读取eID卡信息失败，请重新贴卡");
  		}
			showPromptDlgForParseQRCodeFailed(map.get("error"));
			return;
		}else{
			//信息读取成功，进行实名认证
			real_by_nfc(map);
			// The progress dialog appears after the asynchronous upload is queued; both upload
			// callbacks hide it.
			showProgressDlg("正在上传数据，请稍后...");
		}
	}

	void startReadCardThread(){
		// Any earlier reader thread is interrupted and dropped, so the field tracks only the
		// newest read.
		if(readCard != null){
			readCard.interrupt();
			readCard = null;
		}

		// Queued before the thread starts, so on the same handler the begin message is handled
		// before the end message and the progress dialog opens first.
		handler.sendEmptyMessage(MSG_READ_BEGIN);

		readCard = new ReadCardThread();
		readCard.start();
	}


	private void showPromptDlgForNFCClosed(String message){
		if (isFinishing()) {
			return;
		}

		// Built once and reused, so repeated onResume calls show the same dialog.
		if (null == nfcDlg) {
			MyPromptDlg.Builder builder = new MyPromptDlg.Builder(this);
			builder.setTitle(R.string.prompt_dlg_title)
					.setText(message)
					.setPositiveButton(res.getString(R.string.common_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();

							openNFCSettings();
						}
					})
					.setNegativeButton(res.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							finish();
						}
					});

			nfcDlg = builder.create();
			nfcDlg.setCancelable(false);
			nfcDlg.setCanceledOnTouchOutside(false);
		}

		nfcDlg.show();
	}

	private void showVerifyPinDlg(){
		if(isFinishing()){
			return;
		}

		// Built once and reused, which lets the retry path after a wrong PIN show it again.
		if(pinDlg == null){
			MyPINDlg.Builder pbuilder = new MyPINDlg.Builder(this);

			pbuilder.setPositiveButton(R.string.common_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							MyPINDlg pinDlg = (MyPINDlg) dialog;
							oldPin = pinDlg.getPIN();
							// A null PIN or one shorter than four characters only shows a toast;
							// the dialog is dismissed only for a valid PIN.
							if ((null == oldPin)
									|| (oldPin.length() < 4)) {
								showToast(R.string.invalid_pin);

							} else {
								isNfcBusy = false;
								pinDlg.dismiss();
							}
						}
					});

			pbuilder.setNegativeButton(R.string.common_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

			pinDlg = pbuilder.create();
			pinDlg.setTitle(res.getString(R.string.titleVerifyPin));

			pinDlg.setCanceledOnTouchOutside(false);
			// Cancelling the PIN dialog, for example with back, ends the activity because no read
			// can happen without a PIN.
			pinDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			});
		}

		pinDlg.show();
	}

	private void showPromptDlgForParseQRCodeFailed(final String obtain_text){
		if(isFinishing()){
			return;
		}

		// Rebuilt whenever it is not showing, so each new failure gets its own message text; a
		// dialog already on screen keeps its text.
		if(parseQRCodeFailedDlg == null || !parseQRCodeFailedDlg.isShowing()){
			MyPromptDlg.Builder builder = new MyPromptDlg.Builder(this);
			builder.setTitle(res.getString(R.string.prompt_dlg_title))
					.setText(obtain_text)
					.setNegativeButton(res.getString(R.string.common_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							finish();
						}
					})
					.setPositiveButton(res.getString(R.string.common_retry), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Only a wrong-PIN failure reopens the PIN dialog and sets the busy
							// flag again; any other failure just closes this dialog so the card
							// can be tapped again.
							if(obtain_text.contains("密码错误")){

								isNfcBusy = true;
								showVerifyPinDlg();
							}
							arg0.dismiss();
						}
					});

			parseQRCodeFailedDlg = builder.create();
			parseQRCodeFailedDlg.setCancelable(false);
			parseQRCodeFailedDlg.setCanceledOnTouchOutside(false);
		}

		if(!parseQRCodeFailedDlg.isShowing()){
			parseQRCodeFailedDlg.show();
		}
	}

	/**
	 * Changes the caller's map directly: it adds the token fields and removes the "error" entry so
	 * that entry is not uploaded.
	 */
	public void real_by_nfc(Map<String,String> parameter){

		parameter.put("token",ccserConfig.getToken());
		parameter.put("tokenid",ccserConfig.getTokenId());
		parameter.put("ccserm","YOUR_APP_KEY");
		parameter.remove("error");
		OkHttpClientManager.postAsyn("https://app.example/Api/Eid/EID0201002", parameter,
				new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
					@Override
					public void onError(Request request, Exception e) {
						hideProgressDlg();
						MyLog.d(TAG,"error"+e.toString());
						showPromptDlgForParseQRCodeFailed("上传数据失败，请重新贴卡");
					}
					@Override
					public void onResponse(M_Bean<String> response) {
						hideProgressDlg();
						MyLog.d(TAG, response.getCode() + response.getResultCode());
						String code = response.getCode();
						// Code "10000" saves the authenticated flag and closes the screen; any
						// other code shows the server message and result code in the retry dialog.
						switch (code) {
							case "10000":
								CCSERConfig.getInstance(ReadWithNFCActivity.this).saveIsAuthed(true);
								finish();
								ToastShow.getInstance(ReadWithNFCActivity.this).toastShow("恭喜您实名认证成功！");
								break;
							default:
								showPromptDlgForParseQRCodeFailed(response.getMessage() + " 错误码:" + response.getResultCode());
								break;
						}
					}
				});
	}

	/**
	 * On code "10000" the result code is stored as time for later reads; a network error is
	 * ignored and time stays empty, and other codes show the server message as a toast.
	 */
	public void get_time(){
		HashMap<String,String> parameter =new HashMap<>();
		parameter.put("ccserm","YOUR_APP_KEY");
		OkHttpClientManager.postAsyn("https://app.example/Api/Userinfo/gettime", parameter,
				new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
					@Override
					public void onError(Request request, Exception e) {
					}
					@Override
					public void onResponse(M_Bean<String> response) {
						String code = response.getCode();
						switch (code) {
							case "10000":
								time = response.getResultCode();
								break;
							default:
								ToastShow.getInstance(ReadWithNFCActivity.this).toastShow(response.getMessage());
								break;
						}
					}
				});
	}
}
