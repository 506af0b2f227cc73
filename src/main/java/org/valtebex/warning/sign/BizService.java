/*
 * Single shared service that hands photo uploads and delete commands to one UploadManager and
 * builds query-string signatures from the saved login token.
 */
package org.valtebex.warning.sign;

import com.tencent.upload.UploadManager;
import com.tencent.upload.task.impl.FileDeleteTask;
import com.tencent.upload.task.impl.PhotoUploadTask;

import org.valtebex.Utils.CCSERConfig;
import org.valtebex.warning.CcserApplication;

/**
 * 图片上传服务：上传和删除交给UploadManager，签名由用户的登录凭证生成
 */
public class BizService {
    private static BizService mInstance;
    /**
     * The sign of the one file named last in GetSingleSign; callers clear it after sending.
     */
    public static String SingleSign = "";
    /**
     * One manager for every upload and command, living as long as the singleton.
     */
    private final UploadManager mUploadManager = new UploadManager();

    public static synchronized BizService getInstance() {
        if (mInstance == null) {
            mInstance = new BizService();
        }
        return mInstance;
    }

    public void upload(PhotoUploadTask task) {
        mUploadManager.upload(task);
    }

    public void sendCommand(FileDeleteTask task) {
        mUploadManager.sendCommand(task);
    }

    /**
     * 上传签名：用户的token、tokenid和签名时间
     */
    public String GetSign() {
        CCSERConfig ccserConfig = CCSERConfig.getInstance(CcserApplication.context);
        // The time t is in whole seconds: the milliseconds divided by 1000 and truncated, so 1500
        // ms gives 1.
        return "token=" + ccserConfig.getToken() + "&tokenid=" + ccserConfig.getTokenId()
                + "&t=" + System.currentTimeMillis() / 1000;
    }

    /**
     * 单次签名：只对url这一个文件有效
     */
    public String GetSingleSign(String url) {
        // Each call overwrites the static SingleSign; for example, url a.jpg gives the GetSign
        // string followed by &f=a.jpg.
        SingleSign = GetSign() + "&f=" + url;
        return SingleSign;
    }
}
