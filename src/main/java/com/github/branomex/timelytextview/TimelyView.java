/*
 * Draws a single stroked outline as a chain of cubic Bézier curves and animates it between digit
 * shapes. The outline comes from an array of control points held in the view. An ObjectAnimator
 * writes new point arrays through a custom Property. Each write triggers a redraw. The points are
 * scaled by the view's smaller side, and onMeasure keeps the content area square so the shape
 * fills it.
 */
package com.github.branomex.timelytextview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

import unnamed.ControlPointsEvaluator;
import unnamed.DigitShapes;

public class TimelyView extends View {

    /**
     * Lets ObjectAnimator read and write the control points without reflection. On each animation
     * frame it calls setControlPoints with the interpolated array, which stores it and schedules a
     * redraw.
     */
    private static final Property<TimelyView, float[][]> controlPointsProperty = new
            Property<TimelyView, float[][]>(float[][].class, "controlPoints") {
                @Override
                public float[][] get(TimelyView object) {
                    return object.getControlPoints();
                }

                @Override
                public void set(TimelyView object, float[][] value) {
                    object.setControlPoints(value);
                }
            };


    /**
     * Created once in init and reused by every onDraw, so drawing allocates no new objects.
     */
    private Paint paint = null;
    /**
     * Stays null until an animation or setControlPoints supplies an array, and onDraw draws
     * nothing while it is null.
     */
    private float[][] controlPoints = null;
    private Path path = null;

    public TimelyView(Context context) {
        super(context);
        init();
    }

    public TimelyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimelyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    public float[][] getControlPoints() {
        return controlPoints;
    }

    /**
     * Used by the "controlPoints" property to update the drawn shape.
     *
     * @param controlPoints the bezier control points of the shape
     */
    public void setControlPoints(float[][] controlPoints) {
        // invalidate makes the view call onDraw again with the new points; without it the shape
        // would not change on screen.
        this.controlPoints = controlPoints;
        invalidate();
    }

    /**
     * Animates the shape from one digit to another.
     *
     * @param fromDigit the digit to start from
     * @param toDigit   the digit to end at
     */
    public ObjectAnimator animateFromTo(int fromDigit, int toDigit) {
        // Returns an animator that has not been started, so the caller must configure it and call
        // start. The evaluator produces the in-between arrays from the two endpoint shapes.
        float[][] fromControlPoints = DigitShapes.getControlPoints(fromDigit);
        float[][] toControlPoints = DigitShapes.getControlPoints(toDigit);
        return ObjectAnimator.ofObject(this, controlPointsProperty,
                new ControlPointsEvaluator(), new float[][][]{fromControlPoints, toControlPoints});
    }

    public ObjectAnimator animateTo(int toDigit) {
        // Same as animateFromTo, but the start shape is the one DigitShapes returns for -1 rather
        // than for a real digit.
        float[][] fromControlPoints = DigitShapes.getControlPoints(-1);
        float[][] toControlPoints = DigitShapes.getControlPoints(toDigit);
        return ObjectAnimator.ofObject(this, controlPointsProperty,
                new ControlPointsEvaluator(), new float[][][]{fromControlPoints, toControlPoints});
    }

    // Draws the shape as a chain of cubic bezier curves
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (controlPoints != null) {
            int n = controlPoints.length;

            int viewHeight = getMeasuredHeight();
            int viewWidth = getMeasuredWidth();

            // Control points are multiplied by the smaller side, so a point in the 0–1 range lands
            // inside a square of that size. For example, in a 200×300 view the scale is 200, and
            // the point (0.5, 0.25) is drawn at (100, 50).
            float scale = (viewHeight > viewWidth) ? viewWidth : viewHeight;

            // The path is cleared each frame because it is reused; otherwise the curves from every
            // earlier frame would pile up.
            path.reset();
            // Point 0 is the start, and each later group of three is two control points plus an
            // end point. The array length must therefore be 1 + 3k. For example, 13 points give
            // four curves, at i = 1, 4, 7 and 10.
            path.moveTo(controlPoints[0][0] * scale, controlPoints[0][1] * scale);
            for (int i=1; i < n; i+=3) {
                path.cubicTo(
                        controlPoints[i][0] * scale, controlPoints[i][1] * scale,
                        controlPoints[i+1][0] * scale, controlPoints[i+1][1] * scale,
                        controlPoints[i+2][0] * scale, controlPoints[i+2][1] * scale);
            }

            canvas.drawPath(path, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // override for our own measurements
        int origWidth = getMeasuredWidth();
        int origHeight = getMeasuredHeight();

        int viewWidth = origWidth - getPaddingLeft() - getPaddingRight();
        // The 1.0F factors give a one-to-one aspect ratio, so the padded content box is made
        // square using its shorter side.
        int scaledHeight = (int)((origHeight - getPaddingTop() - getPaddingBottom()) * 1.0F);
        int scaledWidth = (int)(viewWidth / 1.0F);

        // Example with no padding: a 300×200 measurement gives viewWidth 300 and scaledHeight 200.
        // Since 300 > 200, the width is cut to 200, which yields a 200×200 square.
        if (viewWidth > scaledHeight) {
            // we don't have enough height, so constrain width based on height
            origWidth = getPaddingLeft() + scaledHeight + getPaddingRight();
        } else {
            // we don't have enough width, so constrain height based on width
            origHeight = getPaddingTop() + scaledWidth + getPaddingBottom();
        }

        setMeasuredDimension(origWidth, origHeight);
    }

    /**
     * The default stroke is white, 16 px wide and anti-aliased, drawn as an outline rather than
     * filled.
     */
    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(16);
        paint.setStyle(Paint.Style.STROKE);

        path = new Path();
    }

    public void setTextColor(int color) {
        // Only the stroke colour of the shared Paint changes, and invalidate repaints the current
        // shape with it.
        paint.setColor(color);
        invalidate();
    }
}
