/*
 * Static getters and setters over the default SharedPreferences, with one key constant per
 * setting. Each setter saves through apply(). The colour getters fall back to colour resources
 * when nothing has been stored. The short-valued audio effect settings are stored as ints and
 * narrowed back on read. Every call looks the preferences up again from the Context passed in, so
 * the class keeps no state of its own.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import music.free.utubemp3music.player.R;

/**
 * User preferences kept in the default SharedPreferences.
 */
public class AppPrefs {

    private static final String KEY_MAIN_COLOR = "main_color";
    private static final String KEY_MAIN_COLOR_ACCENT = "main_color_accent";
    private static final String KEY_MAIN_COLOR_DARK = "main_color_dark";
    private static final String KEY_THEME_COLOR = "theme_color";
    private static final String KEY_SHUFFLE = "shuffle";
    private static final String KEY_REPEAT = "repeat";
    private static final String KEY_TRACK_ID = "track_id";
    private static final String KEY_ONLINE = "online";
    private static final String KEY_SLEEP_MODE = "sleep_mode";
    private static final String KEY_EQUALIZER_ENABLED = "equalizer_enabled";
    private static final String KEY_EQUALIZER_PRESET = "equalizer_preset";
    private static final String KEY_EQUALIZER_PARAM = "equalizer_param";
    private static final String KEY_BASS_BOOST = "bass_boost";
    private static final String KEY_VIRTUALIZER = "virtualizer";
    /**
     * Saved reverb values are read back under this exact string. Changing it would make getReverb
     * return the default 0 for existing installs.
     */
    private static final String KEY_REVERB = "revert";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static int getColor(Context context, String key, int defaultRes) {
        // The default is resolved from the colour resource each time no value is stored. Once a
        // colour is set, the stored int is returned instead.
        return prefs(context).getInt(key, ContextCompat.getColor(context, defaultRes));
    }

    private static void putInt(Context context, String key, int value) {
        // apply() writes to disk asynchronously and reports no failure. A read made right
        // afterwards through the same preferences already sees the new value.
        prefs(context).edit().putInt(key, value).apply();
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getMainColor(Context context) {
        return getColor(context, KEY_MAIN_COLOR, R.color.colorPrimary);
    }

    public static void setMainColor(Context context, int color) {
        putInt(context, KEY_MAIN_COLOR, color);
    }

    public static int getMainColorAccent(Context context) {
        return getColor(context, KEY_MAIN_COLOR_ACCENT, R.color.colorAccent);
    }

    public static void setMainColorAccent(Context context, int color) {
        putInt(context, KEY_MAIN_COLOR_ACCENT, color);
    }

    public static int getMainColorDark(Context context) {
        return getColor(context, KEY_MAIN_COLOR_DARK, R.color.colorPrimaryDark);
    }

    public static void setMainColorDark(Context context, int color) {
        putInt(context, KEY_MAIN_COLOR_DARK, color);
    }

    public static int getThemeColor(Context context) {
        // When no value is stored, the theme colour falls back to the same accent resource as
        // getMainColorAccent.
        return getColor(context, KEY_THEME_COLOR, R.color.colorAccent);
    }

    public static void setThemeColor(Context context, int color) {
        putInt(context, KEY_THEME_COLOR, color);
    }

    public static boolean isShuffle(Context context) {
        return prefs(context).getBoolean(KEY_SHUFFLE, false);
    }

    public static void setShuffle(Context context, boolean value) {
        putBoolean(context, KEY_SHUFFLE, value);
    }

    public static boolean isRepeat(Context context) {
        return prefs(context).getBoolean(KEY_REPEAT, false);
    }

    public static void setRepeat(Context context, boolean value) {
        putBoolean(context, KEY_REPEAT, value);
    }

    /**
     * Id of the last played track, -1 when none.
     */
    public static long getTrackId(Context context) {
        return prefs(context).getLong(KEY_TRACK_ID, -1);
    }

    public static void setTrackId(Context context, long trackId) {
        // This is written with putLong directly because the helpers cover only int, boolean and
        // string. The key must always be read as a long, since reading a key with a different type
        // than it was stored with throws.
        prefs(context).edit().putLong(KEY_TRACK_ID, trackId).apply();
    }

    /**
     * True while the main screen is alive.
     */
    public static boolean isOnline(Context context) {
        return prefs(context).getBoolean(KEY_ONLINE, false);
    }

    public static void setOnline(Context context, boolean value) {
        putBoolean(context, KEY_ONLINE, value);
    }

    /**
     * Sleep timer in minutes; 0 means off.
     */
    public static int getSleepMode(Context context) {
        // The default 0 means the sleep timer is off when nothing has been saved.
        return prefs(context).getInt(KEY_SLEEP_MODE, 0);
    }

    public static void setSleepMode(Context context, int minutes) {
        putInt(context, KEY_SLEEP_MODE, minutes);
    }

    public static boolean isEqualizerEnabled(Context context) {
        return prefs(context).getBoolean(KEY_EQUALIZER_ENABLED, false);
    }

    public static void setEqualizerEnabled(Context context, boolean value) {
        putBoolean(context, KEY_EQUALIZER_ENABLED, value);
    }

    /**
     * Preset index as a string; an index outside the presets means custom bands.
     */
    public static String getEqualizerPreset(Context context) {
        // The default is an empty string when no preset was saved, so callers must handle it
        // before parsing it as a number.
        return prefs(context).getString(KEY_EQUALIZER_PRESET, "");
    }

    public static void setEqualizerPreset(Context context, String value) {
        putString(context, KEY_EQUALIZER_PRESET, value);
    }

    /**
     * Custom band levels separated by colons, in band order.
     */
    public static String getEqualizerParam(Context context) {
        return prefs(context).getString(KEY_EQUALIZER_PARAM, "");
    }

    public static void setEqualizerParam(Context context, String value) {
        putString(context, KEY_EQUALIZER_PARAM, value);
    }

    public static short getBassBoost(Context context) {
        // The value is stored as an int by setBassBoost, and the cast narrows it back. This
        // round-trips exactly because the setter only accepts shorts.
        return (short) prefs(context).getInt(KEY_BASS_BOOST, 0);
    }

    public static void setBassBoost(Context context, short value) {
        // The short is widened to an int for storage. Every short-valued setter here does the
        // same.
        putInt(context, KEY_BASS_BOOST, value);
    }

    public static short getVirtualizer(Context context) {
        return (short) prefs(context).getInt(KEY_VIRTUALIZER, 0);
    }

    public static void setVirtualizer(Context context, short value) {
        putInt(context, KEY_VIRTUALIZER, value);
    }

    /**
     * Reverb preset index (0 = none).
     */
    public static short getReverb(Context context) {
        return (short) prefs(context).getInt(KEY_REVERB, 0);
    }

    public static void setReverb(Context context, short value) {
        putInt(context, KEY_REVERB, value);
    }
}
