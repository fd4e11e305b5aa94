package com.galridex.reader.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring of three arcs from the top, clockwise: correct (green), incorrect (red), and the rest of
 * the circle (grey), the skipped share.
 */
public class DonutChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int correctAngle, incorrectAngle;

    public DonutChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setDonutChartIndexes(int correctAngle, int incorrectAngle) {
        this.correctAngle = correctAngle;
        this.incorrectAngle = incorrectAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 5f;
        paint.setStrokeWidth(stroke);
        ring.set(stroke / 2, stroke / 2, Math.min(getWidth(), getHeight()) - stroke / 2, Math.min(getWidth(), getHeight()) - stroke / 2);
        arc(canvas, -90, correctAngle, Color.parseColor("#4CAF79"));
        arc(canvas, -90 + correctAngle, incorrectAngle, Color.parseColor("#EB5054"));
        arc(canvas, -90 + correctAngle + incorrectAngle, 360 - correctAngle - incorrectAngle, Color.LTGRAY);
    }

    private void arc(Canvas canvas, float start, float sweep, int color) {
        paint.setColor(color);
        canvas.drawArc(ring, start, sweep, false, paint);
    }
}
