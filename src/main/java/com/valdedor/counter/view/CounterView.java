/*
 * Shows a number as a row of animated digit views, one child layout per decimal digit, each
 * holding a TimelyView. increment, decrement and setCount share one pattern. They take the digits
 * before and after the change and add or remove child views until the counts match. Then each
 * child animates from its old digit to its new one. The count is kept at or above 0, and at or
 * below maxCount when maxCount is positive. Children are resized by updateChildLayout whenever one
 * is added or removed.
 */
package com.valdedor.counter.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.github.branomex.timelytextview.TimelyView;

import java.util.ArrayList;

import unnamed.R;

public class CounterView extends LinearLayout {

    private final String                  tag        = "CounterView";
    private       Direction               direction;
    private       int                     count;
    private       int                     stepCount;
    /**
     * A value of 0 or less means there is no upper limit, because every cap check first tests
     * maxCount > 0.
     */
    private       int                     maxCount;
    private       int                     textColor  = Color.WHITE;
    /**
     * Holds each child's TimelyView in the same order as the children. addDigit and removeDigit
     * keep the two in step.
     */
    private       ArrayList<TimelyView>   digitViews = new ArrayList<>();

    public CounterView(Context context) {
        super(context);

        count = 0;
        stepCount = 1;
        direction = Direction.UP;

        // In the layout editor no digit is inflated, so the view stays empty there.
        if (!isInEditMode()) {
            setup(context);
        }
    }

    public CounterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        count = 0;
        stepCount = 1;
        direction = Direction.UP;

        if (!isInEditMode()) {
            setup(context);
        }
    }

    // Init the view.
    private void setup(Context context) {
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER);

        // Start with a single view
        addDigit();

    }

    // Resize all child layouts as soon as the view shows up on screen.
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

        // getWidth is 0 before the first layout, so this re-sizes the children once real
        // dimensions are known.
        updateChildLayout();
    }

    public void setDirection(Direction dir) {
        this.direction = dir;
    }

    /**
     * When checkLimit is true, the direction reverses at the bounds. For example, with maxCount
     * 10, count 10 and direction UP, it switches to DOWN and decrements to 9 (when stepCount is
     * 1). At 0 it switches back to UP.
     */
    public void moveByDirection(boolean checkLimit) {
        if (checkLimit) {
            if (maxCount > 0 && count >= maxCount) {
                count = maxCount;
                direction = Direction.DOWN;
            }
            if (count <= 0) {
                count = 0;
                direction = Direction.UP;
            }
        }
        if (direction == Direction.UP) {
            increment();
        } else {
            decrement();
        }
    }

    public void setTextColor(int color) {
        textColor = color;
        // Only existing digits are recoloured here; digits added later pick up textColor in
        // addDigit.
        if (digitViews != null && digitViews.size() > 0) {
            for (TimelyView d : digitViews)
                d.setTextColor(textColor);
        }
    }

    public void setCount(int n, boolean animate) {
        // Clamps n into 0..maxCount, applying the upper bound only when maxCount is positive.
        if (n < 0)
            n = 0;
        if (maxCount > 0 && n >= maxCount) {
            n = maxCount;
        }
        int[] digitsBefore = toDigits(count);
        count = n;
        int[] digitsAfter = toDigits(count);

        // Digits are aligned from the right when the number grows. For example, 99 to 100 gives
        // diff 1: view 0 animates 0→1, view 1 animates 9→0 and view 2 animates 9→0.
        int diff = digitsAfter.length - digitsBefore.length;
        if (digitsAfter.length > digitsBefore.length) {
            for (int c = 0; c < diff; c++) {
                addDigit();
            }
        } else if (digitsAfter.length < digitsBefore.length) {
            // When the number shrinks, the surplus views are removed from the end and digits are
            // then compared from the left. For example, 100 to 5 removes two views, and view 0
            // animates 1→5.
            for (int c = digitsAfter.length; c < digitsBefore.length; c++) {
                removeDigit();
            }
        }

        for (int j = 0; j < digitsAfter.length; j++) {
            int old = 0;
            int digit = 0;
            if (digitsAfter.length > digitsBefore.length) {
                if (j < diff) {
                    old = 0;
                    digit = digitsAfter[j];
                } else {
                    old = digitsBefore[j - diff];
                    digit = digitsAfter[j];
                }
            } else {
                old = digitsBefore[j];
                digit = digitsAfter[j];
            }
            ObjectAnimator animator = ((TimelyView) getChildAt(j).findViewById(R.id.digit)).animateFromTo(old, digit);
            if (!animate)
                animator.setDuration(0);
            animator.start();
        }
    }

    public int getCount() {
        return count;
    }

    // Sets the maximum count that is to be displayed.
    public void setMaxCount(int n) {
        maxCount = n;
    }

    // Sets the amount the counter changes by on each step.
    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    // Increases the counter value by the step count and animates the digits that change
    public void increment() {
        // Already at the cap, so nothing is animated and no views change.
        if (maxCount > 0 && count >= maxCount) {
            count = maxCount;
        } else {
            int digitsBefore[] = toDigits(count);
            count += stepCount;
            if (maxCount > 0 && count >= maxCount) {
                count = maxCount;
            }

            int[] digitsAfter = toDigits(count);
            // One view is added for each digit gained.
            int diff = digitsAfter.length - digitsBefore.length;
            for (int c = 0; c < diff; c++) {
                addDigit();
            }

            // Every view animates, even when its digit is unchanged; an animation from d to d
            // leaves the shape the same.
            for (int j = 0; j < digitsAfter.length; j++) {
                int old = 0;
                int digit = 0;
                if (digitsAfter.length > digitsBefore.length) {
                    if (j < diff) {
                        old = 0;
                        digit = digitsAfter[j];
                    } else {
                        old = digitsBefore[j - diff];
                        digit = digitsAfter[j];
                    }
                } else {
                    old = digitsBefore[j];
                    digit = digitsAfter[j];
                }
                ObjectAnimator animator = ((TimelyView) getChildAt(j).findViewById(R.id.digit)).animateFromTo(old, digit);
                animator.start();
            }
        }
    }

    // Decreases the counter value by the step count and animates the digits that change
    public void decrement() {
        // At zero there is no change and no animation.
        if (count <= 0) {
            count = 0;
        } else {
            int digitsBefore[] = toDigits(count);
            count -= stepCount;
            if (count <= 0) {
                count = 0;
            }

            int[] digitsAfter = toDigits(count);
            // One view is removed for each digit lost, and digits are then compared from the left.
            // For example, 10 to 9 animates the first view 1->9.
            for (int c = digitsAfter.length; c < digitsBefore.length; c++) {
                removeDigit();
            }
            for (int j = 0; j < digitsAfter.length; j++) {
                int old = digitsBefore[j];
                int digit = digitsAfter[j];
                ObjectAnimator animator = ((TimelyView) getChildAt(j).findViewById(R.id.digit)).animateFromTo(old, digit);
                animator.start();
            }
        }
    }

    // Returns an array of digits that make up the number `num`
    private int[] toDigits(int num) {
        // Digits come out most significant first, so 305 gives [3, 0, 5] and 0 gives [0].
        String text = Integer.toString(num);
        int[] digits = new int[text.length()];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = Integer.parseInt(Character.toString(text.charAt(i)));
        }
        return digits;
    }

    // Removes a digit view from the linear layout
    private void removeDigit() {
        // The last child and its TimelyView are removed together so that digitViews stays parallel
        // to the children.
        this.removeViewAt(this.getChildCount()-1);
        digitViews.remove(digitViews.size()-1);
        updateChildLayout();
    }

    // Adds a digit view to the linear layout
    private void addDigit() {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1f);

        // With a null root the layout params are not applied on inflation, so they are set
        // explicitly on the next line.
        View digitView = inflate(getContext(), R.layout.digit, null);
        digitView.setLayoutParams(params);

        TimelyView timelyView = digitView.findViewById(R.id.digit);
        timelyView.setTextColor(textColor);
        // Without this the new TimelyView has no control points and draws nothing. A zero-duration
        // animation sets the 0 shape at once.
        timelyView.animateTo(0).setDuration(0).start(); // Set it to 0 by default

        digitViews.add(timelyView);

        this.addView(digitView);

        updateChildLayout();
    }

    @SuppressWarnings("deprecation")
    private void updateChildLayout() {
        if (this.getChildCount() == 1) {
            // Only one digit. Give it half of the available width.
            int width = (this.getWidth()/2);
            // Before layout the width is 0, so half the display width is used instead.
            if (width == 0)
                width = ((WindowManager) getContext().getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth()/2;

            LayoutParams params = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
            getChildAt(0).setLayoutParams(params);
        } else {
            // Multiple digits. Each one should have the same weight and no margin.
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, 1f);

            for (int i=0; i < this.getChildCount(); i++) {
                getChildAt(i).setLayoutParams(params);
            }
        }
    }

    /**
     * Chooses whether moveByDirection increments or decrements.
     */
    public enum Direction {
        UP,
        DOWN
    }
}
