/*
 * Shows and edits the signed-in user's profile: avatar, nickname, sex, real-name badge, points and
 * push setting, with every value read from the shared CCSERConfig store in onResume. Changing the
 * avatar is a chain of steps. A storage-read permission grant opens a picker menu. That menu
 * either asks for camera permission and captures into iconUri, or opens the gallery. The chosen
 * image is cropped by the system crop activity, its bitmap is written to a file, uploadpic sends
 * it to a cloud bucket, and upload(String) posts the returned URL to the profile endpoint. Sex and
 * push changes are posted to the server and written back to CCSERConfig only when the response
 * code is "10000".
 */
package org.valtebex.warning.person;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;
import com.tencent.upload.task.impl.PhotoUploadTask;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.User_Info;
import org.valtebex.Utils.BitmapUtil;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.EasyPermission;
import org.valtebex.Utils.FileUtil;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.view.RealNameWindow;
import org.valtebex.view.SelectPicPopupWindow;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;
import org.valtebex.warning.Team.TeamActivity;
import org.valtebex.warning.news.PersonActivity;
import org.valtebex.warning.sign.BizService;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingPerinfoActivity extends BaseActivity implements View.OnClickListener, EasyPermission.PermissionCallback{
	/**
	 * Request codes handed to EasyPermission; onPermissionGranted and onPermissionDenied switch on
	 * the same values to decide what to do next.
	 */
	private static final int PERMISSIONS_REQUEST_CAMERA = 10;
	private static final int WRITE_PERMISSION = 12;
	private static final int READ_PERMISSION = 11;
	private TextView my_count;
	private CCSERConfig ccserConfig;
	private ImageView show_pic_tv;
	private TextView show_name_tv;
	private TextView show_sex_tv;
	private Button user_isauthed;
	/**
	 * Static, so one value is shared by every instance of this activity and outlives recreation
	 * within the process; onResume and doChange both set it.
	 */
	private static int sexflag;
	private String userid;
	private CheckBox accept_status;
	private TextView myteam,myzhuye;

	private RelativeLayout change_user_head,change_user_nickname,change_user_account,change_user_sex,change_user_isauthed;

	private String TAG = "SettingPerinfoActivity";
	/* 用来标识请求照相功能的activity */
	private static final int REQUEST_CODE_TAKE_PHOTO = 0;
	/* 用来标识请求相册功能的activity */
	private static final int REQUEST_CODE_CHOOSE_IMAGE = 1;
	/* 用来标识请求裁剪功能的activity */
	private static final int REQUEST_CODE_CROP_IMAGE = 2;
	/**
	 * File name for the camera's full-size output; CROP_PICTURE_NAME is the compressed crop
	 * written under FileUtil.getDataPath() before upload.
	 */
	private String IMAGE_FILE_NAME = "ccser_head.jpg";
	private String CROP_PICTURE_NAME ="ccser_crop.jpg";
	/**
	 * Holds the FileProvider or file Uri the camera writes to, or the Uri picked from the gallery;
	 * the TAKE_PHOTO result reads it back, so it must survive recreation.
	 */
	private Uri iconUri;

	private RealNameWindow realNameWindow;
	/**
	 * Static holder for the sex picked in the dialog; the positive-button listener reads it after
	 * the single-choice listener may have overwritten it.
	 */
	private static String sexchoice;
	private SelectPicPopupWindow menuWindow;

	/**
	 * Bound to the main looper so upload-task callbacks, which may not arrive on the UI thread,
	 * can touch views and dialogs.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_perinfo);
		// The camera writes to iconUri, so it outlives a recreation while the camera is open.
		if (savedInstanceState != null) {
			iconUri = savedInstanceState.getParcelable("iconUri");
		}
		ccserConfig = CCSERConfig.getInstance(this);
		getSupportActionBar();
		// Read once at creation; the "myzhuye" click passes this cached id to PersonActivity.
		userid = ccserConfig.getUserId();

		show_pic_tv = (ImageView) findViewById(R.id.user_head);
		show_name_tv = (TextView)findViewById(R.id.user_name);
		my_count = (TextView)findViewById(R.id.my_count);
		show_sex_tv = (TextView)findViewById(R.id.user_sex);
		user_isauthed = (Button)findViewById(R.id.user_isauthed);
		myteam = (TextView)findViewById(R.id.myteam);
		myteam.setOnClickListener(this);
		myzhuye = (TextView)findViewById(R.id.myzhuye);
		myzhuye.setOnClickListener(this);

		change_user_head = (RelativeLayout)findViewById(R.id.change_pic_tv);
		change_user_nickname = (RelativeLayout)findViewById(R.id.change_user_nickname);
		change_user_account = (RelativeLayout)findViewById(R.id.change_user_acount);
		change_user_sex = (RelativeLayout)findViewById(R.id.change_user_sex);
		change_user_isauthed = (RelativeLayout)findViewById(R.id.change_user_isauthed);
		change_user_head.setOnClickListener(this);
		change_user_nickname.setOnClickListener(this);
		change_user_account.setOnClickListener(this);
		change_user_sex.setOnClickListener(this);
		change_user_isauthed.setOnClickListener(this);

		accept_status = (CheckBox)findViewById(R.id.accept_status);
		// setChecked in onResume also fires this listener whenever it changes the box state, so
		// restoring a stored "1" posts the same value to the server again.
		accept_status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					doAccept("1");
				}else{
					doAccept("0");
				}
			}
		});


	}



	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so changes made in ChangeUserNameActivity,
		// AccAndPassActitity or the real-name window show up without extra calls.
		if(!GeneralUtil.isEmpty(ccserConfig.getHeadUrl())){
			Glide.with(this)
					.load(ccserConfig.getHeadUrl())
					.placeholder(R.mipmap.pic_touxiang)
					.into(show_pic_tv);
		}else{
			// With no stored avatar URL, the default picture is chosen by the stored sex string:
			// "男" gets pic_touxiang and anything else gets pic_touxiang_nv.
			if(ccserConfig.getUserSex().equals("男")){
				Glide.with(this)
						.load(R.mipmap.pic_touxiang)
						.into(show_pic_tv);
			}else{
				Glide.with(this)
						.load(R.mipmap.pic_touxiang_nv)
						.into(show_pic_tv);
			}
		}

		show_name_tv.setText(ccserConfig.getUserNickName());
		show_sex_tv.setText(ccserConfig.getUserSex());
		// An empty points value shows fixed placeholder text instead of a blank label.
		if(GeneralUtil.isEmpty(ccserConfig.getUserCount())){
			my_count.setText("暂无积分");
		}else{
			my_count.setText(ccserConfig.getUserCount());
		}
		if(ccserConfig.getUserSex().equals("1")){
			sexflag = 0;
		}else{
			sexflag = 1;
		}
		if(ccserConfig.getIsAuthed()==true){
			user_isauthed.setSelected(true);
		}else {
			user_isauthed.setSelected(false);
		}
		if(ccserConfig.getPushStatus().equals("1")){
			accept_status.setChecked(true);
		}else{
			accept_status.setChecked(false);
		}
	}

	/**
	 * Repeats only the real-name check from onResume, leaving the other views unchanged.
	 */
	public void refreshAuthed(){
		if(ccserConfig.getIsAuthed()==true){
			user_isauthed.setSelected(true);
		}else {
			user_isauthed.setSelected(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.change_pic_tv:		//弹窗选择头像
				checkRead();
				break;
			case R.id.change_user_nickname:
				startActivity(new Intent(this,ChangeUserNameActivity.class));
				break;
			case R.id.change_user_acount:
				startActivity(new Intent(this,AccAndPassActitity.class));
				break;
			case R.id.change_user_sex:		//弹窗改变性别
				// Reset to "男" each time the dialog opens so it matches index 0, which
				// setSingleChoiceItems preselects; confirming without touching the list then means
				// "男".
				sexchoice="男";
				final String[] arrsy={"男","女"};
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingPerinfoActivity.this);
				builder.setTitle("请选择性别");
				builder.setSingleChoiceItems(arrsy, 0, new DialogInterface.OnClickListener() {  //0表示第一个被选中，如果是1为第2个被中
					public void onClick(DialogInterface dialog,int id)        //id表示被选中的项的位置0为第一个
					{
						MyLog.d(TAG,"选择性别编号"+id);
						sexchoice = arrsy[id];
					}
				});
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A request is sent only when the pick differs from the stored sex; "男"
						// maps to 1 and "女" to 2, the same mapping doChange uses when it writes
						// back.
						if(!sexchoice.equals(ccserConfig.getUserSex())){
							if(sexchoice.equals("男")){
								doChange(1);
							}else{
								doChange(2);
							}
						}
						// The label shows the pick before the server replies; the stored sex
						// changes only inside doChange on success, and onResume re-reads the
						// store.
						show_sex_tv.setText(sexchoice);
						dialog.dismiss();

					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();
				break;
			case R.id.change_user_isauthed:
				// The real-name window is offered only while the stored flag is false; otherwise a
				// toast says the check is already done.
				if(ccserConfig.getIsAuthed()==false){
					realNameWindow = new RealNameWindow(this);
					realNameWindow.showAtLocation((View) findViewById(R.id.perinfo_activity), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
				}else{
					ToastShow.getInstance(this).toastShow("您已经实名认证成功，无需再次认证");
				}
				break;
			case R.id.myteam:
				startActivity(new Intent(this,TeamActivity.class));
				break;
			case R.id.myzhuye:
				Intent intent = new Intent(this,PersonActivity.class);
				intent.putExtra("id",userid);
				startActivity(intent);
				break;
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate so the camera result still finds its output Uri after
		// the activity is recreated.
		outState.putParcelable("iconUri", iconUri);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 0 is Activity.RESULT_CANCELED, so a cancelled gallery pick, camera shot or crop returns
		// here without doing any work.
		if(resultCode == 0){
			return ;
		}
		switch(requestCode){
			// 如果是直接从相册获取
			case REQUEST_CODE_CHOOSE_IMAGE:
				if(GeneralUtil.isSdcardExisting()){
					// The gallery returns a content Uri in the intent data, which replaces any
					// earlier camera Uri before cropping.
					iconUri = data.getData();
					Log.e("headpic", "album uri:" + iconUri.toString());
					startCropImage(iconUri);
				}else{
					Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG).show();
				}
				break;
			// 如果是调用相机拍照时
			case REQUEST_CODE_TAKE_PHOTO:
				// 裁剪拍得的照片
				Log.e("headpic", "take photo uri:" + iconUri.toString());
				// The camera was given EXTRA_OUTPUT, so the photo sits at iconUri and the result
				// intent carries no image.
				startCropImage(iconUri);
				break;
			// 裁剪图片的结果
			case REQUEST_CODE_CROP_IMAGE:
				Log.e("headpic", "crop image result");
				// The crop was asked for return-data, so the cropped bitmap comes back as the
				// "data" extra rather than as a file.
				if(data != null){
					Bundle bunlde = data.getExtras();
					if(bunlde != null){
						// 获取到裁剪后的图像
						Bitmap bmp = (Bitmap) bunlde.getParcelable("data");
						File cropImgFile = new File(FileUtil.getDataPath(), CROP_PICTURE_NAME);
//						初始化一个空文件
						FileUtil.createFileJpg(CROP_PICTURE_NAME);
						BitmapUtil.compressBmpToFile(bmp, cropImgFile);

						Log.e("headpic", "compress bitmap end");

						// Only the crop branch reaches the upload; the gallery and camera branches
						// just start the crop and wait for this result.
						uploadpic(cropImgFile.getAbsolutePath());
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * 启动裁剪程序
	 * @param uri
	 */
	private void startCropImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");

		// The read and write grants let the crop app open a FileProvider content Uri that it could
		// not otherwise access.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// Requests a square crop scaled to 150x150 pixels and returned inline; that small size
		// keeps the bitmap light enough for the intent extras.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	/**
	 * 上传头像文件到服务器
	 * @param file 待上传的文件
	 */
	private void upload(File file){
		// 添加请求参数
		Map<String, String> params = new HashMap<>();
		// Multipart form of the avatar update: it sends the file itself as part "pic", together
		// with the same auth fields and "v"=2 used by upload(String).
		params.put("ccserm","CCSERM_KEY_PLACEHOLDER");
		params.put("token",ccserConfig.getToken());
		params.put("tokenid",ccserConfig.getTokenId());
		params.put("v","2");
		startProgressDialog();
		// The "upload_head_pic" tag goes to the helper with the request; on "10000" the user info
		// is reloaded and FileUtil.deleteFile() runs.
		OkHttpClientManager.getUploadDelegate().postAsyn("https://app.example/Api/Versionport/userAlterUserm", "pic", file, params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
			@Override
			public void onError(Request request, Exception e) {
				stopProgressDialog();
				MyLog.d(TAG,e.getMessage()+e.toString());
			}
			@Override
			public void onResponse(M_Bean<String> response) {
				stopProgressDialog();
				switch (response.getCode()){
					case "10000":
						ToastShow.getInstance(SettingPerinfoActivity.this).toastShow("上传成功");
						getUserInfo();
						FileUtil.deleteFile();
						break;
					default:
						ToastShow.getInstance(SettingPerinfoActivity.this).toastShow(response.getMessage());

				}
			}
		}, "upload_head_pic");
	}

	public void doChange(final int sex){
		// sex is 1 or 2 as chosen in the dialog; it goes to the same userAlterUserm endpoint as
		// the avatar update, told apart only by the fields sent.
		final Map<String, String> mHashMap = new HashMap<>();
		mHashMap.put("ccserm","CCSERM_KEY_PLACEHOLDER");
		mHashMap.put("token",ccserConfig.getToken());
		mHashMap.put("tokenid",ccserConfig.getTokenId());
		mHashMap.put("sex",sex+"");
		mHashMap.put("v","2");
		OkHttpClientManager.postAsyn("https://app.example/Api/Versionport/userAlterUserm", mHashMap, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
			@Override
			public void onError(Request request, Exception e) {
			}

			@Override
			public void onResponse(M_Bean<String> response) {
				// Any code other than "10000", or an error, leaves CCSERConfig unchanged, so the
				// next onResume shows the old sex again.
				if(response.getCode().equals("10000")){
					if(sex==1){
						ccserConfig.saveUserSex("男");
						sexflag=0;
					}else{
						ccserConfig.saveUserSex("女");
						sexflag=1;
					}

				}
			}
		});
	}

	/**
	 * 获取个人信息
	 */
	public void getUserInfo(){
		// Fetches the full profile; on "10000" the whole User_Info is saved into CCSERConfig,
		// which refreshes the head URL the avatar views read.
		Map<String, String> map = new HashMap<>();
		map.put("ccserm","CCSERM_KEY_PLACEHOLDER");
		map.put("token",ccserConfig.getToken());
		map.put("tokenid",ccserConfig.getTokenId());
		OkHttpClientManager.postAsyn("https://app.example/Api/Userinfo/userMessage", map, new OkHttpClientManager.ResultCallback<M_Bean<User_Info>>() {
			@Override
			public void onError(Request request, Exception e) {
				MyLog.d(TAG,e.toString());
			}
			@Override
			public void onResponse(M_Bean<User_Info> response) {
				switch (response.getCode()){
					case "10000":
						ccserConfig.saveUserInfo(response.getResultCode());
						// Loads the new avatar straight away without a placeholder, since the user
						// already saw the old picture.
						if(!GeneralUtil.isEmpty(ccserConfig.getHeadUrl())){
							MyLog.d("查看图片地址：",ccserConfig.getHeadUrl());
							Glide.with(SettingPerinfoActivity.this)
									.load(ccserConfig.getHeadUrl())
									.into(show_pic_tv);
						}
						break;
					default:
						MyLog.d(TAG,response.getCode()+response.getMessage());
				}
			}
		});
	}

	public void doAccept(final String type){
		// type is "1" when the box is checked and "0" when it is not, as passed by the listener
		// set up in onCreate.
		Map<String, String> mHashMap = new HashMap<>();
		mHashMap.put("ccserm","CCSERM_KEY_PLACEHOLDER");
		mHashMap.put("token",ccserConfig.getToken());
		mHashMap.put("tokenid",ccserConfig.getTokenId());
		mHashMap.put("ispush",type);
		OkHttpClientManager.postAsyn("https://app.example/Api/Userinfo/userSet", mHashMap, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
			@Override
			public void onError(Request request, Exception e) {
			}

			@Override
			public void onResponse(M_Bean<String> response) {
				// Saved only on "10000"; after a failure the box stays toggled while the store
				// keeps the old value, so the next onResume's setChecked turns it back.
				if(response.getCode().equals("10000")){
						ccserConfig.savePushStatus(type);
				}
			}
		});
	}

	/**
	 * 上传照片
	 * @param path
	 */
	private void uploadpic(String path) {
		// The progress dialog opened here spans both steps; it is closed in onUploadFailed, or
		// later in the callbacks of upload(String).
		startProgressDialog();
		MyLog.d("ceshi","开始图片的上传");
		PhotoUploadTask photoUploadTask = new PhotoUploadTask(path,
				new IUploadTaskListener() {
					@Override
					public void onUploadSucceed(final FileInfo result) {
						// Moves back to the main looper before posting to the server and touching
						// the progress dialog.
						mMainHandler.post(new Runnable() {
							@Override
							public void run() {
								MyLog.i("ceshi", "upload succeed: " + result.url);
								// Chains into the second step with the cloud URL of the stored
								// image.
								upload(result.url);

							}
						});

					}

					@Override
					public void onUploadFailed(final int errorCode, final String errorMsg) {
						mMainHandler.post(new Runnable() {
							@Override
							public void run() {
								stopProgressDialog();
								Log.i("ceshi", "上传结果:失败! ErrorCode：" + errorCode + " 错误信息："
										+ errorMsg );
							}
						});
					}

					@Override
					public void onUploadProgress(long current, long total) {
					}

					@Override
					public void onUploadStateChange(ITask.TaskState state) {
					}
				});
		// The signature from BizService and the bucket name must be set on the task before it is
		// submitted on the next lines.
		photoUploadTask.setAuth(BizService.getInstance().GetSign());

		photoUploadTask.setBucket("appimage");
		BizService.getInstance().upload(photoUploadTask);
	}
	public void upload(String pic){
		// Second upload step: only the cloud URL goes to the profile endpoint as the "pic" field,
		// not the image bytes.
		MyLog.d("ceshi","开始正式向服务器上传图片"+pic);
		Map<String, String> params = new HashMap<>();
		params.put("pic",pic);
		params.put("ccserm","CCSERM_KEY_PLACEHOLDER");
		params.put("token",ccserConfig.getToken());
		params.put("tokenid",ccserConfig.getTokenId());
		params.put("v","2");
		OkHttpClientManager.postAsyn("https://app.example/Api/Versionport/userAlterUserm", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
			@Override
			public void onError(Request request, Exception e) {
				stopProgressDialog();
				MyLog.d(TAG,e.getMessage()+e.toString());
			}
			@Override
			public void onResponse(M_Bean<String> response) {
				stopProgressDialog();
				MyLog.d("查看上传结果",response.getMessage());
				switch (response.getCode()){
					case "10000":
						ToastShow.getInstance(SettingPerinfoActivity.this).toastShow("上传成功");
						// Reloading the profile fetches the new head URL into CCSERConfig and onto
						// the avatar view; local image files are then cleared.
						getUserInfo();
						FileUtil.deleteFile();
						break;
					default:
						ToastShow.getInstance(SettingPerinfoActivity.this).toastShow(response.getMessage());

				}
			}
		}, "upload_head_pic");
	}

	/**
	 * Click handler for the picker menu built after the read permission is granted; the menu is
	 * dismissed before either choice runs.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener(){
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
				case R.id.btn_take_photo:
					// Taking a photo needs a further camera and write permission request; the
					// capture starts from onPermissionGranted.
					checkphoto();
					break;
				case R.id.btn_pick_photo:
					// Picks from the shared image collection; the chosen Uri comes back under
					// REQUEST_CODE_CHOOSE_IMAGE.
					Intent local = new Intent("android.intent.action.PICK", null);
					local.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(local, REQUEST_CODE_CHOOSE_IMAGE);
					break;
				default:
					break;
			}

		}
	};

	/**
	 * 权限分发 在此处调用请求权限封装的request方法
	 *
	 */
	private void checkRead() {
		// First step of the avatar flow: only a read-permission grant opens the picker menu.
		EasyPermission.with(this)
				.rationale(getString(R.string.save_archive))
				.addRequestCode(READ_PERMISSION)
				.permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
				.request();
	}
	private void checkphoto(){
		// Asks for camera and write permission together under PERMISSIONS_REQUEST_CAMERA.
		EasyPermission.with(this)
				.rationale(getString(R.string.save_archive))
				.addRequestCode(PERMISSIONS_REQUEST_CAMERA)
				.permissions(Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.request();
	}


	@Override
	public void onPermissionGranted(int requestCode, List<String> perms) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_CAMERA:
				// On SDK 24 and above the photo goes to images/ccser_head.jpg under the app's
				// private files dir, shared through the FileProvider; the folder is created if missing.
				String dirs = getFilesDir() + File.separator + "images" + File.separator;
				File picture = new File(dirs, IMAGE_FILE_NAME);
				if(!picture.getParentFile().exists()){
					picture.getParentFile().mkdirs();
				}


				if (Build.VERSION.SDK_INT >= 24) {
//					如果在Android7.0以上,使用FileProvider获取Uri
					iconUri = FileProvider.getUriForFile(this, "org.valtebex.warning.provider", picture);
				} else {
//					否则使用Uri.fromFile(file)方法获取Uri; the camera app can't write to the private
//					files dir, so the photo goes to the app's folder on external storage
					iconUri = Uri.fromFile(new File(getExternalFilesDir(null), IMAGE_FILE_NAME));
				}
				// EXTRA_OUTPUT makes the camera write the full image to iconUri, which is why the
				// TAKE_PHOTO branch reads iconUri and not the result intent.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, iconUri);

				startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);

				break;
			// The read grant from checkRead shows the camera or gallery menu anchored at the
			// bottom of the root layout.
			case READ_PERMISSION:
				//实例化SelectPicPopupWindow 
				menuWindow = new SelectPicPopupWindow(SettingPerinfoActivity.this, itemsOnClick);
				//显示窗口 
				menuWindow.showAtLocation(findViewById(R.id.perinfo_activity), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
				break;
		}
	}

	@Override
	public void onPermissionDenied(int requestCode, List<String> perms) {
		MyLog.d("ceshi","未获取到权限");
		switch (requestCode) {
			case PERMISSIONS_REQUEST_CAMERA:
				// Hands the denied permissions to EasyPermission with a message for each request
				// and the setting and cancel labels; the camera and read cases differ only in that
				// message.
				EasyPermission.checkDeniedPermissionsNeverAskAgain(this,
						getString(R.string.photo_allow),
						R.string.setting, R.string.cancel, null, perms);
				break;
			case READ_PERMISSION:
				EasyPermission.checkDeniedPermissionsNeverAskAgain(this,
						getString(R.string.read_allow),
						R.string.setting, R.string.cancel, null, perms);
				break;
		}
	}

	/**
	 * Refreshes only the points value, using the same userMessage endpoint as getUserInfo.
	 */
	public void getMyCount(){
		final Map<String, String> map = new HashMap<>();
		map.put("ccserm","CCSERM_KEY_PLACEHOLDER");
		map.put("token",ccserConfig.getToken());
		map.put("tokenid",ccserConfig.getTokenId());
		OkHttpClientManager.postAsyn("https://app.example/Api/Userinfo/userMessage", map, new OkHttpClientManager.ResultCallback<String>() {
			@Override
			public void onError(Request request, Exception e) {
			}

			@Override
			public void onResponse(String response) {
				try {
					// Parses the raw text first to read "code"; Gson maps it into
					// M_Bean<User_Info> only for "10000", and only the integral is saved.
					JSONObject jsonObject = new JSONObject(response);
					String code = jsonObject.getString("code");
					switch (code){
						case "10000":
							M_Bean<User_Info> bean = new Gson().fromJson(response,new TypeToken<M_Bean<User_Info>>(){}.getType());
							User_Info user_info = bean.getResultCode();
							ccserConfig.saveUserCount(user_info.getIntegral());
							break;
						// "40000" and any other code do nothing, and malformed JSON is caught and
						// printed, so the stored points stay as they were.
						case "40000":

							break;
						default:

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
