package music.free.utubemp3music.player.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.abtractclass.fragment.DBFragment;
import music.free.utubemp3music.player.abtractclass.fragment.DBTabFragment;

import unnamed.AppConstants;

/**
 * Search results for the keyword in "bonus_data", in two tabs: online (type 26) and local
 * (type 25). search(String) runs a new keyword in the same screen.
 */
public class FragmentSearch extends DBTabFragment implements AppConstants {
    public static final String TAG = FragmentSearch.class.getSimpleName();

    /**
     * Taken from "bonus_data" in the arguments; null until they carry it.
     */
    private String keyword;

    /**
     * Tabs, fragments and titles are added in the same order so one position indexes all three.
     * Both pages stay alive, so both searches run and keep their results.
     */
    @Override
    public void initViews() {
        // Online results
        fragments.add(Fragment.instantiate(getActivity(), FragmentDetailSearchTracks.class.getName(), createArguments(26)));
        titles.add(getString(R.string.title_online));
        // Local results
        fragments.add(Fragment.instantiate(getActivity(), FragmentDetailBlackSearchTracks.class.getName(), createArguments(25)));
        titles.add(getString(R.string.title_local));
        // The action bar keeps the keyword as its title.
        setupTabs(false);
    }

    /**
     * Copies the keyword as it is now; later keywords reach a page only through search().
     */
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
        // Keeps this fragment's own arguments in step, so a recreated screen reads the latest
        // keyword.
        if (getArguments() != null) {
            getArguments().putString("bonus_data", keyword);
        }
        // Before the pages exist there is nothing to refresh; createArguments picks up the stored
        // keyword when they are built.
        if (fragments == null) return;
        for (Fragment fragment : fragments) {
            fragment.getArguments().putString("bonus_data", keyword);
            DBFragment page = (DBFragment) fragment;
            // The arguments must be read before refreshData, or the refresh would still use the
            // old keyword.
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
