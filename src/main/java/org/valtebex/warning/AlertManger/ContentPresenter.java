/*
 * Sends a reply in two phases: each compressed photo is uploaded first, and only when every upload
 * has returned a URL is the reply text posted to the server with those URLs. submitClue is both
 * the entry point and the continuation. It posts when there are no photos or when mphoto holds one
 * URL per photo, and otherwise starts the uploads through upload and uploadpic. The last
 * successful upload callback calls submitClue again, which then posts. Outcomes go back to the
 * screen through CommentView, and each error or response path stops the progress dialog.
 */
package org.valtebex.warning.AlertManger;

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

public class ContentPresenter{
    /**
     * Comma-joined upload URLs for the pic field, rebuilt on each post.
     */
    private String photo="";
    private CommentView commentView;
    private CCSERConfig ccserConfig;
    /**
     * URLs returned by finished uploads. This list is cleared when a post is sent, when an upload
     * fails and before a new round of uploads, so a resubmission uploads the photos again.
     */
    private ArrayList<String> mphoto = new ArrayList<>();
    /**
     * context is used only to obtain the CCSERConfig that holds the token values.
     */
    public ContentPresenter(CommentView commentView, Context context) {
        this.commentView = commentView;
        ccserConfig = CCSERConfig.getInstance(context);
    }
    public void submitClue(){
        ArrayList<File> arr=commentView.getPhotos();
        final String[] photofile = new String[arr.size()];
        File[] mfile = new File[arr.size()];
        // Photos are uploaded first; submission resumes once every upload has returned a URL
        if(commentView.getPhotos().size()==0||commentView.getPhotos().size()==mphoto.size()){
            // With three photos the first call finds mphoto empty, 0 != 3, and uploads. After the
            // third URL arrives the sizes match and this branch posts. With no photos it posts at
            // once with an empty pic.
            photo="";
            // URLs are joined in the order the uploads finished, each followed by a comma, e.g. u1
            // and u2 give "u1,u2,".
            if(arr.size()>0){
                for(String url:mphoto){
                    photo+=url+",";
                }
            }
            // Cleared before the post so that a retry after a failed post uploads the photos
            // again.
            mphoto.clear();
            final String content = commentView.getContent().trim();
            final String wid = commentView.getWid();
            final String rid = commentView.getRid();
            // The empty check comes after uploading, so photos are uploaded even for a blank
            // reply; ShowErrorMessage stops the dialog.
            if (GeneralUtil.isEmpty(content)) {
                commentView.ShowErrorMessage(R.string.have_no_clue);
            } else {
                // The form fields are the item id, the trimmed text, the photo URLs, the token
                // pair from CCSERConfig, the target user id (empty for a plain comment) and
                // version 2.
                Map<String, String> params = new HashMap<>();
                String cstring="YOUR_CCSERM_KEY";
                params.put("ccserm", cstring);
                params.put("pic", photo);
                params.put("wid", wid);
                params.put("reply", content);
                params.put("token", ccserConfig.getToken());
                params.put("tokenid", ccserConfig.getTokenId());
                params.put("rid", rid);
                params.put("v","2");
                MyLog.d("ceshi","打印UID="+rid);
                OkHttpClientManager.postAsyn("https://api.warning-app.example/Api/Versionport/warningReplyWarning", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        MyLog.e("ContentPresenter",e.toString());
                        // Every error stops the progress dialog and shows a toast here.
                        if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
                            commentView.StopProgress();
                            ToastShow.getInstance(CcserApplication.context).toastShow("网络异常,请稍后重试");
                        } else {
                            commentView.StopProgress();
                            ToastShow.getInstance(CcserApplication.context).toastShow("提交失败,请稍后重试");
                        }
                    }
                    @Override
                    public void onResponse(M_Bean<String> m_bean) {
                        MyLog.d("CESHI",m_bean.getCode());
                        // Code 10000 means success and 40000 gets a fixed not-logged-in message;
                        // any other code shows the server's own message. Each branch stops the
                        // dialog before reporting.
                        if (m_bean.getCode().equals("10000")) {
                            commentView.StopProgress();
                            commentView.SendClueSucceed();
                        } else if (m_bean.getCode().equals("40000")) {
                            commentView.StopProgress();
                            commentView.SendClueFaild("您还没有登录，请先登录后再发布");
                        } else {
                            commentView.StopProgress();
                            commentView.SendClueFaild(m_bean.getMessage());
                            MyLog.d("上传结果",m_bean.getMessage());
                        }
                    }
                }, "upclue");
            }

        }else {
            upload();
        }
    }
    private void uploadpic(String picpath){
        PhotoUploadTask photoUploadTask = new PhotoUploadTask(picpath, new IUploadTaskListener() {
            @Override
            public void onUploadSucceed(FileInfo result) {
                MyLog.d("上传文件成功:", result.url);
                // URLs are added as uploads finish, so their order follows completion, not the
                // photo list.
                mphoto.add(result.url);
                // Compares against a fresh getPhotos count, which re-compresses the photos on this
                // callback.
                if (mphoto.size() == commentView.getPhotos().size()) {
                    submitClue();
                }
            }
            @Override
            public void onUploadFailed(int errorCode, String msg) {
                MyLog.i("ceshi", "上传结果:失败! ErrorCode：" + errorCode + " 错误信息：" + msg);
                // A failure discards the collected URLs, so the next submit starts uploading from
                // scratch.
                mphoto.clear();
                commentView.StopProgress();
                commentView.SendClueFaild("图片上传失败,请稍后重试");
            }
            @Override
            public void onUploadProgress(long totalSize, long sendSize) {
            }
            @Override
            public void onUploadStateChange(ITask.TaskState state) {
            }
        });
        // Each task gets a signature from BizService and the appimage bucket before BizService
        // runs it.
        photoUploadTask.setAuth(BizService.getInstance().GetSign());
        photoUploadTask.setBucket("appimage");
        BizService.getInstance().upload(photoUploadTask);
    }
    private void upload() {
        MyLog.d("需要上传文件的数量:",commentView.getPhotos().size()+"");
        // Starts from an empty list so URLs from an earlier partial round are not counted toward
        // the total.
        mphoto.clear();
        for(File file:commentView.getPhotos()){
            uploadpic(file.getAbsolutePath());
        }
    }
}
