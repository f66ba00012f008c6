/*
 * Hands the RemoteControlClient inside a MediaControlClient to the AudioManager, so the lock
 * screen can show and control it.
 */
package music.free.utubemp3music.player.playservice;

import android.media.AudioManager;

/**
 * Registers the lock-screen remote control (before Lollipop).
 */
public class RemoteControlRegistry {

    public static void registerRemoteControlClient(AudioManager audioManager, MediaControlClient client) {
        audioManager.registerRemoteControlClient(client.getRemoteControlClient());
    }
}
