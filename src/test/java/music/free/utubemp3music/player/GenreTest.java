/*
 * Robolectric tests that drive MainActivity and SelectedGenreActivity by taps and lifecycle steps,
 * checking that the home row of genre tiles follows the favourite genres kept by the activity's
 * dataManager. Each action is followed by settle(), which runs one second of main-looper time and
 * then calls Device.settle(). The helpers find tiles by child position, so they see only laid-out
 * children. One test reads favorite_genres.dat back through TrackJsonParser to check what the
 * library saves.
 */
package music.free.utubemp3music.player;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import music.free.utubemp3music.player.model.GenreObject;
import unnamed.FileUtils;
import unnamed.MusicLibrary;
import unnamed.TrackJsonParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: the home "for you" row and choosing favourite genres. */
@RunWith(RobolectricTestRunner.class)
public class GenreTest {

    @Before
    public void setUp() {
        // Runs before each test, so every activity built below starts after Device.install().
        Device.install();
    }

    @Test
    public void chosenGenresFillTheHomeRowAndSurviveARestart() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // With nothing chosen, the row shows only its two fixed tiles: the all-music tile and the
        // add tile.
        assertEquals(Arrays.asList("All music", "Add more"), rowTitles(main.get()));

        ActivityController<SelectedGenreActivity> choose = openAddMore(main);
        assertEquals(10, ((GridView) choose.get().findViewById(R.id.grid_genres)).getCount());
        tapGenre(choose.get(), "Rock");
        tapGenre(choose.get(), "Hip-hop & Rap");
        back(choose, main);
        List<String> chosen = Arrays.asList("All music", "Rock", "Hip-hop & Rap", "Add more");
        assertEquals(chosen, rowTitles(main.get()));

        // A new MainActivity instance must read the choice back, so this checks that the choice
        // was stored and not only held in memory.
        main.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertEquals(chosen, rowTitles(main.get()));

        choose = openAddMore(main);
        tapGenre(choose.get(), "Rock");
        back(choose, main);
        assertEquals(Arrays.asList("All music", "Hip-hop & Rap", "Add more"), rowTitles(main.get()));

        // A genre tile opens that genre's top chart.
        Device.startServer();
        // After the removal, child 1 of the row is the Hip-hop & Rap tile; Device.startServer()
        // and stopServer() bracket only this click and its settle.
        tile(main.get(), 1).performClick();
        settle();
        Device.stopServer();
        // The click adds a fragment tagged TAG_FRAGMENT_DETAIL_TRACKS whose "type" argument must
        // be 16, and records the tapped genre in dataManager with kind "top".
        assertEquals(16, main.get().getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_TRACKS")
                .getArguments().getInt("type"));
        assertEquals("Hip-hop & Rap", main.get().dataManager.getSelectedGenre().getName());
        assertEquals("top", main.get().dataManager.getSelectedGenre().getKind());
    }

    @Test
    public void aChosenGenreIsNotAddedTwiceAndTheSentinelsAreNeverSaved() {
        MusicLibrary library = Robolectric.buildActivity(MainActivity.class).setup().get().dataManager;
        GenreObject rock = library.getGenreMusic().get(0);
        assertTrue(library.addFavoriteGenre(rock));
        // A second add of the same genre, even through cloneObject(), returns false; the size of 3
        // is Rock plus the two fixed entries.
        assertFalse(library.addFavoriteGenre(rock.cloneObject()));
        assertEquals(3, library.getFavoriteGenres().size());

        ArrayList<GenreObject> saved = TrackJsonParser.parseGenres(
                FileUtils.readString(library.getTempDir().getAbsolutePath(), "favorite_genres.dat"));
        // The file holds one genre, so the fixed entries are kept out of it; its id "1" is that of
        // the first genre in getGenreMusic().
        assertEquals(1, saved.size());
        assertEquals("1", saved.get(0).getId());

        assertTrue(library.removeFavoriteGenre(rock));
        // Removing the only chosen genre rewrites the file as an empty JSON array; trim() allows
        // for a trailing line break.
        assertEquals("[]", FileUtils.readString(library.getTempDir().getAbsolutePath(), "favorite_genres.dat").trim());
    }

    @Test
    public void theAddTileTurnsToEditOnceMoreGenresAreChosenAndKeepsNoArtworkOfARecycledTile() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MusicLibrary library = main.get().dataManager;
        // Nine of ten: the row holds 11 entries with its two sentinels, above the limit of 10.
        for (int i = 0; i < 9; i++) {
            // Genres 0 to 8 are added through the library, not the screen, and the row is read
            // only after the restart below.
            library.addFavoriteGenre(library.getGenreMusic().get(i));
        }
        main.pause().stop().restart().resume();
        settle();
        // Scrolled to the end, back and to the end again, tile by tile, so that tiles are bound
        // while artwork not in memory loads in the background; the loads are shown afterwards.
        ImageLoader.getInstance().clearMemoryCache();
        RecyclerView row = (RecyclerView) main.get().findViewById(R.id.recycler_top);
        for (int i = 0; i < 30; i++) {
            // Each step moves a quarter of the row's width; i / 10 is 1 only for i from 10 to 19,
            // so ten steps go right, ten go back left and ten go right again.
            row.scrollBy((i / 10 == 1 ? -1 : 1) * row.getWidth() / 4, 0);
        }
        // A real sleep is needed because idleFor moves only the looper's clock, while the loads
        // run on other threads.
        Thread.sleep(500);
        settle();
        // Position 10 is the last of the entries, the add tile, which must now read Edit.
        View last = row.getLayoutManager().findViewByPosition(10);
        assertEquals("Edit", ((TextView) last.findViewById(R.id.tv_kind_genre)).getText().toString());
        // The add tile must show no bitmap and the black_bottom_track background, even though the
        // view bound here may have shown genre artwork while scrolling.
        assertNull(((BitmapDrawable) ((ImageView) last.findViewById(R.id.img_genre)).getDrawable()).getBitmap());
        assertEquals(main.get().getResources().getColor(R.color.black_bottom_track),
                ((ColorDrawable) last.findViewById(R.id.layout_bottom).getBackground()).getColor());
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Device.settle();
    }

    /** Taps a row of the drawer menu. */
    static void drawer(MainActivity activity, int index) {
        ((LinearLayout) activity.findViewById(R.id.layout_menu_left)).getChildAt(index).performClick();
        settle();
    }

    /** What each tile of the home row shows: the genre's name, or the add tile's label. */
    static List<String> rowTitles(MainActivity activity) {
        RecyclerView row = (RecyclerView) activity.findViewById(R.id.recycler_top);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView title = (TextView) row.getChildAt(i).findViewById(R.id.tv_title);
            TextView kind = (TextView) row.getChildAt(i).findViewById(R.id.tv_kind_genre);
            // A genre tile's tv_title is visible; otherwise the text of tv_kind_genre is taken,
            // which is how the add tile is read.
            titles.add((title.getVisibility() == View.VISIBLE ? title : kind).getText().toString());
        }
        return titles;
    }

    static View tile(MainActivity activity, int index) {
        RecyclerView row = (RecyclerView) activity.findViewById(R.id.recycler_top);
        return row.getChildAt(index).findViewById(R.id.layout_root_ripple);
    }

    /** Taps the home row's last tile and starts the genre screen it asks for. */
    static ActivityController<SelectedGenreActivity> openAddMore(ActivityController<MainActivity> main) {
        RecyclerView row = (RecyclerView) main.get().findViewById(R.id.recycler_top);
        // The last laid-out child is the add tile only when the whole row is laid out, as it is in
        // the first test.
        tile(main.get(), row.getChildCount() - 1).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SelectedGenreActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("START_FROM_MAIN", intent.getStringExtra("start_from"));
        // MainActivity is paused before the new screen starts and stopped after it, the order
        // Android uses when one activity covers another.
        main.pause();
        ActivityController<SelectedGenreActivity> choose = Robolectric.buildActivity(SelectedGenreActivity.class, intent).setup();
        main.stop();
        settle();
        return choose;
    }

    private static void tapGenre(SelectedGenreActivity activity, String name) {
        GridView grid = (GridView) activity.findViewById(R.id.grid_genres);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.tv_title)).getText().toString())) {
                boolean wasChosen = item.findViewById(R.id.icon_select).getVisibility() == View.VISIBLE;
                item.findViewById(R.id.layout_root).performClick();
                settle();
                // The tile marks the new state.
                assertEquals(!wasChosen, item.findViewById(R.id.icon_select).getVisibility() == View.VISIBLE);
                return;
            }
        }
        fail("no genre " + name);
    }

    /** Back from the genre screen to the MainActivity under it. */
    private static void back(ActivityController<SelectedGenreActivity> choose, ActivityController<MainActivity> main) {
        // onBackPressed must finish the genre screen; the lifecycle calls after it follow the
        // platform order for returning to the activity beneath.
        choose.get().onBackPressed();
        assertTrue(choose.get().isFinishing());
        choose.pause();
        main.restart().resume();
        choose.stop().destroy();
        settle();
    }
}
