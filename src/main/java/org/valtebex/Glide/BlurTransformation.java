/*
 * Glide transformation that blurs a bitmap in two separable passes, first over rows into a scratch
 * array and then over columns back into the pixel array. Each pass keeps a running per-channel sum
 * over a sliding window of 2 * radius + 1 pixels, so the cost per pixel does not grow with the
 * radius. The result keeps the source's size whatever outWidth and outHeight ask for.
 */
package org.valtebex.Glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Blurs the picture: each pixel becomes the mean of the square of side 2 * radius + 1 around it
 * (a box blur, run along the rows and then the columns).
 */
public class BlurTransformation extends BitmapTransformation {
    private final int radius;

    public BlurTransformation(Context context, int radius) {
        super(context);
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int w = toTransform.getWidth();
        int h = toTransform.getHeight();
        int[] pixels = new int[w * h];
        int[] rows = new int[w * h];
        toTransform.getPixels(pixels, 0, w, 0, 0, w, h);
        // Rows pass: lines are rows of w pixels, one index apart, each starting w further on.
        blur(pixels, rows, w, h, 1, w);
        // Columns pass: len is h and step is w, so pixel i of column l is at l + i * w; it writes
        // back into pixels, the array that is drawn.
        blur(rows, pixels, h, w, w, 1);
        // The pool may have no bitmap of this size and return null; a new one is made then.
        Bitmap result = pool.get(w, h, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * One pass over lines of len pixels: pixel i of line l is at l * lineStride + i * step.
     */
    private void blur(int[] src, int[] dst, int len, int lines, int step, int lineStride) {
        int n = 2 * radius + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStride;
            int[] sum = new int[4];
            // Edge pixels are repeated through clamp. With radius 2 at the first pixel, offsets
            // -2..2 map to indices 0,0,0,1,2, so the edge counts three times.
            for (int k = -radius; k <= radius; k++) {
                add(sum, src[base + clamp(k, len) * step], 1);
            }
            for (int i = 0; i < len; i++) {
                // Integer division truncates each channel mean, which keeps every channel within
                // 0..255.
                dst[base + i * step] = (sum[0] / n) << 24 | (sum[1] / n) << 16 | (sum[2] / n) << 8 | sum[3] / n;
                // Slides the window one pixel on: drops the pixel leaving at the left, adds the
                // one entering at the right.
                add(sum, src[base + clamp(i - radius, len) * step], -1);
                add(sum, src[base + clamp(i + radius + 1, len) * step], 1);
            }
        }
    }

    private static void add(int[] sum, int color, int sign) {
        // An unsigned shift keeps alpha in 0..255; a signed shift would make opaque alpha
        // negative.
        sum[0] += sign * (color >>> 24);
        sum[1] += sign * ((color >> 16) & 0xff);
        sum[2] += sign * ((color >> 8) & 0xff);
        sum[3] += sign * (color & 0xff);
    }

    private static int clamp(int i, int len) {
        return Math.max(0, Math.min(len - 1, i));
    }

    @Override
    public String getId() {
        // The radius is part of the id, so blurs of different strength get different cache keys.
        return "BlurTransformation(radius=" + radius + ")";
    }
}
