/*
 * Stand-in for eu.gsottbauer.equalizerview.EqualizerView (artifact eu.gsottbauer:equalizerview),
 * which no reachable registry serves. It keeps the library's obfuscated method names that this app
 * calls: a() starts the bar animation, b() stops it and c() releases the view for good.
 */
package eu.gsottbauer.equalizerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A few white vertical bars that bounce while the animation runs and rest low while it is stopped.
 */
public class EqualizerView extends View {

    private static final int BAR_COUNT = 3;
    private static final long FRAME_DELAY_MS = 50;
    /** Full up-and-down period of a bar. */
    private static final float PERIOD_MS = 600f;
    private static final float RESTING_LEVEL = 0.2f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean animating;
    private boolean released;
    private long startTime;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (animating) {
                invalidate();
                postDelayed(this, FRAME_DELAY_MS);
            }
        }
    };

    public EqualizerView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    /**
     * Starts the animation. Does nothing once the view is released.
     */
    public void a() {
        if (animating || released) {
            return;
        }
        animating = true;
        startTime = System.currentTimeMillis();
        post(frame);
    }

    /**
     * Stops the animation; the bars go back to their resting height.
     */
    public void b() {
        animating = false;
        removeCallbacks(frame);
        invalidate();
    }

    /**
     * Stops the animation for good.
     */
    public void c() {
        b();
        released = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animating) {
            post(frame);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Bars and gaps share the width: each gap is half a bar wide.
        float barWidth = width / (BAR_COUNT + (BAR_COUNT - 1) * 0.5f);
        long elapsed = System.currentTimeMillis() - startTime;
        for (int i = 0; i < BAR_COUNT; i++) {
            float level = RESTING_LEVEL;
            if (animating) {
                // Each bar runs a third of a period behind the previous one.
                double phase = 2 * Math.PI * (elapsed / PERIOD_MS + i / (float) BAR_COUNT);
                level = RESTING_LEVEL + (1 - RESTING_LEVEL) * (float) (0.5 + 0.5 * Math.sin(phase));
            }
            float x = left + i * barWidth * 1.5f;
            canvas.drawRect(x, top + height * (1 - level), x + barWidth, top + height, paint);
        }
    }
}
