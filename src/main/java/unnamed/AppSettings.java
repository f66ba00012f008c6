/*
 * Reads and writes the region code in the default SharedPreferences, returning "US" when none has
 * been stored. setRegionCode saves asynchronously through apply().
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * App-wide settings; the region selects the bundled genre list.
 */
public class AppSettings {

    private static final String KEY_REGION_CODE = "region_code";

    public static String getRegionCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_REGION_CODE, "US");
    }

    public static void setRegionCode(Context context, String regionCode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_REGION_CODE, regionCode).apply();
    }
}
