/*
 * Shows music groups in a RecyclerView via HeaderAdapter, built without a header, so adapter
 * positions map directly onto items. The groupType chosen at construction selects one icon string
 * shared by every row. Typefaces, image height, the bottom-bar color and that icon are applied
 * once when a holder is created, while name, song count and click handler are set on each bind.
 * Tapping a row's image area reports its MusicGroupObject to OnMusicGroupClickListener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import music.free.utubemp3music.player.DBFragmentActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.model.MusicGroupObject;
import music.free.utubemp3music.player.view.MaterialDesignIconView;

/**
 * Adapter used for RecyclerView to display MusicGroupObject
 */
public class MusicGroupAdapter extends HeaderAdapter implements AppConstants {
    public static final String TAG = MusicGroupAdapter.class.getSimpleName();

    private Typeface typeface;
    private Typeface titleTypeface;
    /**
     * Height in pixels forced on each row's root layout. Zero or a negative value keeps the
     * layout's height.
     */
    private final int imageHeight;
    private OnMusicGroupClickListener listener;
    /**
     * Read only in the constructor, to pick iconResId.
     */
    private final int groupType;
    private final LayoutInflater inflater;
    /**
     * String resource id for the group icon. Zero means no override.
     */
    private int iconResId;

    public MusicGroupAdapter(DBFragmentActivity context, int groupType,
                             ArrayList<MusicGroupObject> items, Typeface typeface,
                             Typeface titleTypeface, int imageHeight) {
        super(context, items);
        this.groupType = groupType;
        this.typeface = typeface;
        this.titleTypeface = titleTypeface;
        this.imageHeight = imageHeight;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Types 4, 3 and 2 map to account, album and folder icons; any other type leaves
        // iconResId at 0 and the layout's default icon is kept.
        if (this.groupType == 4) {
            iconResId = R.string.icon_account;
        } else if (this.groupType == 3) {
            iconResId = R.string.icon_album;
        } else if (this.groupType == 2) {
            iconResId = R.string.icon_folder;
        }
    }

    public interface OnMusicGroupClickListener {
        void onMusicGroupClick(MusicGroupObject musicGroup);
    }

    public void setListener(OnMusicGroupClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        MusicGroupViewHolder musicGroupViewHolder = (MusicGroupViewHolder) holder;
        final MusicGroupObject musicGroup = (MusicGroupObject) items.get(position);

        String name = musicGroup.getName();
        // An empty name, or the literal "<unknown>" in any letter case, shows the localized
        // unknown title instead.
        if (StringUtils.isEmpty(name) || name.equalsIgnoreCase("<unknown>")) {
            musicGroupViewHolder.name.setText(R.string.title_unknown);
        } else {
            musicGroupViewHolder.name.setText(name);
        }
        musicGroupViewHolder.numberOfMusic.setText(musicGroup.getStrNumberSongs(context));

        // Only the image area reacts to taps. The listener is replaced on each bind so it reports
        // the group now shown.
        musicGroupViewHolder.imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMusicGroupClick(musicGroup);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup group, int viewType) {
        // The view is inflated without a parent, so the XML layout params of its root are not
        // resolved against the RecyclerView.
        View view = inflater.inflate(R.layout.item_music_group, null);
        return new MusicGroupViewHolder(view);
    }

    private class MusicGroupViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView numberOfMusic;
        public MaterialDesignIconView defaultIcon;
        public RelativeLayout imageLayout;
        public RelativeLayout bottomLayout;
        public RelativeLayout rootLayout;

        public MusicGroupViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_name);
            name.setTypeface(typeface);
            name.setSelected(true);
            numberOfMusic = itemView.findViewById(R.id.tv_number_music);
            numberOfMusic.setTypeface(titleTypeface);
            rootLayout = itemView.findViewById(R.id.layout_root);
            imageLayout = itemView.findViewById(R.id.layout_img);
            bottomLayout = itemView.findViewById(R.id.layout_bottom);
            // The color is read when a holder is created, so holders made earlier keep the color
            // that was in effect then.
            bottomLayout.setBackgroundColor(AppPrefs.getMainColorDark(context));
            defaultIcon = itemView.findViewById(R.id.icon_default);
            if (iconResId != 0) {
                // The icon string is parsed as HTML before it is set as the icon's text.
                defaultIcon.setText(Html.fromHtml(context.getString(iconResId)));
            }
            if (imageHeight > 0) {
                // The cast requires layout_root's parent in item_music_group to be a FrameLayout.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootLayout.getLayoutParams();
                params.height = imageHeight;
                rootLayout.setLayoutParams(params);
            }
        }
    }
}
