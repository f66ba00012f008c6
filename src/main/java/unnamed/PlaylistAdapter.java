/*
 * Lists playlists in a RecyclerView below a header view passed to the constructor, so
 * HeaderAdapter shifts every position by one. Each row shows the playlist's name and song count,
 * and a cover taken from its first track: the artwork URL for online tracks, the track's own URI
 * for offline ones, or a default drawable when there is no track or no image source. Row taps and
 * menu-icon taps both go to OnPlaylistClickListener, and the menu callback also receives the icon
 * view.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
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

import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.model.PlaylistObject;
import music.free.utubemp3music.player.model.TrackObject;
import music.free.utubemp3music.player.view.MaterialDesignIconView;

/**
 * Adapter class displays playlist information in RecyclerView
 */
public class PlaylistAdapter extends HeaderAdapter implements AppConstants {
    public static final String TAG = PlaylistAdapter.class.getSimpleName();

    private Typeface typeface;
    private Typeface titleTypeface;
    private OnPlaylistClickListener listener;
    private LayoutInflater inflater;
    /**
     * Image loader display options shared by every cover load.
     */
    private final DisplayImageOptions options;

    public interface OnPlaylistClickListener {
        void onPlaylistClick(PlaylistObject playlist);

        void onMenuClick(View view, PlaylistObject playlist);
    }

    public PlaylistAdapter(Activity context, ArrayList<PlaylistObject> items, Typeface typeface,
                           Typeface titleTypeface, DisplayImageOptions options, View headerView) {
        super(context, items, headerView);
        this.typeface = typeface;
        this.titleTypeface = titleTypeface;
        this.options = options;
        // Fetched once and reused by createItemViewHolder.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PlaylistViewHolder viewHolder = (PlaylistViewHolder) holder;
        final PlaylistObject playlist = (PlaylistObject) items.get(position);
        viewHolder.name.setText(playlist.getName());
        viewHolder.numberOfMusic.setText(playlist.getStrNumberSongs(context));

        // A null or empty track list leaves firstTrack null, which selects the default cover
        // below.
        ArrayList<TrackObject> trackObjects = playlist.getListTrackObjects();
        TrackObject firstTrack = null;
        if (trackObjects != null && trackObjects.size() > 0) {
            firstTrack = trackObjects.get(0);
        }

        if (firstTrack != null) {
            if (!firstTrack.isOfflineTrack()) {
                String imageUrlCover = firstTrack.getArtworkUrl();
                if (!StringUtils.isEmpty(imageUrlCover)) {
                    final String imageUrl = imageUrlCover.startsWith("http") ? imageUrlCover
                            : "file://" + imageUrlCover;
                    // The load is posted to the image view's queue and then handed to the image
                    // loader.
                    viewHolder.playlistImage.post(new Runnable() {
                        @Override
                        public void run() {
                            ImageViewAware imageViewAware = new ImageViewAware(viewHolder.playlistImage, false);
                            ImageLoader.getInstance().displayImage(imageUrl, imageViewAware, options);
                        }
                    });
                } else {
                    viewHolder.playlistImage.setImageResource(R.drawable.ic_rect_music_default);
                }
            } else {
                // For offline tracks the image loader is given the track's own URI instead of an
                // artwork URL.
                Uri image = firstTrack.getURI();
                if (image != null) {
                    final String imageUri = image.toString();
                    viewHolder.playlistImage.post(new Runnable() {
                        @Override
                        public void run() {
                            ImageViewAware imageViewAware = new ImageViewAware(viewHolder.playlistImage, false);
                            ImageLoader.getInstance().displayImage(imageUri, imageViewAware, options);
                        }
                    });
                } else {
                    viewHolder.playlistImage.setImageResource(R.drawable.ic_rect_music_default);
                }
            }
        } else {
            viewHolder.playlistImage.setImageResource(R.drawable.ic_rect_music_default);
        }

        // Both listeners are replaced on each bind so they capture the playlist now shown.
        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPlaylistClick(playlist);
                }
            }
        });

        viewHolder.menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The menu icon view is passed along with the playlist.
                    listener.onMenuClick(viewHolder.menuIcon, playlist);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup group, int viewType) {
        // Inflated against the parent with attachToRoot false, so the XML layout params apply and
        // RecyclerView attaches the view itself.
        View view = inflater.inflate(R.layout.item_playlist, group, false);
        return new PlaylistViewHolder(view);
    }

    public void setListener(OnPlaylistClickListener listener) {
        this.listener = listener;
    }

    private class PlaylistViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView numberOfMusic;
        public MaterialDesignIconView menuIcon;
        public ImageView playlistImage;
        public RelativeLayout rootLayout;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_playlist_name);
            name.setTypeface(typeface);
            numberOfMusic = itemView.findViewById(R.id.tv_number_music);
            numberOfMusic.setTypeface(titleTypeface);
            menuIcon = itemView.findViewById(R.id.img_menu);
            playlistImage = itemView.findViewById(R.id.img_playlist);
            rootLayout = itemView.findViewById(R.id.layout_root);
        }
    }
}
