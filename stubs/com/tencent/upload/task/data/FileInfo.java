// Stand-in for the Tencent cloud upload SDK (com.tencent.upload.task.data): a stored file.
package com.tencent.upload.task.data;

public class FileInfo {
    /** Where the stored file can be fetched. */
    public String url;
}
