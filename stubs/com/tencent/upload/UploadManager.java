// Stand-in for the Tencent cloud upload SDK (com.tencent.upload): a storage server. It sends each
// task to the app's server stand-in, at the base URL of the system property "org.valtebex.server"
// (default https://app.service.example/), with OkHttp, and hands the answer to the task on the
// main thread.
package com.tencent.upload;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.upload.task.ITask;

import java.io.IOException;

public class UploadManager {
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Starts an upload; false when it could not be sent (the task's listener is told why). */
    public boolean upload(ITask task) {
        return send(task);
    }

    /** Starts a command such as a FileDeleteTask; false when it could not be sent. */
    public boolean sendCommand(ITask task) {
        return send(task);
    }

    private boolean send(final ITask task) {
        Request request;
        try {
            request = task.buildRequest(System.getProperty("org.valtebex.server", "https://app.service.example/"));
        } catch (IOException | RuntimeException e) {
            answer(task, -1, null, e instanceof IOException ? (IOException) e : new IOException(e));
            return false;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                answer(task, -1, null, e);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    answer(task, response.code(), response.body().string(), null);
                } catch (IOException e) {
                    answer(task, -1, null, e);
                }
            }
        });
        return true;
    }

    private void answer(final ITask task, final int status, final String body, final IOException error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                task.onResponse(status, body, error);
            }
        });
    }
}
