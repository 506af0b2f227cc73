// Stand-in for the Tencent raster map SDK (com.tencent.mapsdk.raster.model): makes marker images.
package com.tencent.mapsdk.raster.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId, null);
    }

    /** A red dot with a white rim, drawn here since the stand-in ships no images. */
    public static BitmapDescriptor defaultMarker() {
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(16, 16, 16, paint);
        paint.setColor(Color.rgb(230, 40, 40));
        canvas.drawCircle(16, 16, 12, paint);
        return new BitmapDescriptor(0, bitmap);
    }
}
