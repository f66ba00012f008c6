/*
 * Base RecyclerView adapter that can put one fixed header view at position 0, ahead of the items
 * list. When a header is present, every adapter position is shifted by one: getItemCount adds one,
 * position 0 reports view type -1 and is built as a HeaderHolder around the supplied view, and any
 * other position reaches bindItemViewHolder as pos - 1. Subclasses provide item holders and item
 * binding and only ever see indexes into items.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Adapter class represents as adapter for RecyclerView with header view
 */
public abstract class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = HeaderAdapter.class.getSimpleName();

    public Context context;
    public ArrayList<? extends Object> items;
    /**
     * True only after the three-argument constructor, and it switches on the one-position offset.
     */
    public boolean hasHeader;
    /**
     * The single View wrapped by every HeaderHolder this adapter creates.
     */
    private View headerView;

    /**
     * Class constructor
     */
    public HeaderAdapter(Context context, ArrayList<? extends Object> items) {
        this.context = context;
        this.items = items;
    }

    public HeaderAdapter(Context context, ArrayList<? extends Object> items, View headerView) {
        this.context = context;
        this.items = items;
        this.hasHeader = true;
        this.headerView = headerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        if (hasHeader) {
            // The header row is never bound because its view arrives ready-made. For example,
            // adapter position 3 binds items index 2.
            if (getItemViewType(pos) != -1) {
                bindItemViewHolder(holder, pos - 1);
            }
        } else {
            bindItemViewHolder(holder, pos);
        }
    }

    abstract public void bindItemViewHolder(RecyclerView.ViewHolder holder, int pos);

    @Override
    public int getItemCount() {
        // A null items list counts as empty. With a header, an empty list still yields one row.
        int count = items != null ? items.size() : 0;
        return hasHeader ? count + 1 : count;
    }


    @Override
    public int getItemViewType(int position) {
        // -1 is reserved for the header. Items get RecyclerView's default type, 0, so subclasses
        // see viewType 0 in createItemViewHolder.
        return hasHeader && position == 0 ? -1 : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == -1) {
            vh = new HeaderHolder(headerView);
        } else {
            vh = createItemViewHolder(parent, viewType);
        }
        return vh;
    }

    abstract public RecyclerView.ViewHolder createItemViewHolder(ViewGroup group, int viewType);

    public class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(View v) {
            super(v);
        }
    }
}
