/*
 * Works with external storage: it reports whether the card is mounted, and in the shared Pictures
 * directory it deletes files whose names contain "ccser", returns the directory path, or creates
 * an empty named file. ROOT is read once, when the class is loaded.
 */
package org.valtebex.Utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileUtil {
    //获取SD卡根目录
    public static String ROOT = Environment.getExternalStorageDirectory()
            .getAbsolutePath();

    /**
     * 判断SD卡是否挂载
     */
    public static boolean isFileSD(){
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    public static void deleteFile(){
        File file = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        try{
            // listFiles returns null when the directory is missing or cannot be read; the
            // resulting exception is caught below, so nothing is deleted.
            File[] files = file.listFiles();
            // 删除图片目录下名称含ccser的文件
            for(int i=0;i<files.length;i++){
                // The match is a case-sensitive substring, so "ccser_1.jpg" and "a_ccser.png" are
                // both deleted. Each delete result is ignored.
                if(files[i].getName().contains("ccser"))
                files[i].delete();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static String getDataPath(){
        File file = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        if (!file.exists()) {
            // mkdir creates only the last directory level and its result is unchecked; the path is
            // returned either way.
            file.mkdir(); //不存在则创建目录
        }
        return file.toString();
    }

    public static void createFileJpg(String filename){
        // 获取图片目录
        File parent = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        //在某文件下创建文件
        File file = new File(parent, filename);// 文件夹下创建文件
        try {
            // createNewFile returns false without throwing when the file already exists, so the
            // success line is still logged.
            file.createNewFile(); //创建文件
            MyLog.w("创建文件成功", file.toString());
        } catch (IOException e) {
            e.printStackTrace();
            MyLog.w("创建文件", "创建失败");
        }
    }
}
