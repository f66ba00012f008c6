package music.free.utubemp3music.player.playservice;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Thin wrapper around {@link RemoteControlClient}, the lock-screen and media-button client used
 * before Lollipop.
 */
public class MediaControlClient {

    private final RemoteControlClient remoteControlClient;

    public MediaControlClient(PendingIntent mediaButtonIntent) {
        // This intent is fired for media-button presses routed to this client.
        remoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    /**
     * The wrapped client, for registering it with the AudioManager.
     */
    public RemoteControlClient getRemoteControlClient() {
        return remoteControlClient;
    }

    /**
     * @param state one of RemoteControlClient.PLAYSTATE_*
     */
    public void setPlaybackState(int state) {
        // The lock screen shows the play or pause state set here.
        remoteControlClient.setPlaybackState(state);
    }

    /**
     * @param flags RemoteControlClient.FLAG_KEY_MEDIA_* flags combined
     */
    public void setTransportControlFlags(int flags) {
        // Only the flagged buttons are shown and delivered.
        remoteControlClient.setTransportControlFlags(flags);
    }

    /**
     * startEmpty true clears the earlier metadata; false keeps it and overwrites only the keys
     * that are put.
     */
    public MediaControlBuilder editMetadata(boolean startEmpty) {
        return new MediaControlBuilder(remoteControlClient.editMetadata(startEmpty));
    }

    /**
     * Chained metadata edits; nothing is shown until {@link #apply()}.
     */
    public class MediaControlBuilder {
        private final RemoteControlClient.MetadataEditor editor;

        private MediaControlBuilder(RemoteControlClient.MetadataEditor editor) {
            this.editor = editor;
        }

        public MediaControlBuilder putString(int key, String value) {
            editor.putString(key, value);
            return this;
        }

        public MediaControlBuilder putLong(int key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public MediaControlBuilder putBitmap(int key, Bitmap bitmap) {
            editor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            // After apply, the editor must not be edited again; start a new one with editMetadata.
            editor.apply();
        }
    }
}
