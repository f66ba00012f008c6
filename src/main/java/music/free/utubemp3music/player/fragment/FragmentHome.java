/*
 * Builds the home screen by stacking sections into a vertical container inside a NestedScrollView.
 * A horizontal row of favorite genres comes first, then horizontal track rows for favorites,
 * recently added and recently played; each row's header opens the full detail screen with type 14,
 * 22 or 24. A section with no tracks is not added and can be added later by onTrackChanged,
 * refreshRecentlyAdded or refreshRecentlyPlayed, which insert it at its fixed place. Scrolling to
 * the very top expands the app bar and scrolling to the very bottom collapses it.
 */
package music.free.utubemp3music.player.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import music.free.utubemp3music.player.MainActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.abtractclass.fragment.DBFragment;
import music.free.utubemp3music.player.model.GenreObject;
import music.free.utubemp3music.player.model.TrackObject;
import music.free.utubemp3music.player.view.HorizontalDividerDecoration;

import unnamed.AppConstants;
import unnamed.TopGenreAdapter;
import unnamed.TopTrackAdapter;

public class FragmentHome extends DBFragment implements AppConstants {

    public static final String TAG = FragmentHome.class.getSimpleName();

    private LinearLayout container;

    private TopGenreAdapter genreAdapter;

    private TopTrackAdapter favoritesAdapter;

    private TopTrackAdapter recentlyAddedAdapter;

    private TopTrackAdapter recentlyPlayedAdapter;

    /**
     * One entry per track section actually added; its size picks the container's bottom padding.
     */
    private ArrayList<TopTrackAdapter> sectionAdapters;

    private MainActivity activity;

    private int itemWidth;

    /**
     * The favorites row header, hidden when the favorites adapter has no items.
     */
    private View favoritesHeader;

    private int bigImageSize;

    private int headerHeight;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nested_scrollview, container, false);
    }

    @Override
    public void initViews() {

        activity = (MainActivity) getActivity();

        int horizontalSpacing = activity.getResources().getDimensionPixelOffset(R.dimen.dialog_margin);
        int marginRight = activity.getResources().getDimensionPixelOffset(R.dimen.small_margin);
        // Fits three and a half items across. For example, a 1080 px screen with an 8 px margin
        // and 16 px spacing gives (1080 - 16 - 32) / 3.5 = 294 after truncation.
        itemWidth = (int) ((activity.getScreenWidth() - marginRight * 2 - horizontalSpacing * 2) / (3.5f));

        container = rootView.findViewById(R.id.layout_content);
        sectionAdapters = new ArrayList<TopTrackAdapter>();

        bigImageSize = activity.getResources().getDimensionPixelOffset(R.dimen.size_img_big);
        headerHeight = activity.getResources().getDimensionPixelOffset(R.dimen.header_about_us_height);

        // The genre row is added first and always, so track sections can rely on it being child 0.
        addGenreSection();
        // Each section reads its list from the data manager and takes the detail type that its
        // header opens.
        addTrackSection(activity.dataManager.getTrackList(1), R.string.title_my_favorite, 14);
        addTrackSection(activity.dataManager.getTrackList(10), R.string.title_recently_add, 22);
        addTrackSection(activity.dataManager.getTrackList(11), R.string.title_recently_play, 24);

        ((NestedScrollView) rootView).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                try {
                    if (v.getChildCount() > 0) {
                        // The bottom is matched exactly: content 3000 px tall in an 1800 px view
                        // collapses only at scrollY 1200.
                        if (scrollY == 0) {
                            activity.setAppBarExpanded(true);
                        } else if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                            activity.setAppBarExpanded(false);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * Adds the genre row even when there are no favorite genres, with its title and list hidden,
     * so that it still holds position 0 in the container.
     */
    public void addGenreSection() {
        try {
            // Inflated without a parent; its layout parameters are given when it is added to the
            // container.
            View topGenreLayout = LayoutInflater.from(activity).inflate(R.layout.item_top_home_genre, null);

            TextView titleView = topGenreLayout.findViewById(R.id.tv_title);
            titleView.setTypeface(activity.boldFont);
            titleView.setText(R.string.title_for_you);

            RecyclerView recyclerView = topGenreLayout.findViewById(R.id.recycler_top);
            Drawable divider = activity.getResources().getDrawable(R.drawable.alpha_horizontal_divider);
            recyclerView.addItemDecoration(new HorizontalDividerDecoration(activity, LinearLayoutManager.HORIZONTAL, divider));
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);

            ArrayList<GenreObject> list = activity.dataManager.getFavoriteGenres();
            boolean isEmpty = list == null || list.size() <= 0;
            recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            titleView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

            if (!isEmpty) {
                genreAdapter = new TopGenreAdapter(activity, list, activity.regularFont, itemWidth, activity.songImageOptions);
                recyclerView.setAdapter(genreAdapter);
                genreAdapter.setListener(new TopGenreAdapter.OnGenreClickListener() {
                    @Override
                    public void onGenreClick(GenreObject genre) {
                        // the entry with id -3 opens the genre screen instead of a genre's tracks
                        if (!genre.getId().equals(String.valueOf(-3))) {
                            // Home genres always open with the "top" kind.
                            genre.setKind("top");
                            activity.dataManager.setSelectedGenre(genre);
                            activity.showDetailTracks(16);
                        } else {
                            activity.openSelectedGenre();
                        }
                    }
                });
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = activity.getResources().getDimensionPixelOffset(R.dimen.divider);
            container.addView(topGenreLayout, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing for a null or empty list, so a later call can still add the section. Otherwise
     * it builds a titled horizontal row, keeps its adapter for refreshes and inserts it at its
     * fixed place.
     */
    public void addTrackSection(final ArrayList<TrackObject> list, int title, final int type) {
        try {
            if (list == null || list.size() == 0) {
                return;
            }

            View topTrackLayout = LayoutInflater.from(activity).inflate(R.layout.item_top_home_track, null);

            TextView titleView = topTrackLayout.findViewById(R.id.tv_title);
            titleView.setTypeface(activity.boldFont);
            titleView.setText(title);

            TextView seeMoreView = topTrackLayout.findViewById(R.id.tv_see_more);
            seeMoreView.setText(R.string.title_see_more);
            seeMoreView.setTypeface(activity.regularFont);
            View headerLayout = topTrackLayout.findViewById(R.id.layout_header);
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showDetailTracks(type);
                }
            });

            // Kept so that updateFavoritesHeader can hide it when favorites empty out.
            if (type == 14) {
                favoritesHeader = headerLayout;
            }

            RecyclerView recyclerView = topTrackLayout.findViewById(R.id.recycler_top);
            Drawable divider = activity.getResources().getDrawable(R.drawable.alpha_horizontal_divider);
            recyclerView.addItemDecoration(new HorizontalDividerDecoration(activity, LinearLayoutManager.HORIZONTAL, divider));
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);

            TopTrackAdapter trackAdapter = new TopTrackAdapter(activity, list, activity.regularFont, itemWidth, activity.songImageOptions);
            recyclerView.setAdapter(trackAdapter);
            trackAdapter.setListener(new TopTrackAdapter.OnTopTrackClickListener() {
                @Override
                public void onTrackClick(TrackObject track) {
                    // The section's list is passed with the clicked track.
                    activity.checkInternetForTrack(track, list, true);
                }
            });

            sectionAdapters.add(trackAdapter);

            if (type == 14) {
                favoritesAdapter = trackAdapter;
            } else if (type == 22) {
                recentlyAddedAdapter = trackAdapter;
            } else if (type == 24) {
                recentlyPlayedAdapter = trackAdapter;
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = activity.getResources().getDimensionPixelOffset(R.dimen.divider);
            // Below the genre row, favorites come first and recently played last, whichever
            // section is built first.
            int index = type == 14 ? 1 : type == 22 && recentlyPlayedAdapter != null ? container.getChildCount() - 1 : container.getChildCount();
            container.addView(topTrackLayout, index, params);

            // Two or more track sections use the big image size as bottom padding; a single
            // section uses the header height.
            if (sectionAdapters.size() > 1) {
                container.setPadding(0, 0, 0, bigImageSize);
            } else {
                container.setPadding(0, 0, 0, headerHeight);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the genre row is redrawn here; the track rows are redrawn through onTrackChanged and
     * the refresh methods.
     */
    @Override
    public void notifyDataChanged() {
        super.notifyDataChanged();

        if (genreAdapter != null) {
            genreAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts to the UI thread, so callers on any thread can use it. An existing favorites row is
     * redrawn and its header shown or hidden by item count; otherwise the row is built, which
     * again adds nothing if favorites are still empty.
     */
    @Override
    public void onTrackChanged(long id, boolean isFavorite) {
        super.onTrackChanged(id, isFavorite);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (favoritesAdapter != null) {
                        favoritesAdapter.notifyDataSetChanged();
                        updateFavoritesHeader();
                    } else {
                        addTrackSection(activity.dataManager.getTrackList(1), R.string.title_my_favorite, 14);
                    }
                }
            });
        }
    }

    private void updateFavoritesHeader() {
        if (favoritesHeader != null) {
            int itemCount = favoritesAdapter != null ? favoritesAdapter.getItemCount() : 0;
            favoritesHeader.setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Unlike the other refresh methods, this touches views directly without posting, so it must be
     * called on the UI thread.
     */
    public void refreshRecentlyAdded() {
        if (activity != null) {
            if (recentlyAddedAdapter != null) {
                recentlyAddedAdapter.notifyDataSetChanged();
            } else {
                addTrackSection(activity.dataManager.getTrackList(10), R.string.title_recently_add, 22);
            }
        }
    }

    /**
     * Posted to the UI thread. It redraws the existing row, or tries to add it at the end of the
     * container.
     */
    public void refreshRecentlyPlayed() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (recentlyPlayedAdapter != null) {
                        recentlyPlayedAdapter.notifyDataSetChanged();
                    } else {
                        addTrackSection(activity.dataManager.getTrackList(11), R.string.title_recently_play, 24);
                    }
                }
            });
        }
    }
}
