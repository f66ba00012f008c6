/*
 * Provides the shared base for the app's screens: onCreate sets the fonts, loads the MusicLibrary
 * singleton when it is empty and, for subclasses implementing ActivityCallback, registers a
 * connectivity receiver that onDestroy later unregisters along with the player receiver. Fragments
 * are pushed and popped through three parallel lists in which one index describes one entry: its
 * tag, the fragment, and the parent it hid. Those lists also carry player and data events out to
 * each stacked DBFragment. Commands reach MusicService as intents whose action is ACTION_PREFIX
 * plus a suffix, and registerPlayerCallback turns the service's broadcasts back into
 * PlaybackListener calls and onRequestRefresh codes.
 */
package music.free.utubemp3music.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import ads.AdBannerView;
import music.free.utubemp3music.player.abtractclass.fragment.DBFragment;
import music.free.utubemp3music.player.model.PlaylistObject;
import music.free.utubemp3music.player.model.TrackObject;
import music.free.utubemp3music.player.playservice.MusicService;

import unnamed.AppConstants;
import unnamed.AppPrefs;
import unnamed.Callback;
import unnamed.IntentHelper;
import unnamed.MusicLibrary;
import unnamed.PlaybackListener;
import unnamed.PlaybackManager;
import unnamed.StatusListener;

/**
 * Base of the app's activities: toolbar, fonts, the stack of fragments shown over the home screen,
 * the bridge to MusicService (commands out, player broadcasts in) and the shared dialogs and
 * track menu.
 */
public abstract class DBFragmentActivity extends AppCompatActivity implements AppConstants {

    /**
     * Service actions and player events are this literal plus a suffix such as ".action.PLAY".
     */
    private static final String ACTION_PREFIX = "example.musicplayer";
    /**
     * The single action on which every player event arrives; the event itself is in the "action"
     * extra, which registerPlayerCallback compares against ACTION_PREFIX plus a suffix.
     */
    private static final String ACTION_BROADCAST_PLAYER = ACTION_PREFIX + ".action.ACTION_BROADCAST_PLAYER";

    /* Rating dialog: shown after this many openings, unless rated or refused for good */
    private static final int RATING_OPENINGS = 5;
    /**
     * Both keys live in the default SharedPreferences; the count goes back to 0 on "later", and
     * the done flag is set by "rate now" or "never".
     */
    private static final String KEY_RATING_COUNT = "rating_open_count";
    private static final String KEY_RATING_DONE = "rating_done";

    /**
     * onCreate tests for this interface with instanceof, so only subclasses that implement it get
     * a connectivity receiver.
     */
    public interface ActivityCallback {
        void onConnectivityChanged(boolean connected);
    }

    /**
     * Holds the MusicLibrary singleton fetched in onCreate; the playlist dialogs read and change
     * playlists through it.
     */
    public MusicLibrary dataManager;
    /**
     * Holds the tags of pushed fragments with the newest last; it stays null until initFragments
     * or the first push, so getCurrentFragmentTag returns null before that.
     */
    public ArrayList<String> fragmentStack;
    public SearchView searchView;
    public Typeface regularFont;
    public Typeface boldFont;
    public Typeface lightFont;
    /**
     * True between onResume and onPause, so other code can tell whether this screen is in front.
     */
    public boolean isResumed;

    private Toolbar toolbar;
    private MenuItem searchItem;
    /**
     * When set, a back key that no subclass consumed calls onBeforeExit and then finishes the
     * activity.
     */
    private boolean exitOnBack;
    /**
     * Created at most once by initAds; while it is null, a later initAds call tries again.
     */
    private AdBannerView adBanner;

    /* Fragments of fragmentStack, and the fragment each one hid, at the same index */
    private ArrayList<Fragment> stackedFragments;
    /**
     * An entry here is null when pushFragment found no parent, and popFragment then has nothing to
     * show again.
     */
    private ArrayList<Fragment> parentFragments;

    /**
     * Non-null only when this activity implements ActivityCallback; onDestroy unregisters it and
     * clears it.
     */
    private BroadcastReceiver connectivityReceiver;
    /**
     * There is only one player receiver, so calling registerPlayerCallback again replaces the
     * earlier listener.
     */
    private BroadcastReceiver playerReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        regularFont = Typeface.create("sans-serif", Typeface.NORMAL);
        boldFont = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        lightFont = Typeface.create("sans-serif-light", Typeface.NORMAL);

        // The library is loaded here, before subclasses read it. After MusicLibrary.release() the
        // singleton is new and empty, so it is loaded again.
        dataManager = MusicLibrary.getInstance();
        if (dataManager.getAllTracks() == null) {
            dataManager.initImageLoader(this);
            dataManager.loadLibrary(this);
            dataManager.loadGenres(this);
        }

        if (this instanceof ActivityCallback) {
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ((ActivityCallback) DBFragmentActivity.this).onConnectivityChanged(isOnline());
                }
            };
            // On each event the receiver calls isOnline instead of reading the intent's extras, so
            // the callback always gets the current state.
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onDestroy() {
        // The receivers are unregistered before super.onDestroy so that none fires into a
        // destroyed activity; the null checks cover screens that never registered one.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Returns true only when an active network exists and reports itself connected; a missing
     * ConnectivityManager counts as offline.
     */
    protected boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /* Toolbar */

    public void setupToolbar(int titleRes) {
        // Does nothing when the layout has no R.id.toolbar; otherwise the toolbar becomes the
        // action bar first, because setActionBarTitle works through getSupportActionBar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            setActionBarTitle(titleRes);
            toolbar.setBackgroundColor(AppPrefs.getMainColor(this));
        }
    }

    /**
     * Both title setters do nothing until an action bar exists, for example before setupToolbar
     * has run.
     */
    public void setActionBarTitle(int titleRes) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(titleRes);
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    public void setToolbarColor(int color) {
        if (toolbar != null)
            toolbar.setBackgroundColor(color);
    }

    /**
     * An elevation of 0 means the toolbar casts no shadow; setToolbarElevation gives back the
     * card_elevation depth.
     */
    public void resetToolbarElevation() {
        if (toolbar != null)
            ViewCompat.setElevation(toolbar, 0);
    }

    public void setToolbarElevation() {
        if (toolbar != null)
            ViewCompat.setElevation(toolbar, getResources().getDimensionPixelOffset(R.dimen.card_elevation));
    }

    /* Back and exit */

    public void setExitOnBack(boolean exitOnBack) {
        this.exitOnBack = exitOnBack;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Subclasses consume back first; what reaches here closes the activity when asked to.
        if (keyCode == KeyEvent.KEYCODE_BACK && exitOnBack) {
            onBeforeExit();
            finish();
            return true;
        }
        // Every other key, and back when exitOnBack is false, gets the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs just before back closes the activity. Subclasses release what outlives it.
     */
    public void onBeforeExit() {
    }

    /* Fragment stack */

    public void initFragments() {
        // The three lists are parallel: pushFragment and popFragment change all three together, so
        // the same index keeps describing one entry.
        fragmentStack = new ArrayList<String>();
        stackedFragments = new ArrayList<Fragment>();
        parentFragments = new ArrayList<Fragment>();
    }

    /**
     * The parent is looked up by view id; a null result only means that nothing gets hidden.
     */
    public void showFragment(String tag, int containerId, String className, int parentViewId, Bundle args) {
        pushFragment(tag, containerId, className, getSupportFragmentManager().findFragmentById(parentViewId), args);
    }

    /**
     * The same as the view-id version, except that the parent is looked up by its fragment tag.
     */
    public void showFragment(String tag, int containerId, String className, String parentTag, Bundle args) {
        pushFragment(tag, containerId, className, getSupportFragmentManager().findFragmentByTag(parentTag), args);
    }

    /**
     * Hides the parent and adds the new fragment in one transaction, executed at once so that
     * findFragmentByTag sees the new fragment right after this returns.
     */
    private void pushFragment(String tag, int containerId, String className, Fragment parent, Bundle args) {
        // The lists are created on demand, so a push works even if the subclass never called
        // initFragments.
        if (fragmentStack == null)
            initFragments();
        FragmentManager manager = getSupportFragmentManager();
        // The fragment is built from its class name with args as its arguments; a bad class name
        // throws here, before any list has changed.
        Fragment fragment = Fragment.instantiate(this, className, args);
        FragmentTransaction transaction = manager.beginTransaction();
        if (parent != null)
            transaction.hide(parent);
        transaction.add(containerId, fragment, tag);
        // commitAllowingStateLoss does not throw when a push happens after onSaveInstanceState,
        // but such a change can be lost if the system restores the activity.
        transaction.commitAllowingStateLoss();
        manager.executePendingTransactions();

        // The lists are updated only after the transaction has run, so a throw above leaves them
        // unchanged.
        fragmentStack.add(tag);
        stackedFragments.add(fragment);
        parentFragments.add(parent);
    }

    /**
     * Removes the top fragment and shows the one it hid. With a tag, the top fragment is removed
     * only when it has that tag. Returns whether a fragment was removed.
     */
    public boolean popFragment(String tag) {
        if (fragmentStack == null || fragmentStack.isEmpty())
            return false;
        // For example, with the stack ["a", "b"], popFragment("a") returns false and removes
        // nothing because "b" is on top, while popFragment(null) removes "b" and shows the
        // fragment it hid.
        int index = fragmentStack.size() - 1;
        if (tag != null && !tag.equals(fragmentStack.get(index)))
            return false;

        fragmentStack.remove(index);
        Fragment fragment = stackedFragments.remove(index);
        Fragment parent = parentFragments.remove(index);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The parent is shown again in the same transaction that removes the top fragment.
        transaction.remove(fragment);
        if (parent != null)
            transaction.show(parent);
        transaction.commitAllowingStateLoss();
        manager.executePendingTransactions();
        return true;
    }

    public String getCurrentFragmentTag() {
        if (fragmentStack == null || fragmentStack.isEmpty())
            return null;
        return fragmentStack.get(fragmentStack.size() - 1);
    }

    /**
     * A copy, so callers on other threads do not iterate the list while the UI thread changes it.
     */
    private ArrayList<Fragment> getStackedFragments() {
        if (stackedFragments == null)
            return new ArrayList<Fragment>();
        return new ArrayList<Fragment>(stackedFragments);
    }

    /**
     * Tells the stacked fragments that the current track plays or pauses.
     */
    private void notifyPlayState(boolean playing) {
        // The track id comes from PlaybackManager, not from the broadcast, so with no current
        // track no fragment is told anything.
        TrackObject track = PlaybackManager.getInstance().getCurrentTrack();
        if (track == null)
            return;
        for (Fragment fragment : getStackedFragments()) {
            if (fragment instanceof DBFragment)
                ((DBFragment) fragment).onPlayStateChanged(track.getId(), playing);
        }
    }

    /**
     * Asks each stacked DBFragment to redraw from its data; the track menu calls this after a
     * track is removed from a playlist.
     */
    public void refreshFragments() {
        for (Fragment fragment : getStackedFragments()) {
            if (fragment instanceof DBFragment)
                ((DBFragment) fragment).notifyDataChanged();
        }
    }

    /**
     * May run off the UI thread; the fragments post their own UI work.
     */
    public void updateFavorite(long trackId, boolean favorite) {
        // Each DBFragment gets the track id and the new favourite flag; stacked fragments that are
        // not DBFragments are skipped.
        for (Fragment fragment : getStackedFragments()) {
            if (fragment instanceof DBFragment)
                ((DBFragment) fragment).onTrackChanged(trackId, favorite);
        }
    }

    /**
     * Has no base behaviour: the codes come from registerPlayerCallback, onRestart and the track
     * menu, and subclasses decide what each code refreshes.
     */
    public void onRequestRefresh(int type) {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a screen that may have changed the favourite genres: the home row refreshes.
        onRequestRefresh(11);
    }

    /**
     * Has no base behaviour; subclasses override it to act on a song.
     */
    public void onSongAction(int type, long songId) {
    }

    /* Playback */

    /**
     * Base part: warns when an online track is about to play without a connection.
     */
    public void checkInternetForTrack(TrackObject track, ArrayList<TrackObject> tracks, boolean play) {
        // This only warns and does not play anything; a null track, an offline track or a working
        // connection shows nothing.
        if (track != null && !track.isOfflineTrack() && !isOnline())
            showToast(R.string.info_no_internet);
    }

    /**
     * Delivers MusicService's player broadcasts to the listener.
     */
    public void registerPlayerCallback(final PlaybackListener listener) {
        // The previous receiver is unregistered first, so two receivers never handle the same
        // broadcast.
        if (playerReceiver != null)
            unregisterReceiver(playerReceiver);
        playerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without an "action" extra is ignored.
                String action = intent.getStringExtra("action");
                if (action == null)
                    return;
                // The value is sent as a long, and only when it is not -1.
                long value = intent.getLongExtra("value", -1);
                // An action that matches no branch is ignored; PLAY and PAUSE also reach the
                // stacked fragments through notifyPlayState.
                if (action.equals(ACTION_PREFIX + ".action.LOADING"))
                    listener.onPreparing();
                else if (action.equals(ACTION_PREFIX + ".action.DIMISS_LOADING"))
                    listener.onPrepared();
                else if (action.equals(ACTION_PREFIX + ".action.PLAY")) {
                    listener.onPlayStateChanged(true);
                    notifyPlayState(true);
                } else if (action.equals(ACTION_PREFIX + ".action.PAUSE")) {
                    listener.onPlayStateChanged(false);
                    notifyPlayState(false);
                }
                else if (action.equals(ACTION_PREFIX + ".action.STOP"))
                    listener.onStopped();
                else if (action.equals(ACTION_PREFIX + ".action.NEXT"))
                    listener.onNext();
                else if (action.equals(ACTION_PREFIX + ".action.UPDATE_POS"))
                    listener.onProgress(value);
                else if (action.equals(ACTION_PREFIX + ".action.ACTION_RECENTLY_PLAY"))
                    onRequestRefresh(10);
                else if (action.equals(ACTION_PREFIX + ".action.UPDATE_STATUS"))
                    onRequestRefresh(15);
            }
        };
        // The receiver is registered on ACTION_BROADCAST_PLAYER only, so events are told apart by
        // the extra and not by the intent's action.
        registerReceiver(playerReceiver, new IntentFilter(ACTION_BROADCAST_PLAYER));
    }

    public void sendServiceAction(String suffix) {
        // startService delivers the command, starting MusicService first if it is not already
        // running.
        startService(createServiceIntent(suffix));
    }

    /**
     * For ".action.PLAY", a true value also starts the sleep timer.
     */
    public void sendServiceAction(String suffix, boolean value) {
        Intent intent = createServiceIntent(suffix);
        intent.putExtra("value", value);
        startService(intent);
    }

    public void seekTo(int positionMs) {
        // The position goes out as an int "value" extra in milliseconds, under the action suffix
        // ".action.ACTION_SEEK".
        Intent intent = createServiceIntent(".action.ACTION_SEEK");
        intent.putExtra("value", positionMs);
        startService(intent);
    }

    private Intent createServiceIntent(String suffix) {
        Intent intent = new Intent(this, MusicService.class);
        // Actions are built the same way as the ones matched in registerPlayerCallback, so a
        // suffix such as ".action.PLAY" names one command.
        intent.setAction(ACTION_PREFIX + suffix);
        return intent;
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on.
     */
    public String formatTime(long seconds) {
        // For example, 3725 seconds gives 1 hour, (3725 % 3600) / 60 = 2 minutes and 5 seconds,
        // which formats as "1:02:05".
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        // Under an hour the minutes are not padded, so 125 seconds gives "2:05".
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /* Search */

    /**
     * Opening the search calls onStart, a text change onError(text), a submit onResult(query)
     * and closing onComplete.
     */
    public void setupSearch(Menu menu, int itemId, final StatusListener listener) {
        // If the item has no SearchView as its action view, nothing is wired and searchView stays
        // null, which closeSearch allows for.
        searchItem = menu.findItem(itemId);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView == null)
            return;
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStart();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                listener.onResult(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke goes to onError, while only a submit reaches onResult; returning
                // true marks the event as handled.
                listener.onError(newText);
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                listener.onComplete();
                // Returning false lets SearchView go on with its default close after the listener
                // has run.
                return false;
            }
        });
    }

    public void closeSearch() {
        if (searchView != null) {
            // An empty query lets setIconified close the view instead of only clearing the text.
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.setIconified(true);
        }
        // Collapsing the menu item also closes the action view that was expanded in the toolbar.
        if (searchItem != null)
            MenuItemCompat.collapseActionView(searchItem);
    }

    /* Screen and views */

    public int getScreenWidth() {
        // This is the width in pixels for the current configuration, so it changes when the screen
        // rotates.
        return getResources().getDisplayMetrics().widthPixels;
    }

    public void applyTabFont(TabLayout tabLayout, Typeface typeface) {
        // Treats the first child of the TabLayout as the strip that holds one ViewGroup per tab,
        // and sets the typeface on each TextView directly inside those groups; any other view is
        // left as it is.
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tabView = tabStrip.getChildAt(i);
            if (tabView instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) tabView;
                for (int j = 0; j < group.getChildCount(); j++) {
                    if (group.getChildAt(j) instanceof TextView)
                        ((TextView) group.getChildAt(j)).setTypeface(typeface);
                }
            }
        }
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    /**
     * Safe from any thread.
     */
    public void showToast(final String message) {
        // Posting through runOnUiThread lets background callbacks, such as those of the async
        // playlist calls, show a toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DBFragmentActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /* Dialogs */

    /**
     * Creates a playlist, or renames the given one. An empty name or one already used is refused.
     */
    public void showPlaylistDialog(final boolean rename, final PlaylistObject playlist, final Callback callback) {
        // The EditText is built in code and captured by the OK listener, which reads it when the
        // button is pressed.
        final EditText nameView = new EditText(this);
        nameView.setSingleLine(true);
        nameView.setHint(R.string.hint_playlist_name);
        if (rename && playlist != null) {
            nameView.setText(playlist.getName());
            nameView.selectAll();
        }
        int margin = getResources().getDimensionPixelOffset(R.dimen.dialog_margin);
        nameView.setPadding(margin, margin, margin, margin);

        new AlertDialog.Builder(this)
                .setTitle(rename ? R.string.title_dialog_rename_playlist : R.string.title_dialog_new_playlist)
                .setView(nameView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed first, so "  Mix " is stored as "Mix" and a name
                        // made only of spaces counts as empty.
                        String name = nameView.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            showToast(R.string.info_playlist_name_empty);
                            return;
                        }
                        // On a refusal only a toast appears and the dialog still closes, because
                        // AlertDialog buttons dismiss the dialog after their listener runs.
                        if (dataManager.containsPlaylist(name)) {
                            showToast(R.string.info_playlist_exists);
                            return;
                        }
                        if (rename)
                            dataManager.renamePlaylist(playlist, name);
                        else
                            dataManager.addPlaylist(new PlaylistObject(System.currentTimeMillis(), name));
                        // The callback runs only after a successful create or rename.
                        if (callback != null)
                            callback.onComplete();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void showConfirmDialog(int titleRes, int msgRes, int okRes, int cancelRes, final Callback onConfirm) {
        new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setMessage(msgRes)
                .setPositiveButton(okRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onConfirm != null)
                            onConfirm.onComplete();
                    }
                })
                .setNegativeButton(cancelRes, null)
                .show();
    }

    public void showAddToPlaylistDialog(final TrackObject track, final Callback callback) {
        // With no playlists a toast is shown instead of the dialog, and the callback is never
        // called.
        final ArrayList<PlaylistObject> playlists = dataManager.getPlaylists();
        if (playlists == null || playlists.isEmpty()) {
            showToast(R.string.info_no_playlists);
            return;
        }
        String[] names = new String[playlists.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = playlists.get(i).getName();

        new AlertDialog.Builder(this)
                .setTitle(R.string.title_dialog_add_to_playlist)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index; it matches playlists because names was filled
                        // from that list in the same order.
                        dataManager.addSongToPlaylist(DBFragmentActivity.this, track, playlists.get(which), true, callback);
                    }
                })
                .show();
    }

    /* Track menu */

    public void showTrackMenu(TrackObject track) {
        showTrackMenu(track, null);
    }

    /**
     * With a playlist, the menu also offers to remove the track from that playlist.
     */
    public void showTrackMenu(final TrackObject track, final PlaylistObject playlist) {
        // The first menu resource is always added; the second is added only when a playlist is
        // given.
        BottomSheet.Builder builder = new BottomSheet.Builder(this, R.style.BottomSheet_StyleDialog)
                .title(R.string.title_menus).sheet(R.menu.menu_track_playlist);
        if (playlist != null)
            builder.sheet(R.menu.menu_track);
        builder.listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_add_playlist:
                        showAddToPlaylistDialog(track, new Callback() {
                            @Override
                            public void onComplete() {
                                onRequestRefresh(9);
                            }
                        });
                        break;
                    case R.id.action_set_ringtone:
                        setAsRingtone(track);
                        break;
                    case R.id.action_set_notification:
                        setAsNotification(track);
                        break;
                    case R.id.action_share:
                        shareTrack(track);
                        break;
                    case R.id.action_remove_playlist:
                        // The callback runs on the query pool.
                        dataManager.removeSongFromPlaylistAsync(track, playlist, new Callback() {
                            @Override
                            public void onComplete() {
                                // refreshFragments works on views, so it is posted back to the UI
                                // thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshFragments();
                                    }
                                });
                            }
                        });
                        break;
                }
                return true;
            }
        });
        // The sheet is built before it is shown so that its menu can still be changed below.
        BottomSheet dialog = builder.build();

        // Ringtone and notification need a local file.
        if (TextUtils.isEmpty(track.getPath())) {
            dialog.getMenu().findItem(R.id.action_set_ringtone).setVisible(false);
            dialog.getMenu().findItem(R.id.action_set_notification).setVisible(false);
        }
        dialog.show();
    }

    public void setAsRingtone(TrackObject track) {
        setDefaultSound(track, RingtoneManager.TYPE_RINGTONE, R.string.info_ringtone_set);
    }

    public void setAsNotification(TrackObject track) {
        setDefaultSound(track, RingtoneManager.TYPE_NOTIFICATION, R.string.info_notification_set);
    }

    private void setDefaultSound(TrackObject track, int type, int doneRes) {
        // From Android 6 on, changing system sounds needs the user's grant first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            // The user is sent to this app's write-settings screen and the sound is not set;
            // choosing the item again after granting sets it.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            return;
        }
        try {
            // The track's own URI is used when there is one, otherwise its file path; the track
            // menu hides these items for tracks without a path.
            Uri uri = track.getURI();
            if (uri == null)
                uri = Uri.fromFile(new File(track.getPath()));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            showToast(doneRes);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.info_sound_failed);
        }
    }

    /**
     * Shares "title – artist"; offline tracks also share the audio through their content URI.
     */
    public void shareTrack(TrackObject track) {
        String text = track.getTitle();
        String author = track.getAuthor();
        // The artist is added only when present and not "<unknown>", so "Song" by "Band" shares
        // "Song – Band", while a track without an artist shares just "Song".
        if (!TextUtils.isEmpty(author) && !author.equalsIgnoreCase("<unknown>"))
            text = text + " – " + author;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Online tracks, and offline tracks without a URI, share text only.
        Uri uri = track.isOfflineTrack() ? track.getURI() : null;
        if (uri != null) {
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The grant lets the chosen app read the content URI without needing its own storage
            // permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        // The chooser asks the user each time instead of going to a default app.
        startActivity(Intent.createChooser(intent, getString(R.string.info_share)));
    }

    /* Rating and ads */

    /**
     * Without force, asks only from the RATING_OPENINGS-th opening on, and never again once the
     * user rated or refused. "Later" starts the count again.
     */
    public void showRatingDialog(boolean force) {
        // For example, without force, calls one to four store counts 1 to 4 and return; the fifth
        // call stores 5 and shows the dialog, and later calls keep showing it until it is
        // answered.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!force) {
            if (prefs.getBoolean(KEY_RATING_DONE, false))
                return;
            int count = prefs.getInt(KEY_RATING_COUNT, 0) + 1;
            prefs.edit().putInt(KEY_RATING_COUNT, count).apply();
            if (count < RATING_OPENINGS)
                return;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.title_rate_app)
                .setMessage(R.string.info_rate_app)
                .setPositiveButton(R.string.title_rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Rate now" marks the dialog as done before leaving the app, so it is
                        // never asked again.
                        prefs.edit().putBoolean(KEY_RATING_DONE, true).apply();
                        IntentHelper.openUrl(DBFragmentActivity.this, "https://play.google.com/store/apps/details?id=" + getPackageName());
                    }
                })
                .setNeutralButton(R.string.title_rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt(KEY_RATING_COUNT, 0).apply();
                    }
                })
                .setNegativeButton(R.string.title_rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_RATING_DONE, true).apply();
                    }
                })
                .show();
    }

    /**
     * Puts one banner in layout_ads when the layout has that container; later calls keep it.
     */
    public void initAds() {
        if (adBanner != null)
            return;
        // A layout without R.id.layout_ads gets no banner, and since adBanner stays null a later
        // call looks for the container again.
        ViewGroup container = (ViewGroup) findViewById(R.id.layout_ads);
        if (container != null) {
            adBanner = new AdBannerView(this);
            container.addView(adBanner);
        }
    }
}
