/*
 * Reserves space after every list item except the last and paints the given drawable into that
 * space, along the axis chosen by the orientation passed in. getItemOffsets and onDraw apply the
 * same last-item test and the same clamped intrinsic size, so each drawn divider lines up with its
 * gap.
 */
package music.free.utubemp3music.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider between the items of a LinearLayoutManager list. The orientation is the
 * list's (LinearLayoutManager.HORIZONTAL or VERTICAL); no divider follows the last item.
 */
public class HorizontalDividerDecoration extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final Drawable divider;

    public HorizontalDividerDecoration(Context context, int orientation, Drawable divider) {
        this.orientation = orientation;
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The adapter position is compared with the state's item count, so only the item at the
        // final position gets no gap.
        if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
            outRect.setEmpty();
        } else if (orientation == LinearLayoutManager.HORIZONTAL) {
            // A drawable with no intrinsic width reports -1, which is clamped to 0 so no negative
            // offset is set.
            outRect.set(0, 0, Math.max(divider.getIntrinsicWidth(), 0), 0);
        } else {
            outRect.set(0, 0, 0, Math.max(divider.getIntrinsicHeight(), 0));
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            // Skips the child at the last position, matching the empty offset given to it in
            // getItemOffsets.
            if (parent.getChildAdapterPosition(child) == state.getItemCount() - 1) continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                // The divider starts past the child's right margin and spans the child's full
                // height.
                int left = child.getRight() + params.rightMargin;
                divider.setBounds(left, child.getTop(), left + Math.max(divider.getIntrinsicWidth(), 0), child.getBottom());
            } else {
                int top = child.getBottom() + params.bottomMargin;
                divider.setBounds(child.getLeft(), top, child.getRight(), top + Math.max(divider.getIntrinsicHeight(), 0));
            }
            divider.draw(canvas);
        }
    }
}
