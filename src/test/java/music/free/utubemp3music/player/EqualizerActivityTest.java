/*
 * Drives MainActivity and EqualizerActivity under Robolectric to check that equalizer, bass boost
 * and preset choices reach the effects of the playing track, carry over to the next track and
 * persist in AppPrefs. Each test starts from Device.install with two 60-second songs in the
 * library. play starts a track through MainActivity and settles until PlaybackManager reports
 * playing. The nested shadows give Equalizer, BassBoost and Virtualizer device-like parameters,
 * answering reads from fixed tables and making a preset write also write its band levels.
 */
package music.free.utubemp3music.player;

import android.app.Activity;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Optional;

import music.free.utubemp3music.player.model.TrackObject;
import unnamed.AppPrefs;
import unnamed.PlaybackManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's own Equalizer has 5 bands, no presets and no level range, and its BassBoost and
 * Virtualizer report no strength support (so MusicService releases them); the shadows below
 * stand in for a device's effects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EqualizerActivityTest.DeviceEqualizer.class,
        EqualizerActivityTest.DeviceBassBoost.class, EqualizerActivityTest.DeviceVirtualizer.class})
public class EqualizerActivityTest {

    // Preset names in the order the shadow reports them; their count is the number of presets.
    static final String[] PRESETS = {"Normal", "Classical", "Dance", "Rock"};
    // Band levels in millibels, one row per preset and one column per band. Row i is written to
    // the bands when preset i is selected, e.g. preset 1 sets band 2 to -200.
    static final short[][] PRESET_LEVELS = {
            {300, 0, 0, 0, 300}, {500, 300, -200, 400, 400}, {600, 0, 200, 400, 100}, {500, 300, -100, 300, 500}};
    // Band centre frequencies in hertz; the shadow reports them multiplied by 1000, e.g. 910
    // becomes 910000.
    static final int[] FREQS = {60, 230, 910, 3600, 14000};
    // Spinner position after the last preset, 4 here, which the screen saves once bands are moved
    // by hand; the spinner therefore has CUSTOM + 1 = 5 entries.
    static final int CUSTOM = PRESETS.length;

    private MainActivity main;
    private ArrayList<TrackObject> tracks;

    @Before
    public void setUp() throws Exception {
        // Songs are written before MainActivity is built and settled, so the library it loads
        // holds both; tracks is the list play indexes into.
        Device.install();
        Device.addSong("Rock", "Highway Lights", "The Wanderers", "Night Roads", 60000);
        Device.addSong("Rock", "Stone Garden", "Amber Fields", "Open Sky", 60000);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.settle();
        tracks = main.dataManager.getAllTracks();
    }

    @After
    public void tearDown() {
        // Stops playback through the service and settles, so no player or pool task runs into the
        // next test.
        main.sendServiceAction(".action.STOP");
        Device.settle();
    }

    @Test
    public void bandAndBassBoostChangeThePlayingEffectsAndTheNextTrack() {
        play(0);
        // The Equalizer bound to the first track's player, compared below with the one made for
        // the next track.
        Equalizer playing = PlaybackManager.getInstance().getEqualizer();
        Activity screen = openFromMenu();
        assertEquals(CUSTOM + 1, ((Spinner) screen.findViewById(R.id.sp_preset)).getAdapter().getCount());
        // The bands layout holds two children per band, another view and the SeekBar that band()
        // picks, so 5 bands give 10 children.
        assertEquals(2 * FREQS.length, ((LinearLayout) screen.findViewById(R.id.layout_bands)).getChildCount());

        CheckBox box = (CheckBox) screen.findViewById(R.id.cb_equalizer);
        box.performClick();
        // Advances the main looper one second so delayed work from the click runs before the
        // drawable is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.btn_check_to_on_mtrl_015, shadowOf(box.getButtonDrawable()).getCreatedFromResId());
        // Progress is the level shifted by the range minimum: 1500 + 600 = 2100 means +600
        // millibels, which band 0 of the playing equalizer must then report.
        band(screen, 0).setProgress(1500 + 600);
        ((SeekBar) screen.findViewById(R.id.sb_bass_boost)).setProgress(50);

        assertEquals(600, playing.getBandLevel((short) 0));
        assertTrue(playing.getEnabled());
        // The bass boost bar at 50 is expected as strength 500, ten times the progress.
        assertEquals(500, PlaybackManager.getInstance().getBassBoost().getRoundedStrength());
        // Band levels are saved colon-separated starting with band 0, and moving a band saves the
        // CUSTOM position as the preset.
        assertTrue(AppPrefs.getEqualizerParam(main).startsWith("600:"));
        assertEquals(String.valueOf(CUSTOM), AppPrefs.getEqualizerPreset(main));
        assertEquals(50, AppPrefs.getBassBoost(main));

        // Playing the next track creates a new Equalizer; the saved level and enabled state must
        // be applied to it, and the bass boost strength must carry over.
        play(1);
        Equalizer next = PlaybackManager.getInstance().getEqualizer();
        assertNotSame(playing, next);
        assertEquals(600, next.getBandLevel((short) 0));
        assertTrue(next.getEnabled());
        assertEquals(500, PlaybackManager.getInstance().getBassBoost().getRoundedStrength());

        // Turning it off disables every effect; a restarted screen shows what was saved.
        screen.findViewById(R.id.cb_equalizer).performClick();
        PlaybackManager manager = PlaybackManager.getInstance();
        // Every effect PlaybackManager holds, reverb included, must be disabled once the box is
        // cleared.
        assertFalse(next.getEnabled() || manager.getBassBoost().getEnabled()
                || manager.getVirtualizer().getEnabled() || manager.getPresetReverb().getEnabled());
        // A freshly built screen has only AppPrefs to go on, so its controls must show the saved
        // state: unchecked, CUSTOM, 2100 and 50.
        Activity restarted = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        assertFalse(((CheckBox) restarted.findViewById(R.id.cb_equalizer)).isChecked());
        assertEquals(CUSTOM, ((Spinner) restarted.findViewById(R.id.sp_preset)).getSelectedItemPosition());
        assertEquals(1500 + 600, band(restarted, 0).getProgress());
        assertEquals(50, ((SeekBar) restarted.findViewById(R.id.sb_bass_boost)).getProgress());
    }

    @Test
    public void aChosenPresetIsAppliedOverTheBandsAndCustomLevelsAreRestored() {
        play(0);
        Activity screen = openFromMenu();
        // last is 3, the final preset, whose band 4 level is 500, so band 4's bar should read
        // 2000.
        short last = (short) (CUSTOM - 1);
        ((Spinner) screen.findViewById(R.id.sp_preset)).setSelection(last);
        // Lets the main looper deliver the spinner's selection before its effect is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(last, PlaybackManager.getInstance().getEqualizer().getCurrentPreset());
        assertEquals(1500 + PRESET_LEVELS[last][4], band(screen, 4).getProgress());

        // The saved levels differ from the preset's: the preset wins, and stays the saved choice.
        AppPrefs.setEqualizerParam(main, "100:100:100:100:100");
        play(1);
        assertEquals(PRESET_LEVELS[last][4], PlaybackManager.getInstance().getEqualizer().getBandLevel((short) 4));
        assertEquals(String.valueOf(last), AppPrefs.getEqualizerPreset(main));
        Activity restarted = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        assertEquals(last, ((Spinner) restarted.findViewById(R.id.sp_preset)).getSelectedItemPosition());

        // With CUSTOM chosen, the saved levels apply instead, so band 4 gets 100.
        AppPrefs.setEqualizerPreset(main, String.valueOf(CUSTOM));
        play(0);
        assertEquals(100, PlaybackManager.getInstance().getEqualizer().getBandLevel((short) 4));
    }

    @Test
    public void withNothingPlayingTheScreenOpensAndSaves() {
        // No track has been played, yet choosing preset 1 must save its index and its levels,
        // colon-separated in band order as in PRESET_LEVELS[1].
        Activity screen = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        ((Spinner) screen.findViewById(R.id.sp_preset)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", AppPrefs.getEqualizerPreset(main));
        assertEquals("500:300:-200:400:400", AppPrefs.getEqualizerParam(main));
    }

    private void play(int index) {
        main.checkInternetForTrack(tracks.get(index), tracks, true);
        // The load runs on the worker pool; under load it can outlast one settle.
        for (int i = 0; i == 0 || i < 5 && !PlaybackManager.getInstance().isPlaying(); i++) {
            // Settles at least once and at most five times, stopping early once PlaybackManager
            // reports playing; the assert fails if five rounds were not enough.
            Device.settle();
        }
        assertTrue(PlaybackManager.getInstance().isPlaying());
    }

    private Activity openFromMenu() {
        // The menu click makes MainActivity start EqualizerActivity; Robolectric records the
        // intent instead of launching, so the screen is built from that recorded intent.
        shadowOf(main).clickMenuItem(R.id.action_equalizer);
        return Robolectric.buildActivity(EqualizerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static SeekBar band(Activity screen, int band) {
        // Child 2 * band + 1 is that band's SeekBar, e.g. band 4 is child 9.
        return (SeekBar) ((LinearLayout) screen.findViewById(R.id.layout_bands)).getChildAt(2 * band + 1);
    }

    private static ByteBuffer buffer(int size, int... values) {
        // Packs the values as 4-byte ints when size is 4, otherwise as 2-byte shorts, in native
        // byte order, then flips the buffer so it reads from the start; buffer(2, -1500, 1500) is
        // 4 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(size * values.length).order(ByteOrder.nativeOrder());
        for (int value : values) {
            if (size == 4) buffer.putInt(value); else buffer.putShort((short) value);
        }
        buffer.flip();
        return buffer;
    }

    /** A device equalizer: 5 bands of -15..15 dB, the presets above; a preset sets the bands. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            // A key is the parameter id as an int, optionally followed by a second int holding the
            // band or preset index; 4-byte keys use index 0.
            ByteBuffer k = key.duplicate().order(ByteOrder.nativeOrder());
            int index = k.limit() == 8 ? k.getInt(4) : 0;
            switch (k.getInt(0)) {
                // Level range -1500..1500 millibels, that is -15..15 dB; unlisted keys fall
                // through to ShadowEqualizer.
                case Equalizer.PARAM_LEVEL_RANGE: return Optional.of(buffer(2, -1500, 1500));
                case Equalizer.PARAM_BAND_LEVEL: return Optional.of(buffer(2, 0));
                // Centre frequency in millihertz from FREQS, e.g. band 1 gives 230000.
                case Equalizer.PARAM_CENTER_FREQ: return Optional.of(buffer(4, FREQS[index] * 1000));
                case Equalizer.PARAM_GET_NUM_OF_PRESETS: return Optional.of(buffer(2, PRESETS.length));
                // Preset names are returned as null-terminated bytes.
                case Equalizer.PARAM_GET_PRESET_NAME: return Optional.of(ByteBuffer.wrap((PRESETS[index] + "\0").getBytes()));
                default: return super.getDefaultParameter(key);
            }
        }

        @Implementation
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            ByteBuffer p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
            // Selecting a preset first writes each band level through the parent, using an 8-byte
            // id-plus-band key and a 2-byte level, so later band reads show the preset's levels;
            // the preset itself is stored last.
            if (p.getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
                short[] levels = PRESET_LEVELS[ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0)];
                for (int band = 0; band < levels.length; band++) {
                    super.native_setParameter(8, buffer(4, Equalizer.PARAM_BAND_LEVEL, band).array(), 2, buffer(2, levels[band]).array());
                }
            }
            return super.native_setParameter(psize, param, vsize, value);
        }
    }

    /** Strength supported, 0 until set. */
    public static class StrengthEffect extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            // Answers the strength-supported query with the int 1, and every other parameter, such
            // as the strength, with a short 0.
            return Optional.of(key.duplicate().order(ByteOrder.nativeOrder()).getInt(0) == BassBoost.PARAM_STRENGTH_SUPPORTED
                    ? buffer(4, 1) : buffer(2, 0));
        }
    }

    // Applied to both BassBoost and Virtualizer through the shadows list in the class's @Config.
    @Implements(BassBoost.class)
    public static class DeviceBassBoost extends StrengthEffect {
    }

    @Implements(Virtualizer.class)
    public static class DeviceVirtualizer extends StrengthEffect {
    }
}
