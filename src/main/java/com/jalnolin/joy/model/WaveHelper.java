package com.jalnolin.joy.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.jalnolin.melody.R;

/**
 * The listening wave (R.id.wavehelper): a few sine waves across the view whose height follows the
 * microphone level given to updateAmplitude. Silence draws a nearly flat line.
 */
public class WaveHelper extends View {
    private static final int WAVE_COUNT = 3;
    private static final float MIN_AMPLITUDE = 0.02f;
    private static final float PHASE_STEP = 0.35f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float amplitude = MIN_AMPLITUDE;
    private float phase;

    public WaveHelper(Context context) {
        this(context, null);
    }

    public WaveHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(context, R.color.joy_new_color));
    }

    /**
     * Sets the wave height as a fraction of half the view's height (0 to 1) and moves the waves on.
     * With smooth, the height eases halfway towards the new level instead of jumping to it.
     */
    public void updateAmplitude(float level, boolean smooth) {
        float target = Math.max(MIN_AMPLITUDE, Math.min(1f, level));
        amplitude = smooth ? (amplitude + target) / 2 : target;
        phase += PHASE_STEP;
        invalidate();
    }

    /**
     * Each wave after the first is fainter, lower and shifted along.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        float middle = getHeight() / 2f;
        for (int wave = 0; wave < WAVE_COUNT; wave++) {
            float height = middle * amplitude * (1f - wave * 0.3f);
            paint.setAlpha(255 - wave * 70);
            path.reset();
            for (int x = 0; x <= width; x += 4) {
                float t = (float) x / Math.max(1, width);
                // The envelope keeps both ends of each wave on the middle line.
                float envelope = (float) Math.sin(Math.PI * t);
                float y = middle + height * envelope * (float) Math.sin(2 * Math.PI * 1.5 * t + phase + wave * 0.8);
                if (x == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, paint);
        }
    }
}
