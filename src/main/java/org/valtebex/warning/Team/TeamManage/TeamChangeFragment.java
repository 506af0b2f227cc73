/*
 * Screen for editing a team's name, description and picture, posting each change to the server's
 * tissueUp endpoint and broadcasting it over EventBus. The Team arrives through the fragment
 * arguments set in newInstance and is read in onCreate, before initView fills the views from it.
 * Name edits go through a text dialog and description edits through the activity's submit button.
 * Both end in change, which on success updates the views, the local Team and the event listeners.
 * A picture takes a longer path: storage permission, a popup to choose camera or gallery, camera
 * permission if needed, a square crop, a compressed JPEG, an upload to cloud storage, and finally
 * upload, which sends the stored URL to the server.
 */
package org.valtebex.warning.Team.TeamManage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;
import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;
import com.tencent.upload.task.impl.PhotoUploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.Team;
import org.valtebex.Bean.TeamApply;
import org.valtebex.Utils.BitmapUtil;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.EasyPermission;
import org.valtebex.Utils.FileUtil;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.event.BaseEvent;
import org.valtebex.event.TeamEvent;
import org.valtebex.view.MyDialog;
import org.valtebex.view.SelectPicPopupWindow;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;
import org.valtebex.warning.sign.BizService;
import org.greenrobot.eventbus.EventBus;

/**
 * 修改信息fragment
 */


public class TeamChangeFragment extends ManageBaseFragment implements View.OnClickListener, EasyPermission.PermissionCallback {
    public static final String TAG = "TeamChangeFragment";
    /**
     * File names under FileUtil.getDataPath(): the camera writes the full photo to the first, and
     * the cropped bitmap is compressed into the second.
     */
    private String IMAGE_FILE_NAME = "ccser_head.jpg";
    private String CROP_PICTURE_NAME = "ccser_crop.jpg";
    /**
     * Request codes for startActivityForResult, matched in onActivityResult to move from capture
     * or pick, to crop, to upload.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 0;
    private static final int REQUEST_CODE_CHOOSE_IMAGE = 1;
    private static final int REQUEST_CODE_CROP_IMAGE = 2;
    /**
     * Permission request codes, matched in onPermissionGranted and onPermissionDenied to tell the
     * camera step from the storage step.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 10;
    private static final int READ_PERMISSION = 11;
    /**
     * Argument key under which newInstance stores the Team parcel and onCreate reads it back.
     */
    public static final String TEAM = "team";
    private TextView team_name;
    private ImageView team_pic;
    private EditText team_info;
    private TextView submit;
    private CCSERConfig ccserConfig;
    /**
     * Uri of the image being edited. It is set to the camera output file before capture, or to the
     * gallery pick, and then handed to the crop.
     */
    private Uri iconUri;
    /**
     * Handler on the main looper; the cloud upload listener posts its results here so dialog and
     * view work runs on the main thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private SelectPicPopupWindow menuWindow;
    private ArrayList<TeamApply> teams;

    private RelativeLayout change_name;
    private RelativeLayout change_pic;

    //在这里传入 team
    public Team team;

    /**
     * Stores the Team as a parcelable argument, so it reaches onCreate through getArguments and is
     * kept with the fragment's arguments.
     */
    public static TeamChangeFragment newInstance(Team team) {
        TeamChangeFragment fragment = new TeamChangeFragment();
        Bundle args = new Bundle();
        args.putParcelable(TEAM, team);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        setTitle("修改团队信息");
        team_name = (TextView) view.findViewById(R.id.myteam_name);
        team_pic = (ImageView) view.findViewById(R.id.myteam_pic);
        team_info = (EditText) view.findViewById(R.id.myteam_info);
        // The submit button belongs to the activity's layout, not this fragment's view. It is made
        // visible here and hidden again in onDestroyView.
        submit = (TextView) getActivity().findViewById(R.id.jubao_sub);
        submit.setOnClickListener(this);
        submit.setVisibility(View.VISIBLE);

        change_name = (RelativeLayout) view.findViewById(R.id.change_team_name);
        change_pic = (RelativeLayout) view.findViewById(R.id.change_team_pic);

        change_name.setOnClickListener(this);
        change_pic.setOnClickListener(this);

        // team is null only when no argument was passed; the views then keep their layout
        // defaults.
        if (team != null) {
            team_name.setText(team.getName());
            team_info.setText(team.getReferral());
            Glide.with(this).load(team.getPic()).placeholder(R.mipmap.pic_touxiang).into(team_pic);
        }

        // ccserConfig supplies the token and tokenid sent with every request, so it must be set
        // before change or upload runs.
        ccserConfig = CCSERConfig.getInstance(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            team = getArguments().getParcelable(TEAM);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_team_name:
                final MyDialog dialog = new MyDialog(getActivity());
                // The dialog opens prefilled with the current name, with the cursor placed at its
                // end.
                dialog.getEditText().setText(team_name.getText().toString());
                dialog.getEditText().setSelection(team_name.getText().length());
                dialog.setContent("请输入团队名称");
                dialog.setDialogCallback(new MyDialog.Dialogcallback() {
                    @Override
                    public void dialogdo(String s) {
                        // An unchanged name sends no request. Otherwise the progress dialog runs
                        // until change's callback stops it.
                        if (!s.equals(team.getName())) {
                            change("name", s);
                            startProgressDialog();
                        }
                    }
                });
                dialog.show(getActivity());
                break;
            case R.id.change_team_pic:
                //检查权限
                checkRead();
                break;
            case R.id.jubao_sub:
                // The text is compared with the last description the server accepted, and only a
                // different text is posted. It is sent as tp "info", which change puts in the
                // referral field.
                if (team_info.getText().toString().equals(team.getReferral())) {
                    ToastShow.getInstance(getActivity()).toastShow("团队简介没有改变，无需提交");
                } else {
                    change("info", team_info.getText().toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 检查所需权限
     */
    private void checkRead() {
        // EasyPermission reports the outcome through onPermissionGranted or onPermissionDenied
        // with READ_PERMISSION.
        EasyPermission.with(this)
                .rationale(getString(R.string.save_archive)) //权限被拒绝后，再次申请时的说明
                .addRequestCode(READ_PERMISSION)
                .permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                .request();
    }

    /**
     * 检查拍照权限
     */
    private void checkphoto() {
        EasyPermission.with(this)
                .rationale(getString(R.string.save_archive)) //权限被拒绝后，再次申请时的说明
                .addRequestCode(PERMISSIONS_REQUEST_CAMERA)
                .permissions(Manifest.permission.CAMERA)
                .request();
    }

    @Override
    public void onPermissionGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA:
                // The camera writes the full-size photo to this file through EXTRA_OUTPUT, so
                // iconUri already points at the result when REQUEST_CODE_TAKE_PHOTO returns.
                File tempFile = new File(FileUtil.getDataPath() , IMAGE_FILE_NAME);
                FileUtil.createFileJpg(IMAGE_FILE_NAME);
                iconUri = Uri.fromFile(tempFile);

                Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                        iconUri);
                startActivityForResult(intentFromCapture, REQUEST_CODE_TAKE_PHOTO);
                break;
            case READ_PERMISSION:
                MyLog.d(TAG, "显示窗口");
                // The popup's buttons are handled by itemsOnClick.
                menuWindow = new SelectPicPopupWindow(getActivity(), itemsOnClick);
                //显示窗口
                menuWindow.showAtLocation(getActivity().findViewById(R.id.toolbar), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
                break;
        }
    }

    @Override
    public void onPermissionDenied(int requestCode, List<String> perms) {
        MyLog.d("ceshi", "未获取到权限");
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA:
                // Passes a message specific to the denied permission, with settings and cancel
                // labels, to EasyPermission's never-ask-again check.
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
     * 为弹出窗口实现监听类
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        public void onClick(View v) {
            // The popup is dismissed before either choice, so it does not stay open over the
            // camera or the gallery.
            menuWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_take_photo:
                    //拍照
                    checkphoto();
                    break;
                case R.id.btn_pick_photo:
                    //本地相册
                    Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
                    intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intentFromGallery, REQUEST_CODE_CHOOSE_IMAGE);
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any cancelled step ends the chain here, so no crop or upload follows a cancelled camera,
        // gallery or crop screen.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_TAKE_PHOTO:
                // Crops the file the camera wrote to iconUri.
                startCropImage(iconUri);
                break;
            case REQUEST_CODE_CHOOSE_IMAGE:
                // Gallery picks are cropped only when external storage is present; otherwise a
                // long toast is shown.
                if (GeneralUtil.isSdcardExisting()) {
                    iconUri = data.getData();
                    startCropImage(iconUri);
                } else {
                    Toast.makeText(getActivity(), "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG).show();
                }
                break;

            case REQUEST_CODE_CROP_IMAGE:
                // The crop returns a bitmap in the "data" extra because startCropImage sets
                // return-data. The bitmap is compressed into the crop file, and that file's path
                // is uploaded.
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap bitmap = extras.getParcelable("data");
                        File cropFile = new File(FileUtil.getDataPath(),  CROP_PICTURE_NAME);
                        FileUtil.createFileJpg(CROP_PICTURE_NAME);
                        BitmapUtil.compressBmpToFile(bitmap, cropFile);
                        uploadpic(cropFile.getAbsolutePath());
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_teamchange;
    }

    private void startCropImage(Uri uri) {
        // Asks the system crop activity for a 1:1 area scaled to 150 x 150 pixels, returned as a
        // bitmap in the result extras.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        //x:y=1:1
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    /**
     * 上传图片到云存储
     * @param filepath 本地图片路径
     */
    private void uploadpic(String filepath){
        // This dialog is stopped by the server response in upload(), or here if the upload fails.
        startProgressDialog();
        MyLog.d("ceshi","开始图片的上传");
        // Success and failure are both re-posted to mMainHandler before touching dialogs or views.
        // Progress and state changes are ignored.
        PhotoUploadTask task = new PhotoUploadTask(filepath,
                new IUploadTaskListener() {
                    @Override
                    public void onUploadProgress(long totalSize,
                                                 long uploadedSize) {

                    }
                    @Override
                    public void onUploadSucceed(final FileInfo result) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MyLog.i("ceshi", "upload succeed: " + result.url);
                                // Success hands the cloud URL to upload, which records it on the
                                // server.
                                upload(result.url);
                            }
                        });
                    }
                    @Override
                    public void onUploadStateChange(
                            ITask.TaskState state) {
                    }
                    @Override
                    public void onUploadFailed(final int errorCode,
                                               final String msg) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("ceshi", "上传结果:失败! ErrorCode：" + errorCode + " 错误信息：" + msg);
                                stopProgressDialog();
                                ToastShow.getInstance(CcserApplication.context).toastShow("上传失败");
                            }
                        });
                    }
                });
        // The task is signed with BizService's signature and sent to the "appimage" bucket before
        // BizService runs it.
        task.setAuth(BizService.getInstance().GetSign());
        task.setBucket("appimage");
        BizService.getInstance().upload(task);
    }
    /**
     * 最终上传逻辑
     */
    public void upload(final String picUrl) {
        MyLog.d("ceshi", "开始正式向服务器上传图片" + picUrl);

        // The request carries the new picture URL, the team id, the token pair from ccserConfig
        // and API version 5.
        Map<String, String> params = new HashMap<>();

        params.put("pic", picUrl);
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token", ccserConfig.getToken());
        params.put("tid", team.getTid());
        params.put("tokenid", ccserConfig.getTokenId());
        params.put("v", "5");
        String url = "https://app.teamapp.example/Api/Versionport/tissueUp";
        // This local TAG shadows the class constant and is passed to postAsyn as the request tag;
        // onError names the class TAG explicitly for logging.
        final String TAG = "upload_head_pic";
        OkHttpClientManager.postAsyn(url, params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TeamChangeFragment.TAG, e.getMessage() + e.toString());
                stopProgressDialog();
                ToastShow.getInstance(CcserApplication.context).toastShow("上传失败");
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                stopProgressDialog();
                MyLog.d("查看上传结果", response.getMessage());
                switch (response.getCode()) {
                    // "10000" is the server's success code; any other code shows the server's
                    // message as a toast.
                    case "10000":
                        ToastShow.getInstance(getActivity()).toastShow("上传成功");
                        //替换本地头像
                        Glide.with(getActivity()).load(picUrl).placeholder(R.mipmap.pic_touxiang).into(team_pic);
                        EventBus.getDefault().post(new BaseEvent("photo", picUrl));
                        EventBus.getDefault().post(new TeamEvent("photo", picUrl,team.getTid()));
                        FileUtil.deleteFile();
                        break;
                    default:
                        ToastShow.getInstance(getActivity()).toastShow(response.getMessage());
                        break;
                }
            }
        }, TAG);
    }

    /**
     * 向服务器发送更改
     * @param tp  改变类型
     * @param value 改变的内容
     */
    public void change(final String tp, final String value) {
        // Name and description edits share one endpoint. tp "name" fills the name field and any
        // other tp fills referral, so each request changes one field. For example, change("info",
        // "new text") posts referral=new text with the team id and tokens.
        Map<String, String> params = new HashMap<>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token", ccserConfig.getToken());
        params.put("tid", team.getTid());
        if (tp.equals("name")) {
            params.put("name", value);
        } else {
            params.put("referral", value);
        }
        params.put("tid", team.getTid());
        params.put("tokenid", ccserConfig.getTokenId());
        params.put("v", "5");
        String url = "https://app.teamapp.example/Api/Versionport/tissueUp";
        final String TAG = "upload_head_pic";
        OkHttpClientManager.postAsyn(url, params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TeamChangeFragment.TAG, e.getMessage() + e.toString());
                stopProgressDialog();
                ToastShow.getInstance(CcserApplication.context).toastShow("修改失败");
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                stopProgressDialog();
                MyLog.d("查看上传结果", response.getMessage());
                switch (response.getCode()) {
                    case "10000":
                        // On success both the view and the local Team take the new value, so the
                        // comparisons in onClick use it for the next edit. Two events are then
                        // posted, keyed by the field name.
                        if (tp.equals("name")) {
                            team_name.setText(value);
                            team.setName(value);
                            EventBus.getDefault().post(new BaseEvent("name", value));
                            EventBus.getDefault().post(new TeamEvent("name", value,team.getTid()));
                        } else {
                            team_info.setText(value);
                            // The description field stops taking focus after a successful save.
                            team_info.setFocusable(false);
                            team.setReferral(value);
                            EventBus.getDefault().post(new BaseEvent("referral", value));
                            EventBus.getDefault().post(new TeamEvent("referral", value,team.getTid()));
                        }
                        ToastShow.getInstance(getActivity()).toastShow("修改成功");
                        stopProgressDialog();
                        FileUtil.deleteFile();
                        break;
                    default:
                        ToastShow.getInstance(getActivity()).toastShow(response.getMessage());
                        stopProgressDialog();
                        break;
                }
            }
        }, TAG);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the activity-owned submit button once this screen's view is gone.
        submit.setVisibility(View.GONE);
    }
}
