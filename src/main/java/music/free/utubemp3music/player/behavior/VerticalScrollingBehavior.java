/*
 * Base CoordinatorLayout behavior that accepts only vertical nested scrolls and turns them into
 * three abstract callbacks for subclasses. Post-scroll and pre-scroll events each keep their own
 * running offset and direction. The offset adds up while movement keeps one sign, is reset to zero
 * when the sign flips, and the direction is recorded at that flip. A fling overwrites the
 * pre-scroll direction with the sign of its vertical velocity, so later pre-scroll callbacks
 * report that direction until the next flip. The other overrides only pass through to
 * CoordinatorLayout.Behavior.
 */
package music.free.utubemp3music.player.behavior;

import android.content.Context;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * VerticalScrollingBehavior intends to listen for vertical scroll events and act accordingly.
 */
public abstract class VerticalScrollingBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    /**
     * Sum of dyUnconsumed since the last sign flip, passed to onVerticalScroll.
     */
    private int scrollOffset = 0;
    private int preScrollOffset = 0;
    /**
     * Starts at 0 and changes only on a flip, so the first run of scrolling after creation reports
     * 0 rather than 1 or -1.
     */
    private int scrollDirection = 0; // 1 == scrolling down, -1 == scrolling up
    /**
     * Shared by pre-scroll and fling handling; a fling can change it without touching
     * preScrollOffset.
     */
    private int preScrollDirection = 0;

    public VerticalScrollingBehavior() {
        super();
    }

    public VerticalScrollingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void onVerticalScroll(CoordinatorLayout coordinatorLayout,
                                          V child, int scrollDirection, int dyConsumed, int scrollOffset);

    public abstract void onVerticalPreScroll(CoordinatorLayout coordinatorLayout,
                                             V child, View target, int dx, int dy, int[] consumed, int scrollDirection);

    protected abstract boolean onVerticalFling(CoordinatorLayout coordinatorLayout,
                                               V child, View target, float velocityX, float velocityY, int scrollDirection);

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final V child,
                                       final View directTargetChild, final View target, final int nestedScrollAxes) {
        // Accepting a scroll is what makes the later nested scroll and fling callbacks reach this
        // behavior, and only vertical scrolls are accepted.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(final CoordinatorLayout coordinatorLayout, final V child,
                                       final View directTargetChild, final View target, final int nestedScrollAxes) {
        super.onNestedScrollAccepted(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onStopNestedScroll(final CoordinatorLayout coordinatorLayout, final V child, final View target) {
        super.onStopNestedScroll(coordinatorLayout, child, target);
    }

    @Override
    public void onNestedScroll(final CoordinatorLayout coordinatorLayout, final V child,
                               final View target, final int dxConsumed, final int dyConsumed, final int dxUnconsumed,
                               final int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // Reset the scroll when the scrolling direction changed
        if (dyUnconsumed > 0 && scrollOffset < 0) {
            scrollOffset = 0;
            scrollDirection = 1;

        } else if (dyUnconsumed < 0 && scrollOffset > 0) {
            scrollOffset = 0;
            scrollDirection = -1;
        }

        scrollOffset += dyUnconsumed;
        // dyConsumed is passed through as it is, while the offset counts only the unconsumed part.
        onVerticalScroll(coordinatorLayout, child, scrollDirection, dyConsumed, scrollOffset);
    }

    @Override
    public void onNestedPreScroll(final CoordinatorLayout coordinatorLayout, final V child,
                                  final View target, final int dx, final int dy, final int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);

        // Reset the scroll when the scrolling direction changed
        if (dy > 0 && preScrollOffset < 0) {
            preScrollOffset = 0;
            preScrollDirection = 1;
        } else if (dy < 0 && preScrollOffset > 0) {
            preScrollOffset = 0;
            preScrollDirection = -1;
        }
        preScrollOffset += dy;
        // The subclass can fill consumed to take part of dy before the target scrolls.
        onVerticalPreScroll(coordinatorLayout, child, target, dx, dy, consumed, preScrollDirection);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY, boolean consumed) {
        super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);

        // A velocityY of exactly 0 counts as -1.
        preScrollDirection = velocityY > 0 ? 1 : -1;

        // The return value of super is ignored; the subclass decides whether the fling was
        // consumed.
        return onVerticalFling(coordinatorLayout, child, target, velocityX, velocityY, preScrollDirection);
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(CoordinatorLayout coordinatorLayout, V child, WindowInsetsCompat insets) {
        return super.onApplyWindowInsets(coordinatorLayout, child, insets);
    }

    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, V child) {
        return super.onSaveInstanceState(parent, child);
    }
}
