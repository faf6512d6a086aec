/*
 * Keeps the last 50 floats in a ring buffer and draws them as a polyline. addValue writes at next
 * and advances it modulo MAX_VALUES, getValues unrolls the ring oldest first, and onDraw scales
 * those values between their own minimum and maximum to fit the padded view area.
 */
package com.selvavel.cloudsensor.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A small line graph of the last values added, scaled between their minimum and maximum.
 */
public class SparkLineView extends View {
    /** Values kept (and drawn). */
    public static final int MAX_VALUES = 50;

    private final float[] values = new float[MAX_VALUES];
    private int count;
    /**
     * next is the slot for the next value. Once count reaches MAX_VALUES it stays there, and next
     * then also marks the oldest value.
     */
    private int next;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SparkLineView(Context context, int color) {
        super(context);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
    }

    /** Appends a value, dropping the oldest beyond MAX_VALUES, and redraws. */
    public void addValue(float value) {
        values[next] = value;
        next = (next + 1) % MAX_VALUES;
        if (count < MAX_VALUES) {
            count++;
        }
        invalidate();
    }

    /** @return the kept values, oldest first */
    public float[] getValues() {
        float[] result = new float[count];
        // Example: after 53 adds, count is 50 and next is 3, so start is (3 - 50 + 50) % 50 = 3,
        // the oldest kept value.
        int start = (next - count + MAX_VALUES) % MAX_VALUES;
        for (int i = 0; i < count; i++) {
            result[i] = values[(start + i) % MAX_VALUES];
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] points = getValues();
        if (points.length < 2) {
            return;
        }
        float min = points[0];
        float max = points[0];
        for (float v : points) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // A flat series gets range 1 so the division stays finite, and every point lands on the
        // bottom edge.
        float range = max - min == 0 ? 1 : max - min;
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The spacing is sized for a full buffer, so fewer values fill only the left part of the
        // width.
        float step = width / (MAX_VALUES - 1);
        float lastX = 0;
        float lastY = 0;
        for (int i = 0; i < points.length; i++) {
            float x = getPaddingLeft() + i * step;
            float y = getPaddingTop() + height - (points[i] - min) / range * height;
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, paint);
            }
            lastX = x;
            lastY = y;
        }
    }
}
