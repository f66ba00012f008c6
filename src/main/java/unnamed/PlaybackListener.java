package unnamed;

/**
 * Player events forwarded to the screen.
 */
public interface PlaybackListener {
    void onPlayStateChanged(boolean isPlaying);

    void onStopped();

    void onPreparing();

    void onPrepared();

    void onProgress(long position);

    void onNext();

    void onPrevious();
}
