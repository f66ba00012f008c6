package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base for ListView, GridView and Spinner adapters backed by an ArrayList. Subclasses build rows
 * in {@link #getItemView} and cast the elements of {@link #items} themselves.
 */
public abstract class BaseListAdapter extends BaseAdapter {

    protected Context context;
    /**
     * Holds the caller's list itself, not a copy. Changes made through it show after
     * notifyDataSetChanged.
     */
    protected ArrayList<?> items;

    public BaseListAdapter(Context context, ArrayList<?> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items move and are not stable ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A Spinner needs a subclass that overrides getDropDownItemView; the default null is not a
        // usable row.
        return getDropDownItemView(position, convertView, parent);
    }

    /**
     * Builds the row shown in the list for the item at position.
     */
    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    /**
     * Row for a drop-down (Spinner) list. None by default.
     */
    public View getDropDownItemView(int position, View convertView, ViewGroup parent) {
        // Override this whenever the adapter backs a Spinner.
        return null;
    }

    /**
     * Header row. None by default.
     */
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
