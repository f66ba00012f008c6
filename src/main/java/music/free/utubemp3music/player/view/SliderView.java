/*
 * Horizontal slider holding an int from 0 to 100, drawn as a track, a filled part and a thumb.
 * Touch events set the value and the dragging flag. While dragging, the thumb is enlarged and
 * setValue ignores outside updates. The listener is called only on ACTION_UP, and a cancel ends
 * the drag without reporting. valueAt and onDraw use the same track span, inset by the thumb
 * radius, so x positions and values map onto each other.
 */
package music.free.utubemp3music.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal slider with a value from 0 to 100. A touch or drag moves the thumb and, on release,
 * reports the new value to the listener; setValue only moves the thumb.
 */
public class SliderView extends View {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private static final int MAX = 100;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float trackHeight;
    private final float thumbRadius;

    private OnValueChangedListener listener;
    private int value;
    private boolean dragging;

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        trackHeight = 2 * density;
        thumbRadius = 6 * density;
        backgroundPaint.setColor(Color.GRAY);
        progressPaint.setColor(Color.WHITE);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Colour of the part of the track before the thumb, and of the thumb.
     */
    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /**
     * Colour of the track behind the thumb (the view's own background is left alone).
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    /**
     * Moves the thumb without notifying the listener; ignored while the user drags.
     */
    public void setValue(int value) {
        if (dragging) return;
        this.value = clamp(value);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits the enlarged thumb diameter plus padding. With density 2 the radius is
        // 12, so the height is ceil(12 * 2 * 1.5) = 36 px before padding.
        int height = (int) Math.ceil(thumbRadius * 2 * 1.5f) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track ends are inset by the thumb radius so that a thumb at 0 or 100 stays inside
        // the padding.
        float left = getPaddingLeft() + thumbRadius;
        float right = getWidth() - getPaddingRight() - thumbRadius;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // For example, value 50 on a track from 12 to 212 gives thumbX = 12 + 200 * 50 / 100 =
        // 112.
        float thumbX = left + (right - left) * value / MAX;
        canvas.drawRect(left, centerY - trackHeight / 2, right, centerY + trackHeight / 2, backgroundPaint);
        canvas.drawRect(left, centerY - trackHeight / 2, thumbX, centerY + trackHeight / 2, progressPaint);
        canvas.drawCircle(thumbX, centerY, dragging ? thumbRadius * 1.5f : thumbRadius, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled slider returns false, so the touch is not consumed here.
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps scrolling parents (the bottom sheets) from taking over the drag
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                dragging = true;
                value = valueAt(event.getX());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                value = valueAt(event.getX());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // The final x sets the value before dragging is cleared. The listener then
                // receives that value.
                value = valueAt(event.getX());
                dragging = false;
                invalidate();
                if (listener != null) {
                    listener.onValueChanged(value);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel keeps whatever value the last move set and does not notify the
                // listener.
                dragging = false;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int valueAt(float x) {
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        // Before layout the width can be zero or negative. In that case the current value is
        // returned rather than dividing by the width.
        if (width <= 0) return value;
        // For example, with left 12, width 200 and x 162, the result is round(150 / 200 * 100) =
        // 75. A touch outside the track clamps to 0 or 100.
        return clamp(Math.round((x - left) / width * MAX));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(MAX, value));
    }
}
