/*
 * Shows the user's playlists in a RecyclerView, with a header view that holds the favorite count
 * and buttons for a new playlist and for favorites. loadPlaylists reads the lists on a query-pool
 * thread, first filling dataManager when it has none, and passes the result to showPlaylists on
 * the UI thread. A playlist row opens its tracks or a bottom-sheet menu to play all, rename or
 * delete. The dialogs and onTrackChanged finish in notifyDataChanged or updateFavoriteCount, which
 * refresh the adapter and the count. createHeader runs before loadPlaylists because each new
 * adapter is given headerView.
 */
package music.free.utubemp3music.player.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;

import java.util.ArrayList;

import music.free.utubemp3music.player.MainActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.abtractclass.fragment.DBFragment;
import music.free.utubemp3music.player.model.PlaylistObject;
import music.free.utubemp3music.player.model.TrackObject;
import music.free.utubemp3music.player.view.CircularProgressBar;

import unnamed.AppConstants;
import unnamed.AppPrefs;
import unnamed.Callback;
import unnamed.PlaylistAdapter;
import unnamed.ThreadPoolManager;

public class FragmentPlaylistHome extends DBFragment implements View.OnClickListener, AppConstants {
    public static final String className = FragmentPlaylistHome.class.getSimpleName();

    private MainActivity activity;
    private RecyclerView recyclerView;
    /**
     * Holds the list object from dataManager itself, not a copy.
     */
    private ArrayList<PlaylistObject> playlists;
    private PlaylistAdapter playlistAdapter;
    private View headerView;
    private TextView favoriteCountView;
    /**
     * Shown while loadPlaylists reads in the background and hidden on the UI thread when the
     * result arrives.
     */
    private CircularProgressBar progressBar;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_datas, container, false);
    }

    @Override
    public void initViews() {
        activity = (MainActivity) getActivity();
        recyclerView = rootView.findViewById(R.id.list_datas);
        setupRecyclerView(activity, recyclerView);
        progressBar = rootView.findViewById(R.id.progressBar1);
        progressBar.setColor(AppPrefs.getThemeColor(activity));
        createHeader();
        loadPlaylists();
    }

    public void createHeader() {
        // The header takes its layout parameters from the list without being attached. The adapter
        // attaches it as a row.
        headerView = LayoutInflater.from(activity).inflate(R.layout.item_header_playlist, recyclerView, false);
        favoriteCountView = headerView.findViewById(R.id.tv_number_favorite);
        favoriteCountView.setTypeface(activity.regularFont);
        TextView addPlaylistView = headerView.findViewById(R.id.tv_add_new_playlist);
        addPlaylistView.setTypeface(activity.boldFont);
        TextView myFavoriteView = headerView.findViewById(R.id.tv_my_favorite);
        myFavoriteView.setTypeface(activity.boldFont);
        headerView.findViewById(R.id.btn_add_playlist).setOnClickListener(this);
        headerView.findViewById(R.id.btn_favorite).setOnClickListener(this);
    }


    /**
     * A null result means dataManager has no lists yet, so it loads them with these three calls in
     * this order and reads again; dataManager is used from the pool thread, while views are
     * touched only in the posted runnable.
     */
    private void loadPlaylists() {
        progressBar.setVisibility(View.VISIBLE);
        ThreadPoolManager.getInstance().getQueryPool().execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<PlaylistObject> result = activity.dataManager.getPlaylists();
                if (result == null) {
                    activity.dataManager.loadTrackList(5);
                    activity.dataManager.loadPlaylists();
                    activity.dataManager.loadAllTracks(activity);
                    result = activity.dataManager.getPlaylists();
                }
                final ArrayList<PlaylistObject> finalResult = result;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        showPlaylists(finalResult);
                    }
                });
            }
        });
    }

    /**
     * A null result leaves the list without an adapter, so even the header is not shown, though
     * the favorite count is still set.
     */
    private void showPlaylists(ArrayList<PlaylistObject> result) {
        recyclerView.setAdapter(null);

        if (playlists != null) {
            playlists.clear();
            playlists = null;
        }

        playlists = result;

        if (result != null) {
            playlistAdapter = new PlaylistAdapter(activity, result, activity.boldFont, activity.lightFont, activity.songImageOptions, headerView);
            recyclerView.setAdapter(playlistAdapter);
            // A row tap stores the playlist as the selected group before showDetailTracks opens
            // it.
            playlistAdapter.setListener(new PlaylistAdapter.OnPlaylistClickListener() {
                @Override
                public void onPlaylistClick(PlaylistObject playlist) {
                    activity.dataManager.setSelectedGroup(playlist);
                    activity.showDetailTracks(12);
                }

                @Override
                public void onMenuClick(View v, PlaylistObject playlist) {
                    showPlaylistMenu(playlist);
                }
            });
        }
        updateFavoriteCount();
    }

    public void showPlaylistMenu(final PlaylistObject playlist) {
        if (activity != null) {
            BottomSheet.Builder builder = new BottomSheet.Builder(activity, R.style.BottomSheet_StyleDialog).title(R.string.title_menus).sheet(R.menu.menu_playlist);
            builder.listener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        // Play all starts from the first track and passes the whole list; an empty
                        // or null list only shows a toast.
                        case R.id.action_play_all:
                            if (playlist != null) {
                                ArrayList<TrackObject> list = playlist.getListTrackObjects();
                                if (list != null && list.size() > 0) {
                                    activity.checkInternetForTrack(list.get(0), list, true);
                                } else {
                                    activity.showToast(R.string.info_nosong_playlist);
                                }
                            }
                            break;
                        case R.id.action_rename_playlist:
                            if (playlist != null) {
                                // Rename refreshes only the adapter when the dialog completes,
                                // since the favorite count does not change.
                                activity.showPlaylistDialog(true, playlist, new Callback() {
                                    @Override
                                    public void onComplete() {
                                        if (playlistAdapter != null) {
                                            playlistAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                            break;
                        case R.id.action_delete_playlist:
                            if (playlist != null) {
                                confirmDelete(playlist);
                            }
                            break;
                    }
                    return true;
                }
            });
            builder.build().show();
        }
    }


    /**
     * The playlist is removed only after the user confirms, then the adapter and count are
     * refreshed.
     */
    private void confirmDelete(final PlaylistObject playlist) {
        activity.showConfirmDialog(R.string.title_confirm, R.string.info_delete_playlist, R.string.title_ok, R.string.title_cancel, new Callback() {
            @Override
            public void onComplete() {
                activity.dataManager.removePlaylist(playlist);
                notifyDataChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both buttons live in headerView, which createHeader wired to this listener.
            case R.id.btn_favorite:
                activity.showDetailTracks(14);
                break;
            case R.id.btn_add_playlist:
                activity.showPlaylistDialog(false, null, new Callback() {
                    @Override
                    public void onComplete() {
                        notifyDataChanged();
                    }
                });
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void notifyDataChanged() {
        super.notifyDataChanged();
        if (playlistAdapter != null) {
            playlistAdapter.notifyDataSetChanged();
        }
        updateFavoriteCount();
    }

    /**
     * Nothing happens before initViews has set activity.
     */
    public void reload() {
        if (activity != null) {
            notifyDataChanged();
        }
    }

    /**
     * Any exception while reading the count is printed, so a failed read leaves the old text.
     */
    private void updateFavoriteCount() {
        try {
            if (activity != null && favoriteCountView != null) {
                ArrayList<TrackObject> tracks = activity.dataManager.getTrackList(1);
                setCountText((tracks != null ? tracks.size() : 0), favoriteCountView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts of 0 and 1 use the singular format and 2 or more the plural; 3 fills the plural
     * format with "3".
     */
    private void setCountText(int count, TextView countView) {
        if (count <= 1) {
            countView.setText(String.format(activity.getString(R.string.format_number_music), String.valueOf(count)));
        } else {
            countView.setText(String.format(activity.getString(R.string.format_number_musics), String.valueOf(count)));
        }
    }

    /**
     * The count can change on another thread, so the update is posted to the UI thread.
     */
    @Override
    public void onTrackChanged(final long trackId, boolean isFavorite) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateFavoriteCount();
                }
            });
        }
    }
}
