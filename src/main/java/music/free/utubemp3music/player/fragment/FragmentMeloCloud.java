/*
 * Shows a four-page tab screen. The first page is the all songs list, and the other three are
 * FragmentMusicGroup pages created with "type" values 4, 3 and 2 and titled artist, album and
 * folder. The fragments and titles lists are inherited, and they run parallel: index i in each
 * belongs to tab position i. Tapping a tab moves the pager, sets the action bar title and calls
 * onFragmentVisible on that page. Swiping the pager moves the tab indicator. Play-state and
 * favourite events go only to the all songs page, while data-changed notices go to every page.
 */
package music.free.utubemp3music.player.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import music.free.utubemp3music.player.MainActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.abtractclass.fragment.DBFragment;
import music.free.utubemp3music.player.abtractclass.fragment.DBTabFragment;
import music.free.utubemp3music.player.abtractclass.fragment.ViewPagerFragmentAdapter;

import unnamed.AppConstants;
import unnamed.AppPrefs;
import unnamed.Logger;

/**
 * selectedType comes from the "type" argument in readArguments and only decides which page opens
 * first: 2 opens folders, and anything else opens all songs.
 */
public class FragmentMeloCloud extends DBTabFragment implements AppConstants {
    // Debug
    public static final String TAG = FragmentMeloCloud.class.getSimpleName();
    // UI
    private MainActivity activity;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    // Font
    private Typeface typeface;
    // Tabs
    private Fragment offlineFragment, artistFragment, albumFragment, folderFragment;
    // Adapter
    private ViewPagerFragmentAdapter pagerAdapter;
    // Data
    private int selectedType = -1;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_tab_layout, container, false);
    }

    @Override
    public void initViews() {
        // Get activity
        activity = (MainActivity) getActivity();
        activity.resetToolbarElevation();
        viewPager = rootView.findViewById(R.id.view_pager);
        // Init tab layout
        tabLayout = rootView.findViewById(R.id.tab_layout);
        // A fixed mode together with GRAVITY_FILL below makes the four tabs share the bar width
        // evenly, with no scrolling.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setBackgroundColor(AppPrefs.getMainColor(activity));
        tabLayout.setSelectedTabIndicatorColor(AppPrefs.getMainColorAccent(activity));
        // Unselected tabs get the secondary white text colour and the selected tab gets plain
        // white.
        tabLayout.setTabTextColors(activity.getResources().getColor(R.color.white_secondary_text), Color.WHITE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Create typeface
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/MaterialDesignIcons.ttf");
        // Build tabs
        setupTabs();
    }

    public void setupTabs() {
        // Build header
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_library))));
        // Each label is an icon string resource parsed as HTML and drawn in the icon typeface. The
        // order of these tabs must match the order in which fragments are added below, because a
        // tab's position is used to index both fragments and titles.
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_account))));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_album))));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_folder))));
        // Apply typeface
        activity.applyTabFont(tabLayout, typeface);
        // Build pager
        // Offline music
        offlineFragment = Fragment.instantiate(activity, FragmentOfflineMusic.class.getName(), new Bundle());
        // The add order fixes page indices: all songs 0, artist 1, album 2, folder 3.
        fragments.add(offlineFragment);
        titles.add(getString(R.string.title_all_songs));
        // Artist
        Bundle bundle = new Bundle();
        // FragmentMusicGroup reads this "type" key into musicType, so each of these three pages
        // shows a different kind of group.
        bundle.putInt("type", 4);
        artistFragment = Fragment.instantiate(activity, FragmentMusicGroup.class.getName(), bundle);
        fragments.add(artistFragment);
        titles.add(getString(R.string.title_artist));
        // Album
        bundle = new Bundle();
        bundle.putInt("type", 3);
        albumFragment = Fragment.instantiate(activity, FragmentMusicGroup.class.getName(), bundle);
        fragments.add(albumFragment);
        titles.add(getString(R.string.title_album));
        // Folder
        bundle = new Bundle();
        // This is the same value that readArguments can put in selectedType, and that value makes
        // the pager open on this folder page at index 3.
        bundle.putInt("type", 2);
        folderFragment = Fragment.instantiate(activity, FragmentMusicGroup.class.getName(), bundle);
        fragments.add(folderFragment);
        titles.add(getString(R.string.title_folder));
        // Set adapter to view pager
        pagerAdapter = new ViewPagerFragmentAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // A limit equal to the page count (4) keeps every page alive while swiping, so each page
        // keeps its loaded list and its adapter.
        viewPager.setOffscreenPageLimit(fragments.size());
        // This listener selects the matching tab when the page changes, so a swipe also ends up in
        // onTabSelected below.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Set listener
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The same position indexes the pager, titles and fragments. Calling
                // onFragmentVisible here lets a page load its data the first time it is shown.
                viewPager.setCurrentItem(tab.getPosition());
                activity.setActionBarTitle(titles.get(tab.getPosition()));
                ((DBFragment) fragments.get(tab.getPosition())).onFragmentVisible();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Check data
        if (selectedType == 2) {
            // The folder page gets setFirstInTab so that it loads its data from its own initViews
            // rather than waiting for a tab selection event. The jump uses no animation.
            viewPager.setCurrentItem(3, false);
            ((DBFragment) folderFragment).setFirstInTab(true);
        } else {
            viewPager.setCurrentItem(0, false);
            ((DBFragment) offlineFragment).setFirstInTab(true);
        }
    }

    /**
     * Only the all songs page lists tracks, so play and favourite state go to it alone.
     */
    @Override
    public void onPlayStateChanged(long trackId, boolean isPlaying) {
        // offlineFragment is null until setupTabs has run, so early events are dropped.
        if (offlineFragment != null) {
            ((DBFragment) offlineFragment).onPlayStateChanged(trackId, isPlaying);
        }
    }

    @Override
    public void onTrackChanged(long trackId, boolean isFavorite) {
        // Favourite changes only matter to the all songs page, because the group pages list groups
        // and not tracks.
        if (offlineFragment != null) {
            ((DBFragment) offlineFragment).onTrackChanged(trackId, isFavorite);
        }
    }

    @Override
    public void notifyDataChanged() {
        // Notify data changed of super class
        super.notifyDataChanged();
        Logger.debug(TAG, "=============>justNotifyData");
        // Every entry is cast to DBFragment, so every page added in setupTabs must extend it. Both
        // FragmentOfflineMusic and FragmentMusicGroup do.
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                ((DBFragment) fragment).notifyDataChanged();
            }
        }
    }

    @Override
    public void refreshData() {
        // Refreshing does not reload anything; it only sends the notice down to every page.
        notifyDataChanged();
    }

    @Override
    public void readArguments() {
        super.readArguments();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 when the key is missing, and 0 is not 2, so the screen then opens
            // on all songs.
            selectedType = bundle.getInt("type");
        }
    }
}
