/*
 * Camera preview that, while spotting, decodes preview frames one after another off the UI thread
 * and draws a square guide. The preview starts once the camera is open (startCamera) and the
 * surface exists (surfaceCreated), whichever comes last. Each frame comes from a one-shot
 * callback, which is re-armed only after a decode found nothing. A found text ends spotting and
 * goes to the Delegate.
 */
package org.valtebex.warning.Eid.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Camera preview for scanning QR codes. While spotting, preview frames are decoded one at a time
 * off the UI thread by processData, and the first text found goes to the Delegate.
 * The preview is turned for a portrait screen.
 */
public abstract class QRCodeView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * The success callback comes from a Runnable posted to this view; the error callback runs
     * inside startCamera or startPreview.
     */
    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }

    private final SurfaceView mPreview;
    private final Paint mRectPaint = new Paint();
    private Camera mCamera;
    private Delegate mDelegate;
    /**
     * True between surfaceCreated and surfaceDestroyed. startPreview needs it because the preview
     * display is this surface.
     */
    private boolean mSurfaceReady = false;
    /**
     * Whether frames are wanted and the square is drawn. startSpotAndShowRect sets it; stopCamera
     * and a found result clear it.
     */
    private boolean mSpotting = false;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPreview = new SurfaceView(context);
        mPreview.getHolder().addCallback(this);
        addView(mPreview);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mRectPaint.setColor(Color.GREEN);
    }

    /**
     * @return the text of the QR code in the frame (NV21 luminance first), or null if none was found
     */
    protected abstract String processData(byte[] data, int width, int height);

    public void setResultHandler(Delegate delegate) {
        mDelegate = delegate;
    }

    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        // open() gives null when the device has no back camera.
        if (mCamera == null) {
            mDelegate.onScanQRCodeOpenCameraError();
            return;
        }
        // Turns only the on-screen preview for portrait; the frames handed to onPreviewFrame keep
        // the sensor's orientation.
        mCamera.setDisplayOrientation(90);
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);
        }
        // Does nothing yet if the surface is not created; surfaceCreated then starts it.
        startPreview();
    }

    public void startSpotAndShowRect() {
        mSpotting = true;
        invalidate();
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    public void stopCamera() {
        mSpotting = false;
        invalidate();
        if (mCamera != null) {
            // Cleared before release so that no more frames arrive. A frame still being decoded is
            // dropped by the check in the Runnable that onPreviewFrame posts.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startPreview() {
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mPreview.getHolder());
            mCamera.startPreview();
            if (mSpotting) {
                mCamera.setOneShotPreviewCallback(this);
            }
        } catch (IOException e) {
            stopCamera();
            mDelegate.onScanQRCodeOpenCameraError();
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Read here, while the camera is open, because the worker thread may finish after
        // stopCamera has released it.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        new Thread() {
            @Override
            public void run() {
                final String result = processData(data, size.width, size.height);
                // Back on the UI thread, where stopCamera and startSpotAndShowRect also change
                // mSpotting and mCamera.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The camera may have been stopped while the frame was decoded.
                        if (!mSpotting || mCamera == null) {
                            return;
                        }
                        if (result == null) {
                            mCamera.setOneShotPreviewCallback(QRCodeView.this);
                        } else {
                            // Cleared, and no next frame is requested, so one spotting run reports
                            // one result.
                            mSpotting = false;
                            mDelegate.onScanQRCodeSuccess(result);
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            // The camera stays open, and surfaceCreated restarts the preview on the new surface.
            mCamera.stopPreview();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // 扫描框
        if (mSpotting) {
            // A centered square two thirds of the shorter side: 1080 by 1920 gives side 720, left
            // 180 and top 600.
            int side = Math.min(getWidth(), getHeight()) * 2 / 3;
            int left = (getWidth() - side) / 2;
            int top = (getHeight() - side) / 2;
            canvas.drawRect(left, top, left + side, top + side, mRectPaint);
        }
    }
}
