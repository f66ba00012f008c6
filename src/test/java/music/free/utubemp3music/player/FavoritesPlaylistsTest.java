/*
 * Exercises favourites, playlists and the track menus of MainActivity end to end under
 * Robolectric, tapping drawer items, list rows, bottom sheets and dialogs, then reading the
 * resulting rows, toasts and started intents. setUp installs the Device with two songs, the first
 * made newest, and builds MainActivity; restart destroys and rebuilds it so a test can check what
 * was saved. Each user action is followed by settle, which advances main-looper time and waits for
 * workers, so asynchronous saves and UI updates land before the next step. Rows are found among
 * attached RecyclerView children by their visible title text.
 */
package music.free.utubemp3music.player;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import music.free.utubemp3music.player.model.PlaylistObject;
import music.free.utubemp3music.player.model.TrackObject;
import unnamed.PlaybackManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: favourites, the playlists screen and the track menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class FavoritesPlaylistsTest {

    /**
     * Kept so restart can take the running activity through pause, stop and destroy before a new
     * one replaces it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The first song's file, kept for the path check in the ringtone test.
     */
    private File highway;

    @Before
    public void setUp() throws Exception {
        Device.install();
        // Durations of 30 s and 45 s are written into the WAV files that the media player shadow
        // reads.
        highway = Device.addSong("Rock", "Highway Lights", "The Wanderers", "Night Roads", 30000);
        File stone = Device.addSong("Rock", "Stone Garden", "Amber Fields", "Open Sky", 45000);
        // Newest first: Highway Lights heads My music and is the player's song at start.
        highway.setLastModified(stone.lastModified() + 60000);
        // setup() runs the activity through create, start and resume, so it is on screen before
        // the first settle.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    @Test
    public void heartsInMyMusicFillTheHomeRowAndMyFavouritesAcrossARestart() {
        // Drawer child 2 opens My music, whose list myMusicList reads.
        drawer(2);
        for (String song : Arrays.asList("Stone Garden", "Highway Lights")) {
            // Each heart tap saves in the background, so settle runs before the icon is read.
            row(myMusicList(), song).findViewById(R.id.img_favorite).performClick();
            settle();
            assertEquals(icon(R.string.icon_heart), text(row(myMusicList(), song), R.id.img_favorite));
        }
        // Expected order is the library's, newest first, not the order in which the hearts were
        // tapped.
        List<String> both = Arrays.asList("Highway Lights", "Stone Garden");
        back();
        assertEquals(both, homeFavourites());

        // Drawer child 3 opens the playlists home; its heart button opens the favourites list as a
        // track detail screen.
        drawer(3);
        screen("TAG_FRAGMENT_PLAYLIST_HOME").findViewById(R.id.btn_favorite).performClick();
        settle();
        View favourites = screen("TAG_FRAGMENT_DETAIL_TRACKS");
        assertEquals("My favorites", text(favourites, R.id.tv_second_title));
        assertEquals(both, songs(list(favourites)));

        // After a rebuild both favourites must still be listed, so they were saved and not only
        // held in memory.
        restart();
        assertEquals(both, homeFavourites());
        // The full player shows the first song; its heart takes it out of the open favourites
        // list and, back home, out of the row.
        drawer(3);
        screen("TAG_FRAGMENT_PLAYLIST_HOME").findViewById(R.id.btn_favorite).performClick();
        settle();
        // The heart of the full player fragment, which shows the player's first song.
        TextView heart = (TextView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_listen_music).getView().findViewById(R.id.btn_favorite);
        assertEquals(icon(R.string.icon_heart), heart.getText().toString());
        heart.performClick();
        settle();
        assertEquals(icon(R.string.icon_heart_outline), heart.getText().toString());
        // The open detail screen must drop the song at once, and its count text uses the singular
        // form.
        assertEquals(Arrays.asList("Stone Garden"), songs(list(screen("TAG_FRAGMENT_DETAIL_TRACKS"))));
        assertEquals("1 song", text(screen("TAG_FRAGMENT_DETAIL_TRACKS"), R.id.tv_number_songs));
        // The first back leaves the favourites list; the second returns home.
        back();
        back();
        assertEquals(Arrays.asList("Stone Garden"), homeFavourites());
    }

    @Test
    public void aPlaylistsHeartEmptiesWhenItsSongLeavesTheLastFavourite() {
        // Two playlists both hold the first song; only Study Beats is opened.
        playlist("Road Trip", "Highway Lights");
        playlist("Study Beats", "Highway Lights", "Stone Garden");
        drawer(3);
        row(list(screen("TAG_FRAGMENT_PLAYLIST_HOME")), "Study Beats").performClick();
        settle();
        // Hearting inside the playlist detail makes the song a favourite.
        row(list(screen("TAG_FRAGMENT_DETAIL_TRACKS")), "Highway Lights").findViewById(R.id.img_favorite).performClick();
        settle();

        drawer(2);
        // The same heart in My music now takes it out of the favourites.
        row(myMusicList(), "Highway Lights").findViewById(R.id.img_favorite).performClick();
        settle();
        drawer(3);
        row(list(screen("TAG_FRAGMENT_PLAYLIST_HOME")), "Study Beats").performClick();
        settle();
        // Reopened, the playlist row must show the outline heart, so the playlist screen follows
        // the change made elsewhere.
        assertEquals(icon(R.string.icon_heart_outline),
                text(row(list(screen("TAG_FRAGMENT_DETAIL_TRACKS")), "Highway Lights"), R.id.img_favorite));
    }

    @Test
    public void playlistIsCreatedAfterAnEmptyNameIsRefusedFilledAndKeptAcrossARestart() {
        drawer(3);
        // A name of spaces only is refused with a toast and creates nothing.
        newPlaylist("  ");
        assertEquals("Please enter a playlist name", ShadowToast.getTextOfLatestToast());
        assertEquals(new ArrayList<String>(), playlistNames());
        newPlaylist("Road");
        // A new playlist's count reads "0 song": the singular wording is used for zero as well.
        assertEquals("0 song", text(row(list(screen("TAG_FRAGMENT_PLAYLIST_HOME")), "Road"), R.id.tv_number_music));

        // One song from My music's track menu, one from the full player's own menu.
        drawer(2);
        // Hearted too: the playlist shows the heart after the restart.
        row(myMusicList(), "Highway Lights").findViewById(R.id.img_favorite).performClick();
        // Opens the track menu of the same My music row.
        row(myMusicList(), "Highway Lights").findViewById(R.id.img_menu).performClick();
        addToFirstPlaylist();
        // The toast names both the song and the playlist it went to.
        assertEquals("Added Highway Lights to Road", ShadowToast.getTextOfLatestToast());
        ListView playing = (ListView) activity.findViewById(R.id.list_current_play);
        // Builds every row of the list_current_play adapter with getView, instead of reading
        // attached children, and opens the menu on the second song's row.
        for (int i = 0; i < playing.getCount(); i++) {
            View item = playing.getAdapter().getView(i, null, playing);
            if ("Stone Garden".equals(text(item, R.id.tv_song)))
                item.findViewById(R.id.img_menu).performClick();
        }
        addToFirstPlaylist();
        assertEquals("Added Stone Garden to Road", ShadowToast.getTextOfLatestToast());
        drawer(3);
        // Two songs now, with the plural wording.
        assertEquals("2 songs", text(row(list(screen("TAG_FRAGMENT_PLAYLIST_HOME")), "Road"), R.id.tv_number_music));

        // After a rebuild the playlist must keep both songs in the order they were added.
        restart();
        drawer(3);
        row(list(screen("TAG_FRAGMENT_PLAYLIST_HOME")), "Road").performClick();
        settle();
        View road = screen("TAG_FRAGMENT_DETAIL_TRACKS");
        assertEquals("Road", text(road, R.id.tv_second_title));
        assertEquals(Arrays.asList("Highway Lights", "Stone Garden"), songs(list(road)));
        assertEquals(icon(R.string.icon_heart), text(row(list(road), "Highway Lights"), R.id.img_favorite));
    }

    @Test
    public void playlistMenuPlaysRenamesAndDeletes() {
        drawer(3);
        newPlaylist("Road");
        // Play all on an empty playlist only shows a toast.
        playlistMenu("Road", "Play all");
        assertEquals("This playlist has no songs", ShadowToast.getTextOfLatestToast());

        playlistMenu("Road", "Rename");
        // Rename reuses the name dialog; the list then holds only the new name.
        type("Trip");
        assertEquals(Arrays.asList("Trip"), playlistNames());

        // Delete asks for confirmation; the dialog's positive button confirms it.
        playlistMenu("Trip", "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(new ArrayList<String>(), playlistNames());
        // After a rebuild the data manager loads no playlists, so the deletion was saved.
        restart();
        assertTrue(activity.dataManager.getPlaylists().isEmpty());
    }

    @Test
    public void trackMenuInsideAPlaylistRemovesTheSongAndPlayAllPlaysTheRest() {
        // road is the object handed to the data manager; the size check below reads that same
        // object after the removal.
        PlaylistObject road = playlist("Road", "Highway Lights", "Stone Garden");
        drawer(3);
        row(list(screen("TAG_FRAGMENT_PLAYLIST_HOME")), "Road").performClick();
        settle();
        View screen = screen("TAG_FRAGMENT_DETAIL_TRACKS");
        row(list(screen), "Highway Lights").findViewById(R.id.img_menu).performClick();
        settle();
        // Removing must update the open list and its count text at once.
        sheet("Remove from playlist");
        assertEquals(Arrays.asList("Stone Garden"), songs(list(screen)));
        assertEquals("1 song", text(screen, R.id.tv_number_songs));
        assertEquals(1, road.getListTrackObjects().size());

        back();
        // Play all on the remaining song must make it current and playing.
        playlistMenu("Road", "Play all");
        assertEquals("Stone Garden", PlaybackManager.getInstance().getCurrentTrack().getTitle());
        assertTrue(PlaybackManager.getInstance().isPlaying());
    }

    @Test
    public void trackMenuSetsTheRingtoneOnceAllowedAndSharesTheSong() {
        // MODE_ERRORED denies the write-settings app-op for this app.
        allowSettings(AppOpsManager.MODE_ERRORED);
        drawer(2);
        row(myMusicList(), "Highway Lights").findViewById(R.id.img_menu).performClick();
        settle();
        sheet("Set as ringtone");
        // Without the "modify system settings" grant the app asks for it and changes nothing.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The default ringtone is still unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // Once the op is allowed, the same menu item must set the song.
        allowSettings(AppOpsManager.MODE_ALLOWED);
        row(myMusicList(), "Highway Lights").findViewById(R.id.img_menu).performClick();
        settle();
        sheet("Set as ringtone");
        TrackObject track = track("Highway Lights");
        assertEquals(highway.getAbsolutePath(), track.getPath());
        // The default ringtone must become the track's URI, with a toast confirming it.
        assertEquals(track.getURI(), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());

        row(myMusicList(), "Highway Lights").findViewById(R.id.img_menu).performClick();
        settle();
        sheet("Share");
        // Share starts a chooser whose wrapped intent, in EXTRA_INTENT, carries the text and the
        // stream.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The text is title and artist joined by an en dash.
        assertEquals("Highway Lights – The Wanderers", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(track.getURI(), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aSecondAddOfASongAndATakenNameAreRefused() {
        PlaylistObject road = playlist("Road", "Highway Lights");
        // Adding the same song again, called directly on the data manager, must be refused with a
        // toast and leave one entry.
        activity.dataManager.addSongToPlaylist(activity, track("Highway Lights"), road, true, null);
        settle();
        assertEquals("This song is already in the playlist", ShadowToast.getTextOfLatestToast());
        assertEquals(1, road.getListTrackObjects().size());

        drawer(3);
        // A second playlist with a taken name is refused, and only the first remains.
        newPlaylist("Road");
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Road"), playlistNames());
    }

    @Test
    public void songsAnotherPlaylistHoldsOutliveRemovalsAcrossARestart() {
        playlist("Road", "Highway Lights", "Stone Garden");
        PlaylistObject gym = playlist("Gym", "Highway Lights", "Stone Garden");
        // Road still holds the song, yet Gym's removal is saved.
        activity.dataManager.removeSongFromPlaylistAsync(track("Stone Garden"), gym, null);
        settle();
        restart();
        List<PlaylistObject> playlists = activity.dataManager.getPlaylists();
        // Playlists come back in creation order: index 1 is Gym, which now holds only the first
        // song.
        assertEquals(Arrays.asList("Highway Lights"), titles(playlists.get(1).getListTrackObjects()));

        // Removing Road, at index 0, must leave Gym unchanged across a second rebuild.
        activity.dataManager.removePlaylist(playlists.get(0));
        settle();
        restart();
        playlists = activity.dataManager.getPlaylists();
        assertEquals(1, playlists.size());
        assertEquals("Gym", playlists.get(0).getName());
        assertEquals(Arrays.asList("Highway Lights"), titles(playlists.get(0).getListTrackObjects()));
        // Stone Garden is in no playlist any more, so the shared track file dropped it.
        assertEquals(Arrays.asList("Highway Lights"), titles(activity.dataManager.getTrackList(5)));
    }

    /* The user's actions */

    private static void settle() {
        // Three rounds of 200 ms of looper time, each followed by Device.settle, so delayed UI
        // posts of up to 600 ms and the worker tasks they start have run.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Device.settle();
        }
    }

    /** The user's "modify system settings" switch for the app. */
    private void allowSettings(int mode) {
        // Sets the app-op on the shadow AppOpsManager for this process's uid and the app's
        // package.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    /**
     * Taps the given child of the left drawer menu; the tests use 2 for My music and 3 for the
     * playlists home.
     */
    private void drawer(int index) {
        ((LinearLayout) activity.findViewById(R.id.layout_menu_left)).getChildAt(index).performClick();
        settle();
    }

    private void back() {
        // Back goes through the activity's onKeyDown, so the activity's own key handling decides
        // what back does.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
    }

    private void restart() {
        // The old activity is destroyed and settled first, so its pending work finishes before a
        // new MainActivity is built.
        controller.pause().stop().destroy();
        settle();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    private void newPlaylist(String name) {
        // Opens the new-playlist dialog from the playlists home, which must be the screen shown.
        screen("TAG_FRAGMENT_PLAYLIST_HOME").findViewById(R.id.btn_add_playlist).performClick();
        settle();
        type(name);
    }

    /** Types the name into the open playlist dialog and presses OK. */
    private void type(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText found under the dialog's decor view takes the name.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void playlistMenu(String playlist, String item) {
        row(list(screen("TAG_FRAGMENT_PLAYLIST_HOME")), playlist).findViewById(R.id.img_menu).performClick();
        settle();
        sheet(item);
    }

    /** From an open track menu: "Add to playlist", then the first playlist of the list. */
    private void addToFirstPlaylist() {
        settle();
        sheet("Add to playlist");
        // The playlist choice is an AlertDialog list, and its first child is the first playlist.
        ListView names = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        names.performItemClick(names.getChildAt(0), 0, 0);
        settle();
    }

    /** Taps the item with this title in the open bottom sheet. */
    private static void sheet(String title) {
        // The bottom sheet is the latest dialog; its GridView holds one child per item, matched
        // here by the bs_list_title text.
        GridView grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (title.equals(text(grid.getChildAt(i), com.cocosw.bottomsheet.R.id.bs_list_title))) {
                // performItemClick with the adapter's id runs the sheet's item listener as a tap
                // would; a title that is not found fails the test.
                grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /* What the user sees */

    private View screen(String tag) {
        // Looks up the fragment by tag; the tag must belong to an added fragment that has a view.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private RecyclerView myMusicList() {
        Fragment myMusic = activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_MY_MUSIC");
        // My music's list sits in the first child fragment of its fragment.
        return list(myMusic.getChildFragmentManager().getFragments().get(0).getView());
    }

    private static RecyclerView list(View screen) {
        return (RecyclerView) screen.findViewById(R.id.list_datas);
    }

    /** The row whose title (song or playlist) is this text. */
    private static View row(RecyclerView list, String title) {
        // Only attached children are searched, so the row must be laid out; a row matches on its
        // song title or its playlist name.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(text(row, R.id.tv_song)) || title.equals(text(row, R.id.tv_playlist_name)))
                return row;
        }
        throw new AssertionError("no row " + title);
    }

    private static List<String> songs(RecyclerView list) {
        return column(list, R.id.tv_song);
    }

    private List<String> playlistNames() {
        return column(list(screen("TAG_FRAGMENT_PLAYLIST_HOME")), R.id.tv_playlist_name);
    }

    /** The text of the view with the id in each row that has one. */
    private static List<String> column(RecyclerView list, int id) {
        List<String> texts = new ArrayList<String>();
        // Rows without a TextView of that id are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = text(list.getChildAt(i), id);
            if (text != null)
                texts.add(text);
        }
        return texts;
    }

    /** Titles in the home screen's "My favorites" row; empty when the row is hidden or absent. */
    private List<String> homeFavourites() {
        // Looks among the home content sections for the one titled "My favorites" whose header is
        // visible; a hidden header counts as no row.
        ViewGroup sections = (ViewGroup) activity.findViewById(R.id.layout_content);
        for (int i = 0; i < sections.getChildCount(); i++) {
            View section = sections.getChildAt(i);
            if ("My favorites".equals(text(section, R.id.tv_title))
                    && section.findViewById(R.id.layout_header).getVisibility() == View.VISIBLE) {
                return songs((RecyclerView) section.findViewById(R.id.recycler_top));
            }
        }
        return new ArrayList<String>();
    }

    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        // Null when the view is missing or is not a TextView, so callers compare with equals on
        // the constant side.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    private String icon(int res) {
        // Icon resources are run through Html.fromHtml so the result can be compared with the text
        // the icon views show.
        return Html.fromHtml(activity.getString(res)).toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, the view itself before its children; returns the first match, or null.
        if (type.isInstance(view))
            return (T) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /* Library set-up for the rules */

    private TrackObject track(String title) {
        // Looks up a library track by title; a missing title fails the test.
        for (TrackObject track : activity.dataManager.getAllTracks())
            if (track.getTitle().equals(title))
                return track;
        throw new AssertionError("no song " + title);
    }

    private PlaylistObject playlist(String name, String... titles) {
        // The id is the name's hashCode, so one name always maps to the same id.
        PlaylistObject playlist = new PlaylistObject(name.hashCode(), name);
        activity.dataManager.addPlaylist(playlist);
        // Each song is added through the data manager, then one settle lets the saves finish.
        for (String title : titles)
            activity.dataManager.addSongToPlaylist(activity, track(title), playlist, true, null);
        settle();
        return playlist;
    }

    private static List<String> titles(List<TrackObject> tracks) {
        // Titles in list order, for comparing playlist contents.
        List<String> titles = new ArrayList<String>();
        for (TrackObject track : tracks)
            titles.add(track.getTitle());
        return titles;
    }
}
