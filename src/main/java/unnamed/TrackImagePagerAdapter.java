/*
 * Pages through a list of tracks, inflating one artwork image per page and loading it with the
 * shared ImageLoader. Online tracks load their artwork URL, and anything not starting with "http"
 * is treated as a local file path. Offline tracks load their content URI instead. A track with no
 * usable source shows a default drawable.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;

import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.model.TrackObject;

public class TrackImagePagerAdapter extends PagerAdapter {
  public static final String TAG = TrackImagePagerAdapter.class.getSimpleName();

  /**
   * Held by reference, so getCount follows the list's current size; PagerAdapter needs
   * notifyDataSetChanged after the list changes.
   */
  private final ArrayList<TrackObject> tracks;
  private final Context                context;

  private final LayoutInflater      inflater;
  private final DisplayImageOptions imageOptions;

  public TrackImagePagerAdapter(final Context context, final ArrayList<TrackObject> tracks,
      final DisplayImageOptions imageOptions) {
    this.context = context;
    this.tracks = tracks;
    this.imageOptions = imageOptions;
    inflater = LayoutInflater.from(context);
  }

  @Override public int getCount() {
    if (tracks == null) {
      return 0;
    }
    return tracks.size();
  }

  /**
   * The page key returned by instantiateItem is the inflated view itself, so equality with the
   * view identifies the page.
   */
  @Override public boolean isViewFromObject(View view, Object object) {
    try {
      return view.equals(object);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }

  @Override public Object instantiateItem(ViewGroup container, int position) {
    View objectLayout = inflater.inflate(R.layout.item_page_image_adapter, container, false);
    final ImageView imgSongs = objectLayout.findViewById(R.id.img_songs);
    // The page must be added to the container before it is returned, as PagerAdapter expects.
    container.addView(objectLayout);
    final TrackObject trackObject = tracks.get(position);
    final String imageUrl;
    if (!trackObject.isOfflineTrack()) {
      final String artworkUrl = trackObject.getArtworkUrl();
      if (!StringUtils.isEmpty(artworkUrl)) {
        if (artworkUrl.startsWith("http")) {
          imageUrl = artworkUrl;
        } else {
          imageUrl = "file://" + artworkUrl;
        }
        // Posting runs the load on the UI thread after instantiateItem has returned.
        imgSongs.post(new Runnable() {
          @Override public void run() {
            // Passing false tells ImageViewAware not to check the view's actual size; the
            // loader goes by its layout parameters.
            ImageViewAware imageViewAware = new ImageViewAware(imgSongs, false);
            ImageLoader.getInstance().displayImage(imageUrl, imageViewAware, imageOptions);
          }
        });
      } else {
        imgSongs.setImageResource(R.drawable.ic_big_rect_music_default);
      }
    } else {
      final Uri uri = trackObject.getURI();
      if (uri != null) {
        imageUrl = uri.toString();
        imgSongs.post(new Runnable() {
          @Override public void run() {
            ImageViewAware imageViewAware = new ImageViewAware(imgSongs, false);
            ImageLoader.getInstance().displayImage(imageUrl, imageViewAware, imageOptions);
          }
        });
      } else {
        imgSongs.setImageResource(R.drawable.ic_big_rect_music_default);
      }
    }
    return objectLayout;
  }

  /**
   * The object is the view returned by instantiateItem; a failure to remove it is only logged.
   */
  @Override public void destroyItem(ViewGroup container, int position, Object object) {
    try {
      container.removeView((View) object);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
