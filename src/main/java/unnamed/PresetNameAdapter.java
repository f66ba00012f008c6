/*
 * ArrayAdapter over preset names, with separate holder types for the main view and the drop-down
 * views, which share one layout and typeface. Both views index the presets array the constructor
 * received. A click on a drop-down entry dispatches a back key press, down and then up, to that
 * entry's root view, and only then reports the position to OnPresetClickListener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import music.free.utubemp3music.player.R;

/**
 * Adapter class for selecting a preset
 */
public class PresetNameAdapter extends ArrayAdapter<String> {
    private Context context;
    /**
     * The same array handed to ArrayAdapter. Both view methods read it directly by position.
     */
    private String[] presets;
    private LayoutInflater inflater;
    /**
     * Optional. While it is null, a drop-down click still sends the back key press but reports
     * nothing.
     */
    private OnPresetClickListener listener;
    private Typeface typeface;

    public interface OnPresetClickListener {
        void onPresetClick(int index);
    }

    public PresetNameAdapter(Context context, int textViewResourceId,
                             String[] objects, Typeface typeface) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.presets = objects;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.typeface = typeface;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_preset_name, null);
            convertView.setTag(holder);

            holder.text = convertView.findViewById(R.id.tv_name);
            holder.text.setTypeface(typeface);
        } else {
            // The tag must be a ViewHolder, whereas views built by getDropDownView carry a
            // DropDownViewHolder.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(presets[position]);

        return convertView;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        DropDownViewHolder holder;

        if (convertView == null) {
            holder = new DropDownViewHolder();
            convertView = inflater.inflate(R.layout.item_preset_name, null);
            convertView.setTag(holder);

            holder.text = convertView.findViewById(R.id.tv_name);
            holder.text.setTypeface(typeface);
        } else {
            holder = (DropDownViewHolder) convertView.getTag();
        }

        holder.text.setText(presets[position]);
        // A new listener is set on each call so it captures the current position of a recycled
        // view.
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View rootView = v.getRootView();
                // A down event followed by an up event forms one complete back press, sent before
                // the listener is told.
                rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_BACK));
                rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_BACK));

                if (listener != null) {
                    listener.onPresetClick(position);
                }
            }
        });

        return convertView;
    }

    public void setListener(OnPresetClickListener listener) {
        this.listener = listener;
    }

    /**
     * Holder for the main view. It is kept as a separate class from DropDownViewHolder, and each
     * method casts to its own type.
     */
    private static class ViewHolder {
        public TextView text;
    }

    private static class DropDownViewHolder {
        public TextView text;
    }

}
