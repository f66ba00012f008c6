/*
 * Supplies the rows of a color picker list. Each row shows a ColorObject's drawable, with a check
 * icon visible only for the selected color. A tap on the row is passed to the optional
 * OnColorClickListener. Rows are inflated once and then reused through a ColorViewHolder stored as
 * the view's tag, and the context and items list they read come from BaseListAdapter.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import music.free.utubemp3music.player.DBFragmentActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.model.ColorObject;
import music.free.utubemp3music.player.view.MaterialDesignIconView;

/**
 * Adapter class to display a color list to choose from.
 */
public class ColorAdapter extends BaseListAdapter {
    public static final String TAG = ColorAdapter.class.getSimpleName();

    /**
     * Optional. While it is null, taps on rows do nothing. Each click reads it when the click
     * happens, so it can be set or replaced after rows are built.
     */
    private OnColorClickListener listener;

    /**
     * Class constructor
     *
     * @param context      the calling activity
     * @param listColors   list color to choose
     */
    public ColorAdapter(DBFragmentActivity context, ArrayList<ColorObject> listColors) {
        super(context, listColors);
    }

    @Override
    public View getDropDownItemView(int position, View convertView,
                                    ViewGroup parent) {
        // No drop-down row is built, so every position yields null here.
        return null;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        ColorViewHolder holder;
        // Only a fresh inflation creates a holder and looks up the child views. A recycled
        // convertView already carries its holder in its tag, so findViewById runs once per row
        // view rather than on every call.
        if (convertView == null) {
            holder = new ColorViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated without a parent, so the root's XML layout params are not
            // resolved against the list.
            convertView = inflater.inflate(R.layout.item_color, null);
            convertView.setTag(holder);

            holder.colorImage = convertView.findViewById(R.id.img_color);
            holder.selectIcon = convertView.findViewById(R.id.img_select);
            holder.root = convertView.findViewById(R.id.layout_root);
        } else {
            holder = (ColorViewHolder) convertView.getTag();
        }

        // Assumes every element of items is a ColorObject. Any other type throws
        // ClassCastException here.
        final ColorObject colorObject = (ColorObject) items.get(position);
        holder.colorImage.setImageDrawable(colorObject.getDrawable());
        // Visibility is set in both directions because a recycled view still shows the previous
        // row's state. Using GONE rather than INVISIBLE also frees the icon's space.
        holder.selectIcon.setVisibility(colorObject.isSelect() ? View.VISIBLE : View.GONE);

        // A new listener is attached on every call, so a recycled row reports the ColorObject at
        // its current position and not the one it first showed.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onColorClick(colorObject);
                }
            }
        });

        return convertView;
    }

    public void setListener(OnColorClickListener listener) {
        this.listener = listener;
    }

    public interface OnColorClickListener {
        void onColorClick(ColorObject color);
    }

    /**
     * Caches one row's child views so rebinding a recycled row skips the view lookups.
     */
    private static class ColorViewHolder {
        public ImageView colorImage;
        public MaterialDesignIconView selectIcon;
        public RelativeLayout root;
    }
}
