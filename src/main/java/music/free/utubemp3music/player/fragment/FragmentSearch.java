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
 * Search results for the keyword in "bonus_data", in two tabs: online (type 26) and local
 * (type 25). search(String) runs a new keyword in the same screen.
 */
public class FragmentSearch extends DBTabFragment implements AppConstants {
    public static final String TAG = FragmentSearch.class.getSimpleName();

    private MainActivity activity;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private String keyword;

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
        // Online results
        fragments.add(Fragment.instantiate(activity, FragmentDetailSearchTracks.class.getName(), createArguments(26)));
        titles.add(getString(R.string.title_online));
        // Local results
        fragments.add(Fragment.instantiate(activity, FragmentDetailBlackSearchTracks.class.getName(), createArguments(25)));
        titles.add(getString(R.string.title_local));
        for (String title : titles) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
        activity.applyTabFont(tabLayout, activity.regularFont);
        viewPager.setAdapter(new ViewPagerFragmentAdapter(getChildFragmentManager(), fragments));
        // Both pages stay alive, so both searches run and keep their results.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The action bar keeps the keyword as its title.
                viewPager.setCurrentItem(tab.getPosition());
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
        bundle.putString("bonus_data", keyword);
        return bundle;
    }

    /**
     * Runs a new keyword in both tabs. Each page gets it in its arguments and reads them again;
     * a page whose views are not built yet searches it once they are.
     */
    public void search(String keyword) {
        this.keyword = keyword;
        if (getArguments() != null) {
            getArguments().putString("bonus_data", keyword);
        }
        if (fragments == null) return;
        for (Fragment fragment : fragments) {
            fragment.getArguments().putString("bonus_data", keyword);
            DBFragment page = (DBFragment) fragment;
            page.readArguments();
            // A search still running for the old keyword must not block the new one.
            page.setLoadingData(false);
            page.refreshData();
        }
    }

    @Override
    public void readArguments() {
        super.readArguments();
        Bundle bundle = getArguments();
        if (bundle != null) {
            keyword = bundle.getString("bonus_data");
        }
    }
}
