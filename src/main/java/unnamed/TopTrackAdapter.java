/*
 * Shows at most ten track tiles in a RecyclerView. Each tile holds the track's artwork, title and
 * artist, over a bottom bar tinted from the artwork's palette. onCreateViewHolder delegates to
 * createTrackViewHolder, which inflates the tile and can force a fixed square image size;
 * onBindViewHolder delegates to bindTrack. bindTrack picks the image source: the artwork URL for
 * online tracks, the track URI for offline ones, and a default drawable when neither exists. Each
 * bind first resets the bar to a default colour, and the palette callback replaces it once the
 * image has loaded.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Locale;

import music.free.utubemp3music.player.DBFragmentActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.model.TrackObject;

public class TopTrackAdapter extends RecyclerView.Adapter implements AppConstants {

    public static final String TAG = TopTrackAdapter.class.getSimpleName();

    private DBFragmentActivity activity;
    private Typeface typeface;
    /**
     * Held by reference and read at each bind; every element that gets bound must be a
     * TrackObject.
     */
    private ArrayList<? extends Object> tracks;
    private DisplayImageOptions imageOptions;
    /**
     * Tile width in pixels; zero or less keeps the item layout's own sizes.
     */
    private final int itemWidth;
    /**
     * Default bar colour. It shows until a swatch is ready, after a failed load, and for tracks
     * with no image.
     */
    private final int bottomColor;
    private OnTopTrackClickListener listener;

    /*******************************************************************************
     * Interface
     */

    public interface OnTopTrackClickListener {

        void onTrackClick(TrackObject track);
    }

    /*******************************************************************************
     * Constructors
     */

    public TopTrackAdapter(DBFragmentActivity activity, ArrayList<? extends Object> tracks,
                           Typeface typeface,
                           int itemWidth, DisplayImageOptions imageOptions) {
        this.activity = activity;
        this.typeface = typeface;
        this.tracks = tracks;
        this.imageOptions = imageOptions;
        this.itemWidth = itemWidth;
        this.bottomColor = activity.getResources().getColor(R.color.black_bottom_track);
    }

    /*******************************************************************************
     * Methods
     */


    @Override
    public int getItemCount() {
        // Caps the count at ten: 25 tracks show 10, 4 show 4, and a null list shows none. Only the
        // first ten entries are ever bound.
        return tracks != null ? (tracks.size() > 10 ? 10 : tracks.size()) : 0;
    }

    /**
     * Bind track at position
     */
    public void bindTrack(final TopTrackViewHolder viewHolder, int position) {
        // The position indexes tracks directly; getItemCount keeps it below ten.
        final TrackObject track = (TrackObject) tracks.get(position);

        viewHolder.songText.setText(track.getTitle());
        String artistName = track.getAuthor();
        // Empty authors, or any containing "<unknown>" in any case, show as title_unknown.
        // Lowercasing with Locale.US keeps the match independent of the device language.
        if (StringUtils.isEmpty(artistName) || artistName.toLowerCase(Locale.US).contains("<unknown>")) {
            artistName = activity.getString(R.string.title_unknown);
        }
        viewHolder.artistText.setText(artistName);

        if (!track.isOfflineTrack()) {

            String path = track.getArtworkUrl();
            if (!StringUtils.isEmpty(path)) {
                // The bar is reset before the load, so a recycled tile does not keep the previous
                // track's colour while the new image loads.
                viewHolder.bottomLayout.setBackgroundColor(bottomColor);
                if (!path.startsWith("http")) {
                    path = "file://" + path;
                }
                // The ImageView is passed directly and the load starts during the bind. Only
                // success is handled, so a failed load leaves the default bar colour.
                ImageLoader.getInstance().displayImage(path,viewHolder.trackImage,
                        imageOptions,  new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // Extraction reports its start and its result separately: the default
                        // colour is set at the start, then the swatch's RGB when it arrives.
                        PaletteExtractor.extract(loadedImage, new PaletteListener() {
                            @Override
                            public void onPaletteStarted() {
                                viewHolder.bottomLayout.setBackgroundColor(bottomColor);
                            }

                            @Override
                            public void onPaletteGenerated(Palette.Swatch swatch) {
                                viewHolder.bottomLayout.setBackgroundColor(swatch.getRgb());
                            }
                        });
                    }
                });

            } else {
                // A recycled tile drops the previous track's pending load and bar colour.
                ImageLoader.getInstance().cancelDisplayTask(viewHolder.trackImage);
                viewHolder.bottomLayout.setBackgroundColor(bottomColor);
                viewHolder.trackImage.setImageResource(R.drawable.ic_rect_music_default);
            }
        } else {

            // Offline tracks use their URI string as the image source, going through the same load
            // and palette steps.
            Uri uri = track.getURI();
            if (uri != null) {
                String path = uri.toString();
                viewHolder.bottomLayout.setBackgroundColor(bottomColor);
                ImageLoader.getInstance().displayImage(path,viewHolder.trackImage,
                        imageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        PaletteExtractor.extract(loadedImage, new PaletteListener() {
                            @Override
                            public void onPaletteStarted() {
                                viewHolder.bottomLayout.setBackgroundColor(bottomColor);
                            }

                            @Override
                            public void onPaletteGenerated(Palette.Swatch swatch) {
                                viewHolder.bottomLayout.setBackgroundColor(swatch.getRgb());
                            }
                        });
                    }
                });
            } else {
                // Same reset as for an online track without artwork: the pending load is
                // cancelled, and the default colour and drawable are set.
                ImageLoader.getInstance().cancelDisplayTask(viewHolder.trackImage);
                viewHolder.bottomLayout.setBackgroundColor(bottomColor);
                viewHolder.trackImage.setImageResource(R.drawable.ic_rect_music_default);
            }
        }
        // Replaced on each bind, so taps report the track the tile now shows; ignored while no
        // listener is set.
        viewHolder.rippleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onTrackClick(track);
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates TopTrackViewHolder.
        bindTrack((TopTrackViewHolder) holder,position);
    }

    public void setListener(OnTopTrackClickListener listener) {
        this.listener = listener;
    }

    public TopTrackViewHolder createTrackViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.item_top_recycle_track, parent, false);
        TopTrackViewHolder viewHolder = new TopTrackViewHolder(view);

        // A positive width makes the root that wide and the artwork a square of the same size,
        // e.g. 240 gives a 240x240 image. The casts need the root inside a RelativeLayout and the
        // image inside a LinearLayout.
        if (itemWidth > 0) {

            RelativeLayout.LayoutParams rootLayoutParams = (RelativeLayout.LayoutParams) viewHolder.rootLayout.getLayoutParams();
            rootLayoutParams.width = itemWidth;
            viewHolder.rootLayout.setLayoutParams(rootLayoutParams);

            LinearLayout.LayoutParams trackLayoutParams = (LinearLayout.LayoutParams) viewHolder.trackImage.getLayoutParams();
            trackLayoutParams.height = itemWidth;
            trackLayoutParams.width = itemWidth;
            viewHolder.trackImage.setLayoutParams(trackLayoutParams);
        }

        // Both texts share one typeface, applied once per holder rather than on each bind.
        viewHolder.songText.setTypeface(typeface);
        viewHolder.artistText.setTypeface(typeface);
        return viewHolder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTrackViewHolder(parent, viewType);
    }

    /*******************************************************************************
     * class TopTrackViewHolder
     */

    public static class TopTrackViewHolder extends RecyclerView.ViewHolder {

        public TextView songText;
        public TextView artistText;
        public ImageView trackImage;
        public LinearLayout rootLayout;
        public LinearLayout bottomLayout;
        public RelativeLayout rippleLayout;

        public TopTrackViewHolder(View view) {
            super(view);
            songText = view.findViewById(R.id.tv_song);
            // Both text views are selected, so marquee scrolling, if the layout enables it, runs
            // without focus.
            songText.setSelected(true);
            artistText = view.findViewById(R.id.tv_artist);
            artistText.setSelected(true);
            trackImage = view.findViewById(R.id.img_track);
            rootLayout = view.findViewById(R.id.layout_root);
            bottomLayout = view.findViewById(R.id.layout_bottom);
            rippleLayout = view.findViewById(R.id.layout_root_ripple);
        }
    }
}
