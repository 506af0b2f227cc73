/*
 * Draws a coloured disc with a centred white count. Its size is 36dp unless the parent's measure
 * spec fixes or caps it.
 */
package org.valtebex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle with a number in its middle (the guardian count of a map point). The
 * background colour is the colour of the circle.
 */
public class CircleView extends View {
    private static final int SIZE_DP = 36;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setNotifiText(int count) {
        text = String.valueOf(count);
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2 this asks for 72 pixels; resolveSize takes an exact spec as given and
        // clamps the size to an at-most limit.
        int size = (int) (SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half the shorter side, so the disc fits a non-square view. Ascent is
        // negative and descent positive, so subtracting their mean from cy puts the middle of the
        // glyphs at the centre.
        canvas.drawCircle(cx, cy, Math.min(cx, cy), circlePaint);
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
