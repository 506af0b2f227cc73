// Stand-in for the Umeng share SDK (com.umeng.socialize.media): the image of a share, a bitmap or
// the URL of one.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {
    final Bitmap bitmap;
    final String url;

    public UMImage(Context context, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.url = null;
    }

    public UMImage(Context context, String url) {
        this.bitmap = null;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
