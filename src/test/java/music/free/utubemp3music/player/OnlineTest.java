/*
 * Drives MainActivity end to end against a web server that Device starts, and checks search
 * suggestions, the combined online and local search, genre charts, playback of an online stream
 * and the no-network rule. Device.startServer() returns the base URL, which each test keeps in
 * base to check stream links. Most UI steps are followed by settle(), which runs the main looper
 * and then Device.settle(), so the screen reflects each request before it is read. The helpers
 * page(), openChart() and row() reach lists the way a user would, and texts() reads a list only
 * while it is shown. The last two tests call SuggestionParser and SoundCloudClient directly,
 * without the screen.
 */
package music.free.utubemp3music.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.support.v4.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import music.free.utubemp3music.player.abtractclass.fragment.DBTabFragment;
import music.free.utubemp3music.player.fragment.FragmentDetailSearchTracks;
import music.free.utubemp3music.player.model.TrackObject;
import unnamed.AppSettings;
import unnamed.PlaybackManager;
import unnamed.SoundCloudClient;
import unnamed.SuggestionParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The online jobs against the stand-in web server: search with suggestions, top charts, playing
 * an online track, and the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /**
     * The Rock genre's order on the top tab. The trending tab lists the same four tracks in
     * another order. Both the first chart test and the refresh test expect this list.
     */
    private static final List<String> ROCK_TOP = Arrays.asList(
            "Rooftop Static", "Rock the Harbor", "Bedrock Heart", "Gravel Road Anthem");

    private MainActivity activity;
    /**
     * Reassigned whenever a test restarts the server, so later URL checks use the current base.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        Device.install();
        // Two local songs in a Rock folder and one in Jazz give the local search tab something to
        // match. The server starts last, and tearDown stops it.
        Device.addSong("Rock", "Rocket Girl", "The Wanderers", "Night Roads", 30000);
        Device.addSong("Rock", "Rooftop Static", "The Rockwells", "Live", 28000);
        Device.addSong("Jazz", "Blue Corner", "Lena Marsh", "Late Sets", 60000);
        base = Device.startServer();
    }

    @After
    public void tearDown() {
        Device.stopServer();
    }

    @Test
    public void typingSuggestsAndSubmittingListsOnlineAndLocalResults() {
        start();
        AutoCompleteTextView suggestions = typeInSearch("ro");
        // Typing "ro" one letter at a time yields eight suggestion rows in the server's order,
        // which is not alphabetical.
        assertEquals(Arrays.asList("Rock the Harbor", "Rowan Tide", "Rooftop Static", "Rosewater Lane",
                "Rockhouse Shuffle", "Rodeo Moonlight", "Roots Ashore", "Rockfall"), texts(suggestions, R.id.tv_name_options));
        // The suggestion cursor is still open after the last prefix, because the drop-down reads
        // its rows from it.
        assertFalse(((CursorAdapter) activity.searchView.getSuggestionsAdapter()).getCursor().isClosed());

        // Submitting, with the second argument true, runs the search and opens the two-tab search
        // screen.
        activity.searchView.setQuery("rock", true);
        settle();

        // The online tab gets the server's six matches. The local tab lists only Rocket Girl.
        // Rooftop Static, whose artist holds the keyword but whose title does not, is left out,
        // and so is the Jazz song.
        assertEquals(Arrays.asList("Rock the Harbor", "Bedrock Heart", "Rooftop Static", "Gravel Road Anthem",
                "Rockhouse Shuffle", "Rockfall"), texts(page(0), R.id.tv_song));
        assertEquals(Arrays.asList("Rocket Girl"), texts(page(1), R.id.tv_song));
        // The keyword stays the title whichever tab is picked.
        assertEquals("rock", activity.getSupportActionBar().getTitle());
    }

    /** A suggestion searches its text, whatever its case; a second search reuses the screen. */
    @Test
    public void aSuggestionSearchesItsTextAndTheNextSearchReusesTheScreen() {
        start();
        AutoCompleteTextView suggestions = typeInSearch("roo");
        // Of the eight "ro" suggestions, only the two that begin with "Roo" remain.
        assertEquals(Arrays.asList("Rooftop Static", "Roots Ashore"), texts(suggestions, R.id.tv_name_options));
        // What the drop-down does when its first row is tapped
        suggestions.getOnItemClickListener().onItemClick(null, null, 0, 0);
        settle();

        // Kept so the next search can be checked to reuse this very fragment.
        Fragment search = activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_SEARCH_MUSIC");
        // The tapped suggestion's full text is the query, not the typed "roo", so both tabs list
        // only Rooftop Static.
        assertEquals(Arrays.asList("Rooftop Static"), texts(page(0), R.id.tv_song));
        assertEquals(Arrays.asList("Rooftop Static"), texts(page(1), R.id.tv_song));

        // Reopens the search field and submits a query that nothing matches.
        activity.findViewById(R.id.action_search).performClick();
        activity.searchView.setQuery("zzzz", true);
        settle();
        assertSame(search, activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_SEARCH_MUSIC"));
        // Both tabs show their empty state: no rows, and the no-result view next to the list.
        for (int i = 0; i < 2; i++) {
            assertTrue(texts(page(i), R.id.tv_song).isEmpty());
            assertTrue(((View) page(i).getParent()).findViewById(R.id.tv_no_result).isShown());
        }

        // A query with a space, set on the online page and loaded again
        FragmentDetailSearchTracks online = (FragmentDetailSearchTracks) ((DBTabFragment) search).fragments.get(0);
        // The online tab is reloaded with text set directly on it rather than through the field.
        // It finds Rock the Harbor, whose artist is The Tin Lanterns.
        online.setSearchQuery("tin lanterns");
        online.refreshData();
        settle();
        assertEquals(Arrays.asList("Rock the Harbor"), texts(page(0), R.id.tv_song));
    }

    @Test
    public void aRegionWithNoGenreCatalogueShowsNoResultInTheCharts() {
        // The region is set before the activity starts, so the charts load with it.
        AppSettings.setRegionCode(RuntimeEnvironment.getApplication(), "FR");
        start();
        // Drawer → Top charts
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ((LinearLayout) activity.findViewById(R.id.layout_menu_left)).getChildAt(1).performClick();
        settle();
        View grid = ((DBTabFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_TOP_CHART")).fragments.get(0).getView();
        // Loading has ended with nothing to show: the no-result view is up and the progress bar is
        // gone.
        assertTrue(grid.findViewById(R.id.tv_no_result).isShown());
        assertFalse(grid.findViewById(R.id.progressBar1).isShown());
    }

    @Test
    public void aChartListsItsGenreAndATappedTrackPlaysTheStream() {
        start();
        // Tab 1 is the top tab.
        RecyclerView chart = openChart(1, "Rock");
        assertEquals(ROCK_TOP, texts(chart, R.id.tv_song));

        // Adapter position 2 is expected to play Rock the Harbor, which is second in ROCK_TOP. So
        // adapter positions here run one ahead of the order texts() returns.
        row(chart, 2).performClick();
        settle();
        // Two more seconds of main-looper time between the settles let tasks posted with a delay
        // after the tap run before the bar is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();

        View bar = activity.findViewById(R.id.layout_control_music);
        assertEquals("Rock the Harbor", ((TextView) bar.findViewById(R.id.tv_song)).getText().toString());
        assertEquals("The Tin Lanterns", ((TextView) bar.findViewById(R.id.tv_singer)).getText().toString());
        assertNotNull(Device.service());
        assertTrue(PlaybackManager.getInstance().isPlaying());
        // The shadow media player keeps the source it was given. Its dataSource field holds the
        // URL, which is the track's stream path under the server's base.
        Object source = shadowOf(PlaybackManager.getInstance().getMediaPlayer()).getDataSource();
        assertEquals(base + "/tracks/1001/stream", ReflectionHelpers.getField(source, "dataSource"));
    }

    /** The trending tab titles the screen and orders a genre newest first. */
    @Test
    public void theTrendingTabOrdersAGenreNewestFirst() {
        start();
        assertEquals(Arrays.asList("Gravel Road Anthem", "Bedrock Heart", "Rock the Harbor", "Rooftop Static"),
                texts(openChart(2, "Rock"), R.id.tv_song));
    }

    @Test
    public void aChartWithTheServerDownOffersARefreshThatLoadsItLater() throws Exception {
        // With the server stopped before the activity starts, the first chart request fails.
        Device.stopServer();
        start();
        RecyclerView chart = openChart(1, "Rock");
        View screen = (View) chart.getParent();
        assertTrue(screen.findViewById(R.id.tv_no_result).isShown());
        View refresh = screen.findViewById(R.id.btn_refresh);
        assertTrue(refresh.isShown());

        // The restarted server's base is taken again before the retry.
        base = Device.startServer();
        refresh.performClick();
        settle();
        // The refresh fills the same list view in place, without opening another screen.
        assertEquals(ROCK_TOP, texts(chart, R.id.tv_song));
    }

    @Test
    public void withoutConnectionAnOnlineTrackIsRefusedAndALocalOnePlays() {
        start();
        activity.findViewById(R.id.action_search).performClick();
        activity.searchView.setQuery("rooftop", true);
        // The search runs while the device is still online, so both tabs fill before the network
        // goes away.
        settle();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From here on, the connectivity check sees no active network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TextView barSong = (TextView) activity.findViewById(R.id.layout_control_music).findViewById(R.id.tv_song);
        // The bar's text before the tap shows that the refused track changes nothing.
        CharSequence before = barSong.getText();

        row(page(0), 0).performClick();
        // The online row only raises the no-internet toast. No service start is queued, and the
        // bar keeps its text.
        assertEquals(activity.getString(R.string.info_no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertEquals(before, barSong.getText());

        // The local tab's row plays without a network, and the current track is flagged offline.
        row(page(1), 0).performClick();
        settle();
        assertEquals("Rooftop Static", barSong.getText().toString());
        assertTrue(PlaybackManager.getInstance().getCurrentTrack().isOfflineTrack());
        assertNotNull(Device.service());
    }

    @Test
    public void suggestionAnswersAreParsedAndAMalformedOneGivesNull() {
        String xml = "<?xml version=\"1.0\"?><toplevel><CompleteSuggestion><suggestion data=\"rock &amp; roll\"/>"
                + "</CompleteSuggestion><CompleteSuggestion><suggestion data=\"rockabilly\"/></CompleteSuggestion></toplevel>";
        // The &amp; entity is decoded, and the suggestions keep document order.
        assertEquals(Arrays.asList("rock & roll", "rockabilly"), SuggestionParser.parse(stream(xml)));
        // A well-formed answer without suggestions gives an empty list, not null.
        assertEquals(new ArrayList<String>(), SuggestionParser.parse(stream("<toplevel/>")));
        // Truncated XML and plain text both fail to parse and give null, which is distinct from
        // the empty list for no suggestions.
        assertNull(SuggestionParser.parse(stream("<toplevel><CompleteSuggestion>")));
        assertNull(SuggestionParser.parse(stream("Service unavailable")));
    }

    @Test
    public void theApiGivesTracksAnEmptyListForNoMatchAndNullOnAnError() {
        // The query is passed already percent-encoded, with the space as %20.
        ArrayList<TrackObject> found = SoundCloudClient.searchTracks("tin%20lanterns", 0, 80);
        assertEquals(1, found.size());
        TrackObject track = found.get(0);
        assertEquals("The Tin Lanterns", track.getAuthor());
        // Without the client id property, the stream link is the bare path. With it set, the id is
        // appended as a client_id query parameter.
        assertEquals(base + "/tracks/1001/stream", track.startGetLinkStream(RuntimeEnvironment.getApplication()));
        System.setProperty("soundcloud.client.id", "abc");
        try {
            assertEquals(base + "/tracks/1001/stream?client_id=abc", track.startGetLinkStream(RuntimeEnvironment.getApplication()));
        } finally {
            // Cleared in finally so that a failing assert cannot leave the property set for later
            // tests in the same JVM.
            System.clearProperty("soundcloud.client.id");
        }
        // With 1 and 2 as its last arguments, the chart call returns two tracks.
        assertEquals(2, SoundCloudClient.getChartTracks("rock", "top", 1, 2).size());

        // The outcomes stay apart: no match gives an empty list, the "weekly" kind gives null, and
        // an unreachable server also gives null.
        assertTrue(SoundCloudClient.searchTracks("zzzz", 0, 80).isEmpty());
        assertNull(SoundCloudClient.getChartTracks("rock", "weekly", 0, 50));
        Device.stopServer();
        assertNull(SoundCloudClient.searchTracks("rock", 0, 80));
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible. Window focus is
        // given as well, before the first settle.
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        settle();
    }

    /**
     * Opens the toolbar's search and types the text one letter at a time; returns the suggestion
     * field, whose adapter holds the rows of its drop-down.
     */
    private AutoCompleteTextView typeInSearch(String text) {
        activity.findViewById(R.id.action_search).performClick();
        settle();
        SearchView searchView = activity.searchView;
        // Each prefix is set without submitting, so every keystroke can fetch suggestions as real
        // typing would.
        for (int i = 1; i <= text.length(); i++) {
            searchView.setQuery(text.substring(0, i), false);
            settle();
        }
        AutoCompleteTextView field = (AutoCompleteTextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // Confirms that the field's adapter is the search view's suggestion adapter, so texts() on
        // the field reads the drop-down rows.
        assertSame(searchView.getSuggestionsAdapter(), field.getAdapter());
        return field;
    }

    /** Drawer → Top charts → the tab (1 top, 2 trending) → the genre; returns the chart's list. */
    private RecyclerView openChart(int tab, String genre) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        settle();
        ((LinearLayout) activity.findViewById(R.id.layout_menu_left)).getChildAt(1).performClick();
        settle();
        DBTabFragment charts = (DBTabFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_TOP_CHART");
        ((ViewGroup) ((ViewGroup) charts.rootView.findViewById(R.id.tab_layout)).getChildAt(0)).getChildAt(tab - 1).performClick();
        settle();
        // Only the trending tab's title is checked here.
        if (tab == 2) {
            // A picked tab titles the screen.
            assertEquals(charts.titles.get(1), activity.getSupportActionBar().getTitle());
        }
        GridView grid = (GridView) charts.fragments.get(tab - 1).getView().findViewById(R.id.grid_datas);
        // Only the grid's laid-out children are scanned. A genre matches only when its shown text
        // is equal, case included.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (genre.equals(((TextView) item.findViewById(R.id.tv_genre_big)).getText().toString())) {
                item.findViewById(R.id.layout_root).performClick();
            }
        }
        settle();
        // The tapped genre opens a detail screen whose list holds the chart.
        return (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_TRACKS")
                .getView().findViewById(R.id.list_datas);
    }

    /** The list of the search screen's tab (0 online, 1 local), shown as the user picks the tab. */
    private RecyclerView page(int tab) {
        DBTabFragment search = (DBTabFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_SEARCH_MUSIC");
        ((ViewPager) search.rootView.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
        settle();
        return (RecyclerView) search.fragments.get(tab).getView().findViewById(R.id.list_datas);
    }

    /** The texts of the given view in the rows of a shown list, top to bottom. */
    private static List<String> texts(AutoCompleteTextView field, int textId) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            // Each position gets a fresh row view, with no view to recycle.
            rows.add(field.getAdapter().getView(i, null, (ViewGroup) field.getParent()));
        }
        return texts(field, rows, textId);
    }

    private static List<String> texts(RecyclerView list, int textId) {
        List<View> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        // A null adapter yields no rows. Each position gets its own created and bound holder, so
        // rows outside the visible area are read too.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return texts(list, rows, textId);
    }

    private static List<String> texts(View list, List<View> rows, int textId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            TextView text = (TextView) row.findViewById(textId);
            // Rows without the text view are skipped. A list that is not shown gives an empty
            // result, as for a tab that is not selected.
            if (text != null && list.isShown()) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** The list's row at the position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the list
        // is scrolled and settled first.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void settle() {
        // Advances the main looper's clock by one second, running whatever falls due, and then
        // calls Device.settle().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Device.settle();
    }
}
