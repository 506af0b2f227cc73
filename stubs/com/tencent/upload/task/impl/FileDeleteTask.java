// Stand-in for the Tencent cloud upload SDK (com.tencent.upload.task.impl): deletes a stored file
// on the app's server stand-in: POST {base}stub/delete with the form fields "fileid" (and
// "bucket"), the sign as the Authorization header; 200 means deleted.
package com.tencent.upload.task.impl;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.tencent.upload.Const;
import com.tencent.upload.task.ITask;

import java.io.IOException;

public class FileDeleteTask implements ITask {
    /** Hears the outcome on the main thread; errorCode is the HTTP status, or -1 when no answer came. */
    public interface IListener {
        void onSuccess(Void result);

        void onFailure(int errorCode, String errorMsg);
    }

    private final String fileId;
    private final String bucket;
    private final IListener listener;
    private String auth;

    public FileDeleteTask(String fileId, Const.FileType type, String bucket, IListener listener) {
        this.fileId = fileId;
        this.bucket = bucket;
        this.listener = listener;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    @Override
    public Request buildRequest(String baseUrl) {
        FormEncodingBuilder form = new FormEncodingBuilder().add("fileid", fileId);
        if (bucket != null) {
            form.add("bucket", bucket);
        }
        Request.Builder request = new Request.Builder().url(baseUrl + "stub/delete").post(form.build());
        if (auth != null) {
            request.header("Authorization", auth);
        }
        return request.build();
    }

    @Override
    public void onResponse(int status, String body, IOException error) {
        if (error == null && status == 200) {
            listener.onSuccess(null);
        } else {
            listener.onFailure(error != null ? -1 : status, error != null ? error.toString() : body);
        }
    }
}
