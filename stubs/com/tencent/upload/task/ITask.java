// Stand-in for the Tencent cloud upload SDK (com.tencent.upload.task): a job that UploadManager
// sends to the storage server as one HTTP request.
package com.tencent.upload.task;

import com.squareup.okhttp.Request;

import java.io.IOException;

public interface ITask {
    enum TaskState {
        SENDING, SUCCEED, FAILED
    }

    /** The request that carries out this task on the server at baseUrl (ends with '/'). */
    Request buildRequest(String baseUrl) throws IOException;

    /** The server's answer (status and body), or the error that left none; called on the main thread. */
    void onResponse(int status, String body, IOException error);
}
