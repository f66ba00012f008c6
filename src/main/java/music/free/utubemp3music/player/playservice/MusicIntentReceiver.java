/*
 * Maps two kinds of broadcast to service commands: media-button key events by key code, and the
 * notification's package-scoped actions by exact name. Both paths only choose a suffix, and the
 * single startService call at the end joins it to the fixed prefix. As a result, the command names
 * the service receives do not depend on the package. An unknown key or action leaves the suffix
 * null, and nothing is sent.
 */
package music.free.utubemp3music.player.playservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Turns media-button presses and the notification's buttons into commands for
 * {@link MusicService}. The service only understands actions that start with
 * "example.musicplayer", whatever package the app runs under.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    /**
     * Joined with each suffix, for example "example.musicplayer.action.NEXT".
     */
    private static final String SERVICE_ACTION_PREFIX = "example.musicplayer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Checked first because the action.equals calls in the notification branch would throw on
        // null.
        if (action == null) {
            return;
        }
        String suffix = null;
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // Null when the broadcast carries no key event; the check below handles that case.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the press counts, so one click gives one command.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            switch (event.getKeyCode()) {
                // The headset hook, the single button on a wired headset, toggles playback just
                // like play/pause.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    suffix = ".action.TOGGLE_PLAYBACK";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    suffix = ".action.PLAY";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    suffix = ".action.PAUSE";
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    suffix = ".action.NEXT";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    suffix = ".action.PREVIOUS";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    suffix = ".action.STOP";
                    break;
                default:
                    break;
            }
        } else {
            // Notification buttons send getPackageName() + the suffix.
            String packageName = context.getPackageName();
            // Only NEXT, STOP and TOGGLE_PLAYBACK are accepted on this path; PLAY, PAUSE and
            // PREVIOUS come only from keys. For a package p, "p.action.NEXT" is sent on as
            // "example.musicplayer.action.NEXT".
            if (action.equals(packageName + ".action.NEXT")) {
                suffix = ".action.NEXT";
            } else if (action.equals(packageName + ".action.STOP")) {
                suffix = ".action.STOP";
            } else if (action.equals(packageName + ".action.TOGGLE_PLAYBACK")) {
                suffix = ".action.TOGGLE_PLAYBACK";
            }
        }
        if (suffix != null) {
            // startService delivers the command through onStartCommand and also starts the service
            // if it is not running.
            context.startService(new Intent(context, MusicService.class)
                    .setAction(SERVICE_ACTION_PREFIX + suffix));
        }
    }
}
