package music.free.utubemp3music.player.playservice;

/**
 * Told by {@link AudioFocusHelper} when audio focus is gained or lost.
 */
public interface AudioFocusListener {
    /**
     * Also called when focus comes back after a transient loss.
     */
    void onGainedAudioFocus();

    /**
     * @param canDuck true when playback may go on at a lowered volume
     */
    void onLostAudioFocus(boolean canDuck);
}
