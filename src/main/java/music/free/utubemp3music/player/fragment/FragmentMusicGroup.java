/*
 * Shows one type of music group as a two-column grid, with the type taken from the "type"
 * argument. The first time the page becomes visible, loadGroups runs a query on the thread pool.
 * The query asks the data manager for the groups of that type, loads them if it gets null back,
 * and copies the list. The main thread then hides the progress bar and showGroups either builds
 * the adapter or shows the empty view. Tapping a group stores it in the data manager and opens the
 * detail tracks screen.
 */
package music.free.utubemp3music.player.fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import music.free.utubemp3music.player.MainActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.abtractclass.fragment.DBFragment;
import music.free.utubemp3music.player.model.MusicGroupObject;
import music.free.utubemp3music.player.view.CircularProgressBar;

import unnamed.AppConstants;
import unnamed.AppPrefs;
import unnamed.Logger;
import unnamed.MusicGroupAdapter;
import unnamed.ThreadPoolManager;

public class FragmentMusicGroup extends DBFragment implements AppConstants {
    // Debug
    public static final String TAG = FragmentMusicGroup.class.getSimpleName();
    // UI
    private MainActivity activity;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private CircularProgressBar progressBar;
    // Adapter
    private MusicGroupAdapter adapter;
    // Data
    private ArrayList<MusicGroupObject> groups;
    private int musicType;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_grid_datas, container, false);
    }

    @Override
    public void initViews() {
        // Get activity
        activity = (MainActivity) getActivity();
        // Get recycler view
        recyclerView = rootView.findViewById(R.id.grid_datas);
        // The two columns here must match the halving in itemWidth inside showGroups.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        // Empty view
        emptyView = rootView.findViewById(R.id.tv_no_result);
        emptyView.setTypeface(activity.regularFont);
        // Progress bar
        progressBar = rootView.findViewById(R.id.progressBar1);
        progressBar.setColor(AppPrefs.getMainColorAccent(activity));
        // Check visible and load data
        if (isFirstInTab()) {
            // Only the page a tab screen marks as its start page loads here. Other pages load when
            // their tab calls onFragmentVisible.
            onFragmentVisible();
        }
    }

    @Override
    public void onFragmentVisible() {
        super.onFragmentVisible();
        // The loaded flag is set before the async query starts, so repeated visibility calls
        // cannot start a second load. Nothing in this class clears the flag, so groups are fetched
        // only once per instance.
        if (!isDataLoaded() && activity != null) {
            // Set data loaded
            setDataLoaded(true);
            // Load groups
            loadGroups();

        }
    }

    private void loadGroups() {
        // Show progress bar
        progressBar.setVisibility(View.VISIBLE);
        // Get data
        ThreadPoolManager.getInstance().getQueryPool().execute(new Runnable() {
            // This is kept as a field of the Runnable so the inner main-thread Runnable can read
            // the value after it has been reassigned, which a local variable would not allow.
            private ArrayList<MusicGroupObject> groupList;

            @Override
            public void run() {
                groupList = (ArrayList<MusicGroupObject>) activity.dataManager.getGroupsByType(musicType);
                // When the first lookup returns null, the groups of this type are loaded and the
                // lookup is repeated. If it is still null, the empty view is shown.
                if (groupList == null) {
                    // Load the groups of this type
                    activity.dataManager.loadGroups(activity, musicType);
                    groupList = (ArrayList<MusicGroupObject>) activity.dataManager.getGroupsByType(musicType);
                }
                if (groupList != null) {
                    // ArrayList.clone makes a shallow copy, so the later clear() calls in
                    // showGroups and onDestroy empty only this fragment's list and not the data
                    // manager's list.
                    groupList = (ArrayList<MusicGroupObject>) groupList.clone();
                }
                // The log shows 0 when the lookup still returned null.
                Logger.debug(FragmentMusicGroup.TAG, "==========>mListGroup=" + (groupList != null ? groupList.size() : 0));
                // Show result
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        showGroups(groupList);
                    }
                });
            }
        });
    }

    private void showGroups(ArrayList<MusicGroupObject> groups) {
        // Clear the old adapter
        recyclerView.setAdapter(null);
        // Clear old object
        if (this.groups != null) {
            this.groups.clear();
            this.groups = null;
        }
        this.groups = groups;
        if (this.groups != null && this.groups.size() > 0) {
            // Hide empty view
            emptyView.setVisibility(View.GONE);
            // Set new adapter to new object
            int screenWidth = activity.getScreenWidth();
            int dialogMargin = activity.getResources().getDimensionPixelOffset(R.dimen.dialog_margin);
            // Width of one item in two columns
            int itemWidth = (screenWidth - (3 * dialogMargin)) / 2;
            adapter = new MusicGroupAdapter(activity, musicType, groups, activity.boldFont, activity.regularFont, itemWidth);
            recyclerView.setAdapter(adapter);
            // Set listener
            adapter.setListener(new MusicGroupAdapter.OnMusicGroupClickListener() {
                // The group is stored in the data manager before the detail screen is opened.
                @Override
                public void onMusicGroupClick(MusicGroupObject group) {
                    // Set current music group
                    activity.dataManager.setSelectedGroup(group);
                    // Show detail tracks screen
                    activity.showDetailTracks(12);
                }
            });
        } else {
            // Show empty view
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refreshData() {
        // This only redraws the current items; it does not query the groups again.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the cloned list is emptied here.
        if (groups != null) {
            groups.clear();
            groups = null;
        }
    }

    @Override
    public void readArguments() {
        super.readArguments();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key gives -1. A null bundle leaves musicType at its default of 0.
            musicType = bundle.getInt("type", -1);
        }
    }
}
