/*
 * Runs the full-screen player: it shows the current track's title, singer, duration, favorite
 * heart and blurred artwork, and keeps an image pager and a queue list in a bottom sheet.
 * initViews wires every listener, then reloadTracks copies the PlaybackManager queue into tracks,
 * and both adapters use that one list, so a pager page and a list row share an index. Swiping a
 * page or tapping a row goes through playTrack, which selects the track in PlaybackManager and has
 * the activity send a play action. The public methods setPlaying, updateProgress, setLoading,
 * resetPlayback and onTrackChanged let outside code refresh the controls. Expanding the sheet
 * swaps the top bar for the list and stops dragging on both the activity's sheet and this one.
 */
package music.free.utubemp3music.player.fragment;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.github.clans.fab.FloatingActionButton;

import eu.gsottbauer.equalizerview.EqualizerView;

import java.util.ArrayList;

import music.free.utubemp3music.player.MainActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.abtractclass.fragment.DBFragment;
import music.free.utubemp3music.player.behavior.DBBottomSheetBehavior;
import music.free.utubemp3music.player.model.TrackObject;
import music.free.utubemp3music.player.view.BackgroundBlurHelper;
import music.free.utubemp3music.player.view.CircularProgressBar;
import music.free.utubemp3music.player.view.MaterialDesignIconView;
import music.free.utubemp3music.player.view.SliderView;

import unnamed.AppConstants;
import unnamed.AppPrefs;
import unnamed.Callback;
import unnamed.MusicLibrary;
import unnamed.PlaybackManager;
import unnamed.PlayingTrackAdapter;
import unnamed.StringUtils;
import unnamed.TrackImagePagerAdapter;

public class FragmentPlayerListenMusic extends DBFragment implements View.OnClickListener, AppConstants {
    public static final String className = FragmentPlayerListenMusic.class.getSimpleName();

    /**
     * initViews makes this fragment the click listener of each id here, so every id must exist in
     * fragment_listen_music or findViewById returns null and the call throws.
     */
    public static final int[] controlButtonIds = {
            R.id.btn_close, R.id.btn_menu, R.id.btn_list, R.id.fb_play, R.id.btn_next,
            R.id.btn_next, R.id.btn_prev, R.id.cb_repeat, R.id.cb_shuffle, R.id.btn_favorite};

    private MainActivity activity;
    private EqualizerView equalizerView;
    private ListView playlistView;
    private RelativeLayout topBarLayout;
    private LinearLayout contentLayout;
    private LinearLayout controlLayout;
    private TextView titleView, noResultView;
    private TextView singerView;
    private BackgroundBlurHelper backgroundLoader;

    private PlayingTrackAdapter trackAdapter;
    private TrackImagePagerAdapter pagerAdapter;
    /**
     * A copy of the playback queue made in reloadTracks and shared by the list and pager adapters;
     * it is null until a non-empty queue is loaded and again after onDestroy.
     */
    private ArrayList<TrackObject> tracks;

    private ViewPager viewPager;
    // set when the page change comes from a list click, so the selection is not played twice
    private boolean skipPageCallback;

    /**
     * Set in onDestroy; setPlaying does nothing once it is true.
     */
    private boolean destroyed;
    /**
     * Id of the track whose artwork was last requested, so loadArtwork skips a repeat load; it
     * starts at 0, so a track with id 0 loads only when forced.
     */
    private long lastTrackId;

    private DBBottomSheetBehavior<LinearLayout> bottomSheetBehavior;

    private TextView currentTimeView;
    private TextView durationView;
    private SliderView seekBar;
    private CircularProgressBar progressBar;
    private MaterialDesignIconView playButton;
    private MaterialDesignIconView favoriteButton;
    private MaterialDesignIconView shuffleButton;
    private MaterialDesignIconView repeatButton;


    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_listen_music, container, false);
    }

    @Override
    public void initViews() {
        // The host must be a MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) getActivity();

        for (int id : controlButtonIds) {
            rootView.findViewById(id).setOnClickListener(this);
        }

        topBarLayout = rootView.findViewById(R.id.layout_top_bar);
        contentLayout = rootView.findViewById(R.id.layout_content);
        playlistView = rootView.findViewById(R.id.list_current_play);

        ImageView backgroundView = rootView.findViewById(R.id.img_bg);
        backgroundLoader = new BackgroundBlurHelper(activity, backgroundView);

        viewPager = rootView.findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A swipe plays the page's track, but a page change started by a list tap only
                // clears the flag, since that tap already called playTrack.
                if (!skipPageCallback) {
                    if (tracks != null && tracks.size() > 0) {
                        playTrack(tracks.get(position));
                    }
                } else {
                    skipPageCallback = false;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // ViewPager keeps three pages on each side of the current one alive, so nearby artwork is
        // not rebuilt on every swipe.
        viewPager.setOffscreenPageLimit(3);

        playButton = rootView.findViewById(R.id.btn_play);
        favoriteButton = rootView.findViewById(R.id.btn_favorite);
        progressBar = rootView.findViewById(R.id.progressBar_play);
        currentTimeView = rootView.findViewById(R.id.tv_current_time);
        currentTimeView.setTypeface(activity.lightFont);
        durationView = rootView.findViewById(R.id.tv_duration);
        durationView.setTypeface(activity.lightFont);

        // The list sits inside the bottom sheet, so while it scrolls the sheet must not take the
        // drag; once idle, the sheet may be dragged again unless the list is at its end.
        playlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public boolean atListEnd;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (bottomSheetBehavior != null) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        bottomSheetBehavior.setDraggable(!atListEnd);
                    } else {
                        bottomSheetBehavior.setDraggable(false);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (bottomSheetBehavior != null) {
                    // The end counts from one row early: with 20 rows, first visible 10 and 9
                    // visible gives 19 >= 19, so atListEnd is true; an empty list is never at its
                    // end.
                    atListEnd = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
                    if (atListEnd) {
                        bottomSheetBehavior.setDraggable(false);
                    }
                }
            }
        });

        controlLayout = rootView.findViewById(R.id.layout_control_listen_music);
        // The layout must give controlLayout a DBBottomSheetBehavior; BottomSheetBehavior.from
        // throws if there is no bottom sheet behavior, and the cast throws if it is another kind.
        bottomSheetBehavior = (DBBottomSheetBehavior<LinearLayout>) BottomSheetBehavior.from(controlLayout);

        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Only the settled states change the mode; during dragging or settling the views
                // keep what onSlide last set.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    setListMode(true);
                    activity.setSheetDraggable(false);
                    bottomSheetBehavior.setDraggable(false);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    setListMode(false);
                    activity.setSheetDraggable(true);
                    bottomSheetBehavior.setDraggable(true);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Both views are made visible because setListMode may have hidden one; the alphas
                // then crossfade, so at an offset of 0.5 each is drawn at half strength.
                topBarLayout.setVisibility(View.VISIBLE);
                playlistView.setVisibility(View.VISIBLE);

                topBarLayout.setAlpha(1.0F - slideOffset);
                playlistView.setAlpha(slideOffset);
            }
        });

        // The collapsed sheet shows exactly the height of the player control row.
        bottomSheetBehavior.setPeekHeight(activity.getResources().getDimensionPixelOffset(R.dimen.height_player_control));

        ((TextView) rootView.findViewById(R.id.tv_title_list)).setTypeface(activity.boldFont);
        titleView = rootView.findViewById(R.id.tv_current_song);
        titleView.setTypeface(activity.boldFont);
        noResultView = rootView.findViewById(R.id.tv_no_result);
        noResultView.setTypeface(activity.regularFont);

        singerView = rootView.findViewById(R.id.tv_current_singer);
        singerView.setTypeface(activity.regularFont);

        FloatingActionButton fab = rootView.findViewById(R.id.fb_play);
        fab.setColorNormal(AppPrefs.getThemeColor(activity));
        fab.setColorPressed(AppPrefs.getThemeColor(activity));
        fab.setColorRipple(getResources().getColor(R.color.white_hint_text));

        equalizerView = rootView.findViewById(R.id.equalizer);
        equalizerView.b();

        seekBar = rootView.findViewById(R.id.seekBar1);
        seekBar.setProgressColor(AppPrefs.getThemeColor(activity));
        seekBar.setBackgroundColor(getResources().getColor(R.color.grey));
        // The slider value is a percentage of the track; a seek is sent only when a track is
        // current and the sheet is settled, so moves made while it drags or settles are ignored.
        seekBar.setOnValueChangedListener(new SliderView.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                TrackObject currentTrack = PlaybackManager.getInstance().getCurrentTrack();
                int state = bottomSheetBehavior.getState();
                if (currentTrack != null && (state == BottomSheetBehavior.STATE_EXPANDED || state == BottomSheetBehavior.STATE_COLLAPSED)) {
                    // The product is a long, so a large duration does not overflow before the
                    // float division: 200000 ms at 25 gives 50000.
                    int position = (int) (currentTrack.getDuration() * (long) value / 100.0F);
                    activity.seekTo(position);
                }
            }
        });

        shuffleButton = rootView.findViewById(R.id.cb_shuffle);
        // The icon colour marks the setting: theme colour when on, white when off, the same rule
        // onClick uses after a toggle.
        shuffleButton.setTextColor(AppPrefs.isShuffle(activity) ? AppPrefs.getThemeColor(activity) : Color.WHITE);
        repeatButton = rootView.findViewById(R.id.cb_repeat);
        repeatButton.setTextColor(AppPrefs.isRepeat(activity) ? AppPrefs.getThemeColor(activity) : Color.WHITE);

        // tracks must be loaded first, because showTrack moves the pager only to an index inside
        // tracks.
        reloadTracks();
        showTrack(PlaybackManager.getInstance().getCurrentTrack());
        loadArtwork(PlaybackManager.getInstance().getCurrentTrack(), false);

        // Any exception from the playback check is printed, not thrown, so setup still finishes.
        try {
            if (PlaybackManager.getInstance().getMediaPlayer() != null) {
                setPlaying(PlaybackManager.getInstance().isPlaying());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setListMode(boolean showList) {
        topBarLayout.setVisibility(showList ? View.GONE : View.VISIBLE);
        playlistView.setVisibility(showList ? View.VISIBLE : View.GONE);
    }

    /**
     * Nothing happens for a null track or before initViews has found titleView.
     */
    public void showTrack(TrackObject trackObject) {
        if (trackObject != null && titleView != null) {
            titleView.setSelected(true);
            titleView.setText(trackObject.getTitle());
            durationView.setText(formatDuration(trackObject.getDuration()));

            String author = trackObject.getAuthor();
            // An author stored as "<unknown>", in any case, is shown like an empty one, as the
            // localized unknown title.
            if (StringUtils.isEmpty(author) || author.equalsIgnoreCase("<unknown>")) {
                singerView.setText(R.string.title_unknown);
            } else {
                singerView.setText(trackObject.getAuthor());
            }

            boolean favorite = activity.dataManager.isFavorite(trackObject.getId());
            favoriteButton.setText(Html.fromHtml(activity.getString(favorite ? R.string.icon_heart : R.string.icon_heart_outline)));

            // Jumping without animation still fires onPageSelected, which calls playTrack; when
            // tracks matches the queue, playTrack finds that track already current and starts
            // nothing.
            if (viewPager != null) {
                int index = PlaybackManager.getInstance().getCurrentIndex();
                int count = tracks != null ? tracks.size() : 0;
                if (count > 0 && index >= 0 && index < count) {
                    viewPager.setCurrentItem(index, false);
                }
            }
        }
    }

    /**
     * Offline tracks load from their URI and online tracks from their artwork URL, and each falls
     * back to the default drawable when it has none; a forced reload ignores lastTrackId.
     */
    public void loadArtwork(TrackObject track, boolean forceReload) {
        if (track != null && ((backgroundLoader != null && lastTrackId != track.getId()) || forceReload)) {
            lastTrackId = track.getId();
            if (track.isOfflineTrack()) {
                Uri uri = track.getURI();
                if (uri != null) {
                    backgroundLoader.loadUri(uri);
                } else {
                    backgroundLoader.loadResource(R.drawable.ic_rect_music_default, true);
                }
            } else {
                String url = track.getArtworkUrl();
                if (!StringUtils.isEmpty(url)) {
                    if (!url.startsWith("http")) {
                        url = "file://" + url;
                    }
                    backgroundLoader.loadUrl(url);
                } else {
                    backgroundLoader.loadResource(R.drawable.ic_rect_music_default, true);
                }
            }
        }
    }

    /**
     * Both adapters are detached first so neither draws from the old list while it is cleared; the
     * new list is a shallow clone, so later queue changes reach it only on the next reload, while
     * the TrackObjects stay shared.
     */
    public void reloadTracks() {

        if (playlistView != null) {
            playlistView.setAdapter(null);
            viewPager.setAdapter(null);

            ArrayList<TrackObject> playlist = PlaybackManager.getInstance().getQueue();
            if (tracks != null) {
                tracks.clear();
                tracks = null;
            }
            tracks = playlist != null ? (ArrayList<TrackObject>) playlist.clone() : null;
            if (tracks != null && tracks.size() > 0) {
                noResultView.setVisibility(View.GONE);
                trackAdapter = new PlayingTrackAdapter(activity, tracks, activity.boldFont, activity.regularFont, activity.songImageOptions);
                trackAdapter.setListener(new PlayingTrackAdapter.OnItemActionListener() {
                    @Override
                    public void onTrackClicked(TrackObject trackObject) {
                        // The pager calls back only when its page changes.
                        skipPageCallback = viewPager.getCurrentItem() != tracks.indexOf(trackObject);
                        // Playback starts before the pager moves; tapping row 4 while page 2 shows
                        // sets the flag, so onPageSelected(4) clears it instead of playing the
                        // track again.
                        playTrack(trackObject);
                        viewPager.setCurrentItem(tracks.indexOf(trackObject));
                    }

                    @Override
                    public void onFavoriteChanged(TrackObject trackObject, boolean favorite) {
                        activity.updateFavorite(trackObject.getId(), favorite);
                    }

                    @Override
                    public void onMenuClicked(View v, TrackObject trackObject) {
                        showTrackMenu(trackObject);
                    }
                });
                playlistView.setAdapter(trackAdapter);

                pagerAdapter = new TrackImagePagerAdapter(activity, tracks, activity.songImageOptions);
                viewPager.setAdapter(pagerAdapter);
            } else {
                // With an empty or null queue no new adapter is set and both views stay empty.
                noResultView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clearing tracks empties the list the adapters still hold, and the destroyed flag stops
     * setPlaying from touching views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (equalizerView != null) {
            equalizerView.b();
            equalizerView.c();
        }
        if (tracks != null) {
            tracks.clear();
            tracks = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fb_play: {
                int currentIndex = viewPager.getCurrentItem();
                // The track shown on the pager is passed with the whole list; with no tracks or an
                // index out of range it is null.
                TrackObject currentTrack = tracks != null && tracks.size() > 0 && currentIndex < tracks.size() && currentIndex >= 0 ? tracks.get(currentIndex) : null;
                activity.startPlayback(tracks, currentTrack);
                break;
            }

            case R.id.btn_next: {
                // Next and previous go only to the service; the display changes when playback
                // state comes back through this fragment's public methods.
                activity.sendServiceAction(".action.NEXT");
                break;
            }
            case R.id.btn_prev: {
                activity.sendServiceAction(".action.PREVIOUS");
                break;
            }
            case R.id.cb_repeat: {
                // Each toggle reads the stored value, writes its opposite and reads it back for
                // the colour.
                boolean repeat = AppPrefs.isRepeat(activity);
                AppPrefs.setRepeat(activity, !repeat);
                repeatButton.setTextColor(AppPrefs.isRepeat(activity) ? AppPrefs.getThemeColor(activity) : Color.WHITE);
                break;
            }
            case R.id.cb_shuffle: {
                boolean shuffle = AppPrefs.isShuffle(activity);
                AppPrefs.setShuffle(activity, !shuffle);
                shuffleButton.setTextColor(AppPrefs.isShuffle(activity) ? AppPrefs.getThemeColor(activity) : Color.WHITE);
                break;
            }
            case R.id.btn_close:
                activity.collapsePlayer();
                break;
            case R.id.btn_favorite:
                // The stored favorite flag on the current track chooses add or remove, and the
                // activity is told only in the library's completion callback.
                final TrackObject track = PlaybackManager.getInstance().getCurrentTrack();
                if (track != null) {
                    if (!track.isFavorites()) {
                        MusicLibrary.getInstance().addTrack(1, track, new Callback() {
                            @Override
                            public void onComplete() {
                                activity.updateFavorite(track.getId(), true);
                            }
                        });
                    } else {
                        MusicLibrary.getInstance().removeFavorite(track, new Callback() {
                            @Override
                            public void onComplete() {
                                activity.updateFavorite(track.getId(), false);
                            }
                        });
                    }
                }
                break;
            case R.id.btn_menu: {
                activity.showBottomSheetMenu();
                break;
            }
            case R.id.btn_list: {
                // The toggle acts only from a settled state; a tap while the sheet drags or
                // settles does nothing.
                if (bottomSheetBehavior != null) {
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void notifyDataChanged() {
        super.notifyDataChanged();
        notifyTrackAdapter();
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private void notifyTrackAdapter() {
        if (trackAdapter != null) {
            trackAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The favorite flag is set on tracks on the caller's thread, while the view refresh is posted
     * with runOnUiThread so that views are touched only on the UI thread.
     */
    @Override
    public void onTrackChanged(final long trackId, boolean isFavorite) {
        super.onTrackChanged(trackId, isFavorite);
        if (activity != null) {
            activity.dataManager.setFavoriteFlag(tracks, trackId, isFavorite);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataChanged();
                    showTrack(PlaybackManager.getInstance().getCurrentTrack());
                }
            });
        }
    }

    public void setPlaying(boolean playing) {
        if (playButton != null && !destroyed) {
            // The icon shows the next action: pause while playing, play while stopped.
            playButton.setText(Html.fromHtml(getString(!playing ? R.string.icon_play : R.string.icon_pause)));
            if (playing) {
                equalizerView.a();
            } else {
                equalizerView.b();
            }
            notifyTrackAdapter();
        }
    }

    /**
     * playButton is null until initViews runs, so a reset before that does nothing.
     */
    public void resetPlayback() {
        if (playButton != null) {
            playButton.setText(Html.fromHtml(getString(R.string.icon_play)));
            currentTimeView.setText(formatDuration(0));
            durationView.setText(formatDuration(0));
            seekBar.setValue(0);
            equalizerView.b();
            notifyTrackAdapter();
        }
    }

    public void setLoading(boolean loading) {
        if (contentLayout != null) {
            // INVISIBLE keeps the content's space in the layout while the progress bar shows, so
            // the controls do not shift when loading ends.
            contentLayout.setVisibility(!loading ? View.VISIBLE : View.INVISIBLE);
            progressBar.setVisibility(!loading ? View.GONE : View.VISIBLE);
            if (loading) {
                equalizerView.b();
            }
        }
    }

    /**
     * Milliseconds are cut to whole seconds before formatting, so 61999 ms is shown as 61 seconds.
     */
    public String formatDuration(long durationInMs) {
        return activity.formatTime(durationInMs / 1000);
    }

    public void updateProgress(long time) {
        TrackObject currentTrack = PlaybackManager.getInstance().getCurrentTrack();
        // Zero or negative times are ignored, so the zeros left by resetPlayback stay until real
        // progress arrives.
        if (time > 0 && currentTrack != null) {
            currentTimeView.setText(formatDuration(time));
            // The progress is a percentage. For example, 50000 of 200000 ms gives 25; an unknown
            // duration gives 0.
            int progress = currentTrack.getDuration() > 0 ? (int) (time / (float) currentTrack.getDuration() * 100) : 0;
            seekBar.setValue(progress);
        }
    }

    /**
     * Back is used only to collapse the open list; false lets the caller handle it.
     */
    @Override
    public boolean onBackPressed() {
        int currentState = bottomSheetBehavior.getState();
        if (currentState == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }
        return false;
    }

    /**
     * With an empty queue, a copy of tracks becomes the queue and play is sent with the extra true
     * argument; otherwise play is sent only when a different track is chosen, so choosing the
     * current one does not restart it.
     */
    public void playTrack(TrackObject track) {
        if (activity != null) {
            ArrayList<TrackObject> playlist = PlaybackManager.getInstance().getQueue();
            if (playlist == null || playlist.size() <= 0) {
                if (tracks != null && tracks.size() > 0) {
                    PlaybackManager.getInstance().setQueue((ArrayList<TrackObject>) tracks.clone());
                    if (PlaybackManager.getInstance().selectTrack(track)) {
                        activity.sendServiceAction(".action.PLAY", true);
                    }
                }
            } else {
                TrackObject currentPlay = PlaybackManager.getInstance().getCurrentTrack();
                boolean playing = currentPlay != null && currentPlay.getId() == track.getId();
                if (!playing) {
                    if (PlaybackManager.getInstance().selectTrack(track)) {
                        activity.sendServiceAction(".action.PLAY");
                    }
                }
            }
            // The list is refreshed on every call, even when nothing new plays.
            notifyTrackAdapter();
        }
    }

    public void showTrackMenu(final TrackObject track) {
        if (activity != null) {
            boolean hasPath = !StringUtils.isEmpty(track.getPath());
            BottomSheet.Builder builder = new BottomSheet.Builder(activity, R.style.BottomSheet_StyleDialog).title(R.string.title_menus).sheet(R.menu.menu_track_playlist);
            builder.listener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_add_playlist:
                            activity.showAddToPlaylistDialog(track, new Callback() {
                                @Override
                                public void onComplete() {
                                    activity.onRequestRefresh(9);
                                }
                            });
                            break;
                        case R.id.action_set_ringtone:
                            activity.setAsRingtone(track);
                            break;
                        case R.id.action_set_notification:
                            activity.setAsNotification(track);
                            break;
                        case R.id.action_share:
                            activity.shareTrack(track);
                            break;
                    }
                    return true;
                }
            });
            BottomSheet dialog = builder.build();

            // A track without a stored path can't be set as ringtone or notification, so those
            // items are hidden on the built dialog's menu before it shows.
            if (!hasPath) {
                dialog.getMenu().findItem(R.id.action_set_ringtone).setVisible(false);
                dialog.getMenu().findItem(R.id.action_set_notification).setVisible(false);
            }
            dialog.show();
        }
    }
}
