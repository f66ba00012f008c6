/*
 * Static helpers for the installed package's version name, which falls back to an empty string
 * when the lookup throws, and for whether external storage is mounted.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

public class AppInfo {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
