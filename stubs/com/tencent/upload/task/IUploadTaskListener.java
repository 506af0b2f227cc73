// Stand-in for the Tencent cloud upload SDK (com.tencent.upload.task): hears how an upload goes,
// on the main thread.
package com.tencent.upload.task;

import com.tencent.upload.task.data.FileInfo;

public interface IUploadTaskListener {
    void onUploadSucceed(FileInfo result);

    /** errorCode is the server's HTTP status, or -1 when no usable answer came. */
    void onUploadFailed(int errorCode, String errorMsg);

    void onUploadProgress(long totalSize, long sentSize);

    void onUploadStateChange(ITask.TaskState state);
}
