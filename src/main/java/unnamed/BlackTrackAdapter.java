/*
 * Fills the rows of a track list. Each row shows a track's title, duration, artist and thumbnail,
 * and taps go back through one listener. The item list and context are inherited from
 * HeaderAdapter. This class overrides createItemViewHolder, which inflates a row and applies the
 * typefaces once, and bindItemViewHolder, which writes one track into a row on each bind.
 * Thumbnails load through the shared ImageLoader with the options given at construction. Favourite
 * taps go to the MusicLibrary singleton, and its completion callback is what notifies the
 * listener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.Locale;

import music.free.utubemp3music.player.DBFragmentActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.model.TrackObject;
import music.free.utubemp3music.player.view.MaterialDesignIconView;

/**
 * Every click handler is replaced on each bind, so a reused row reports only the track it now
 * shows.
 */
public class BlackTrackAdapter extends HeaderAdapter implements AppConstants {

    public static final String TAG = BlackTrackAdapter.class.getSimpleName();

    /**
     * Read at click time, not bind time, so a listener set after rows are bound still gets their
     * taps; while it is null, taps do nothing.
     */
    private OnBlackTrackActionListener listener;
    private Typeface titleTypeface;
    private Typeface singerTypeface;
    /**
     * Passed unchanged to every ImageLoader.displayImage call for row thumbnails.
     */
    private DisplayImageOptions imageOptions;
    /**
     * Obtained once in the constructor from the activity's system service and reused by
     * createItemViewHolder for every row.
     */
    private LayoutInflater inflater;

    /*******************************************************************************
     * Interface
     */

    public interface OnBlackTrackActionListener {

        void onTrackClick(TrackObject track);

        /**
         * Receives the tapped menu icon view together with the row's track.
         */
        void onMenuClick(View menuView, TrackObject track);

        /**
         * Called only after MusicLibrary reports completion, with true after an add and false
         * after a removal.
         */
        void onFavoriteChanged(TrackObject track, boolean isFavorite);
    }

    /*******************************************************************************
     * Constructors
     */

    public BlackTrackAdapter(DBFragmentActivity activity, ArrayList<TrackObject> items, Typeface titleTypeface, Typeface singerTypeface, DisplayImageOptions imageOptions) {
        super(activity, items);
        this.titleTypeface = titleTypeface;
        this.singerTypeface = singerTypeface;
        this.imageOptions = imageOptions;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /*******************************************************************************
     * Methods
     */

    public void setListener(OnBlackTrackActionListener listener) {
        this.listener = listener;
    }

    /**
     * Bind track at position
     */
    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BlackTrackItemViewHolder viewHolder = (BlackTrackItemViewHolder) holder;
        // The position is used directly as an index into items, so it must lie within that list's
        // range.
        final TrackObject track = (TrackObject) items.get(position);

        /**
         * Display title
         */
        viewHolder.titleText.setText(track.getTitle());

        /**
         * Display duration
         */
        viewHolder.durationText.setText(track.getStrDuration());

        /**
         * Display artist name(singer)
         */
        String artistName = track.getAuthor();
        // Empty authors, and any author containing "<unknown>" in any letter case, fall back to
        // title_unknown. For example "<Unknown>" lowercases to "<unknown>" and is replaced.
        // Locale.US keeps the lowercasing independent of the device language.
        if (StringUtils.isEmpty(artistName) || artistName.toLowerCase(Locale.US).contains("<unknown>")) {
            artistName = context.getString(R.string.title_unknown);
        }
        viewHolder.singerText.setText(artistName);

        /**
         * Display track thumbnail
         */
        if (!track.isOfflineTrack()) {

            // Online tracks take their picture from the artwork URL; offline tracks further down
            // use the track's own URI instead.
            String path = track.getArtworkUrl();
            if (!StringUtils.isEmpty(path)) {
                if (!path.startsWith("http")) {
                    path = "file://" + path;
                }
                final String imageUrl = path;
                // The load is posted to the image view's message queue, so it starts after this
                // bind returns rather than during it.
                viewHolder.songImage.post(new Runnable() {
                    @Override
                    public void run() {
                        // false tells ImageViewAware not to take the target size from the view's
                        // actual measured size.
                        ImageViewAware imageAware = new ImageViewAware(viewHolder.songImage, false);
                        ImageLoader.getInstance().displayImage(imageUrl, imageAware, imageOptions);
                    }
                });

            } else {
                // With no artwork URL, the default drawable is set at once, without going through
                // the loader.
                viewHolder.songImage.setImageResource(R.drawable.ic_rect_music_default);
            }
        } else {

            // Offline tracks use the URI string as the image source; a null URI gets the default
            // drawable.
            Uri uri = track.getURI();
            if (uri != null) {
                final String imageUrl = uri.toString();
                viewHolder.songImage.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageViewAware imageAware = new ImageViewAware(viewHolder.songImage, false);
                        ImageLoader.getInstance().displayImage(imageUrl, imageAware, imageOptions);
                    }
                });
            } else {
                viewHolder.songImage.setImageResource(R.drawable.ic_rect_music_default);
            }
        }

        /**
         * Root Layout
         */
        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // track is the object captured at this bind, and rebinding swaps the handler, so a
                // tap reports the row's current track.
                if (listener != null)
                    listener.onTrackClick(track);
            }
        });

        /**
         * Favorite Icon
         */
        boolean isFavorite = track.isFavorites();
        // Icon and colour follow the favourite flag read at bind time: a filled heart in black for
        // favourites, otherwise an outline in the secondary text colour.
        viewHolder.favoriteIcon.setText(Html.fromHtml(context.getString(isFavorite ? R.string.icon_heart : R.string.icon_heart_outline)));
        viewHolder.favoriteIcon.setTextColor(context.getResources().getColor(isFavorite ? R.color.black : R.color.black_secondary_text));

        viewHolder.menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onMenuClick(viewHolder.menuIcon, track);
            }
        });

        /**
         * Toggle favorite
         */
        viewHolder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read again at tap time, so the action matches the track's current
                // state even if it changed after binding. This handler does not redraw the icon.
                if (!track.isFavorites()) {
                    // The listener is notified only from onComplete, so it hears of the change
                    // after the library call has finished.
                    MusicLibrary.getInstance().addTrack(1, track, new Callback() {
                        @Override
                        public void onComplete() {
                            if (listener != null)
                                listener.onFavoriteChanged(track, true);
                        }
                    });
                } else {
                    MusicLibrary.getInstance().removeFavorite(track, new Callback() {
                        @Override
                        public void onComplete() {
                            if (listener != null)
                                listener.onFavoriteChanged(track, false);
                        }
                    });
                }
            }
        });

    }

    /**
     * Create item view holder
     */
    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: RecyclerView attaches the row itself, while parent still supplies
        // the layout parameters.
        View view = inflater.inflate(R.layout.item_track_black, parent, false);
        return new BlackTrackItemViewHolder(view);
    }

    /*******************************************************************************
     * class BlackTrackItemViewHolder
     */

    private class BlackTrackItemViewHolder extends RecyclerView.ViewHolder {

        public ImageView songImage;
        public MaterialDesignIconView menuIcon;
        public MaterialDesignIconView favoriteIcon;
        public TextView titleText;
        public TextView durationText;
        public TextView singerText;
        public RelativeLayout rootLayout;

        /**
         * Looks up each child view once per holder and applies the typefaces here, so binds only
         * change content; the duration text shares the singer typeface.
         */
        public BlackTrackItemViewHolder(View view) {
            super(view);
            songImage = view.findViewById(R.id.img_songs);
            menuIcon = view.findViewById(R.id.img_menu);
            favoriteIcon = view.findViewById(R.id.img_favorite);
            titleText = view.findViewById(R.id.tv_song);
            durationText = view.findViewById(R.id.tv_duration);
            singerText = view.findViewById(R.id.tv_singer);
            rootLayout = view.findViewById(R.id.layout_root);
            titleText.setTypeface(titleTypeface);
            singerText.setTypeface(singerTypeface);
            durationText.setTypeface(singerTypeface);
        }
    }
}
