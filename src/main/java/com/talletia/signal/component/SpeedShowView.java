/*
 * Draws a gauge. onDraw scales everything from the smaller side of the view and draws the arc,
 * seven ticks and the pointer, the last two through drawRay. setAngle only stores a clamped angle
 * and redraws.
 */
package com.talletia.signal.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The speed gauge: a dial of 270 degrees, open at the bottom, with a pointer that setAngle turns
 * from the dial's start (0, lower left) clockwise to its end (270, lower right).
 */
public class SpeedShowView extends View {

    /** Where the dial starts, in Canvas degrees (0 is three o'clock, clockwise). */
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;
    private static final int TICKS = 6;

    private final Paint dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF dialBounds = new RectF();
    private float angle = 0;

    public SpeedShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dialPaint.setStyle(Paint.Style.STROKE);
        dialPaint.setColor(Color.LTGRAY);
        pointerPaint.setColor(Color.rgb(0xF5, 0xA6, 0x23));
        pointerPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Turns the pointer to degree, kept within the dial (0 to 270).
     */
    public void setAngle(float degree) {
        // Out-of-range degrees are held at the ends: -10 draws at 0 and 300 at 270.
        angle = Math.max(0, Math.min(SWEEP_ANGLE, degree));
        invalidate();
    }

    /** The pointer's angle, as last set. */
    public float getAngle() {
        return angle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Every size follows from the radius. A 300 px view gets radius 120 and stroke 10, so the
        // ticks run from 100 to 115 and the pointer from the centre to 100. The arc is centred on
        // 120 with stroke 10, so it reaches 125, inside the view.
        float radius = Math.min(getWidth(), getHeight()) * 0.4f;
        if (radius <= 0) {
            return;
        }
        float stroke = radius / 12;
        dialPaint.setStrokeWidth(stroke);
        dialBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(dialBounds, START_ANGLE, SWEEP_ANGLE, false, dialPaint);
        // i runs from 0 to TICKS, giving seven ticks 45 degrees apart, including both ends.
        for (int i = 0; i <= TICKS; i++) {
            drawRay(canvas, dialPaint, cx, cy, radius - 2 * stroke, radius - stroke / 2,
                    i * SWEEP_ANGLE / TICKS);
        }
        pointerPaint.setStrokeWidth(stroke / 2);
        drawRay(canvas, pointerPaint, cx, cy, 0, radius - 2 * stroke, angle);
        canvas.drawCircle(cx, cy, stroke, pointerPaint);
    }

    /** A line along the dial's degree, from radius inner to radius outer. */
    private static void drawRay(Canvas canvas, Paint paint, float cx, float cy, float inner, float outer,
            float degree) {
        // Canvas y grows downwards, so adding the sine moves down and angles turn clockwise.
        // Degree 0 becomes 135, down and to the left, and degree 135 becomes 270, straight up.
        double radians = Math.toRadians(START_ANGLE + degree);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        canvas.drawLine(cx + inner * cos, cy + inner * sin, cx + outer * cos, cy + outer * sin, paint);
    }
}
