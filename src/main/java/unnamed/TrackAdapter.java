/*
 * Binds tracks into list rows showing title, duration, artist, thumbnail, a favourite heart and a
 * menu icon, and forwards taps to one listener. The item list and context come from HeaderAdapter,
 * and the second constructor also hands it a header view. createItemViewHolder inflates a row and
 * fixes its typefaces once; bindItemViewHolder writes one track into a row on each bind. Each
 * row's image view is tagged with its current track, so posted loads for an older track are
 * dropped. Favourite taps go through the MusicLibrary singleton, whose completion callback
 * notifies the listener.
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

public class TrackAdapter extends HeaderAdapter implements AppConstants {

    public static final String TAG = TrackAdapter.class.getSimpleName();

    /**
     * Read when a tap happens, so it can be set after binding; while it is null, taps are ignored.
     */
    private OnTrackActionListener listener;
    private Typeface titleTypeface;
    private Typeface singerTypeface;
    /**
     * Passed unchanged to every displayImage call for thumbnails.
     */
    private DisplayImageOptions imageOptions;
    /**
     * Obtained once per adapter from the activity's system service and reused for every row.
     */
    private LayoutInflater inflater;

    /*******************************************************************************
     * Interface
     */

    public interface OnTrackActionListener {

        void onTrackClick(TrackObject track);

        void onMenuClick(View menuView, TrackObject track);

        void onFavoriteChanged(TrackObject track, boolean isFavorite);
    }

    /*******************************************************************************
     * Constructors
     */

    public TrackAdapter(DBFragmentActivity activity, ArrayList<TrackObject> items, Typeface titleTypeface, Typeface singerTypeface, DisplayImageOptions imageOptions) {
        // Builds the adapter over the track list without a header view.
        super(activity, items);
        this.titleTypeface = titleTypeface;
        this.singerTypeface = singerTypeface;
        this.imageOptions = imageOptions;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public TrackAdapter(DBFragmentActivity activity, ArrayList<TrackObject> items, Typeface titleTypeface, Typeface singerTypeface, DisplayImageOptions imageOptions, View headerView) {
        // Same setup as the other constructor, except the given header view is also handed to
        // HeaderAdapter.
        super(activity, items, headerView);
        this.titleTypeface = titleTypeface;
        this.singerTypeface = singerTypeface;
        this.imageOptions = imageOptions;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /*******************************************************************************
     * Methods
     */

    public void setListener(OnTrackActionListener listener) {
        this.listener = listener;
    }

    /**
     * Bind track at position
     */
    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final TrackItemViewHolder viewHolder = (TrackItemViewHolder) holder;
        // The position is used directly as an index into items and must be within its range.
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
        // Empty authors, and any containing "<unknown>" in any letter case, become title_unknown;
        // e.g. "<UNKNOWN>" lowercases under Locale.US and is replaced.
        if (StringUtils.isEmpty(artistName) || artistName.toLowerCase(Locale.US).contains("<unknown>")) {
            artistName = context.getString(R.string.title_unknown);
        }
        viewHolder.singerText.setText(artistName);

        /**
         * Display track thumbnail
         */
        // A load posted for the row's earlier track is skipped once the row shows another one.
        viewHolder.songImage.setTag(track);
        // Online tracks load from their artwork URL and offline ones from their URI; if the needed
        // value is missing, the row gets the default drawable.
        if (!track.isOfflineTrack()) {

            String path = track.getArtworkUrl();
            if (!StringUtils.isEmpty(path)) {
                if (!path.startsWith("http")) {
                    path = "file://" + path;
                }
                final String imageUrl = path;
                // Posting delays the load until the view's queue runs it, after this bind has
                // returned. By then the row may hold another track, which is why the tag is
                // checked inside.
                viewHolder.songImage.post(new Runnable() {
                    @Override
                    public void run() {
                        // The check compares references. Rebinding the row to the same TrackObject
                        // lets this load run, while any other object, even an equal one, stops it.
                        if (viewHolder.songImage.getTag() != track)
                            return;
                        // false means the loader does not take its target size from the view's
                        // measured size.
                        ImageViewAware imageAware = new ImageViewAware(viewHolder.songImage, false);
                        ImageLoader.getInstance().displayImage(imageUrl, imageAware, imageOptions);
                    }
                });

            } else {
                // Tracks without artwork get the default picture so a recycled row does not keep
                // another track's image, nor get it from a load already started.
                ImageLoader.getInstance().cancelDisplayTask(viewHolder.songImage);
                viewHolder.songImage.setImageResource(R.drawable.ic_rect_music_default);
            }
        } else {

            Uri uri = track.getURI();
            if (uri != null) {
                // Offline tracks use their URI string as the source, through the same deferred,
                // tag-checked load.
                final String imageUrl = uri.toString();
                viewHolder.songImage.post(new Runnable() {
                    @Override
                    public void run() {
                        if (viewHolder.songImage.getTag() != track)
                            return;
                        ImageViewAware imageAware = new ImageViewAware(viewHolder.songImage, false);
                        ImageLoader.getInstance().displayImage(imageUrl, imageAware, imageOptions);
                    }
                });
            } else {
                ImageLoader.getInstance().cancelDisplayTask(viewHolder.songImage);
                viewHolder.songImage.setImageResource(R.drawable.ic_rect_music_default);
            }
        }

        /**
         * Root Layout
         */
        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // track is the object captured at this bind. Rebinding replaces the handler, so a
                // tap reports the row's current track.
                if (listener != null)
                    listener.onTrackClick(track);
            }
        });

        /**
         * Favorite Icon
         */
        boolean isFavorite = track.isFavorites();
        // Heart state is read at bind time: filled in white for favourites, otherwise an outline
        // in the secondary white text colour.
        viewHolder.favoriteIcon.setText(Html.fromHtml(context.getString(isFavorite ? R.string.icon_heart : R.string.icon_heart_outline)));
        viewHolder.favoriteIcon.setTextColor(context.getResources().getColor(isFavorite ? R.color.white : R.color.white_secondary_text));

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
                // The flag is re-read at tap time. This handler does not redraw the icon; it only
                // calls the library and then tells the listener.
                if (!track.isFavorites()) {
                    // The listener hears true only once the add completes; below, it hears false
                    // only once the removal completes.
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
        // attachToRoot is false: RecyclerView adds the row itself, while parent supplies the
        // layout parameters.
        View view = inflater.inflate(R.layout.item_track, parent, false);
        return new TrackItemViewHolder(view);
    }

    /*******************************************************************************
     * class TrackItemViewHolder
     */

    private class TrackItemViewHolder extends RecyclerView.ViewHolder {

        public ImageView songImage;
        public MaterialDesignIconView menuIcon;
        public MaterialDesignIconView favoriteIcon;
        public TextView titleText;
        public TextView durationText;
        public TextView singerText;
        public RelativeLayout rootLayout;

        /**
         * Finds each child view once per holder and applies the typefaces here, so binds only
         * change content; duration uses the singer typeface.
         */
        public TrackItemViewHolder(View view) {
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
