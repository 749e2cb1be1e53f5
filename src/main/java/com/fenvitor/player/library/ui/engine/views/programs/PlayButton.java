/*
 * Round play control drawn on a canvas: a filled circle in the given color with a white play
 * triangle (PAUSED), two white pause bars (PLAYING), or a spinning arc in the color while the
 * stream loads (LOADING).
 */
package com.fenvitor.player.library.ui.engine.views.programs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PlayButton extends View {

    /**
     * setState turns null into PAUSED, so PAUSED is both the starting state and the fallback.
     */
    public enum State {LOADING, PLAYING, PAUSED}

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();

    private State state = State.PAUSED;
    /**
     * Start angle of the loading arc; advanced on every frame while LOADING.
     */
    private float arcStart;

    public PlayButton(Context context) {
        this(context, null);
    }

    public PlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.FILL);
        iconPaint.setStyle(Paint.Style.FILL);
        iconPaint.setColor(Color.WHITE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        setColor(Color.BLACK);
    }

    public void setColor(int color) {
        circlePaint.setColor(color);
        arcPaint.setColor(color);
        invalidate();
    }

    public void setState(State state) {
        this.state = state == null ? State.PAUSED : state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The smaller padded side sets the size, so the drawing stays round in a non-square view:
        // content of 120 by 80 gives radius 40, centered in the content area.
        float size = Math.min(width, height);
        // Before layout, or when padding eats the whole view, nothing is drawn, and in LOADING no
        // further frame is posted.
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float radius = size / 2f;

        if (state == State.LOADING) {
            // Stroke is a twelfth of the size but at least 2 px, so size 96 gives 8.
            float stroke = Math.max(2f, size / 12f);
            arcPaint.setStrokeWidth(stroke);
            // The box is inset by half the stroke so the stroke's outer edge meets the circle's
            // edge; size 96 and stroke 8 give an arc radius of 44.
            rect.set(cx - radius + stroke / 2f, cy - radius + stroke / 2f,
                    cx + radius - stroke / 2f, cy + radius - stroke / 2f);
            // A 270 degree sweep leaves a quarter gap that shows the rotation.
            canvas.drawArc(rect, arcStart, 270, false, arcPaint);
            // The start moves 8 degrees per frame and the modulo keeps it below 360.
            arcStart = (arcStart + 8) % 360;
            // keep spinning while loading
            postInvalidateOnAnimation();
            return;
        }

        canvas.drawCircle(cx, cy, radius, circlePaint);

        if (state == State.PLAYING) {
            // With radius 40 the bars are 8.8 wide and 32 high, 5.6 from the center on each side,
            // so the pair is symmetric about cx.
            float barWidth = radius * 0.22f;
            float barHeight = radius * 0.8f;
            float gap = radius * 0.14f;
            canvas.drawRect(cx - gap - barWidth, cy - barHeight / 2f, cx - gap, cy + barHeight / 2f, iconPaint);
            canvas.drawRect(cx + gap, cy - barHeight / 2f, cx + gap + barWidth, cy + barHeight / 2f, iconPaint);
        } else {
            // triangle shifted right a little so it looks centered
            float side = radius * 0.9f;
            // The tip lands at left plus 0.87 side, about the height of an equilateral triangle
            // with that side, so it reaches cx plus 0.47 side.
            float left = cx - side * 0.4f;
            path.reset();
            path.moveTo(left, cy - side / 2f);
            path.lineTo(left + side * 0.87f, cy);
            path.lineTo(left, cy + side / 2f);
            path.close();
            canvas.drawPath(path, iconPaint);
        }
    }
}
