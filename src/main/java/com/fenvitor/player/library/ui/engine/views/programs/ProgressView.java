/*
 * Thin download progress bar: fills the given percentage of its width, from the left, with the
 * download progress color. The track behind it is the view's background, set by the caller.
 */
package com.fenvitor.player.library.ui.engine.views.programs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
    }

    public void setDownloadProgressColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * @param percent share of the bar to fill, clamped to 0..100
     */
    public void setProgress(int percent) {
        progress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float right = getWidth() * progress / 100f;
        canvas.drawRect(0, 0, right, getHeight(), paint);
    }
}
