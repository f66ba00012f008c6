/*
 * Draws an indeterminate spinner as one stroked arc whose start angle and length are computed from
 * the uptime clock on every draw, so no animator or stored phase is kept. onSizeChanged fits a
 * square arc box inside the padding, and onDraw reads that box and then schedules the next frame
 * while the view is shown.
 */
package music.free.utubemp3music.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import music.free.utubemp3music.player.R;

/**
 * Indeterminate progress indicator: an arc that spins while it grows and shrinks.
 */
public class CircularProgressBar extends View {

    // One full turn per second; the arc length breathes over two seconds
    private static final long ROTATION_MS = 1000;
    private static final long SWEEP_MS = 2000;
    private static final float MIN_SWEEP = 30f;
    private static final float MAX_SWEEP = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 3dp converted to pixels. onSizeChanged insets the box by half of it so the
        // round stroke stays inside the square.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float inset = paint.getStrokeWidth() / 2;
        // This is the side of the largest square that fits in the padded area. The next two lines
        // centre that square along the longer axis.
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // The start angle advances one full circle each ROTATION_MS. At uptime 1250 it is 360 *
        // 250 / 1000 = 90 degrees.
        float start = 360f * (now % ROTATION_MS) / ROTATION_MS;
        double phase = 2 * Math.PI * (now % SWEEP_MS) / SWEEP_MS;
        // (1 - cos) / 2 runs from 0 to 1 and back over SWEEP_MS, so the sweep goes 30, 270, 30
        // degrees. At 1000 ms into the cycle the phase is pi, giving 30 + 240 * 1 = 270.
        float sweep = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * (float) (1 - Math.cos(phase)) / 2;
        canvas.drawArc(bounds, start, sweep, false, paint);
        // Keep spinning only while the view is on screen
        if (isShown()) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
