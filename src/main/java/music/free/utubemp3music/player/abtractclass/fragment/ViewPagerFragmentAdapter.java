/*
 * Serves pages from a caller-owned fragment list by position, with the page count read from that
 * list's size.
 */
package music.free.utubemp3music.player.abtractclass.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter over a fixed list of fragments.
 */
public class ViewPagerFragmentAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments;

    public ViewPagerFragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        // The list is kept by reference, so later changes to the caller's list change what getItem
        // and getCount see.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
