/*
 * Stand-in for the WaveView library's view (not served by any registry): a view that draws a sine
 * wave of the given amplitude and moves it while playing. Only the members the app calls.
 */
package com.narayanacharya.waveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float amplitude = 15f;
    private float xAxisPositionMultiplier = 0.5f;
    private float phase;
    private boolean playing;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(0xFFFFFFFF);
    }

    public void setAmplitude(float amplitude) {
        this.amplitude = amplitude;
        invalidate();
    }

    public float getAmplitude() {
        return amplitude;
    }

    public void setWaveXAxisPositionMultiplier(float multiplier) {
        this.xAxisPositionMultiplier = multiplier;
        invalidate();
    }

    public void play() {
        playing = true;
        invalidate();
    }

    public void pause() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float mid = getHeight() * xAxisPositionMultiplier;
        float previousY = mid;
        for (int x = 1; x < getWidth(); x++) {
            float y = mid + amplitude * (float) Math.sin(x / 20f + phase);
            canvas.drawLine(x - 1, previousY, x, y, paint);
            previousY = y;
        }
        if (playing) {
            phase += 0.2f;
            postInvalidateOnAnimation();
        }
    }
}
