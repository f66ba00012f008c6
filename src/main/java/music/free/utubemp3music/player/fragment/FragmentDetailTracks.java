/*
 * Shows one list of tracks below a header, and which list it shows depends on the integer type
 * read from the fragment arguments. Favorites (14), recently added (22) and recently played (24)
 * come from the data manager's cache, type 12 comes from the selected music group, and type 16
 * fetches chart tracks from SoundCloud for the selected genre. initViews builds the header, loads
 * genre artwork and calls refreshData. refreshData loads the list on the query thread pool, then
 * showTracks on the UI thread builds the adapter and updateVisibility switches between the list
 * and the empty layout. Later favorite changes arrive through onTrackChanged and redraw one row or
 * the whole list.
 */
package music.free.utubemp3music.player.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Random;

import music.free.utubemp3music.player.MainActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.abtractclass.fragment.DBFragment;
import music.free.utubemp3music.player.model.GenreObject;
import music.free.utubemp3music.player.model.MusicGroupObject;
import music.free.utubemp3music.player.model.PlaylistObject;
import music.free.utubemp3music.player.model.TrackObject;
import music.free.utubemp3music.player.view.CircularProgressBar;

import unnamed.AppConstants;
import unnamed.AppPrefs;
import unnamed.SoundCloudClient;
import unnamed.StringUtils;
import unnamed.ThreadPoolManager;
import unnamed.TrackAdapter;

public class FragmentDetailTracks extends DBFragment implements View.OnClickListener, AppConstants {
    public static final String TAG = FragmentDetailTracks.class.getSimpleName();

    private RecyclerView recyclerView;

    private TrackAdapter adapter;

    /**
     * The list currently on screen, read by the shuffle button, onTrackChanged and updateHeader.
     * For favorites it is the data manager's own list, not a copy.
     */
    private ArrayList<TrackObject> tracks;

    private MainActivity activity;

    private LinearLayout resultLayout;

    private CircularProgressBar progressBar;

    private Button refreshButton;

    // 12: music group, 14: favorites, 16: genre, 22: recently added, 24: recently played
    private int type;

    /**
     * Set by the first updateVisibility call, so the header is always filled once; after that only
     * favorites and groups refresh it.
     */
    private boolean initialized;

    /**
     * Set in onDestroy so that a background load finishing late does not touch views in
     * showTracks.
     */
    private boolean destroyed;

    private TextView titleView;

    private TextView secondTitleView;

    private TextView numberSongsView;

    private ImageView headerImageView;

    private Button shuffleButton;

    /**
     * Picks the random track that the shuffle button starts with.
     */
    private Random random;

    /**
     * Handed to the adapter, which shows it as row 0 above the tracks.
     */
    private View headerView;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_detail_tracks, container, false);
    }

    @Override
    public void initViews() {
        // The cast requires the host to be MainActivity; any other activity throws
        // ClassCastException here.
        activity = (MainActivity) getActivity();

        TextView noResultView = rootView.findViewById(R.id.tv_no_result);
        noResultView.setTypeface(activity.regularFont);

        resultLayout = rootView.findViewById(R.id.layout_result);

        progressBar = rootView.findViewById(R.id.progressBar1);
        progressBar.setColor(AppPrefs.getMainColorAccent(activity));

        refreshButton = rootView.findViewById(R.id.btn_refresh);
        refreshButton.setTypeface(activity.regularFont);
        refreshButton.setOnClickListener(this);

        // Only the genre view, whose tracks come from the network, gets a visible refresh button.
        boolean genreView = type == 16;
        refreshButton.setVisibility(genreView ? View.VISIBLE : View.GONE);
        refreshButton.setBackgroundColor(AppPrefs.getMainColorAccent(activity));

        recyclerView = rootView.findViewById(R.id.list_datas);
        setupRecyclerView(activity, recyclerView);

        // Must run after recyclerView is looked up, because the header is inflated against it, and
        // before loadGenreArtwork, which draws into headerImageView.
        setupHeader();

        loadGenreArtwork();
        refreshData();
    }

    private void setupHeader() {
        // The header takes its layout parameters from the list without being attached, and is
        // handed to the adapter, which shows it as row 0; every track position is shifted by one.
        headerView = LayoutInflater.from(activity).inflate(R.layout.item_detail_header, recyclerView, false);

        headerImageView = headerView.findViewById(R.id.img_header);

        titleView = headerView.findViewById(R.id.tv_title);
        titleView.setTypeface(activity.regularFont);
        titleView.setText(activity.getTitleForType(type));

        secondTitleView = headerView.findViewById(R.id.tv_second_title);
        secondTitleView.setTypeface(activity.regularFont);
        secondTitleView.setText(getTitle());

        numberSongsView = headerView.findViewById(R.id.tv_number_songs);
        numberSongsView.setText(getInfoText());

        shuffleButton = headerView.findViewById(R.id.btn_shuffle);
        shuffleButton.setTypeface(activity.regularFont);

        random = new Random();
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or not yet loaded list does nothing. Otherwise nextInt gives an index
                // from 0 to size-1; for example, 5 tracks give 0 to 4, and the whole list is
                // passed along with the chosen track.
                if (tracks != null && tracks.size() > 0) {
                    int index = random.nextInt(tracks.size());
                    TrackObject track = tracks.get(index);
                    activity.checkInternetForTrack(track, tracks, true);
                }
            }
        });
    }

    @Override
    public void refreshData() {
        // Skipped until initViews has set activity and recyclerView, and while isLoading reports a
        // load in progress; the refresh button clears that flag first.
        if (activity != null && recyclerView != null && !isLoading()) {
            progressBar.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);

            ThreadPoolManager.getInstance().getQueryPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on a pool thread, because for genres this is a network call; the result
                    // may be null when no source yields tracks.
                    final ArrayList<TrackObject> list = getTrackList();
                    activity.dataManager.updateFavoriteFlags(list);
                    activity.dataManager.setCurrentTracks(list);

                    // Views may only be touched on the UI thread, so the result is handed back
                    // there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            showTracks(list);
                        }
                    });
                }
            });
        }
    }

    /**
     * Picks the source by type. Cached types are loaded into the cache once if missing and then
     * read again. Types 22 and 24 return a shallow ArrayList clone, so clearing it in onDestroy
     * leaves the cache intact. Unknown types, or a missing selected group or genre, give null.
     */
    private ArrayList<TrackObject> getTrackList() {

        // favorites, recently added and recently played come from the cache; only the favorites list is returned without cloning
        if (type == 14 || type == 22 || type == 24) {

            ArrayList<TrackObject> list = activity.dataManager.getTrackList(type);
            if (list == null) {
                activity.dataManager.loadTrackList(type);
                list = activity.dataManager.getTrackList(type);
            }

            if (type != 14) {
                if (list != null) {
                    return (ArrayList<TrackObject>) list.clone();
                } else {
                    return null;
                }
            } else {
                // Favorites hand back the live cached list, which is why onTrackChanged only
                // redraws it and onDestroy does not clear it.
                return list;
            }

        } else if (type == 12) {
            MusicGroupObject musicGroup = activity.dataManager.getSelectedGroup();
            if (musicGroup != null) {
                return musicGroup.getListTrackObjects();
            }
        } else if (type == 16) {
            GenreObject genre = activity.dataManager.getSelectedGenre();
            if (genre != null) {
                // Fetches chart tracks for the genre's keyword and kind, with the kind set by the
                // genre screen or home row that was tapped.
                return SoundCloudClient.getChartTracks(genre.getKeyword(), genre.getKind(), 0, 50);
            }
        }

        return null;
    }

    /**
     * Called on the UI thread. tracks is replaced even by a null or empty list, but an adapter is
     * only built for a non-empty one, and updateVisibility then shows the empty layout.
     */
    private void showTracks(final ArrayList<TrackObject> list) {
        if (!destroyed) {
            tracks = list;

            if (list != null && list.size() > 0) {
                shuffleButton.setVisibility(View.VISIBLE);
                adapter = new TrackAdapter(activity, list, activity.boldFont, activity.regularFont, activity.songImageOptions, headerView);
                adapter.setListener(new TrackAdapter.OnTrackActionListener() {
                    @Override
                    public void onTrackClick(TrackObject track) {
                        // The displayed list is passed with the clicked track.
                        activity.checkInternetForTrack(track, list, true);
                    }

                    @Override
                    public void onFavoriteChanged(TrackObject track, boolean isFavorite) {
                        // The favorites view shows the shared list, so the whole list is redrawn
                        // rather than one row.
                        if (type == 14) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }

                        activity.updateFavorite(track.getId(), isFavorite);
                    }

                    @Override
                    public void onMenuClick(View view, final TrackObject track) {
                        // Only a group that is a PlaylistObject passes the playlist to the menu;
                        // every other type, and any other kind of group, gets the plain track
                        // menu.
                        if (type != 12) {
                            activity.showTrackMenu(track);
                        } else if (activity.dataManager.getSelectedGroup() instanceof PlaylistObject) {
                            activity.showTrackMenu(track, (PlaylistObject) activity.dataManager.getSelectedGroup());
                        } else {
                            activity.showTrackMenu(track);
                        }
                    }
                });

                recyclerView.setAdapter(adapter);
            }

            // false lets the first header update also set the blurred background.
            updateVisibility(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;

        // Types 12 and 14 show lists taken straight from the data manager, so they are left alone;
        // the clones and fetched genre lists of the other types are cleared.
        if (type != 12 && type != 14) {
            if (tracks != null) {
                tracks.clear();
                tracks = null;
            }
        }
    }

    public void reloadData() {
        notifyDataChanged();
    }

    @Override
    public void notifyDataChanged() {
        super.notifyDataChanged();
        // true keeps the blurred background unchanged while the header artwork and counts are
        // redrawn.
        updateVisibility(true);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void readArguments() {
        super.readArguments();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key gives -1, which matches no type: the title falls back to the app name,
            // getTrackList returns null and the empty layout is shown.
            type = bundle.getInt("type", -1);
        }
    }

    @Override
    public void onTrackChanged(long id, final boolean isFavorite) {
        if (activity != null) {
            // Favorites skip setFavoriteFlag and refresh the whole view, since the shared list
            // already holds the change; other types get the changed track's index, or a negative
            // value when it is not in the list.
            final int position = type != 14 ? activity.dataManager.setFavoriteFlag(tracks, id, isFavorite) : -1;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (type == 14) {
                        notifyDataChanged();
                    } else if (adapter != null && position >= 0) {
                        // the adapter's first row is the header
                        adapter.notifyItemChanged(position + 1);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only the refresh button is handled; other ids are ignored.
        switch (v.getId()) {
            case R.id.btn_refresh:
                // Clears the loading flag so refreshData is not skipped after a failed or stuck load.
                setLoading(false);
                refreshData();
                break;
        }
    }

    private void loadGenreArtwork() {
        if (type == 16) {
            GenreObject genre = activity.dataManager.getSelectedGenre();
            if (genre != null) {
                String asset = String.format("assets://images/%1$s.jpg", String.valueOf(genre.getId()));
                ImageLoader.getInstance().displayImage(asset, headerImageView, activity.songImageOptions);
                activity.backgroundBlur.setImage(String.format("file:///android_asset/images/%1$s.jpg", String.valueOf(genre.getId())));
            }
        }
    }

    /**
     * Genres are skipped, because their artwork and info text are set elsewhere. The count uses
     * the singular format for 0 or 1 track and the plural one above that, so 3 tracks use
     * format_number_musics. The artwork comes from the first track: a web artwork URL for online
     * tracks, or the track's URI for offline ones.
     */
    private void updateHeader(boolean isRefresh) {
        if (type != 16) {
            int tracksCount = tracks != null ? tracks.size() : 0;
            String text = tracksCount <= 1 ? String.format(getString(R.string.format_number_music), String.valueOf(tracksCount)) : String.format(getString(R.string.format_number_musics), String.valueOf(tracksCount));
            numberSongsView.setText(text);
        }

        if (type != 16) {
            try {
                if (tracks != null && tracks.size() > 0) {
                    TrackObject track = tracks.get(0);
                    if (!track.isOfflineTrack()) {
                        if (track != null && !StringUtils.isEmpty(track.getArtworkUrl())) {
                            ImageLoader.getInstance().displayImage(track.getArtworkUrl(), headerImageView, activity.songImageOptions);

                            // On a refresh only the header image changes; the blurred background
                            // keeps its first image.
                            if (!isRefresh) {
                                activity.backgroundBlur.setImage(track.getArtworkUrl());
                            }
                            return;
                        }
                    } else {
                        Uri uri = track.getURI();
                        if (uri != null) {
                            ImageLoader.getInstance().displayImage(uri.toString(), headerImageView, activity.songImageOptions);

                            if (!isRefresh) {
                                activity.backgroundBlur.setImage(uri);
                            }
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // no artwork available: fall back to the default image
            headerImageView.setImageResource(R.drawable.ic_rect_music_default);
            activity.backgroundBlur.setImage(R.drawable.ic_rect_music_default, !isRefresh);
        }
    }

    /**
     * Falls back to the app name for an unknown type or when the selected group or genre is
     * missing.
     */
    public String getTitle() {
        if (type == 14) {
            return getString(R.string.title_my_favorite);
        } else if (type == 22) {
            return getString(R.string.title_recently_add);
        } else if (type == 24) {
            return getString(R.string.title_recently_play);
        } else if (type == 12) {
            MusicGroupObject musicGroup = activity.dataManager.getSelectedGroup();
            if (musicGroup != null) {
                return musicGroup.getName();
            }
        } else if (type == 16) {
            GenreObject genre = activity.dataManager.getSelectedGenre();
            if (genre != null) {
                return genre.getName();
            }
        }

        return getString(R.string.app_name);
    }

    /**
     * Only genres get a non-empty line, the SoundCloud credit.
     */
    public String getInfoText() {
        if (type == 14 || type == 22 || type == 24) {
            return "";
        } else if (type == 12) {
            return "";
        } else if (type == 16) {
            return getString(R.string.info_power_by_soundcloud);
        }

        return "";
    }

    /**
     * The list is shown only for a non-empty tracks list, otherwise the empty layout. The header
     * is redone on the first call and later only for favorites and groups, whose contents can
     * change; for example, a recently added view keeps its first header.
     */
    private void updateVisibility(boolean isRefresh) {
        if (resultLayout != null) {
            final boolean show = tracks != null && tracks.size() > 0;

            resultLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            recyclerView.setVisibility(show ? View.VISIBLE : View.GONE);

            if (!initialized) {
                initialized = true;
                updateHeader(isRefresh);
            } else {
                if (type == 14 || type == 12) {
                    updateHeader(isRefresh);
                }
            }
        }
    }

    /**
     * Other types ignore this call.
     */
    public void refreshPlaylist() {
        if (type == 12) {
            notifyDataChanged();
        }
    }
}
