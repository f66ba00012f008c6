/*
 * Lists every track, with a progress spinner while loading and an empty view when there are none.
 * When the page first becomes visible, or when needsRefresh is set, loadTracks fetches all tracks
 * on the query pool, loading them first if the data manager returns null, and refreshes their
 * favourite flags. The main thread then passes the list to showTracks, which binds a
 * BlackTrackAdapter whose callbacks start playback, toggle favourites or open the track menu.
 * Play-state and favourite events update the flag on the matching track through the data manager
 * and redraw only that row.
 */
package music.free.utubemp3music.player.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import music.free.utubemp3music.player.MainActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.abtractclass.fragment.DBFragment;
import music.free.utubemp3music.player.model.TrackObject;
import music.free.utubemp3music.player.view.CircularProgressBar;

import unnamed.AppConstants;
import unnamed.BlackTrackAdapter;
import unnamed.ThreadPoolManager;

public class FragmentOfflineMusic extends DBFragment implements AppConstants {
    public static final String TAG = FragmentOfflineMusic.class.getSimpleName();
    //UI
    private MainActivity activity;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private CircularProgressBar progressBar;
    private Handler handler = new Handler();
    //Adapter
    private BlackTrackAdapter trackAdapter;
    //Data
    private ArrayList<TrackObject> tracks;
    /**
     * When needsRefresh is true, the next onFragmentVisible reloads the tracks even if they were
     * loaded before. It is cleared before the reload starts.
     */
    private boolean dataLoaded, needsRefresh;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_datas, container, false);
    }

    @Override
    public void initViews() {
        //Get activity
        activity = (MainActivity) getActivity();
        // Empty view
        emptyView = rootView.findViewById(R.id.tv_no_result);
        emptyView.setTypeface(activity.regularFont);
        //Get recycler view
        recyclerView = rootView.findViewById(R.id.list_datas);
        setupRecyclerView(activity, recyclerView);
        //Progress bar
        progressBar = rootView.findViewById(R.id.progressBar1);
        //Check visible and load data
        if (isFirstInTab()) {
            // Only the start page of a tab screen loads here. Otherwise loading waits for the tab
            // selection to call onFragmentVisible.
            onFragmentVisible();
        }
    }

    @Override
    public void onFragmentVisible() {
        super.onFragmentVisible();
        // Both flags are reset before the async load, so visibility calls that arrive during
        // loading do not start another query.
        if ((!isDataLoaded() || needsRefresh) && activity != null) {
            //Set data loaded
            setDataLoaded(true);
            //Reset need refresh
            needsRefresh = false;
            //Let load tracks
            loadTracks();
        }
    }

    private void loadTracks() {
        // Hide empty view
        emptyView.setVisibility(View.GONE);
        // Show progress bar
        progressBar.setVisibility(View.VISIBLE);
        // Get data
        ThreadPoolManager.getInstance().getQueryPool().execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<TrackObject> trackList = activity.dataManager.getAllTracks();
                // When the first lookup returns null, all tracks are loaded and then fetched
                // again.
                if (trackList == null) {
                    activity.dataManager.loadAllTracks(activity);
                    trackList = activity.dataManager.getAllTracks();
                }
                activity.dataManager.updateFavoriteFlags(trackList);
                // trackList is reassigned above, so it is copied into a final variable for the
                // inner Runnable to capture.
                final ArrayList<TrackObject> loadedTrackList = trackList;
                // Update main thread
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hide progress bar
                        progressBar.setVisibility(View.GONE);
                        // Set flag
                        dataLoaded = true;
                        // Show result
                        showTracks(loadedTrackList);
                    }
                });

            }
        });
    }

    private void showTracks(ArrayList<TrackObject> trackList) {
        // Set null to old adapter
        recyclerView.setAdapter(null);
        // tracks is replaced even when the new list is null or empty, and updateEmptyView then
        // shows the empty view.
        tracks = trackList;
        if (tracks != null && tracks.size() > 0) {
            // Init track adapter
            trackAdapter = new BlackTrackAdapter(activity, tracks, activity.boldFont, activity.lightFont, activity.songImageOptions);
            // Set adapter to recycler view
            recyclerView.setAdapter(trackAdapter);
            // Set listener
            trackAdapter.setListener(new BlackTrackAdapter.OnBlackTrackActionListener() {
                @Override
                public void onTrackClick(TrackObject track) {
                    // The full track list from the data manager is passed along with the clicked
                    // track.
                    activity.checkInternetForTrack(track, activity.dataManager.getAllTracks(), true);
                }

                @Override
                public void onFavoriteChanged(TrackObject track, boolean isFavorite) {
                    activity.updateFavorite(track.getId(), isFavorite);
                }

                @Override
                public void onMenuClick(View v, TrackObject track) {
                    activity.showTrackMenu(track);
                }
            });
        }
        // Update empty view
        updateEmptyView();
    }

    private void updateEmptyView() {
        // Update empty view
        if (emptyView != null) {
            // This is true when tracks is null or has no items.
            boolean shouldShowEmptyView = tracks == null || !(tracks != null && tracks.size() > 0);
            emptyView.setVisibility(shouldShowEmptyView ? View.VISIBLE : View.GONE);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Remove handler
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void notifyDataChanged() {
        super.notifyDataChanged();
        if (trackAdapter != null) {
            trackAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTrackChanged(long trackId, boolean isFavorite) {
        if (trackAdapter != null) {
            // The returned position is the changed row, and a negative value means the track was
            // not found, so no row is redrawn. The redraw is posted to the main thread, so this
            // method works from whichever thread calls it.
            final int position = activity.dataManager.setFavoriteFlag(tracks, trackId, isFavorite);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter is checked again because the Runnable runs later on the main
                    // thread.
                    if (trackAdapter != null && position >= 0) {
                        trackAdapter.notifyItemChanged(position);
                    }
                }
            });
        }
    }

    @Override
    public void onPlayStateChanged(long trackId, final boolean isPlaying) {
        super.onPlayStateChanged(trackId, isPlaying);
        if (trackAdapter != null) {
            // Same pattern as onTrackChanged, but this updates the play state instead of the
            // favourite flag.
            final int position = activity.dataManager.updateTrackState(tracks, trackId, isPlaying);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every play-state change closes the activity's search, even when the track is
                    // not in this list.
                    activity.closeSearch();
                    if (trackAdapter != null && position >= 0) {
                        trackAdapter.notifyItemChanged(position);
                    }
                }
            });
        }
    }
}
