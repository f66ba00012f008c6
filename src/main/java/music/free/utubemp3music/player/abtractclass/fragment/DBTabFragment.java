package music.free.utubemp3music.player.abtractclass.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import music.free.utubemp3music.player.DBFragmentActivity;
import music.free.utubemp3music.player.R;
import unnamed.AppPrefs;

/**
 * Base of the tab hosts: fragments and titles share one index with the tabs.
 */
public abstract class DBTabFragment extends DBFragment {

    public ArrayList<Fragment> fragments;

    public ArrayList<String> titles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fresh lists each time the view is built, since initViews adds the pages again
        fragments = new ArrayList<>();
        titles = new ArrayList<>();
        // The lists have to exist before super runs initViews, where subclasses add the pages.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_layout, container, false);
    }

    /**
     * Shows the pages already added to fragments and titles as fixed tabs over a pager that keeps
     * every page alive; the first page starts selected. A selected tab makes its page visible and,
     * with titleOnSelect, puts its title in the action bar.
     */
    public void setupTabs(final boolean titleOnSelect) {
        final DBFragmentActivity activity = (DBFragmentActivity) getActivity();
        activity.resetToolbarElevation();
        final ViewPager viewPager = rootView.findViewById(R.id.view_pager);
        TabLayout tabLayout = rootView.findViewById(R.id.tab_layout);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setBackgroundColor(AppPrefs.getMainColor(activity));
        tabLayout.setSelectedTabIndicatorColor(AppPrefs.getMainColorAccent(activity));
        tabLayout.setTabTextColors(activity.getResources().getColor(R.color.white_secondary_text), Color.WHITE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Tabs are built from titles only, so fragments must hold the same number of pages in the
        // same order. Otherwise a tab index misses its page.
        for (String title : titles) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
        activity.applyTabFont(tabLayout, activity.regularFont);
        viewPager.setAdapter(new ViewPagerFragmentAdapter(getChildFragmentManager(), fragments));
        // Keeps every page alive. For example, with 3 pages no page's view is destroyed when
        // swiping.
        viewPager.setOffscreenPageLimit(fragments.size());
        // Swipes move the tab indicator, and the listener below moves the pager when a tab is
        // tapped. Together they keep both in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                if (titleOnSelect) {
                    activity.setActionBarTitle(titles.get(tab.getPosition()));
                }
                ((DBFragment) fragments.get(tab.getPosition())).onFragmentVisible();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The first tab was selected by addTab before this listener existed, so page 0 gets no
        // onTabSelected. It is marked firstInTab instead.
        viewPager.setCurrentItem(0, false);
        ((DBFragment) fragments.get(0)).setFirstInTab(true);
    }
}
