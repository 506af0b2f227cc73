package org.valtebex.warning.ChildrenArchive;

import android.content.Context;

import com.squareup.okhttp.Request;
import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;
import com.tencent.upload.task.impl.PhotoUploadTask;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;
import org.valtebex.warning.sign.BizService;

/**
 * Uploads the photos first, then posts the form with their URLs.
 */
public class AddChildrenArchivesPresenter {
    private  final static String TAG = "AddChildrenArchivesPresenter";
    private CCSERConfig ccserConfig;
    private AddChildrenArchivesView mView;
    private String photo = "";
    private ArrayList<String> mphoto =new ArrayList<>();
    private ArrayList<File> uploadedFiles =new ArrayList<>();
    public AddChildrenArchivesPresenter(AddChildrenArchivesView mView, Context context) {
        this.mView = mView;
        ccserConfig =CCSERConfig.getInstance(context);
    }

    /**
     * Two-phase entry: while the uploaded URL count differs from the photo count it starts uploads
     * and returns; the last upload success calls this again. Field checks run only after that
     * point.
     */
    public void addchildren(){
        // With no photos both counts are 0, so no upload starts and the empty-photo check below
        // reports the error.
        if (mphoto.size()!=mView.getPhotos().size() || !uploadedFiles.equals(mView.getPhotos())){
            upload();
            return;
        }
        final String name,brith,place,sex,contactname,contactphone;
        name = mView.getChilrenName();
        brith = mView.getChildrenBrith();
        place = mView.getChildrenPlace();
        sex = mView.getChildrenSex();
        contactname = mView.getContactName();
        contactphone = mView.getContactPhone();
        if (GeneralUtil.isEmpty(name)){
            mView.ShowErrorMessage(R.string.input_child_name);
            return;
        }
        if (GeneralUtil.isEmpty(brith)){
            mView.ShowErrorMessage(R.string.input_child_birth);
            return;
        }
        if (GeneralUtil.isEmpty(sex)){
            mView.ShowErrorMessage(R.string.input_child_sex);
            return;
        }
        if (GeneralUtil.isEmpty(place)){
            mView.ShowErrorMessage(R.string.input_child_place);
            return;
        }
        if (mphoto.size()==0){
            mView.ShowErrorMessage(R.string.input_contact_pic_eror);
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        // Reset before joining; the result keeps a trailing comma, e.g. "u1,u2,".
        photo = "";
        for (int i = 0;i<mphoto.size();i++){
            photo += mphoto.get(i)+",";
        }
        MyLog.e("查看对应的图片:",photo);
        params.put("pic", photo);
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token",ccserConfig.getToken());
        params.put("tokenid",ccserConfig.getTokenId());
        params.put("name", name);
        params.put("sex", sex);
        params.put("birth", brith);
        params.put("place", place);
        // Only the contact phone is sent, under "tla"; the contact name is not.
        params.put("tla", contactphone);
        params.put("v", "2");
        OkHttpClientManager.postAsyn("https://app.childguard.example/Api/Versionport/familyChildmessage", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {

            @Override
            public void onError(Request request, Exception e) {
                MyLog.e(TAG, e.toString());
                // Only timeouts and connection failures show a toast; other errors just stop the
                // progress dialog.
                if (e instanceof SocketTimeoutException || e instanceof ConnectException){
                    ToastShow.getInstance(CcserApplication.context).toastShow("网络异常,请稍后重试");
                }
                mView.StopProgress();
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                // "10000" is success; any other code shows the server's message.
                if (response.getCode().equals("10000")) {
                    MyLog.d("添加儿童档案结果", response.getMessage());
                    mView.StopProgress();
                    mView.AddChildrenArchiveSuccessed();
                }else if (response.getCode().equals("40000")){
                    mView.StopProgress();
                    mView.AddChildrenArchiveFailed(response.getMessage());
                    MyLog.d("添加儿童档案结果", response.getMessage());
                }else {
                    mView.StopProgress();
                    mView.AddChildrenArchiveFailed(response.getMessage());
                    MyLog.d("添加儿童档案结果", response.getMessage());
                }
            }
        },"upload");

    }

    private void uploadpic(String path){
        PhotoUploadTask item = new PhotoUploadTask(path, new IUploadTaskListener() {
            @Override
            public void onUploadStateChange(ITask.TaskState state) {
            }

            @Override
            public void onUploadProgress(long totalSize, long sendSize) {
            }

            @Override
            public void onUploadSucceed(FileInfo result) {
                MyLog.d("上传文件成功:", result.url);
                // URLs are added in completion order, not selection order; mphoto is reset
                // when a new round of uploads starts.
                mphoto.add(result.url);
                // Re-enters addchildren once every file has been uploaded.
                if (mphoto.size()==mView.getPhotos().size()){
                    addchildren();
                }
            }

            @Override
            public void onUploadFailed(int errorCode, String msg) {
                MyLog.i("ceshi", "上传结果:失败! ErrorCode：" + errorCode + " 错误信息：" + msg);
                mView.StopProgress();
                mView.AddChildrenArchiveFailed(msg);
            }
        });

        // A signature is fetched for each file before it is queued.
        item.setAuth(BizService.getInstance().GetSign()); // 申请签名并设置
        item.setBucket("appimage");
        BizService.getInstance().upload(item);
    }
    private void upload(){
        MyLog.d("需要上传文件的数量:",mView.getPhotos().size()+"");
        // Queues one upload task per compressed file.
        mphoto.clear();
        uploadedFiles.clear();
        for (File file :mView.getPhotos()){
            uploadedFiles.add(file);
            uploadpic(file.getAbsolutePath());
        }
    }
}
