package music.free.utubemp3music.player.abtractclass.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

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
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
