/*
 * Checks the rules beneath local playback, with no screen involved: PlaybackManager's next,
 * previous, shuffle, repeat, reordering and insertion, and MusicLibrary's grouping of songs and
 * its capped, saved track list. Before each test, after Device.install(), a three-track queue 1,
 * 2, 3 is set with track 3 current, so each navigation test starts at the queue's end. Each
 * getNextTrack or getPreviousTrack call also changes the current track, so the assertions depend
 * on their order.
 */
package music.free.utubemp3music.player;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import music.free.utubemp3music.player.model.MusicGroupObject;
import music.free.utubemp3music.player.model.TrackObject;
import unnamed.AppPrefs;
import unnamed.MusicLibrary;
import unnamed.PlaybackManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * The rules local playback rests on: PlaybackManager's next and previous, MusicLibrary's folder
 * grouping and its history of played tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PlaybackManager manager;

    @Before
    public void setUp() {
        Device.install();
        // The manager is a shared instance. setQueue and selectTrackById give it a known state for
        // each test.
        manager = PlaybackManager.getInstance();
        ArrayList<TrackObject> queue = new ArrayList<TrackObject>();
        for (long id = 1; id <= 3; id++) {
            queue.add(new TrackObject(id, "/music/" + id + ".wav", "Song " + id));
        }
        manager.setQueue(queue);
        // Track 3, at index 2, is current, the last in the queue.
        manager.selectTrackById(3);
    }

    @Test
    public void nextAndPreviousWrapAndRepeatHoldsOnlyAtTheEndOfATrack() {
        // Next from 3 wraps to 1. Previous from 1 wraps back to 3, and previous again moves to 2.
        assertEquals(1, manager.getNextTrack(context, false).getId());
        assertEquals(3, manager.getPreviousTrack(context).getId());
        assertEquals(2, manager.getPreviousTrack(context).getId());

        AppPrefs.setRepeat(context, true);
        // With repeat on, the end of a track (true) keeps track 2, while a skip (false) still
        // moves on to 3.
        assertEquals(2, manager.getNextTrack(context, true).getId());
        assertEquals(3, manager.getNextTrack(context, false).getId());

        manager.clear();
        // After clear(), both moves give null rather than a track.
        assertNull(PlaybackManager.getInstance().getNextTrack(context, false));
        assertNull(PlaybackManager.getInstance().getPreviousTrack(context));
    }

    @Test
    public void shuffleReachesEveryTrackOfTheQueueAndRepeatStillHoldsAtTheEnd() {
        AppPrefs.setShuffle(context, true);
        Set<Long> next = new HashSet<Long>();
        Set<Long> previous = new HashSet<Long>();
        // Sixty rounds of next then previous. Each next must also make its track current, and
        // across the rounds every id of the three-track queue should appear in both directions.
        for (int i = 0; i < 60; i++) {
            TrackObject track = manager.getNextTrack(context, false);
            assertSame(track, manager.getQueue().get(manager.getCurrentIndex()));
            next.add(track.getId());
            previous.add(manager.getPreviousTrack(context).getId());
        }
        assertEquals(3, next.size());
        assertEquals(3, previous.size());

        AppPrefs.setRepeat(context, true);
        TrackObject current = manager.getCurrentTrack();
        // Even with shuffle on, repeat at the end of a track returns the current track itself.
        assertSame(current, manager.getNextTrack(context, true));
    }

    @Test
    public void theCurrentTrackKeepsItsPlaceWhenTheQueueIsReorderedOrGrowsAtTheFront() {
        // The queue handed out, reordered and set back: 3, 2, 1
        ArrayList<TrackObject> queue = manager.getQueue();
        // The reverse moves track 3 from index 2 to 0, and after setQueue the current index
        // follows it.
        Collections.reverse(queue);
        manager.setQueue(queue);
        assertEquals(3, manager.getQueue().size());
        assertEquals(0, manager.getCurrentIndex());

        // A track added at the front: 4, 3, 2, 1
        manager.addTrack(new TrackObject(4, "/music/4.wav", "Song 4"), true);
        // The new front track shifts track 3 to index 1, and the current index shifts with it.
        assertSame(manager.getCurrentTrack(), manager.getQueue().get(manager.getCurrentIndex()));
        // Next from 3 in 4, 3, 2, 1 is 2, which becomes current at index 2.
        assertEquals(2, manager.getNextTrack(context, false).getId());

        // Tracks put second to play next, one new and one moved there: 4, 1, 5, 3, 2
        manager.insertNext(new TrackObject(5, "/music/5.wav", "Song 5"));
        // Moving track 1 takes it off the end before inserting it, so the queue keeps five tracks.
        manager.insertNext(manager.findTrackById(1));
        // Both inserts land before track 2 and push it from index 2 to 4. The current index still
        // points at it, and previous gives 3.
        assertEquals(2, manager.getQueue().get(manager.getCurrentIndex()).getId());
        assertEquals(3, manager.getPreviousTrack(context).getId());
    }

    @Test
    public void foldersGroupTheSongsByTheirParentFolder() throws Exception {
        File[] songs = {Device.addSong("Rock", "Highway Lights", "The Wanderers", "Night Roads", 1000),
                Device.addSong("Rock", "Stone Garden", "Amber Fields", "Open Sky", 1000),
                Device.addSong("Jazz", "Blue Corner", "Lena Marsh", "Late Sets", 1000),
                // A folder whose path differs only in case joins the other one
                Device.addSong("rock", "Iron Bell", "The Wanderers", "Night Roads", 1000)};
        for (File song : songs) {
            // All four files get the same modification time.
            song.setLastModified(1500000000000L);
        }
        MusicLibrary library = MusicLibrary.getInstance();
        library.loadAllTracks(context);
        // The type-2 groups are built after loadAllTracks has read the songs.
        library.loadGroups(context, 2);

        // TreeMap and TreeSet sort names and titles, so the assertion does not depend on the order
        // the library returns them in.
        Map<String, Set<String>> folders = new TreeMap<String, Set<String>>();
        for (MusicGroupObject folder : library.getGroupsByType(2)) {
            folders.put(folder.getName(), new TreeSet<String>());
            for (TrackObject track : folder.getListTrackObjects()) {
                folders.get(folder.getName()).add(track.getTitle());
            }
        }
        assertEquals("{Jazz=[Blue Corner], Rock=[Highway Lights, Iron Bell, Stone Garden]}", folders.toString());
    }

    @Test
    public void playedTracksKeepTheFiftyLatestNewestFirstAndAreSaved() {
        MusicLibrary library = MusicLibrary.getInstance();
        // List 11 is loaded first, then 51 distinct tracks are inserted in id order.
        library.loadTrackList(11);
        for (long id = 1; id <= 51; id++) {
            library.insertTrack(11, new TrackObject(id, "/music/" + id + ".wav", "Song " + id), null);
        }
        // The list holds 50: the newest, 51, is first, and the oldest, 1, has been dropped,
        // leaving 2 last.
        assertEquals(50, library.getTrackList(11).size());
        assertEquals(51, library.getTrackList(11).get(0).getId());
        assertEquals(2, library.getTrackList(11).get(49).getId());

        // Playing a listed track again moves it to the front without a second entry
        library.insertTrack(11, new TrackObject(10, "/music/10.wav", "Song 10"), null);
        assertEquals(50, library.getTrackList(11).size());
        assertEquals(10, library.getTrackList(11).get(0).getId());

        // After release() and a fresh getInstance(), reloading list 11 must give back the same
        // size and order.
        library.release();
        library = MusicLibrary.getInstance();
        library.loadTrackList(11);
        assertEquals(50, library.getTrackList(11).size());
        assertEquals(10, library.getTrackList(11).get(0).getId());
    }
}
