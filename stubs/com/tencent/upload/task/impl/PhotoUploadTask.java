// Stand-in for the Tencent cloud upload SDK (com.tencent.upload.task.impl): stores a photo with the
// app's server stand-in: POST {base}stub/upload, multipart with the file in the part "file" (and
// "bucket"), the sign as the Authorization header; the server answers {"url": ..., "fileid": ...}.
package com.tencent.upload.task.impl;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class PhotoUploadTask implements ITask {
    private final String filePath;
    private final IUploadTaskListener listener;
    private String auth;
    private String bucket;
    private long size;

    public PhotoUploadTask(String filePath, IUploadTaskListener listener) {
        this.filePath = filePath;
        this.listener = listener;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    @Override
    public Request buildRequest(String baseUrl) throws IOException {
        File file = new File(filePath);
        if (!file.isFile()) {
            throw new FileNotFoundException(filePath);
        }
        size = file.length();
        String type = URLConnection.guessContentTypeFromName(file.getName());
        MultipartBuilder body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), file));
        if (bucket != null) {
            body.addFormDataPart("bucket", bucket);
        }
        Request.Builder request = new Request.Builder().url(baseUrl + "stub/upload").post(body.build());
        if (auth != null) {
            request.header("Authorization", auth);
        }
        listener.onUploadStateChange(TaskState.SENDING);
        return request.build();
    }

    @Override
    public void onResponse(int status, String body, IOException error) {
        if (error != null || status != 200) {
            listener.onUploadStateChange(TaskState.FAILED);
            listener.onUploadFailed(error != null ? -1 : status, error != null ? error.toString() : body);
            return;
        }
        FileInfo info = new FileInfo();
        try {
            info.url = new JSONObject(body).getString("url");
        } catch (JSONException e) {
            listener.onUploadStateChange(TaskState.FAILED);
            listener.onUploadFailed(-1, "bad answer: " + body);
            return;
        }
        // Unlike the SDK, which reports progress while the file is being sent, this stub reports
        // it only once, as complete, after a good answer and just before success.
        listener.onUploadProgress(size, size);
        listener.onUploadStateChange(TaskState.SUCCEED);
        listener.onUploadSucceed(info);
    }
}
