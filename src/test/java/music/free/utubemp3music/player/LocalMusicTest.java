/*
 * Robolectric tests on a 411×731 dp xhdpi screen that put three generated songs on the device with
 * Device.addSong, then drive MainActivity through its drawer, the My music tabs, the player bar,
 * the full player and the notification's actions, checking the shown text and PlaybackManager's
 * state. Every tap or lifecycle step is followed by Device.settle(), so later reads see its
 * results. bar() joins the bar's title, artist and play-button label with '|'; since that label is
 * PLAY or PAUSE, one string compares the track and the playing state at once. column() and texts()
 * build the same kind of joined strings from lists and whole view trees.
 */
package music.free.utubemp3music.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import music.free.utubemp3music.player.abtractclass.fragment.DBFragment;
import music.free.utubemp3music.player.fragment.FragmentMeloCloud;
import music.free.utubemp3music.player.playservice.MusicIntentReceiver;
import unnamed.AppPrefs;
import unnamed.PlaybackManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My music, playback through MusicService (player bar, full player, notification), history and
 * restore, on a device with three generated songs in two folders, driven as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class LocalMusicTest {

    /**
     * Play-button label while nothing plays; PAUSE is its label during playback, so every bar()
     * string ends in one or the other.
     */
    private static final String PLAY = "\u25B6";
    private static final String PAUSE = "\u275A\u275A";

    private File[] songs;
    /**
     * Kept so a test can destroy MainActivity and start a new one over the same device.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.install();
        // Arguments are folder, title, artist, album and length in milliseconds; 30000 shows as
        // 0:30 in the full player.
        songs = new File[] {
                Device.addSong("Rock", "Highway Lights", "The Wanderers", "Night Roads", 30000),
                Device.addSong("Rock", "Stone Garden", "Amber Fields", "Open Sky", 45000),
                Device.addSong("Jazz", "Blue Corner", "Lena Marsh", "Late Sets", 60000)};
        // Newest first is the list's order: Highway Lights, Stone Garden, Blue Corner
        for (int i = 0; i < songs.length; i++) {
            // Highway Lights gets 1500000000000 ms, Stone Garden one minute less and Blue Corner
            // two minutes less.
            songs[i].setLastModified(1500000000000L - i * 60000L);
        }
    }

    @Test
    public void myMusicListsSongsArtistsAlbumsAndFolders() {
        start();
        FragmentMeloCloud myMusic = openMyMusic(2);

        assertEquals("Highway Lights|Stone Garden|Blue Corner|", column(rows(myMusic, 0), R.id.tv_song));
        assertEquals("The Wanderers|Amber Fields|Lena Marsh|", column(rows(myMusic, 0), R.id.tv_singer));
        // Artists and albums come out in alphabetical order; folders keep the order Rock, Jazz,
        // and their counts use the singular for one song.
        assertEquals("Amber Fields|Lena Marsh|The Wanderers|", column(tab(myMusic, 1), R.id.tv_name));
        assertEquals("Late Sets|Night Roads|Open Sky|", column(tab(myMusic, 2), R.id.tv_name));
        assertEquals("Rock|Jazz|", column(tab(myMusic, 3), R.id.tv_name));
        assertEquals("2 songs|1 song|", column(rows(myMusic, 3), R.id.tv_number_music));
    }

    @Test
    public void aTappedSongPlaysInThePlayerBarAndTheNotification() throws Exception {
        start();
        tapSong(openMyMusic(2), 0);

        // A tapped song starts at once, so the button already shows PAUSE.
        assertEquals("Highway Lights|The Wanderers|" + PAUSE, bar());
        Notification notification = notification();
        assertEquals("Highway Lights", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's channel must be registered with NotificationManager, otherwise the
        // lookup returns null.
        assertNotNull(((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(notification.getChannelId()));

        // The bar's button pauses playback without dropping the track.
        click(activity.findViewById(R.id.layout_control_music), R.id.btn_play);
        assertEquals("Highway Lights|The Wanderers|" + PLAY, bar());
        assertFalse(PlaybackManager.getInstance().isPlaying());

        // Through MusicIntentReceiver
        press(0);
        assertTrue(PlaybackManager.getInstance().isPlaying());
        // Next moves to the second song of the queue and updates both the bar and the notification
        // text.
        press(1);
        assertEquals("Stone Garden|Amber Fields|" + PAUSE, bar());
        assertEquals("Stone Garden", notification().extras.getString(Notification.EXTRA_TEXT));
        // Close leaves the track shown in the bar with PLAY and takes the service out of the
        // foreground.
        press(2);
        assertEquals("Stone Garden|Amber Fields|" + PLAY, bar());
        assertTrue(shadowOf(Device.service()).isForegroundStopped());
    }

    @Test
    public void theFullPlayerShowsTheTrackAndItsControlsWork() {
        View player = openPlayer();
        assertEquals("Highway Lights", text(player, R.id.tv_current_song));
        assertEquals("0:30", text(player, R.id.tv_duration));
        // Two seconds of looper time are run twice; the shown time must change between the two
        // reads, so the position display follows playback.
        pass(2);
        String time = text(player, R.id.tv_current_time);
        pass(2);
        assertNotEquals(time, text(player, R.id.tv_current_time));

        click(player, R.id.btn_next);
        assertEquals("Stone Garden", text(player, R.id.tv_current_song));
        click(player, R.id.btn_prev);
        assertEquals("Highway Lights", text(player, R.id.tv_current_song));

        // A touch in the middle of the slider seeks to half of the 30 s track
        View slider = player.findViewById(R.id.seekBar1);
        // A down and an up at half the slider's width; for the 30000 ms track, the position must
        // land within a second of 15000.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, slider.getWidth() / 2f, 5, 0));
        Device.settle();
        int position = PlaybackManager.getInstance().getMediaPlayer().getCurrentPosition();
        assertTrue(String.valueOf(position), position >= 14000 && position <= 16000);

        click(player, R.id.cb_shuffle);
        click(player, R.id.cb_repeat);
        // Both toggles are stored in AppPrefs, not only shown on screen.
        assertTrue(AppPrefs.isShuffle(activity) && AppPrefs.isRepeat(activity));

        click(player, R.id.btn_favorite);
        // The favourite button's label turns into a heart, and the track id is added to
        // dataManager's favourites.
        assertEquals("\u2665", text(player, R.id.btn_favorite));
        assertTrue(activity.dataManager.isFavorite(PlaybackManager.getInstance().getCurrentTrackId()));

        click(player, R.id.btn_list);
        ListView list = (ListView) player.findViewById(R.id.list_current_play);
        // The queue view shows the same three songs as My music, in the same order.
        assertEquals("Highway Lights|Stone Garden|Blue Corner|", column(list, R.id.tv_song));
        // The row of the page already shown, then a swipe to the next page
        list.getChildAt(0).findViewById(R.id.layout_root).performClick();
        Device.settle();
        ((ViewPager) player.findViewById(R.id.view_pager)).setCurrentItem(1);
        Device.settle();
        assertEquals("Stone Garden", text(player, R.id.tv_current_song));
        list.getChildAt(2).findViewById(R.id.layout_root).performClick();
        Device.settle();
        assertEquals("Blue Corner", text(player, R.id.tv_current_song));

        click(player, R.id.btn_list);
        click(player, R.id.btn_close);
        // Closing the full player hides it but leaves Blue Corner playing in the bar.
        assertEquals(View.GONE, player.getVisibility());
        assertEquals("Blue Corner|Lena Marsh|" + PAUSE, bar());
    }

    /** Next, then stop, pressed while a track's link is looked up: each is heard when it ends. */
    @Test
    public void nextAndStopPressedWhileATrackLoadsAreHeard() {
        View player = openPlayer();

        player.findViewById(R.id.btn_next).performClick();
        // Device.deliver() and Device.awaitWorkers() come between the two presses; the second next
        // still reaches Blue Corner, two tracks on.
        Device.deliver();
        Device.awaitWorkers();
        player.findViewById(R.id.btn_next).performClick();
        Device.deliver();
        Device.settle();
        assertEquals("Blue Corner", PlaybackManager.getInstance().getCurrentTrack().getTitle());
        // Blue Corner's 60000 ms length confirms that the media player holds that song, not only
        // its title.
        assertEquals(60000, PlaybackManager.getInstance().getMediaPlayer().getDuration());

        player.findViewById(R.id.btn_prev).performClick();
        Device.deliver();
        Device.awaitWorkers();
        // getSavedIntent reads the Intent inside the notification's close action, and the receiver
        // is called with it directly on this thread.
        new MusicIntentReceiver().onReceive(activity, shadowOf(notification().actions[2].actionIntent).getSavedIntent());
        Device.deliver();
        Device.settle();
        // A close after a pending prev leaves no media player, while the bar shows the prev
        // target, Stone Garden, ready to play.
        assertNull(PlaybackManager.getInstance().getMediaPlayer());
        assertEquals("Stone Garden|Amber Fields|" + PLAY, bar());
    }

    @Test
    public void progressTicksOncePerSecondWhilePlayingAndNotWhilePaused() {
        start();
        tapSong(openMyMusic(2), 0);
        // Three pause-and-resume pairs end in playback; four updates in four seconds then show
        // that only one ticker is running.
        for (int i = 0; i < 3; i++) {
            click(activity.findViewById(R.id.layout_control_music), R.id.btn_play);
            click(activity.findViewById(R.id.layout_control_music), R.id.btn_play);
        }
        // Position updates in 4 s playing, then in 4 s paused
        int[] updates = new int[2];
        for (int phase = 0; phase < 2; phase++) {
            if (phase == 1)
                click(activity.findViewById(R.id.layout_control_music), R.id.btn_play);
            // Cleared at the start of each phase, so each count covers only its own four seconds.
            shadowOf(activity.getApplication()).clearBroadcastIntents();
            pass(4);
            for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents())
                if ("example.musicplayer.action.UPDATE_POS".equals(intent.getStringExtra("action")))
                    updates[phase]++;
        }
        assertEquals("[4, 0]", Arrays.toString(updates));
    }

    @Test
    public void aDrawerChoiceFromAStackedScreenGoesThroughTheHomeScreen() {
        start();
        // Tapping the first artist stacks a detail screen over My music.
        tab(openMyMusic(2), 1).getChildAt(0).findViewById(R.id.layout_img).performClick();
        Device.settle();
        // Row 0 is "Listen now", row 7 "About us"
        assertNull(openMyMusic(0));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_home).isVisible());
        assertEquals(activity.getString(R.string.title_listen_now), activity.getSupportActionBar().getTitle());

        openMyMusic(7);
        openMyMusic(0);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // After About us and a return, the home toolbar shows its search and equalizer items
        // again.
        assertTrue(menu.findItem(R.id.action_search).isVisible() && menu.findItem(R.id.action_equalizer).isVisible());
    }

    @Test
    public void aFoldersTracksPlayWithThatFolderAsTheQueue() {
        start();
        // The drawer's "folder" item opens My music on its folder tab
        FragmentMeloCloud myMusic = openMyMusic(4);
        ViewGroup folders = rows(myMusic, 3);
        assertEquals("Rock|Jazz|", column(folders, R.id.tv_name));
        folders.getChildAt(0).findViewById(R.id.layout_img).performClick();
        Device.settle();

        View detail = ((DBFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TAG_FRAGMENT_DETAIL_TRACKS")).rootView;
        ViewGroup tracks = (ViewGroup) detail.findViewById(R.id.list_datas);
        assertEquals("Rock", text(tracks, R.id.tv_second_title));
        assertEquals("2 songs", text(tracks, R.id.tv_number_songs));
        assertEquals("Highway Lights|Stone Garden|", column(tracks, R.id.tv_song));
        // Child 0 of the track list is a header with the folder name and song count, so child 2 is
        // Stone Garden, the folder's second song.
        tracks.getChildAt(2).findViewById(R.id.layout_root).performClick();
        Device.settle();
        assertEquals("Stone Garden|Amber Fields|" + PAUSE, bar());
        // Next goes from Stone Garden back to Highway Lights, not on to Blue Corner, so the queue
        // holds only the Rock folder.
        activity.sendServiceAction(".action.NEXT");
        Device.settle();
        assertEquals("Highway Lights|The Wanderers|" + PAUSE, bar());

        detail.findViewById(R.id.btn_shuffle).performClick();
        Device.settle();
        // Shuffle leaves a queue of the folder's two songs and plays.
        assertEquals(2, PlaybackManager.getInstance().getQueue().size());
        assertTrue(PlaybackManager.getInstance().isPlaying());
    }

    @Test
    public void aPlayedTrackIsInRecentlyPlayedAndBackInThePlayerBarAfterARestart() throws Exception {
        start();
        tapSong(openMyMusic(2), 1);
        // The played title is written to played.dat in the library's temp directory.
        assertTrue(new String(Files.readAllBytes(new File(activity.dataManager.getTempDir(), "played.dat").toPath()))
                .contains("Stone Garden"));
        pressBack();
        View home = activity.findViewById(R.id.fragment_home);
        // texts() sees only shown views, so this reads the Recently played section as displayed.
        assertTrue(texts(home, new StringBuilder()).contains("Recently played|See more|Stone Garden|Amber Fields|"));

        // Closed from the notification, then left with back; the next start restores the bar
        press(2);
        pressBack();
        controller.pause().stop().destroy();
        // The restored bar must come from state that outlives the destroyed activity and
        // Device.reset().
        Device.reset();
        start();
        assertEquals("Stone Garden|Amber Fields|" + PLAY, bar());
        home = activity.findViewById(R.id.fragment_home);
        assertTrue(texts(home, new StringBuilder()).contains("Recently played|See more|Stone Garden|"));
        // The restored track's artwork is set in the home screen's img_track.
        assertNotNull(((ImageView) home.findViewById(R.id.img_track)).getDrawable());
        click(activity.findViewById(R.id.layout_control_music), R.id.btn_play);
        assertEquals("Stone Garden|Amber Fields|" + PAUSE, bar());
        assertEquals("Stone Garden", PlaybackManager.getInstance().getCurrentTrack().getTitle());
    }

    @Test
    public void playbackErrorsStopAndLeaveTheBarReadyToPlay() {
        start();
        FragmentMeloCloud myMusic = openMyMusic(2);
        // A listed song whose file is gone cannot be played
        songs[2].delete();
        tapSong(myMusic, 2);
        assertEquals("Blue Corner|Lena Marsh|" + PLAY, bar());
        // The bar must be left ready to play again: the button shown and the loading indicator
        // gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_control_music).findViewById(R.id.btn_play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.img_status_loading).getVisibility());
        assertNull(PlaybackManager.getInstance().getMediaPlayer());

        // An error while playing stops playback and drops the queue and the notification
        tapSong(myMusic, 0);
        // The shadow fires the media player's error listener as if playback had failed.
        shadowOf(PlaybackManager.getInstance().getMediaPlayer()).invokeErrorListener(1, 0);
        Device.settle();
        assertEquals("Highway Lights|The Wanderers|" + PLAY, bar());
        // The queue becomes null, not empty.
        assertNull(PlaybackManager.getInstance().getQueue());
        assertTrue(shadowOf(Device.service()).isForegroundStopped());
    }

    @Test
    public void playWithNothingToPlayStopsAtOnce() {
        for (File song : songs) {
            song.delete();
        }
        start();
        // With no songs on the device, play still starts the service but creates no media player
        // and posts no foreground notification.
        click(activity.findViewById(R.id.layout_control_music), R.id.btn_play);

        assertNotNull(Device.service());
        assertNull(PlaybackManager.getInstance().getMediaPlayer());
        assertNull(shadowOf(Device.service()).getLastForegroundNotification());
        // Title and artist are empty, so bar() gives "||" before the label.
        assertEquals("||" + PLAY, bar());
    }

    private void start() {
        // setup() takes the activity to resumed; the settle lets its startup work finish.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Device.settle();
    }

    /** Plays the first song of My music and opens the full player from the player bar. */
    private View openPlayer() {
        start();
        tapSong(openMyMusic(2), 0);
        // A click on the player bar opens the full player in play_container.
        activity.findViewById(R.id.layout_control_music).performClick();
        Device.settle();
        return activity.findViewById(R.id.play_container);
    }

    /** Taps a drawer row (2 "my music", 4 "folder") and returns the My music screen. */
    private FragmentMeloCloud openMyMusic(int row) {
        ((LinearLayout) activity.findViewById(R.id.layout_menu_left)).getChildAt(row).performClick();
        Device.settle();
        return (FragmentMeloCloud) activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_MY_MUSIC");
    }

    /** The list of a My music tab: songs (0), artists, albums, folders. */
    private static ViewGroup rows(FragmentMeloCloud myMusic, int tab) {
        // Tab 0 shows songs in list_datas and the other tabs use grid_datas; the tab fragment's
        // rootView is read directly, so that tab must already have built its views.
        return (ViewGroup) ((DBFragment) myMusic.fragments.get(tab)).rootView
                .findViewById(tab == 0 ? R.id.list_datas : R.id.grid_datas);
    }

    /**
     * Selects the tab first and settles, so its page builds its rows before they are read.
     */
    private static ViewGroup tab(FragmentMeloCloud myMusic, int tab) {
        ((TabLayout) myMusic.rootView.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        Device.settle();
        return rows(myMusic, tab);
    }

    private void tapSong(FragmentMeloCloud myMusic, int index) {
        rows(myMusic, 0).getChildAt(index).findViewById(R.id.layout_root).performClick();
        Device.settle();
    }

    private void pressBack() {
        // Only a key-down event is dispatched, with no key-up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Device.settle();
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        Device.settle();
    }

    private static void pass(int seconds) {
        // Moves the main looper's clock by that many seconds, running whatever falls due, then
        // settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Device.settle();
    }

    /** Presses a button of the notification: 0 toggle, 1 next, 2 close. */
    private void press(int button) throws Exception {
        notification().actions[button].actionIntent.send();
        Device.settle();
    }

    private Notification notification() {
        // The last notification the service put in the foreground, read through its Robolectric
        // shadow.
        return shadowOf(Device.service()).getLastForegroundNotification();
    }

    /** Title, artist and play button of the player bar. */
    private String bar() {
        View bar = activity.findViewById(R.id.layout_control_music);
        return text(bar, R.id.tv_song) + "|" + text(bar, R.id.tv_singer) + "|" + text(bar, R.id.btn_play);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the view with the id in each row of a list. */
    private static String column(ViewGroup rows, int id) {
        StringBuilder column = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View view = rows.getChildAt(i).findViewById(id);
            // Rows lacking the view, such as a header, are skipped; every value ends with '|', so
            // three songs give three separators.
            if (view != null) {
                column.append(((TextView) view).getText()).append('|');
            }
        }
        return column.toString();
    }

    private static String texts(View view, StringBuilder out) {
        // Walks depth-first, parent before children; only shown views with non-empty text are
        // added, so hidden sections drop out.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out.toString();
    }
}
