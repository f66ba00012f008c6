/*
 * Robolectric tests for the settings screen (theme colour and region) and the About us screen
 * reached from MainActivity's drawer. Each test drives the real hand-over between activities:
 * openSettings and leave read the next started intent from the shadow, build the target activity
 * with it and finish the old one in lifecycle order. The chosen values persist, since a freshly
 * built MainActivity or SettingActivity shows them again. GenreTest's drawer, openAddMore and
 * settle helpers open drawer rows, the "add more" screen and let pending work run.
 */
package music.free.utubemp3music.player;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppSettings;
import unnamed.PlaybackManager;

import static music.free.utubemp3music.player.GenreTest.drawer;
import static music.free.utubemp3music.player.GenreTest.openAddMore;
import static music.free.utubemp3music.player.GenreTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the settings screen (theme colour, region) and the About us screen's actions. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Colour of the third cell (index 2) in the colour grid; the tests click that cell and expect
     * this value.
     */
    private static final int TEAL = Color.parseColor("#009688");

    /**
     * First three genre titles expected once the second region (index 1, code "BR") is chosen.
     */
    private static final List<String> BR_GENRES = Arrays.asList("Pop", "Música latina", "Reggaeton");

    /* Drawer rows: settings and about us */
    private static final int SETTINGS = 6;
    /**
     * Indexes handed to drawer() to pick a row, so they must follow the drawer's row order.
     */
    private static final int ABOUT_US = 7;

    @Before
    public void setUp() {
        Device.install();
    }

    @Test
    public void aChosenColourReachesTheToolbarTabsAndPlayerBar() {
        ActivityController<SettingActivity> settings = openSettings(start());
        // The click goes to the cell's inner layout_root view, and the settings toolbar is
        // expected to change at once, before leaving the screen.
        colours(settings).getChildAt(2).findViewById(R.id.layout_root).performClick();
        assertEquals(TEAL, background(settings.get().findViewById(R.id.toolbar)));

        // leave() builds a new MainActivity, so these colours must come from the saved choice
        // rather than from views that already existed.
        MainActivity main = leave(settings).get();
        assertEquals(TEAL, background(main.findViewById(R.id.toolbar)));
        assertEquals(TEAL, background(main.findViewById(R.id.layout_control_music)));
        // The tab layout is checked only after drawer row 2 opens the screen that shows it.
        drawer(main, 2);
        assertEquals(TEAL, background(main.findViewById(R.id.tab_layout)));
    }

    @Test
    public void regionBrazilBringsBrazilsGenres() {
        ActivityController<SettingActivity> settings = openSettings(start());
        regions(settings).getChildAt(1).performClick();
        // The genres are read from the "add more" screen of the MainActivity that leave() started
        // after the region change.
        assertEquals(BR_GENRES, firstGenres(leave(settings)));
    }

    @Test
    public void regionChangedWhilePlayingStillBringsItsGenres() throws Exception {
        // A playing service keeps the library when MainActivity finishes, so settings reloads it.
        Device.addSong("Rock", "Highway Lights", "The Wanderers", "Night Roads", 30000);
        ActivityController<MainActivity> main = start();
        // Playback starts here, and the assertion below confirms that the service and the media
        // player both exist, so the test really covers the while-playing case.
        main.get().findViewById(R.id.btn_play).performClick();
        settle();
        assertTrue(Device.service() != null && PlaybackManager.getInstance().getMediaPlayer() != null);
        // openSettings finishes this MainActivity while the service keeps playing.
        ActivityController<SettingActivity> settings = openSettings(main);
        regions(settings).getChildAt(1).performClick();
        assertEquals(BR_GENRES, firstGenres(leave(settings)));
    }

    @Test
    public void aboutUsShowsNameAndVersionAndEachRowStartsItsIntent() {
        MainActivity main = start().get();
        drawer(main, ABOUT_US);
        assertEquals("Music Player version 1.0", ((TextView) main.findViewById(R.id.tv_app_name)).getText().toString());
        // Store link built from the package name; the rate row and the share text both use it.
        String store = "https://play.google.com/store/apps/details?id=" + main.getPackageName();

        Intent rate = tap(main, R.id.layout_rate_me);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(store, rate.getDataString());

        Intent share = tap(main, R.id.layout_share);
        // Sharing opens a chooser, and the actual SEND intent travels inside it as EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listen to music with Music Player: " + store, send.getStringExtra(Intent.EXTRA_TEXT));

        // The contact row uses SENDTO with a mailto URI, so only the scheme and the address part
        // are checked.
        Intent contact = tap(main, R.id.layout_contact);
        assertEquals(Intent.ACTION_SENDTO, contact.getAction());
        assertEquals("mailto", contact.getData().getScheme());
        assertEquals("support@mail.example", contact.getData().getSchemeSpecificPart());

        Intent more = tap(main, R.id.layout_more_apps);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        // Only the prefix is checked, so the developer id itself is not fixed by the test.
        assertTrue(more.getDataString().startsWith("https://play.google.com/store/apps/developer?id="));
    }

    @Test
    public void settingsMarkTheSavedChoicesAndRegionsAreNamedInTheirLanguage() {
        ActivityController<SettingActivity> settings = openSettings(start());
        colours(settings).getChildAt(2).findViewById(R.id.layout_root).performClick();
        regions(settings).getChildAt(1).performClick();
        assertEquals("BR", AppSettings.getRegionCode(settings.get()));
        // The first settings screen is fully destroyed, so the next one can show only what was
        // saved.
        settings.pause().stop().destroy();

        settings = Robolectric.buildActivity(SettingActivity.class).setup();
        assertEquals(TEAL, background(settings.get().findViewById(R.id.toolbar)));
        for (int i = 0; i < 5; i++) {
            // Only cell 2 of the first five shows its selection mark; this needs the grid to have
            // at least five children laid out.
            assertEquals(i == 2, colours(settings).getChildAt(i).findViewById(R.id.img_select).isShown());
        }
        RadioButton us = (RadioButton) regions(settings).getChildAt(0);
        RadioButton br = (RadioButton) regions(settings).getChildAt(1);
        // Region labels are checked in their own language, for example "Brasil" rather than an
        // English name.
        assertEquals(Arrays.asList("United States", false, "Brasil", true),
                Arrays.asList(us.getText().toString(), us.isChecked(), br.getText().toString(), br.isChecked()));
    }

    @Test
    public void aStoreOrMailRowWithNoAppToOpenItDoesNothing() {
        MainActivity main = start().get();
        drawer(main, ABOUT_US);
        // With checkActivities(true), Robolectric throws when no activity resolves an intent, so
        // both clicks must handle that failure and start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.findViewById(R.id.layout_rate_me).performClick();
        main.findViewById(R.id.layout_contact).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static ActivityController<MainActivity> start() {
        // setup() runs create, start, resume and visible; settle() then lets work queued during
        // startup finish.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return main;
    }

    /** The drawer's settings row: MainActivity finishes as the settings screen starts. */
    private static ActivityController<SettingActivity> openSettings(ActivityController<MainActivity> main) {
        drawer(main.get(), SETTINGS);
        // The settings intent comes from the shadow's record of started activities, not from a
        // real launch.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        // Order follows an Android transition: pause the old activity, set up the new one, then
        // stop and destroy the old one.
        main.pause();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        main.stop().destroy();
        settle();
        return settings;
    }

    /** Back from settings starts a fresh MainActivity. */
    private static ActivityController<MainActivity> leave(ActivityController<SettingActivity> settings) {
        // Back on the settings screen must both start MainActivity and finish itself; both are
        // asserted.
        settings.get().onBackPressed();
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        assertTrue(settings.get().isFinishing());
        settings.pause();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settings.stop().destroy();
        settle();
        return main;
    }

    /** The first genres the "add more" screen lists. */
    private static List<String> firstGenres(ActivityController<MainActivity> main) {
        GridView genres = (GridView) openAddMore(main).get().findViewById(R.id.grid_genres);
        List<String> names = new ArrayList<String>();
        // Reads the first three grid children; if fewer are laid out, getChildAt returns null and
        // the test fails.
        for (int i = 0; i < 3; i++) {
            names.add(((TextView) genres.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return names;
    }

    private static GridView colours(ActivityController<SettingActivity> settings) {
        return (GridView) settings.get().findViewById(R.id.grid_colors);
    }

    private static RadioGroup regions(ActivityController<SettingActivity> settings) {
        return (RadioGroup) settings.get().findViewById(R.id.group_region);
    }

    private static Intent tap(MainActivity main, int rowId) {
        main.findViewById(rowId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static int background(android.view.View view) {
        // The cast requires a plain ColorDrawable background; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
