/*
 * QRCodeView whose processData decodes a preview frame with ZXing's QR reader, returning the text
 * or null.
 */
package org.valtebex.warning.Eid.zxing;

import android.content.Context;
import android.util.AttributeSet;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.valtebex.warning.Eid.core.QRCodeView;

/**
 * QRCodeView that decodes with ZXing.
 */
public class ZXingView extends QRCodeView {
    private final QRCodeReader mReader = new QRCodeReader();

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String processData(byte[] data, int width, int height) {
        try {
            // Reads the whole frame from offset 0,0, unflipped. Only the first width times height
            // bytes, the NV21 luminance plane, are used.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            return mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reader is reused for every frame, so its state is reset after each attempt.
            mReader.reset();
        }
    }
}
