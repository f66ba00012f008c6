/*
 * Tests the sleep timer screen and its digit counter. setUp installs a device with one
 * three-minute song and a MainActivity. playAndOpen starts playback and opens the sleep screen
 * from the menu, and pass() moves the main looper clock on by whole seconds with Device.settle()
 * on both sides. tearDown sends a stop action so playback does not carry into the next test. The
 * counter test drives CounterView directly and compares each digit's control points with
 * DigitShapes.
 */
package music.free.utubemp3music.player;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.github.branomex.timelytextview.TimelyView;
import com.valdedor.counter.view.CounterView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

import music.free.utubemp3music.player.model.TrackObject;
import unnamed.AppPrefs;
import unnamed.DigitShapes;
import unnamed.PlaybackManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SleepModeActivityTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Device.install();
        // 180000 ms is three minutes, longer than the one-minute timer, so playback can only stop
        // because of the timer.
        Device.addSong("Rock", "Highway Lights", "The Wanderers", "Night Roads", 180000);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.settle();
    }

    @After
    public void tearDown() {
        // Stops the service after each test so one test's playback does not reach the next.
        main.sendServiceAction(".action.STOP");
        Device.settle();
    }

    @Test
    public void aOneMinuteTimerCountsDownThenStopsPlayback() {
        Activity screen = playAndOpen();
        // One plus click from 0 gives 1, which start saves as the sleep mode value.
        screen.findViewById(R.id.btn_plus).performClick();
        screen.findViewById(R.id.btn_start).performClick();
        assertEquals(1, AppPrefs.getSleepMode(main));

        pass(30);
        // After 30 of the 60 seconds the remaining text is formatted with 0 minutes and 30
        // seconds.
        assertEquals(screen.getString(R.string.sleep_remaining, 0, 30), text(screen, R.id.tv_remaining));
        assertTrue(PlaybackManager.getInstance().isPlaying());

        // The next 30 seconds end the timer: the player is released, the button shows play and the
        // foreground notification is removed.
        pass(30);
        assertNull(PlaybackManager.getInstance().getMediaPlayer());
        assertEquals(main.getString(R.string.icon_play), text(main, R.id.btn_play));
        assertFalse(shadowOf(Device.service()).isLastForegroundNotificationAttached());
        assertEquals(screen.getString(R.string.sleep_off), text(screen, R.id.tv_remaining));
    }

    @Test
    public void zeroCancelsARunningTimer() {
        Activity screen = playAndOpen();
        screen.findViewById(R.id.btn_plus).performClick();
        screen.findViewById(R.id.btn_start).performClick();
        pass(20);
        // Minus takes the count from 1 back to 0, and starting at 0 cancels the timer.
        screen.findViewById(R.id.btn_minus).performClick();
        screen.findViewById(R.id.btn_start).performClick();
        assertEquals(0, AppPrefs.getSleepMode(main));
        assertEquals(screen.getString(R.string.sleep_off), text(screen, R.id.tv_remaining));

        // 60 more seconds would have passed the old deadline, so playback that continues proves
        // the cancel held.
        pass(60);
        assertTrue(PlaybackManager.getInstance().isPlaying());
        assertEquals(screen.getString(R.string.sleep_off), text(screen, R.id.tv_remaining));
    }

    @Test
    public void theCounterStaysWithinItsLimitsAndMorphsTheDigitsThatChange() {
        Activity screen = Robolectric.buildActivity(SleepModeActivity.class).setup().get();
        CounterView counter = (CounterView) screen.findViewById(R.id.counter_view);
        // Minus at 0 leaves the count at 0, the lower limit.
        screen.findViewById(R.id.btn_minus).performClick();
        assertEquals(0, counter.getCount());
        for (int i = 0; i < 9; i++) {
            screen.findViewById(R.id.btn_plus).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // 9 -> 10: a digit is added; the first morphs from 0 to 1, the second from 9 to 0.
        screen.findViewById(R.id.btn_plus).performClick();
        // 150 ms stops partway through the morph, so the point's y must lie strictly between the
        // shapes of 0 and 9.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        float[][] halfway = digit(counter, 1).getControlPoints();
        assertTrue(halfway[0][1] > DigitShapes.getControlPoints(0)[0][1]
                && halfway[0][1] < DigitShapes.getControlPoints(9)[0][1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, counter.getChildCount());
        assertShape(1, digit(counter, 0));
        assertShape(0, digit(counter, 1));

        // Steps of 5 above 10, up to the screen's limit of 120.
        for (int i = 0; i < 30; i++) {
            screen.findViewById(R.id.btn_plus).performClick();
        }
        assertEquals(120, counter.getCount());
        screen.findViewById(R.id.btn_minus).performClick();
        assertEquals(115, counter.getCount());

        // 10 -> 9: the last digit goes, the first morphs from 1 to 9.
        counter.setCount(10, false);
        // Step 1 from 10 gives 9, which checks that a digit view is removed.
        counter.setStepCount(1);
        counter.decrement();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, counter.getChildCount());
        assertShape(9, digit(counter, 0));

        // 5 -> 105 -> 5: a step that gains or loses two digits adds or removes two views.
        counter.setCount(5, false);
        // 5 + 100 = 105 goes from one digit to three in a single step.
        counter.setStepCount(100);
        counter.increment();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, counter.getChildCount());
        assertShape(1, digit(counter, 0));
        assertShape(0, digit(counter, 1));
        assertShape(5, digit(counter, 2));
        counter.decrement();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, counter.getChildCount());
        assertShape(5, digit(counter, 0));
    }

    private Activity playAndOpen() {
        ArrayList<TrackObject> tracks = main.dataManager.getAllTracks();
        main.checkInternetForTrack(tracks.get(0), tracks, true);
        // Because && binds before ||, the loop always settles once and then repeats up to five
        // times while nothing plays.
        for (int i = 0; i == 0 || i < 5 && !PlaybackManager.getInstance().isPlaying(); i++) {
            Device.settle();
        }
        assertTrue(PlaybackManager.getInstance().isPlaying());
        shadowOf(main).clickMenuItem(R.id.action_sleep_mode);
        // The sleep screen is built from the intent that the menu item started.
        return Robolectric.buildActivity(SleepModeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void pass(int seconds) {
        Device.settle();
        // Settling before and after the idle lets service work catch up with the moved clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Device.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertShape(int expected, TimelyView view) {
        float[][] shape = DigitShapes.getControlPoints(expected);
        for (int i = 0; i < shape.length; i++) {
            // A tolerance of 1e-5 allows for float rounding at the end of the morph.
            assertArrayEquals(shape[i], view.getControlPoints()[i], 1e-5f);
        }
    }

    private static TimelyView digit(CounterView counter, int index) {
        return (TimelyView) counter.getChildAt(index).findViewById(R.id.digit);
    }
}
