/*
 * Shows genres in a two-column grid for one category, "top" for type 1 or "trending" for type 2.
 * refreshData copies the data manager's genre list on the query thread pool, puts an "all music"
 * entry first, and then passes the result to showGenres on the UI thread. Tapping a genre stores
 * the category as its kind, makes it the selected genre and opens the detail track screen with
 * type 16, which fetches chart tracks by that kind.
 */
package music.free.utubemp3music.player.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import music.free.utubemp3music.player.MainActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.abtractclass.fragment.DBFragment;
import music.free.utubemp3music.player.model.GenreObject;
import music.free.utubemp3music.player.view.CircularProgressBar;

import unnamed.AppConstants;
import unnamed.AppPrefs;
import unnamed.GenreAdapter;
import unnamed.ThreadPoolManager;

public class FragmentGridGenres extends DBFragment implements AppConstants {
    public static final String TAG = FragmentGridGenres.class.getSimpleName();

    private GridView gridView;

    private TextView emptyView;

    private CircularProgressBar progressBar;

    private GenreAdapter adapter;

    /**
     * Stays -1 without arguments; any type other than 1 or 2 leaves category null.
     */
    private int type = -1;

    private MainActivity activity;

    private ArrayList<GenreObject> genres;

    private String category;

    /**
     * Worked out in initViews. For example, a 1080 px screen with a 16 px margin gives (1080 - 16
     * - 32) / 2 = 516.
     */
    private int columnWidth;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_grid_genres, container, false);
    }

    @Override
    public void initViews() {
        activity = (MainActivity) getActivity();

        gridView = rootView.findViewById(R.id.grid_datas);
        ViewCompat.setNestedScrollingEnabled(gridView, true);

        int sidePadding = activity.getResources().getDimensionPixelOffset(R.dimen.dialog_margin);
        int columnSpacing = activity.getResources().getDimensionPixelOffset(R.dimen.dialog_margin);
        // One spacing between the two columns plus padding on both sides is taken off before
        // halving.
        columnWidth = (activity.getScreenWidth() - columnSpacing - sidePadding * 2) / 2;

        emptyView = rootView.findViewById(R.id.tv_no_result);
        emptyView.setTypeface(activity.regularFont);

        progressBar = rootView.findViewById(R.id.progressBar1);
        progressBar.setColor(AppPrefs.getMainColorAccent(activity));

        refreshData();
    }

    @Override
    public void refreshData() {
        super.refreshData();
        progressBar.setVisibility(View.VISIBLE);

        ThreadPoolManager.getInstance().getQueryPool().execute(new Runnable() {
            @Override
            public void run() {
                // A null or empty genre list hides the progress bar and shows the empty text.
                final ArrayList<GenreObject> list = activity.dataManager.getGenreMusic();
                // Cloning lets the "all music" entry be prepended and the list cleared in
                // onDestroy without changing the data manager's list. It is a shallow copy, so the
                // genre objects are shared.
                final ArrayList<GenreObject> copy = list != null ? (ArrayList<GenreObject>) list.clone() : null;
                if (copy != null && copy.size() > 0) {
                    // an "all music" entry is shown first
                    final GenreObject allGenre = new GenreObject(String.valueOf(50), "all-music", category);
                    allGenre.setName(activity.getString(R.string.title_all_music));
                    copy.add(0, allGenre);
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        showGenres(copy);
                    }
                });
            }
        });
    }

    /**
     * A null or empty list shows the empty text and leaves any earlier adapter in place.
     */
    private void showGenres(ArrayList<GenreObject> list) {

        genres = list;

        if (genres != null && genres.size() > 0) {
            emptyView.setVisibility(View.GONE);

            adapter = new GenreAdapter(activity, list, activity.boldFont, activity.regularFont, activity.songImageOptions, columnWidth, category);
            adapter.setListener(new GenreAdapter.OnGenreClickListener() {
                @Override
                public void onGenreClick(GenreObject genre, String category) {
                    // The detail screen uses this kind when fetching chart tracks, so it must be
                    // set before the genre is selected.
                    genre.setKind(category);
                    activity.dataManager.setSelectedGenre(genre);
                    activity.showDetailTracks(16);
                }
            });
            gridView.setAdapter(adapter);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears only the fragment's copy from refreshData.
        if (genres != null) {
            genres.clear();
            genres = null;
        }
    }

    @Override
    public void readArguments() {
        super.readArguments();
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getInt("type", -1);

            if (type == 1) {
                category = "top";
            } else if (type == 2) {
                category = "trending";
            }
        }
    }
}
