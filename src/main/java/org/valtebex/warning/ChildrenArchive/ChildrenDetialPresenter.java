/*
 * Edits a child's record in two phases. First, every photo selected in the view is made remote.
 * Then the form is posted with the photo URLs. ChangeDetial checks whether mphoto holds one URL
 * per path. If not, it calls upload, which keeps paths that are already remote and uploads each
 * local file. Each finished upload calls ChangeDetial again once the counts match. After a
 * successful post, the photos the view marks for deletion are removed from storage. loaddetial
 * works separately and fills the view from the server.
 */
package org.valtebex.warning.ChildrenArchive;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.Request;
import com.tencent.upload.Const;
import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;
import com.tencent.upload.task.impl.FileDeleteTask;
import com.tencent.upload.task.impl.PhotoUploadTask;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.Children;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.sign.BizService;

/**
 * Collects the edited child details and submits them only after every selected photo has a remote
 * URL. Local photos are uploaded first, and their URLs collect in mphoto until the next upload.
 */
public class ChildrenDetialPresenter {
    private ChildrenDetialView mView;
    private CCSERConfig ccserConfig;
    private String TAG = "ChildrenDetialPresenter";
    /**
     * Comma-joined URL list sent as pic, rebuilt from mphoto on each ChangeDetial call.
     */
    private String photo = "";
    //已经上传的图片路径
    private ArrayList<String> mphoto = new ArrayList<>();

    /**
     * The token and token id read from this config are sent with every request here.
     */
    public ChildrenDetialPresenter(ChildrenDetialView mView, Context context) {
        this.mView = mView;
        ccserConfig = CCSERConfig.getInstance(context);
    }

    //修改信息
    public void ChangeDetial() {

        //先上传图片   然后上传相关信息
        if (mView.getPath().size() == 0) {
            //至少选择一张照片
            ToastShow.getInstance(CcserApplication.context).toastShow("儿童照片不能为空");
            return;
        }
        // Reset before joining, so a second call does not append to the URLs of the first.
        photo =  "";
        // Submits only when every path has a URL; otherwise upload runs and this method is
        // re-entered from its callbacks.
        if (mphoto.size() == mView.getPath().size() || mView.getPath().size() == 0) {
            Map<String, String> params = new HashMap<>();
            // Each URL gets a trailing comma, so URLs a and b give the pic value "a,b,".
            for (int i = 0; i < mphoto.size(); i++) {
                photo = photo + mphoto.get(i) + ",";
            }
            MyLog.v("查看修改后的图片：", photo);
            params.put("pic", photo);
            params.put("ccserm", "YOUR_CCSERM_KEY");
            params.put("token", ccserConfig.getToken());
            params.put("tokenid", ccserConfig.getTokenId());
            params.put("cid", mView.getChldid());
            params.put("name", mView.getName());
            if (!mView.getChildrenBrith().contains("岁")) {  //岁的格式圈代表没有修改
                params.put("birth", mView.getChildrenBrith());
            }
            params.put("v", "2");
            OkHttpClientManager.postAsyn("https://api.example/Api/Versionport/familyChildmessage", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                @Override
                public void onError(Request request, Exception e) {
                    // Only timeout and connection errors show a toast, but the progress is stopped
                    // in every case.
                    if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
                        ToastShow.getInstance(CcserApplication.context).toastShow("网络异常,请稍后重试");
                    }
                    mView.StopProgress();
                }

                @Override
                public void onResponse(M_Bean<String> response) {
                    // 10000 means saved: the view is told, then the photos from getDelPhotos are
                    // deleted remotely. 40000 only stops the progress, and any other code passes
                    // the server message to ChangeFailed.
                    if (response.getCode().equals("10000")) {
                        mView.StopProgress();
                        mView.ChangeSuccessed();
                        delete();
                    }
                    else if(response.getCode().equals("40000")) {
                        mView.StopProgress();
                    }
                    else {
                        mView.StopProgress();
                        mView.ChangeFailed(response.getMessage());
                        MyLog.d("上传结果", response.getMessage());
                    }
                }
            }, "upload");

        }
        else {
            upload();
        }

    }

    //加载详细信息
    public void loaddetial() {
        // Only code 10000 fills the view; other codes are ignored and errors are only logged.
        Map<String, String> params = new HashMap<>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token", ccserConfig.getToken());
        params.put("tokenid", ccserConfig.getTokenId());
        params.put("chldid", mView.getChldid());
        OkHttpClientManager.postAsyn("https://api.example/Api/Family/chldMessage", params, new OkHttpClientManager.ResultCallback<M_Bean<Children>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.e(TAG, e.toString());
            }

            @Override
            public void onResponse(M_Bean<Children> response) {
                String code = response.getCode();
                switch (code) {
                    case "10000":
                        mView.doload(response.getResultCode());
                        break;
                }

            }
        });
    }

    //上传图片
    private void uploadpic(String path) {
        // URLs are appended in the order uploads finish, not in selection order. A failed upload
        // stops the progress and shows its message; the count then never reaches getPath().size().
        PhotoUploadTask uploadTask = new PhotoUploadTask(path, new IUploadTaskListener() {
            @Override
            public void onUploadSucceed(FileInfo result) {
                MyLog.d("上传文件成功:", result.url);
                mphoto.add(result.url);
                if (mphoto.size() == mView.getPath().size()) {
                    ChangeDetial();
                }
            }

            @Override
            public void onUploadStateChange(ITask.TaskState state) {
            }

            @Override
            public void onUploadProgress(long totalSize, long sendSize) {
            }

            @Override
            public void onUploadFailed(int errorCode, String errorMsg) {
                MyLog.i("ceshi", "上传结果:失败! ErrorCode：" + errorCode + " 错误信息：" + errorMsg);
                mView.StopProgress();
                mView.ChangeFailed(errorMsg);
            }
        });
        // Each upload is signed with GetSign and goes to the appimage bucket, the same bucket
        // deletepic removes from.
        uploadTask.setAuth(BizService.getInstance().GetSign());
        uploadTask.setBucket("appimage");
        BizService.getInstance().upload(uploadTask);
    }

    private void upload() {
        MyLog.d("需要上传文件的数量:", mView.getPhotos().size()+"");
        // Photos removed since the last save leave; local ones are uploaded again below.
        mphoto.retainAll(mView.getPath());
        // Paths containing http are already remote and are added to mphoto once each. With three
        // paths, one remote and two local, mphoto holds 1 URL, so both local files upload, and the
        // second success brings the count to 3 and triggers the post.
        for(int i=0; i<mView.getPath().size(); i++){
            if(mView.getPath().get(i).contains("http")){
                if(!mphoto.contains(mView.getPath().get(i)))
                    mphoto.add(mView.getPath().get(i));
            }
        }
        // When every path is remote, nothing is uploaded and the form is posted at once.
        if(mphoto.size() == mView.getPath().size()){
            ChangeDetial();
        }
        else {
            // Every file from getPhotos gets its own upload task.
            for (File file : mView.getPhotos()) {
                String path = file.getAbsolutePath();
                uploadpic(path);
            }
        }
    }
    private void deletepic(String Url) {
        // The delete task is signed with GetSingleSign for this URL; success and failure are only
        // logged.
        FileDeleteTask task = new FileDeleteTask(getFileidFromUrl(Url), Const.FileType.Photo,"appimage", new FileDeleteTask.IListener() {
            @Override
            public void onSuccess(Void result) {
                MyLog.d("ceshi","删除成功");
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                Log.i("ceshi", "删除结果:失败! ErrorCode：" + errorCode + " 错误信息：" + errorMsg);
            }
        });
        task.setAuth(BizService.getInstance().GetSingleSign(Url));
        BizService.getInstance().sendCommand(task);
        // Clears the shared static SingleSign once the command has been sent.
        BizService.SingleSign = "";
    }

    private String getFileidFromUrl(String url) {
        StringBuilder fileKey = new StringBuilder();
        if(url.startsWith("http://"))
        {
            String[] pathItems = url.substring(7).split("/");
            if(pathItems.length >= 4)
                return fileKey.append(pathItems[3]).toString();
            else if(pathItems.length >= 2)
            {
                String[] fileItems = pathItems[1].split("\\.");
                Log.i("ceshi","查看返回数据"+fileItems[0]);
                return fileKey.append(fileItems[0].trim()).toString();
            }
            else
                return  "";
        }
        return  "";
    }
    private void delete(){
        // One delete task per URL the view lists for deletion.
        for(String s : mView.getDelPhotos()){
            deletepic(s);
        }
    }
}
