package music.free.utubemp3music.player.behavior;

/**
 * Holds the debug switch read by BehaviorUtils.log.
 */
public class BottomNavigation {

    /**
     * Off by default, so logging stays silent until this is set to true at runtime.
     */
    public static boolean DEBUG = false;
}
