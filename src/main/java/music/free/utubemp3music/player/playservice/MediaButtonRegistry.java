package music.free.utubemp3music.player.playservice;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Routes hardware media buttons to a receiver (before Lollipop).
 */
public class MediaButtonRegistry {

    public static void registerMediaButtonReceiver(AudioManager audioManager, ComponentName receiver) {
        // Deprecated since Lollipop, where a media session receives the buttons instead.
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}
