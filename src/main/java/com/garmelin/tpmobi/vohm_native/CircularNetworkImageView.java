/*
 * Clips all drawing to a centred circle by saving the canvas, clipping to a reused path, letting
 * the parent draw and restoring. The URL given through setImageUrl is remembered so that layout
 * only hands over to Volley when there is a URL to load.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * A Volley NetworkImageView drawn inside a circle. Images reach it through setImageUrl (Volley's
 * ImageLoader) or as a Glide target; either way the picture is clipped to the largest circle that
 * fits the view.
 */
public class CircularNetworkImageView extends NetworkImageView {
    /**
     * Reused on every draw so no Path is allocated per frame; reset clears the previous circle
     * first.
     */
    private final Path clipPath = new Path();
    /**
     * Null until setImageUrl is called; onLayout reads it.
     */
    private String url;

    public CircularNetworkImageView(Context context) {
        super(context);
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        this.url = url;
        super.setImageUrl(url, imageLoader);
    }

    /** Volley loads the URL on layout, and clears the picture when there is none: a Glide target keeps its picture. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (url != null && !url.isEmpty())
            super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a 200 by 120 view the radius is 60 and the circle is centred at (100, 60), so the
        // left and right ends of the picture are cut off.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // The clip is undone after the parent draws, so nothing drawn later on this canvas is
        // clipped.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
