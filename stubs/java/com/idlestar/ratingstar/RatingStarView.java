// Stand-in for the RatingStarView widget library (not served by Maven Central): five stars, a tap picks the rating.
package com.idlestar.ratingstar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Five stars drawn as squares, filled up to the rating; a tap on the n-th star sets the rating to n. */
public class RatingStarView extends View {
    private static final int STARS = 5;
    private final Paint filled = new Paint(), empty = new Paint();
    private float rating;

    public RatingStarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        filled.setColor(Color.rgb(0xF2, 0x8C, 0x28));
        empty.setColor(Color.rgb(0xE2, 0xE2, 0xE2));
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = Math.max(0, Math.min(STARS, rating));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
            setRating((float) Math.ceil(event.getX() * STARS / getWidth()));
            performClick();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getHeight(), getWidth() / (float) STARS);
        for (int i = 0; i < STARS; i++)
            canvas.drawRect(i * size + 2, 2, (i + 1) * size - 2, size - 2, i < rating ? filled : empty);
    }
}
