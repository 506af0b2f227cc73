/*
 * Scans a QR code with a camera view and submits the decoded text for real-name verification. The
 * camera starts in onStart and stops in onStop; when a code is decoded the screen beeps, vibrates,
 * stops the camera and posts the text together with the stored token fields. Code "10000"
 * broadcasts a CloseActivityEvent, stores the authenticated flag and opens the personal settings
 * screen. Other codes or network errors show a dialog whose retry restarts scanning, while a
 * camera open failure shows a dialog that finishes the activity.
 */
package org.valtebex.warning.Eid;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.event.CloseActivityEvent;
import org.valtebex.warning.Eid.core.QRCodeView;
import org.valtebex.warning.Eid.zxing.ZXingView;
import org.valtebex.warning.R;
import org.valtebex.warning.person.SettingPerinfoActivity;
import org.greenrobot.eventbus.EventBus;

public class ScanActivity extends BaseActivity implements QRCodeView.Delegate {
	protected static final String TAG = ScanActivity.class.getName();
	/**
	 * Applied to both the left and right channels of the beep player.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	/**
	 * Vibration length in milliseconds.
	 */
	private static final long VIBRATE_DURATION = 200L;
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

	private MediaPlayer mediaPlayer;
	
    private MyPromptDlg openCameraFailedDlg = null;
    private MyPromptDlg parseQRCodeFailedDlg = null;

	private QRCodeView mQRCodeView;

	private CCSERConfig ccserConfig;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_one_scan);

		initBeepSound();
		initControls();

		ccserConfig=CCSERConfig.getInstance(this);
	}

	void initControls() {
		mQRCodeView = (ZXingView) findViewById(R.id.zxingview);
		mQRCodeView.setResultHandler(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Scanning starts in onStart and stops in onStop, so the camera is released whenever the
		// screen is not visible and restarts on return.
		scanNow();
	}

	private void scanNow(){
		mQRCodeView.startCamera();
		mQRCodeView.startSpotAndShowRect();
	}

	private void stopScan(){
		mQRCodeView.stopCamera();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		stopScan();
	}

	private void showPromptDlgForOpenCameraFailed(int messageId){
		if (this.isFinishing()) {
			Log.w(TAG, "showPromptDlgForOpenCameraFailed - me has been finish!");
			return;
		}

		// Built once on the first failure and then reused; it is shown only if it is not already
		// visible.
		if(null == openCameraFailedDlg){
			MyPromptDlg.Builder builder = new MyPromptDlg.Builder(this);
			builder.setTitle(res.getString(R.string.prompt_dlg_title))
			    .setText(res.getString(messageId))
			    .setPositiveButton(res.getString(R.string.common_ok), new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						finish();
					}
				});

			openCameraFailedDlg = builder.create();
			openCameraFailedDlg.setCancelable(false);
			openCameraFailedDlg.setCanceledOnTouchOutside(false);
		}

		if(!openCameraFailedDlg.isShowing()){
			openCameraFailedDlg.show();
		}
	}

	private void showPromptDlgForParseQRCodeFailed(String obtain_text){
		if (this.isFinishing()) {
			Log.w(TAG, "showPromptDlgForParseQRCodeFailed - me has been finish!");
			return;
		}

		// Built once and reused; it is shown only if it is not already visible.
		if(null == parseQRCodeFailedDlg){
			MyPromptDlg.Builder builder = new MyPromptDlg.Builder(this);
			builder.setTitle(res.getString(R.string.prompt_dlg_title))
			    .setText(obtain_text)
			    .setNegativeButton(res.getString(R.string.common_ok), new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						finish();
					}
				})
			    .setPositiveButton(res.getString(R.string.common_retry), new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						// The camera was stopped when the code was decoded, so retry has to start
						// it and the spotting again.
						scanNow();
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

	@Override
	protected void onDestroy() {
		// Dismissing the dialogs before the window goes away keeps them from outliving the
		// activity.
		if(null != openCameraFailedDlg){
			openCameraFailedDlg.dismiss();
			openCameraFailedDlg = null;
		}

		if(null != parseQRCodeFailedDlg){
			parseQRCodeFailedDlg.dismiss();
			parseQRCodeFailedDlg = null;
		}

		super.onDestroy();
	}

	private void initBeepSound() {
		if (mediaPlayer == null) {
			// Makes the volume keys adjust the music stream that the beep plays on.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.scan_ok);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();

				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}
	
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds after each play so the next start plays the beep from the beginning.
			mediaPlayer.seekTo(0);
		}
	};

	private void playBeepSoundAndVibrate() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}

		Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}

	@Override
	public void onScanQRCodeSuccess(String result) {

		playBeepSoundAndVibrate();
		// Stopping the camera before the upload means no further results arrive while the request
		// is pending.
		stopScan();
		real_by_scan(result);
		// The progress dialog appears after the request is queued; both callbacks hide it.
		showProgressDlg("正在上传数据，请稍后...");
	}

	@Override
	public void onScanQRCodeOpenCameraError() {
		showPromptDlgForOpenCameraFailed(R.string.error_open_camera_failed);
	}

	public void real_by_scan(String biz_data){
		Map<String, String> parameter = new HashMap<>();
		parameter.put("token",ccserConfig.getToken());
		parameter.put("tokenid",ccserConfig.getTokenId());
		parameter.put("ccserm","YOUR_APP_KEY");
		parameter.put("biz_data",biz_data);
		OkHttpClientManager.postAsyn("https://app.example/Api/Eid/EID0202003", parameter,
				new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
					@Override
					public void onError(Request request, Exception e) {
						hideProgressDlg();
						showPromptDlgForParseQRCodeFailed(res.getString(R.string.network_error));
					}
					@Override
					public void onResponse(M_Bean<String> response) {
						hideProgressDlg();
						MyLog.d(TAG, response.getCode() + " " + response.getResultCode());
						String code = response.getCode();
						switch (code) {
							case "10000":
								// The close event is posted before the settings screen starts, so
								// subscribers can close themselves.
								EventBus.getDefault().post(new CloseActivityEvent());
								CCSERConfig.getInstance(ScanActivity.this).saveIsAuthed(true);
								Intent intent = new Intent(ScanActivity.this, SettingPerinfoActivity.class);
								startActivity(intent);
								ToastShow.getInstance(ScanActivity.this).toastShow("恭喜您实名认证成功！");
								break;
							default:
								showPromptDlgForParseQRCodeFailed(response.getMessage() + " 错误码:" + response.getResultCode());
								break;
						}
					}
				});
	}
}
