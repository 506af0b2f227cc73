package org.valtebex.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks photos before they are uploaded, and names the sizes of a stored picture.
 */
public class BitmapUtil {
    private static final int SMALL_WIDTH = 480;
    private static final int SMALL_HEIGHT = 800;
    private static final int MAX_FILE_KB = 200;

    /**
     * The picture at path, decoded at the smallest power-of-two scale that still covers 480x800.
     */
    public static Bitmap getSmallBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= SMALL_WIDTH && options.outHeight / (inSampleSize * 2) >= SMALL_HEIGHT) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes bmp to file as a JPEG, lowering the quality until it is at most 200 KB.
     */
    public static void compressBmpToFile(Bitmap bmp, File file) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 90;
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.size() / 1024 > MAX_FILE_KB && quality > 10) {
            baos.reset();
            quality -= 10;
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            baos.writeTo(fos);
        } catch (IOException e) {
            MyLog.e("BitmapUtil", e.toString());
        }
    }

    /**
     * The image store keeps each picture in one size, so every size is the picture's own URL.
     */
    public static String getSmallUrl(String url) {
        return url;
    }

    public static String getMediumUrl(String url) {
        return url;
    }

    public static String getlargeUrl(String url) {
        return url;
    }
}
