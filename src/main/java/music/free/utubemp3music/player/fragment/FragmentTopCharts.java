package music.free.utubemp3music.player.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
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

/**
 * The two chart kinds as tabs of genre grids: top (type 1) and trending (type 2).
 */
public class FragmentTopCharts extends DBTabFragment implements AppConstants {
    public static final String TAG = FragmentTopCharts.class.getSimpleName();

    private MainActivity activity;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_layout, container, false);
    }

    @Override
    public void initViews() {
        activity = (MainActivity) getActivity();
        activity.resetToolbarElevation();
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setBackgroundColor(AppPrefs.getMainColor(activity));
        tabLayout.setSelectedTabIndicatorColor(AppPrefs.getMainColorAccent(activity));
        tabLayout.setTabTextColors(activity.getResources().getColor(R.color.white_secondary_text), Color.WHITE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        setupTabs();
    }

    /**
     * Tabs, fragments and titles are added in the same order so one position indexes all three.
     */
    private void setupTabs() {
        fragments.add(Fragment.instantiate(activity, FragmentGridGenres.class.getName(), createArguments(1)));
        titles.add(getString(R.string.title_top_charts_music));
        fragments.add(Fragment.instantiate(activity, FragmentGridGenres.class.getName(), createArguments(2)));
        titles.add(getString(R.string.title_new_hot_music));
        for (String title : titles) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
        activity.applyTabFont(tabLayout, activity.regularFont);
        viewPager.setAdapter(new ViewPagerFragmentAdapter(getChildFragmentManager(), fragments));
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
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
        viewPager.setCurrentItem(0, false);
        ((DBFragment) fragments.get(0)).setFirstInTab(true);
    }

    private Bundle createArguments(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        return bundle;
    }
}
