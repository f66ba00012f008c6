package music.free.utubemp3music.player.abtractclass.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of every screen fragment. onCreateView inflates the layout into rootView, then runs
 * readArguments and initViews in that order; onResume forwards to onFragmentResume.
 */
public abstract class DBFragment extends Fragment {

    public View rootView;

    // Set by a tab host before this page's initViews runs
    private boolean firstInTab;
    /**
     * Subclasses keep these flags; nothing here sets them. loading is separate from loadingData,
     * and shouldLoadData does not look at it.
     */
    private boolean dataLoaded;
    private boolean loading;
    private boolean loadingData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is assigned first because initViews, and setupTabs in tab hosts, look up views
        // through it.
        rootView = onInflateLayout(inflater, container, savedInstanceState);
        readArguments();
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        onFragmentResume();
    }

    /**
     * Inflates the fragment's layout; the result becomes rootView.
     */
    public abstract View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Binds the views of rootView; the arguments are already read.
     */
    public abstract void initViews();

    public void readArguments() {
    }

    /**
     * Loads the data again from its source; by default only refreshes what is shown.
     */
    public void refreshData() {
        notifyDataChanged();
    }

    /**
     * Refreshes the shown data (adapters) without loading it again.
     */
    public void notifyDataChanged() {
    }

    public void onFragmentResume() {
    }

    /**
     * Called by a tab host when this page becomes the selected one.
     */
    public void onFragmentVisible() {
    }

    /**
     * The favourite state of a track changed; may be called off the UI thread.
     */
    public void onTrackChanged(long trackId, boolean isFavorite) {
    }

    public void onPlayStateChanged(long trackId, boolean isPlaying) {
    }

    /**
     * Returns true when the fragment consumed the back press.
     */
    public boolean onBackPressed() {
        // The default of false leaves the back press to the activity.
        return false;
    }

    public void setupRecyclerView(Context context, RecyclerView recyclerView) {
        // A vertical list that is not reversed, so the first item is at the top.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * True while nothing is loaded yet and no load is running.
     */
    public boolean shouldLoadData() {
        return !dataLoaded && !loadingData;
    }

    public boolean isFirstInTab() {
        // True only for a tab host's first page. No tab-selected event fires for that page when
        // the tabs are first shown, so onFragmentVisible is not called for it then.
        return firstInTab;
    }

    public void setFirstInTab(boolean firstInTab) {
        this.firstInTab = firstInTab;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoadingData() {
        return loadingData;
    }

    public void setLoadingData(boolean loadingData) {
        this.loadingData = loadingData;
    }
}
