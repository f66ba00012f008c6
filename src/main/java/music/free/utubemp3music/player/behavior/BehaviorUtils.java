/*
 * Static helpers for the behavior package: a check for translucent navigation on an activity's
 * window, exact-match gravity tests, a log call that runs only when BottomNavigation.DEBUG is set,
 * and a walk from a Context to its Activity.
 */
package music.free.utubemp3music.player.behavior;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

public final class BehaviorUtils {

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isTranslucentNavigation(@Nullable Activity activity) {
        // False for a null activity or below KitKat; otherwise the window flags are masked and
        // compared, so other flags set alongside do not matter.
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                        == WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
    }

    @SuppressLint("RtlHardcoded")
    static boolean isStartGravity(int gravity) {
        // Exact equality, so a combined value such as LEFT | TOP returns false.
        return gravity == Gravity.LEFT;
    }

    @SuppressLint("RtlHardcoded")
    static boolean isEndGravity(int gravity) {
        return gravity == Gravity.RIGHT;
    }

    static boolean isBottomGravity(int gravity) {
        return gravity == Gravity.BOTTOM;
    }

    public static void log(String tag, int priority, String format, Object... args) {
        if (BottomNavigation.DEBUG) {
            // String.format runs only in debug builds, so a bad format or argument list throws
            // only then.
            Log.println(priority, tag, String.format(format, args));
        }
    }

    @Nullable
    static Activity getActivity(@Nullable Context context) {
        if (context == null) return null;
        if (context instanceof Activity) return (Activity) context;
        // Unwraps one ContextWrapper layer per call until an Activity is found; a chain that ends
        // in any other Context yields null.
        if (context instanceof ContextWrapper) return getActivity(((ContextWrapper) context).getBaseContext());
        return null;
    }
}
