/*
 * Search results screen with a dark page and white-text rows: readArguments supplies type and
 * query, refreshData fetches on the query pool thread and marks favorites, and the list returns to
 * the UI thread to fill a TrackAdapter. Three views show the state: the progress bar while
 * loading, the recycler when there are tracks, and the result layout as the empty state otherwise.
 * A base-class loading flag stops overlapping fetches; setSearchQuery and the refresh button clear
 * it. Favorite changes made elsewhere arrive through onTrackChanged and refresh a single row.
 */
package music.free.utubemp3music.player.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import music.free.utubemp3music.player.MainActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.abtractclass.fragment.DBFragment;
import music.free.utubemp3music.player.model.TrackObject;
import music.free.utubemp3music.player.view.CircularProgressBar;

import unnamed.AppConstants;
import unnamed.AppPrefs;
import unnamed.SoundCloudClient;
import unnamed.ThreadPoolManager;
import unnamed.StringUtils;
import unnamed.TrackAdapter;

public class FragmentDetailSearchTracks extends DBFragment implements View.OnClickListener, AppConstants {
    public static final String TAG = FragmentDetailSearchTracks.class.getSimpleName();

    private MainActivity activity;
    private TrackAdapter adapter;
    private TextView noResultText;
    private CircularProgressBar progressBar;
    private RecyclerView recyclerView;
    private LinearLayout resultLayout;
    private ArrayList<TrackObject> tracks;
    private Button refreshButton;
    private String query;
    /**
     * Set in onDestroy; showTracks checks it so that a fetch finishing after destruction does not
     * touch views.
     */
    private boolean destroyed;
    /**
     * -1 when the argument is missing; any value other than 25 or 26 makes fetchTracks return
     * null, which shows the empty state.
     */
    private int type;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_list_datas, container, false);
    }

    @Override
    public void initViews() {
        activity = (MainActivity) getActivity();
        // Its rows draw white text, so the page is dark.
        rootView.setBackgroundColor(AppPrefs.getMainColorDark(activity));
        noResultText = rootView.findViewById(R.id.tv_no_result);
        noResultText.setTypeface(activity.regularFont);
        // The shared layout starts it hidden; here it is the empty state's text.
        noResultText.setVisibility(View.VISIBLE);
        resultLayout = rootView.findViewById(R.id.layout_result);
        progressBar = rootView.findViewById(R.id.progressBar1);
        progressBar.setColor(AppPrefs.getMainColorAccent(activity));
        refreshButton = rootView.findViewById(R.id.btn_refresh);
        refreshButton.setTypeface(activity.regularFont);
        refreshButton.setOnClickListener(this);
        // Only remote search (type 26) offers a retry button.
        refreshButton.setVisibility(type == 26 ? View.VISIBLE : View.GONE);
        recyclerView = rootView.findViewById(R.id.list_datas);
        setupRecyclerView(activity, recyclerView);
        if (shouldLoadData()) {
            refreshData();
        }
    }

    @Override
    public void refreshData() {
        // Returns early until initViews has set these fields.
        if (activity == null || recyclerView == null) return;
        // Nothing in this class clears the flag after a fetch, so later calls return here until
        // setSearchQuery or onClick resets it.
        if (isLoadingData()) return;
        setLoadingData(true);
        progressBar.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        ThreadPoolManager.getInstance().getQueryPool().execute(new Runnable() {

            @Override
            public void run() {
                // Runs off the UI thread and may return null.
                final ArrayList<TrackObject> tracks = fetchTracks();
                activity.dataManager.updateFavoriteFlags(tracks);
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Hidden before showTracks, so the spinner goes away even when the
                        // fragment was destroyed meanwhile.
                        progressBar.setVisibility(View.GONE);
                        showTracks(tracks);
                    }
                });
            }
        });
    }

    /**
     * Swaps in a new query without fetching; the next refreshData uses it.
     */
    public void setSearchQuery(String query) {
        // A query given before initViews is dropped, and the one from the arguments stays.
        if (activity == null || recyclerView == null) return;
        // Stored unencoded; fetchTracks encodes it for type 26.
        this.query = query;
        // Clears the guard so the next refreshData runs even if an earlier load set the flag.
        setLoadingData(false);
    }

    private ArrayList<TrackObject> fetchTracks() {
        if (type == 26) {
            if (!StringUtils.isEmpty(query)) {
                // The request starts at offset 0 with a limit of 80.
                return SoundCloudClient.searchTracks(StringUtils.urlEncode(query), 0, 80);
            }
        } else if (type == 25) {
            if (!StringUtils.isEmpty(query)) {
                return activity.dataManager.searchTracks(query);
            }
        }
        // Reached for an empty or null query as well as for unknown types; showTracks treats null
        // as no results.
        return null;
    }

    private void showTracks(final ArrayList<TrackObject> tracks) {
        if (destroyed) return;
        // The adapter is detached before the old list is cleared, so it never binds rows from an
        // emptied list.
        recyclerView.setAdapter(null);
        if (this.tracks != null) {
            this.tracks.clear();
            this.tracks = null;
        }
        // The same list is shared with the adapter and with the play call as its queue.
        this.tracks = tracks;
        if (tracks != null && tracks.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            adapter = new TrackAdapter(activity, tracks, activity.boldFont, activity.lightFont,
                    activity.songImageOptions);
            recyclerView.setAdapter(adapter);
            adapter.setListener(new TrackAdapter.OnTrackActionListener() {
                @Override
                public void onTrackClick(TrackObject track) {
                    activity.checkInternetForTrack(track, tracks, true);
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
        // With no tracks the recycler stays GONE from refreshData and only the empty state shows.
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (resultLayout == null) return;
        boolean hasTracks = tracks != null && tracks.size() > 0;
        resultLayout.setVisibility(hasTracks ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Later showTracks calls see this flag and return.
        destroyed = true;
        if (tracks != null) {
            tracks.clear();
            tracks = null;
        }
    }

    @Override
    public void onFragmentResume() {
        // Rebinds all rows on resume so that favorite flags changed elsewhere show up.
        notifyDataChanged();
    }

    @Override
    public void notifyDataChanged() {
        super.notifyDataChanged();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void readArguments() {
        super.readArguments();
        Bundle arguments = getArguments();
        if (arguments != null) {
            type = arguments.getInt("type", -1);
            // Also read by fetchTracks unless setSearchQuery replaces it after initViews.
            query = arguments.getString("bonus_data");
        }
    }

    @Override
    public boolean isLoading() {
        // Reads the spinner's visibility rather than the loading flag, so it turns false as soon
        // as results reach the UI thread.
        return progressBar != null && progressBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onTrackChanged(long trackId, boolean isFavorite) {
        super.onTrackChanged(trackId, isFavorite);
        if (adapter != null) {
            // Runs on the caller's thread; a negative position means the track is not in the list,
            // and then no row is refreshed.
            final int position = activity.dataManager.setFavoriteFlag(tracks, trackId, isFavorite);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null && position >= 0) {
                        adapter.notifyItemChanged(position);
                    }
                    updateEmptyView();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_refresh:
                // Cleared first, or the guard in refreshData would block the reload.
                setLoadingData(false);
                refreshData();
                break;
            default:
                break;
        }
    }
}
