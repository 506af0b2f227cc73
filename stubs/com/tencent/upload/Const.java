// Stand-in for the Tencent cloud upload SDK (com.tencent.upload): kinds of stored files.
package com.tencent.upload;

public class Const {
    public enum FileType {
        Photo
    }
}
