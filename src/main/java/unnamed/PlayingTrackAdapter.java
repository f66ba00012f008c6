/*
 * Binds queued tracks into list rows that show number, title, duration, singer and a favorite
 * heart, and forwards row, menu and favorite taps to an OnItemActionListener. Favorite taps go
 * through MusicLibrary, and the listener hears the new state only from its completion callback.
 * Each bind asks PlaybackManager whether the row's track is the one playing and, if so, shows an
 * equalizer in place of the number.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import eu.gsottbauer.equalizerview.EqualizerView;

import java.util.ArrayList;
import java.util.Locale;

import music.free.utubemp3music.player.DBFragmentActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.model.TrackObject;
import music.free.utubemp3music.player.view.MaterialDesignIconView;

public class PlayingTrackAdapter extends BaseListAdapter implements AppConstants {
  public static final String TAG = PlayingTrackAdapter.class.getSimpleName();

  /**
   * onFavoriteChanged receives the state the track was switched to: true after adding, false after
   * removing.
   */
  public interface OnItemActionListener {
    void onMenuClicked(View v, TrackObject trackObject);

    void onTrackClicked(TrackObject trackObject);

    void onFavoriteChanged(TrackObject trackObject, boolean isFavorites);
  }

  /**
   * May be null; every click path checks it before calling.
   */
  private OnItemActionListener listener;
  private LayoutInflater       inflater;
  private Typeface             titleTypeface;
  private Typeface             textTypeface;
  private DisplayImageOptions imageOptions;

  public PlayingTrackAdapter(final DBFragmentActivity activity,
      final ArrayList<TrackObject> listTrackObjects, final Typeface titleTypeface,
      final Typeface textTypeface, final DisplayImageOptions imageOptions) {
    super(activity, listTrackObjects);
    this.titleTypeface = titleTypeface;
    this.textTypeface = textTypeface;
    this.imageOptions = imageOptions;
    inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * No header views are produced by this adapter.
   */
  @Override public View getHeaderView(int position, View convertView, ViewGroup parent) {
    return null;
  }

  @Override public View getItemView(int position, View convertView, ViewGroup parent) {
    return bindView(position, convertView, parent);
  }

  /**
   * A recycled view is reused only when its tag is a ViewHolder; anything else is replaced by a
   * fresh inflate. Typefaces are set only at inflate time because they never change per row. The
   * click listeners are set again on every bind, so a recycled row does not act on the track it
   * showed before.
   */
  public View bindView(final int position, View listItemView, ViewGroup parent) {
    final ViewHolder holder;
    if (listItemView == null || (listItemView != null && !(listItemView
        .getTag() instanceof ViewHolder))) {
      holder = new ViewHolder();
      // With a null parent, the layout's root layout attributes are not applied to the inflated
      // row.
      listItemView = inflater.inflate(R.layout.item_playing_track, null);
      listItemView.setTag(holder);
      holder.equalizerView = listItemView.findViewById(R.id.track_equalizer);
      holder.menuButton = listItemView.findViewById(R.id.img_menu);
      holder.favoriteButton = listItemView.findViewById(R.id.img_favorite);
      holder.titleView = listItemView.findViewById(R.id.tv_song);
      holder.durationView = listItemView.findViewById(R.id.tv_duration);
      holder.singerView = listItemView.findViewById(R.id.tv_singer);
      holder.numberView = listItemView.findViewById(R.id.tv_number);
      holder.rootLayout = listItemView.findViewById(R.id.layout_root);
      holder.titleView.setTypeface(titleTypeface);
      holder.numberView.setTypeface(titleTypeface);
      holder.singerView.setTypeface(textTypeface);
      holder.durationView.setTypeface(textTypeface);
    } else {
      holder = (ViewHolder) listItemView.getTag();
    }
    final TrackObject track = (TrackObject) items.get(position);
    // Row numbers are one-based, so position 0 shows "1".
    holder.numberView.setText(String.valueOf(position + 1));
    holder.titleView.setText(track.getTitle());
    holder.durationView.setText(track.getStrDuration());
    String singer = track.getAuthor();
    // Any author containing "<unknown>" in any letter case, such as "<Unknown>", is shown as the
    // localized unknown title, as is an empty author.
    if (StringUtils.isEmpty(singer) || singer.toLowerCase(Locale.US).contains("<unknown>")) {
      singer = context.getString(R.string.title_unknown);
    }
    holder.singerView.setText(singer);
    holder.rootLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(final View v) {
        if (listener != null) {
          listener.onTrackClicked(track);
        }
      }
    });
    boolean isFavorites = track.isFavorites();
    // The heart glyph comes from an icon string parsed as HTML: filled and white for favorites,
    // outlined and dimmer otherwise.
    holder.favoriteButton.setText(Html
        .fromHtml(context.getString(isFavorites ? R.string.icon_heart : R.string.icon_heart_outline)));
    holder.favoriteButton.setTextColor(
        context.getResources().getColor(isFavorites ? R.color.white : R.color.white_secondary_text));
    holder.menuButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(final View v) {
        if (listener != null) {
          listener.onMenuClicked(holder.menuButton, track);
        }
      }
    });
    holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The favorite flag is read at tap time, not bind time. The flag and the icon are not
        // changed here; only the listener is told after MusicLibrary completes.
        if (!track.isFavorites()) {
          MusicLibrary.getInstance().addTrack(1, track, new Callback() {
            @Override public void onComplete() {
              if (listener != null) {
                listener.onFavoriteChanged(track, true);
              }
            }
          });
        } else {
          MusicLibrary.getInstance().removeFavorite(track, new Callback() {
            @Override public void onComplete() {
              if (listener != null) {
                listener.onFavoriteChanged(track, false);
              }
            }
          });
        }
      }
    });

    // A paused current track counts as not playing and shows its number.
    boolean isPlaying = PlaybackManager.getInstance().isPlaying() &&
        PlaybackManager.getInstance().getCurrentTrackId() == track.getId();
    if (isPlaying) {
      holder.equalizerView.setVisibility(View.VISIBLE);
      holder.numberView.setVisibility(View.GONE);
      holder.equalizerView.a();
    } else {
      holder.equalizerView.b();
      holder.equalizerView.setVisibility(View.GONE);
      holder.numberView.setVisibility(View.VISIBLE);
    }
    return listItemView;
  }

  public void setListener(final OnItemActionListener listener) {
    this.listener = listener;
  }

  /**
   * Cached in the row's tag, so the view lookups run only once per inflated row.
   */
  private static class ViewHolder {
    public MaterialDesignIconView favoriteButton;
    public MaterialDesignIconView menuButton;
    public EqualizerView          equalizerView;
    public TextView               titleView;
    public TextView               durationView;
    public TextView               singerView;
    public TextView               numberView;
    public RelativeLayout         rootLayout;
  }
}
