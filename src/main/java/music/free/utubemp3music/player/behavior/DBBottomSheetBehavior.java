/*
 * Extends the support library's bottom sheet behavior with one flag. When the flag is false, the
 * behavior refuses touch interception, touch handling and the start of nested scrolls, so the
 * sheet cannot be dragged. from(V) finds the instance from a view's CoordinatorLayout params. A
 * change to the flag takes effect on the next event the CoordinatorLayout routes here.
 */
package music.free.utubemp3music.player.behavior;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * BottomSheetBehavior whose drag gestures (touch and nested scroll) can be switched off.
 */
public class DBBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Starts true, so the sheet drags like a plain bottom sheet until setDraggable(false) is
     * called.
     */
    private boolean draggable = true;

    public DBBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Short-circuit: when not draggable, the superclass never sees the event, so it starts no
        // drag, and returning false leaves the touch to the sheet's children.
        return draggable && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return draggable && super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
        // Returning false declines the nested scroll, so scrolling content inside the sheet
        // scrolls on its own without moving the sheet.
        return draggable && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    /**
     * The behavior of the given view, which must be a child of a CoordinatorLayout declaring
     * this class as its layout_behavior.
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> DBBottomSheetBehavior<V> from(V view) {
        // Each failed check throws instead of returning null. For example, a view inside a
        // LinearLayout fails the first check, and a CoordinatorLayout child with a plain
        // BottomSheetBehavior fails the second.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof DBBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with DBBottomSheetBehavior");
        }
        // Only the raw class can be checked at runtime, so the type parameter V is taken on trust
        // here.
        return (DBBottomSheetBehavior<V>) behavior;
    }
}
