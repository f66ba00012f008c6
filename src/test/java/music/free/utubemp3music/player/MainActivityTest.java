/*
 * Launches MainActivity under Robolectric and checks the screen it opens on: the listen-now title,
 * a visible home fragment, a shown music control bar and a left menu with eight entries.
 */
package music.free.utubemp3music.player;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Device.install();
    }

    @Test
    public void startsOnTheHomeScreenWithItsDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted to the main looper during setup, so fragments and views changed
        // after resume are in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.title_listen_now), activity.getSupportActionBar().getTitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_home).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_control_music).getVisibility());
        assertEquals(8, ((LinearLayout) activity.findViewById(R.id.layout_menu_left)).getChildCount());
    }
}
