/*
 * Builds a two-tab screen whose pages are both the same genre grid fragment, told apart only by
 * the "type" argument each one receives.
 */
package music.free.utubemp3music.player.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.abtractclass.fragment.DBTabFragment;

import unnamed.AppConstants;

/**
 * The two chart kinds as tabs of genre grids: top (type 1) and trending (type 2).
 */
public class FragmentTopCharts extends DBTabFragment implements AppConstants {
    public static final String TAG = FragmentTopCharts.class.getSimpleName();

    @Override
    public void initViews() {
        // Each page is added right before its title, so the same index selects a page and its tab
        // title; type 1 is the top chart and type 2 the trending one.
        fragments.add(Fragment.instantiate(getActivity(), FragmentGridGenres.class.getName(), createArguments(1)));
        titles.add(getString(R.string.title_top_charts_music));
        fragments.add(Fragment.instantiate(getActivity(), FragmentGridGenres.class.getName(), createArguments(2)));
        titles.add(getString(R.string.title_new_hot_music));
        setupTabs(true);
    }

    private Bundle createArguments(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        return bundle;
    }
}
