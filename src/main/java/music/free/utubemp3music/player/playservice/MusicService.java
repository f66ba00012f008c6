/*
 * Plays a queue of tracks with MediaPlayer as a started service that only intents sent to
 * onStartCommand control. Play, next and previous pick a track from PlaybackManager, and
 * prepareTrack and loadTrack tear down the old player. loadTrack then fetches artwork and resolves
 * the stream address on a pool thread and hands the result back on the main executor to
 * startPlayer. Preparation ends in onPrepared, which attaches audio effects and starts output
 * through updatePlayback, the one place that applies the current audio focus. playerState,
 * isLoading, currentTrack and loadingTrack are shared by all these steps, and progress and
 * sleep-timer ticks report once a second through broadcastAction.
 */
package music.free.utubemp3music.player.playservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.NotificationCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import music.free.utubemp3music.player.MainActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.model.TrackObject;

import unnamed.AppConstants;
import unnamed.AppPrefs;
import unnamed.BitmapUtils;
import unnamed.Callback;
import unnamed.FileUtils;
import unnamed.HttpUtils;
import unnamed.Logger;
import unnamed.MusicLibrary;
import unnamed.PlaybackManager;
import unnamed.StringUtils;
import unnamed.ThreadPoolManager;

/**
 * Implementing AudioFocusListener lets the AudioFocusHelper made in onCreate report focus changes
 * to onGainedAudioFocus and onLostAudioFocus.
 */
public class MusicService extends Service implements AppConstants, AudioFocusListener {

    /**
     * Serves as the log tag, the media session tag and, from Android 8 on, the notification
     * channel id.
     */
    public static final String TAG = MusicService.class.getSimpleName();

    // 1 preparing, 2 playing, 3 paused, 4 stopped, 5 error
    private int playerState = 4;

    /**
     * Created in onCreate with this service as its listener; refreshAudioFocus and
     * releaseAudioFocus use it to request and give up focus.
     */
    private AudioFocusHelper audioFocusHelper = null;

    /**
     * Null between tracks: createPlayer makes a new one for each track, releasePlayer frees it,
     * and PlaybackManager is given the same reference while it lives.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * updatePlayback turns these states into a pause, a volume of 0.1 or a volume of 1.0.
     */
    private enum AudioFocus {
        NO_FOCUS_NO_DUCK,    // we don't have audio focus, and can't duck
        NO_FOCUS_CAN_DUCK,    // we don't have focus, but can play at a low volume
        FOCUSED               // we have full audio focus
    }

    /**
     * Starting without focus makes the first prepareTrack request it.
     */
    private AudioFocus audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;

    //handle show noti
    private Notification currentNotification = null;
    //handle progress change
    private Handler progressHandler = new Handler();

    /**
     * Holds at most one pending sleep tick, because startSleepTimer and cleanup clear it before
     * anything new is posted.
     */
    private Handler sleepHandler = new Handler();
    /**
     * True from prepareTrack until the main-executor step of loadTrack consumes the lookup result,
     * or until stopPlayback clears it; while true, prepareTrack does nothing.
     */
    private boolean isLoading;
    private AudioManager audioManager;
    private MediaSessionCompat mediaSession;
    /**
     * Decoded toward about 100 by 100 pixels, recycled and nulled before each load and on cleanup,
     * and read by the notification and media metadata.
     */
    private Bitmap albumArt;
    private NotificationManager notificationManager;
    /**
     * The track the user or queue last chose; it can change while a load for another track is
     * still running.
     */
    private TrackObject currentTrack;
    /**
     * The track whose stream lookup is in flight; the lookup result is dropped unless it still
     * equals this field.
     */
    private TrackObject loadingTrack;
    /**
     * Used only on the pre-Lollipop path, both to register for media buttons and as the target of
     * the remote control's button intent.
     */
    private ComponentName mediaButtonReceiver;
    /**
     * Exists only on the pre-Lollipop path, so every state update on it is guarded by a null check
     * and !isLollipopOrLater().
     */
    private MediaControlClient remoteControl;
    /**
     * Milliseconds left on the sleep timer, lowered by 1000 on each tick.
     */
    private long sleepTimeRemaining;

    @Override
    public void onCreate() {
        super.onCreate();
        // The system services are fetched once here and used for the whole life of the service.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);

        mediaButtonReceiver = new ComponentName(this, MusicIntentReceiver.class);
    }

    //start SleepTimer
    private void startSleepTimer() {
        // Clearing the handler before reading the mode means a new request replaces any running
        // countdown instead of adding a second one; a mode of 0 or less just cancels it. A mode of
        // 15 gives 60000 * 15 = 900000 ms, which is 900 one-second ticks.
        int minutesMode = AppPrefs.getSleepMode(this);
        this.sleepHandler.removeCallbacksAndMessages(null);
        if (minutesMode > 0) {
            this.sleepTimeRemaining = 60000 * minutesMode;
            scheduleSleepTick();
        }
    }

    /**
     * Each tick subtracts 1000 and either stops playback or broadcasts the remainder and posts the
     * next tick. Starting from 60000 ms, ticks 1 to 59 broadcast 59000 down to 1000, and tick 60
     * reaches 0 and stops.
     */
    private void scheduleSleepTick() {
        if (this.sleepTimeRemaining > 0) {
            this.sleepHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sleepTimeRemaining = sleepTimeRemaining - 1000;
                    if (sleepTimeRemaining <= 0) {
                        // Sleep timer fired!
                        try {
                            // The stop is a full one: the notification is removed and the queue
                            // cleared, and cleanup also clears this handler.
                            stopPlayback(true);
                            // When AppPrefs reports the app is not online, the queue is cleared
                            // and the music library released as well.
                            if (!AppPrefs.isOnline(MusicService.this)) {
                                PlaybackManager.getInstance().clear();
                                MusicLibrary.getInstance().release();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // The broadcast carries the remaining milliseconds so listeners can show
                        // the countdown.
                        broadcastAction(".action.ACTION_UPDATE_SLEEP_TIME", sleepTimeRemaining);
                        scheduleSleepTick();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Returning null means clients cannot bind; every command has to arrive as an intent to
     * onStartCommand.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Dispatches on the exact action string, except UPDATE_STATUS, which is matched ignoring case;
     * an empty action and any unknown action do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!StringUtils.isEmpty(action)) {
            if (action.equals("example.musicplayer.action.TOGGLE_PLAYBACK")) {
                togglePlayback();
            } else if (action.equals("example.musicplayer.action.PLAY")) {
                // For PLAY, the boolean "value" extra asks for the sleep timer to be started
                // first; it defaults to false.
                boolean isNeedStartSleepMode = intent.getBooleanExtra("value", false);
                Logger.debug(TAG, "==========>isNeedStartSleepMode=" + isNeedStartSleepMode);
                if (isNeedStartSleepMode) {
                    startSleepTimer();
                }
                // forceReload is true here, so a PLAY command reloads the current track even from
                // the paused state.
                play(true);
            } else if (action.equals("example.musicplayer.action.PAUSE")) {
                pause();
            } else if (action.equals("example.musicplayer.action.NEXT")) {
                // false marks a user request, as opposed to the true that onCompletion passes.
                playNext(false);
            } else if (action.equals("example.musicplayer.action.STOP")) {
                stopPlayback(true);
            } else if (action.equals("example.musicplayer.action.PREVIOUS")) {
                playPrevious();
            } else if (action.equals("example.musicplayer.action.ACTION_SEEK")) {
                // A missing extra gives -1, and seekTo ignores it because it accepts only
                // positions above 0.
                seekTo(intent.getIntExtra("value", -1));
            } else if (action.equals("example.musicplayer.action.ACTION_UPDATE_SLEEP_MODE")) {
                startSleepTimer();
            } else if (action.equals("example.musicplayer.action.SHUFFLE")) {
                boolean isShuffle = intent.getBooleanExtra("value", false);
                // Only the preference changes; the current track keeps playing, and the
                // UPDATE_STATUS broadcast lets listeners redraw.
                AppPrefs.setShuffle(this, isShuffle);
                sendPlayerAction(".action.UPDATE_STATUS");
            } else if (action.equals("example.musicplayer.action.REPEAT")) {
                boolean isRepeat = intent.getBooleanExtra("value", false);
                AppPrefs.setRepeat(this, isRepeat);
                sendPlayerAction(".action.UPDATE_STATUS");
            } else if (action.equalsIgnoreCase("example.musicplayer.action.UPDATE_STATUS")) {
                // Sends the last built notification again without rebuilding it; nothing happens
                // if none has been built.
                repostNotification();
            }
        }
        // With START_NOT_STICKY, the system does not restart the service on its own after killing
        // the process.
        return START_NOT_STICKY;
    }

    /**
     * When there is no previous track, the state is set to error and everything stops; exceptions
     * are printed and swallowed, leaving the state as it was.
     */
    private void playPrevious() {
        try {
            currentTrack = PlaybackManager.getInstance().getPreviousTrack(this);
            if (currentTrack != null) {
                prepareTrack();
            } else {
                playerState = 5;
                stopPlayback(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Paused (3) goes to play(false), which resumes the existing player, and stopped (4) goes to
     * play(false), which reloads the track. Every other state goes to pause(), which changes the
     * player only in state 2, so toggling while preparing (1) only reports paused to a
     * pre-Lollipop remote control.
     */
    private void togglePlayback() {
        try {
            if (playerState == 3
                || playerState == 4) {
                play(false);
            } else {
                pause();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * forceReload reloads the track even from the paused state. Without it, state 3 resumes the
     * existing player instead.
     */
    private void play(boolean forceReload) {
        // A missing queue or a missing current track is treated as an error and fully stops the
        // service.
        if (PlaybackManager.getInstance().getQueue() == null) {
            playerState = 5;
            stopPlayback(true);
        } else {
            currentTrack = PlaybackManager.getInstance().getCurrentTrack();
            if (currentTrack == null) {
                playerState = 5;
                stopPlayback(true);
            } else {
                // Without forceReload, states 4 and 2 reload, so play while already playing
                // restarts the track. State 1 (preparing) and state 5 (error) change nothing here.
                if (playerState == 4
                    || playerState == 2 || forceReload) {
                    prepareTrack();
                    // Reloads broadcast the NEXT action, as onCompletion also does after it picks
                    // the following track.
                    sendPlayerAction(".action.NEXT");
                } else if (playerState == 3) {
                    //resume playing
                    playerState = 2;
                    // The state must be 2 before this call, because updatePlayback acts only in
                    // states 2 and 3; it then starts the player if focus allows.
                    updatePlayback();
                    showNotification();
                }
                if (remoteControl != null && !FileUtils.isLollipopOrLater()) {
                    remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }
            }
        }
    }

    /**
     * From Lollipop on, each load releases the old MediaSessionCompat and builds a new one. Before
     * Lollipop, the media button receiver and remote control client are registered, and the client
     * gets this track's state and metadata.
     */
    private void updateMediaSession() {
        if (FileUtils.isLollipopOrLater()) {
            try {
                if (mediaSession != null) {
                    // The old session is released before the new one is made, so at most one
                    // session is held at a time.
                    mediaSession.release();
                    mediaSession = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                ComponentName eventReceiver = new ComponentName(getPackageName(),
                    MediaButtonReceiver.class.getName());
                Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                buttonIntent.setComponent(eventReceiver);

                PendingIntent pendingButtonIntent = PendingIntent.getBroadcast(this, 0, buttonIntent, 0);
                mediaSession = new MediaSessionCompat(this, TAG, eventReceiver, pendingButtonIntent);
                // These flags let the session receive hardware media buttons and transport
                // controls.
                mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            if (currentTrack != null) {
                try {
                    String artist = currentTrack.getAuthor();
                    // An empty author or the literal "<unknown>" becomes the localized unknown
                    // title; showNotification applies the same rule.
                    if (StringUtils.isEmpty(artist) || artist.equalsIgnoreCase("<unknown>")) {
                        artist = getString(R.string.title_unknown);
                    }

                    MediaButtonRegistry.registerMediaButtonReceiver(audioManager, mediaButtonReceiver);

                    // The client is built and registered once, and later loads reuse it, changing
                    // only its state and metadata.
                    if (remoteControl == null) {
                        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        mediaButtonIntent.setComponent(mediaButtonReceiver);
                        remoteControl = new MediaControlClient(PendingIntent.getBroadcast(
                            this, 0, mediaButtonIntent, 0));

                        RemoteControlRegistry.registerRemoteControlClient(audioManager, remoteControl);
                    }

                    remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    remoteControl.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                        | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                        | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                        | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                        | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

                    MediaControlClient.MediaControlBuilder mediaBuilder = remoteControl.editMetadata(true);
                    mediaBuilder
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
                        .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, artist)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentTrack.getTitle())
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, currentTrack.getDuration());
                    // loadTrack calls this right after recycleArtwork, so albumArt is normally
                    // null at that point and no artwork is sent; the isRecycled check skips a
                    // bitmap that can no longer be drawn.
                    if (albumArt != null && !albumArt.isRecycled()) {
                        mediaBuilder.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumArt);
                    }
                    mediaBuilder.apply();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Focus is requested before the guard, so even a call that is ignored because a load is
     * running still asks for focus. An ignored call needs no retry: the new currentTrack is
     * noticed when the running load finishes.
     */
    private synchronized void prepareTrack() {
        refreshAudioFocus();
        if (!isLoading) {
            playerState = 4;
            isLoading = true;
            if (this.currentTrack == null) {
                playerState = 5;
                stopPlayback(true);
            } else {
                loadTrack();
            }
        }
    }

    /**
     * The order matters. The old player is released so its audio stops, the old artwork is
     * dropped, the session is rebuilt so showNotification has one on Lollipop and later, and a
     * first notification without art appears before the slow work begins.
     */
    private synchronized void loadTrack() {
        if (currentTrack != null) {
            try {
                if (remoteControl != null && !FileUtils.isLollipopOrLater()) {
                    remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            releasePlayer();

            recycleArtwork();

            updateMediaSession();

            showNotification();

            sendPlayerAction(".action.LOADING");

            PlaybackManager.getInstance().setQueueDirty(true);
            // The snapshot lets the background work and its main-thread step check whether this
            // load is still the current one.
            final TrackObject track = loadingTrack = currentTrack;

            ThreadPoolManager.getInstance().getDownloadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Artwork comes from the URL when the track has one; otherwise it comes from
                    // the embedded picture or the default icon.
                    if (!StringUtils.isEmpty(currentTrack.getArtworkUrl())) {
                        loadArtworkFromUrl();
                    } else {
                        loadEmbeddedArtwork();
                    }

                    // The notification is shown again, now with the artwork loaded above.
                    showNotification();

                    // The stream address is resolved here, off the main thread; an empty result
                    // means the track cannot be played.
                    final String streamUri = track.startGetLinkStream(MusicService.this);

                    Logger.debug(TAG, "=========>uriStream=" + streamUri);

                    // History is written only for a track whose stream was found.
                    if (!StringUtils.isEmpty(streamUri)) {
                        recordPlayHistory();
                    }

                    // isLoading is cleared only after the link lookup finishes. Until then,
                    // prepareTrack ignores further requests, so rapid next or previous presses do
                    // not start parallel loads; the track they chose is loaded once this one ends.
                    ThreadPoolManager.getInstance().getMainExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            // A stop during the lookup, or a newer load, drops this result.
                            if (!isLoading || loadingTrack != track) {
                                // Returning leaves isLoading and the state unchanged, because
                                // stopPlayback or the newer load already owns them.
                                return;
                            }
                            // isLoading is cleared first so that the prepareTrack call just below
                            // is not ignored.
                            isLoading = false;
                            // Pressing next twice while track A loads moves currentTrack to C and
                            // both prepareTrack calls are ignored. When A's lookup ends, A differs
                            // from C, so C is loaded now and B is skipped.
                            if (track != currentTrack) {
                                prepareTrack();
                            } else if (!StringUtils.isEmpty(streamUri)) {
                                startPlayer(streamUri);
                            } else {
                                // No stream was found, so the loading indicator is dismissed, the
                                // dirty flag is cleared and a full stop follows in the error
                                // state.
                                sendPlayerAction(".action.DIMISS_LOADING");

                                playerState = 5;
                                PlaybackManager.getInstance().setQueueDirty(false);
                                stopPlayback(true);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * After the library insert completes, the callback saves the id of the current track at that
     * moment and broadcasts the recently-played action; failures are printed and swallowed.
     */
    private void recordPlayHistory() {
        try {
            if (currentTrack != null) {
                MusicLibrary.getInstance().insertTrack(11, currentTrack, new Callback() {
                    @Override
                    public void onComplete() {
                        AppPrefs.setTrackId(MusicService.this, currentTrack.getId());
                        sendPlayerAction(".action.ACTION_RECENTLY_PLAY");
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Preparation is asynchronous, so this returns as soon as it has begun, with the state set to
     * 1 until onPrepared sets 2. On failure stopPlayback(false) keeps the notification, session
     * and queue, so the user can still move to another track.
     */
    private boolean startPlayer(String uriStream) {
        createPlayer();
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setDataSource(uriStream);
                playerState = 1;
                mediaPlayer.prepareAsync();
                return true;
            }
        } catch (Exception ex) {
            Logger.debug(TAG, "IOException playing next song: " + ex.getMessage());
            ex.printStackTrace();
            sendPlayerAction(".action.DIMISS_LOADING");
            PlaybackManager.getInstance().setQueueDirty(false);
            stopPlayback(false);
        }
        return false;
    }

    private void loadArtworkFromUrl() {
        String artworkUrl = currentTrack.getArtworkUrl();
        try {
            if (artworkUrl.startsWith("http")) {
                try {
                    InputStream artworkInputStream = HttpUtils.openStream(artworkUrl);
                    if (artworkInputStream != null) {
                        try {
                            albumArt = BitmapUtils.decodeSampledBitmap(artworkInputStream, 100, 100);
                        } finally {
                            // The stream is closed in finally, so a failed decode does not leave
                            // the connection open.
                            artworkInputStream.close();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                String localPath = artworkUrl.replace("file://", "");
                File artworkFile = new File(localPath);
                if (artworkFile.exists() && artworkFile.isFile()) {
                    // First decode with inJustDecodeBounds=true to check dimensions
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeFile fills in only the image size and
                    // returns no pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(localPath, options);

                    // Calculate inSampleSize
                    BitmapUtils.calculateInSampleSize(options, 100, 100);

                    // The second decode, with bounds-only off, returns the actual bitmap.
                    options.inJustDecodeBounds = false;
                    albumArt = BitmapFactory.decodeFile(localPath, options);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the picture embedded in the track's own file through its URI and falls back to the
     * bundled default icon when there is none or reading fails. The retriever is released on every
     * path, and the bytes have already been copied out before the release.
     */
    private void loadEmbeddedArtwork() {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(this, currentTrack.getURI());
            byte[] artworkData = metadataRetriever.getEmbeddedPicture();
            ByteArrayInputStream inputStream = null;
            if (artworkData != null && artworkData.length > 0) {
                inputStream = new ByteArrayInputStream(artworkData);
                metadataRetriever.release();
            } else {
                metadataRetriever.release();
            }

            if (inputStream != null) {
                albumArt = BitmapUtils.decodeSampledBitmap(inputStream, 100, 100);
            } else {
                albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rect_music_default);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rect_music_default);
                metadataRetriever.release();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    private void pause() {
        // With no track or no player there is nothing to pause, so this is treated as an error and
        // the service fully stops.
        if (currentTrack == null || mediaPlayer == null) {
            playerState = 5;
            stopPlayback(true);
        } else {
            try {
                if (playerState == 2) {
                    playerState = 3;
                    mediaPlayer.pause();
                    // Removing the progress runnable stops position broadcasts while paused;
                    // updatePlayback schedules them again on resume.
                    progressHandler.removeCallbacksAndMessages(null);
                    showNotification();
                    sendPlayerAction(".action.PAUSE");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // If pausing throws, playback moves on to the next track instead.
                playNext(false);
            }
            if (remoteControl != null && !FileUtils.isLollipopOrLater()) {
                remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }
        }
    }

    /**
     * isAutoNext is passed straight to PlaybackManager; when it returns no track, everything stops
     * in the error state.
     */
    private void playNext(boolean isAutoNext) {
        try {
            currentTrack = PlaybackManager.getInstance().getNextTrack(this, isAutoNext);
            if (currentTrack != null) {
                prepareTrack();
            } else {
                playerState = 5;
                stopPlayback(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * isLoading is cleared first so that a lookup still running in loadTrack finds it false and
     * drops its result. cleanUp true also removes the foreground notification, session and queue;
     * false releases only the player, artwork and timers.
     */
    private void stopPlayback(boolean cleanUp) {
        isLoading = false;
        try {
            cleanup(cleanUp);
            if (remoteControl != null && !FileUtils.isLollipopOrLater()) {
                remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
            }
            sendPlayerAction(".action.STOP");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A full cleanup runs before focus is given up, so the player is already released when focus
     * is abandoned.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanup(true);
        try {
            releaseAudioFocus();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        currentNotification = null;
    }

    /**
     * The progress ticks, artwork, sleep timer and player are always released, so any stop also
     * cancels the sleep timer. The foreground state, queue, media session and notification go only
     * when isCleanRes is true.
     */
    private void cleanup(boolean isCleanRes) {
        progressHandler.removeCallbacksAndMessages(null);

        recycleArtwork();

        sleepHandler.removeCallbacksAndMessages(null);

        releasePlayer();

        if (isCleanRes) {
            try {
                stopForeground(true);
                PlaybackManager.getInstance().clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (isCleanRes) {
            try {
                if (mediaSession != null) {
                    mediaSession.release();
                    mediaSession = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                if (currentNotification != null) {
                    // Id 1 matches the id used by startForeground and repostNotification.
                    notificationManager.cancel(1);
                    currentNotification = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The field is nulled after recycling, so later readers see null instead of a bitmap that can
     * no longer be drawn.
     */
    private void recycleArtwork() {
        try {
            if (albumArt != null) {
                albumArt.recycle();
                albumArt = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The reference and effects held by PlaybackManager are dropped together with the player.
     * State 4 is set even when no player existed.
     */
    private void releasePlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                PlaybackManager.getInstance().setMediaPlayer(null);
                PlaybackManager.getInstance().releaseEffects();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        playerState = 4;
    }

    /**
     * A partial wake lock keeps the CPU running while audio plays with the screen off. The three
     * listeners drive the rest of the life cycle: prepared starts output, completion advances the
     * queue, and an error stops everything.
     */
    private void createPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    sendPlayerAction(".action.DIMISS_LOADING");

                    PlaybackManager.getInstance().setQueueDirty(false);
                    // The state must be 2 before updatePlayback, because that method acts only in
                    // states 2 and 3.
                    playerState = 2;

                    // Effects are attached only now, to this player's audio session, so each new
                    // player gets fresh effects.
                    setupEqualizer();

                    updatePlayback();

                    showNotification();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Stopped is set before choosing the next track; when none comes back,
                    // playNext moves to the error state and stops.
                    playerState = 4;
                    playNext(true);
                    sendPlayerAction(".action.NEXT");
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    try {
                        PlaybackManager.getInstance().setQueueDirty(false);

                        Logger.error(TAG, "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));

                        sendPlayerAction(".action.DIMISS_LOADING");

                        playerState = 5;
                        stopPlayback(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    return true;
                }
            });
            // The stream type is set here, before prepareAsync, because MediaPlayer requires it
            // before preparation.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            PlaybackManager.getInstance().setMediaPlayer(mediaPlayer);
        } catch (Exception ex) {
            ex.printStackTrace();
            playerState = 5;
            stopPlayback(true);
        }
    }

    /**
     * Uses priority 0 on this player's session, enabled according to the equalizer preference. The
     * equalizer is stored in PlaybackManager, whose releaseEffects runs in releasePlayer. If
     * building the equalizer or parsing its settings throws, bass boost, virtualizer and reverb
     * are skipped too, because they share this try.
     */
    private void setupEqualizer() {
        boolean isEqualizerEnabled = AppPrefs.isEqualizerEnabled(this);
        try {
            Equalizer equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
            equalizer.setEnabled(isEqualizerEnabled);
            applyEqualizerPreset(equalizer);
            PlaybackManager.getInstance().setEqualizer(equalizer);

            setupBassBoostAndVirtualizer();
            setupReverb();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reverb follows the same enable preference as the equalizer, and its preset comes from
     * AppPrefs.
     */
    private void setupReverb() {
        try {
            boolean isEqualizerEnabled = AppPrefs.isEqualizerEnabled(this);
            PresetReverb presetReverb = new PresetReverb(0, mediaPlayer.getAudioSessionId());
            presetReverb.setEnabled(isEqualizerEnabled);
            presetReverb.setPreset(AppPrefs.getReverb(this));
            PlaybackManager.getInstance().setPresetReverb(presetReverb);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both effects are kept only when both support strength; otherwise both are released and
     * neither is stored. The stored values are scaled by ten, so a stored 50 becomes 500 of the 0
     * to 1000 strength range.
     */
    private void setupBassBoostAndVirtualizer() {
        try {
            boolean isEqualizerEnabled = AppPrefs.isEqualizerEnabled(this);
            BassBoost bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
            Virtualizer virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
            boolean isStrengthSupported = bassBoost.getStrengthSupported() && virtualizer.getStrengthSupported();
            if (isStrengthSupported) {
                short bassParams = AppPrefs.getBassBoost(this);
                short virtualizerParams = AppPrefs.getVirtualizer(this);
                bassBoost.setEnabled(isEqualizerEnabled);
                virtualizer.setEnabled(isEqualizerEnabled);
                bassBoost.setStrength((short)(10 * bassParams));
                virtualizer.setStrength((short)(10 * virtualizerParams));
                PlaybackManager.getInstance().setBassBoost(bassBoost);
                PlaybackManager.getInstance().setVirtualizer(virtualizer);
            } else {
                try {
                    bassBoost.release();
                    virtualizer.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The stored value picks a built-in preset when it is a number from 0 to count-1. With 10
     * presets, "3" uses preset 3, while "10", the value applyEqualizerBands writes, falls through
     * to the saved band levels.
     */
    private void applyEqualizerPreset(Equalizer equalizer) {
        if (equalizer != null) {
            String strEqualizerPresetParams = AppPrefs.getEqualizerPreset(this);
            if (!StringUtils.isEmpty(strEqualizerPresetParams)
                && StringUtils.isNumeric(strEqualizerPresetParams)) {
                short paramsIndex = Short.parseShort(strEqualizerPresetParams);
                int numberOfPreset = equalizer.getNumberOfPresets();
                // Indices from 0 to count-1 are presets; any other stored value falls through to
                // the per-band levels.
                if (numberOfPreset > 0 && paramsIndex < numberOfPreset && paramsIndex >= 0) {
                    try {
                        equalizer.usePreset(paramsIndex);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
            }
            applyEqualizerBands(equalizer);
        }
    }

    /**
     * The saved levels are colon-separated and go to bands 0, 1, 2 in order. For example,
     * "300:0:-200" sets those three bands in millibels. Storing the preset count afterward makes
     * applyEqualizerPreset pick custom bands again next time, and a non-numeric part throws into
     * setupEqualizer's catch.
     */
    private void applyEqualizerBands(Equalizer equalizer) {
        if (equalizer != null) {
            String strParams = AppPrefs.getEqualizerParam(this);
            if (!StringUtils.isEmpty(strParams)) {
                String []arrParams = strParams.split(":");
                if (arrParams != null && arrParams.length > 0) {
                    for (int i = 0, count = arrParams.length; i < count; i++) {
                        equalizer.setBandLevel((short)i, Short.parseShort(arrParams[i]));
                    }
                    AppPrefs.setEqualizerPreset(this, String.valueOf(equalizer.getNumberOfPresets()));
                }
            }
        }
    }

    /**
     * Playback resumes only in state 2. A focus loss pauses the player but leaves the state at 2,
     * so this is how audio comes back after a loss or a duck.
     */
    @Override
    public void onGainedAudioFocus() {
        try {
            audioFocus = AudioFocus.FOCUSED;
            if (playerState == 2) {
                updatePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a player that is actually sounding is changed; a paused or stopped one just records the
     * new focus.
     */
    @Override
    public void onLostAudioFocus(boolean canDuck) {
        try {
            audioFocus = canDuck ? AudioFocus.NO_FOCUS_CAN_DUCK : AudioFocus.NO_FOCUS_NO_DUCK;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                updatePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Focus is requested only when it is not held, and the field changes only when the helper
     * reports the request granted.
     */
    private void refreshAudioFocus() {
        try {
            if (audioFocus != null && audioFocus != AudioFocus.FOCUSED
                && audioFocusHelper != null && audioFocusHelper.requestFocus()) {
                audioFocus = AudioFocus.FOCUSED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Focus is given up only when it is held, and the field changes only when the helper reports
     * success.
     */
    private void releaseAudioFocus() {
        try {
            if (audioFocus != null && audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null
                && audioFocusHelper.abandonFocus()) {
                audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the only place focus is applied to the player. Without focus it pauses the player
     * but keeps playerState, so onGainedAudioFocus can resume. With ducking the volume becomes
     * 0.1, with full focus 1.0, and a stopped player is started with progress ticks.
     */
    private void updatePlayback() {
        try {
            if (mediaPlayer != null && (playerState == 2
                || playerState == 3)) {
                if (audioFocus == AudioFocus.NO_FOCUS_NO_DUCK) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();

                        progressHandler.removeCallbacksAndMessages(null);

                        sendPlayerAction(".action.PAUSE");
                    }
                } else {
                    if (audioFocus == AudioFocus.NO_FOCUS_CAN_DUCK) {
                        mediaPlayer.setVolume(0.1f, 0.1f);
                    } else {
                        mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                    if (!mediaPlayer.isPlaying()) {
                        // Ticks are scheduled only when the player was not already playing, so
                        // repeated calls do not stack progress runnables.
                        mediaPlayer.start();
                        scheduleProgressUpdate();
                        sendPlayerAction(".action.PLAY");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each tick broadcasts the current position in milliseconds and schedules the next until the
     * position reaches the track's duration. A null player or track ends the chain.
     */
    private void scheduleProgressUpdate() {
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && currentTrack != null) {
                    try {
                        int position = mediaPlayer.getCurrentPosition();
                        broadcastAction(".action.UPDATE_POS", position);

                        if (position < currentTrack.getDuration()) {
                            scheduleProgressUpdate();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 1000);
    }

    /**
     * A value of -1 means no value, so the extra is left out, and the action is prefixed:
     * ".action.PAUSE" is sent as "example.musicplayer.action.PAUSE" inside the single
     * ACTION_BROADCAST_PLAYER intent.
     */
    public void broadcastAction(String action, long value) {
        try {
            Intent intentBroadcast = new Intent("example.musicplayer.action.ACTION_BROADCAST_PLAYER");
            if (value != -1) {
                intentBroadcast.putExtra("value", value);
            }
            intentBroadcast.putExtra("action", "example.musicplayer" + action);
            sendBroadcast(intentBroadcast);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendPlayerAction(String action) {
        broadcastAction(action, -1);
    }

    /**
     * Id 1 is the same id that startForeground uses.
     */
    private void repostNotification() {
        try {
            if (currentNotification != null) {
                notificationManager.notify(1, currentNotification);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Needs a current track, and on Lollipop and later a session from updateMediaSession; without
     * them nothing is shown. Calling startForeground each time both shows the notification and
     * updates it in place.
     */
    private void showNotification() {
        if (currentTrack == null) {
            return;
        }
        if (mediaSession == null && FileUtils.isLollipopOrLater()) {
            return;
        }
        try {
            if (FileUtils.isLollipopOrLater() && mediaSession != null
                && !mediaSession.isActive()) {
                mediaSession.setActive(true);
            }

            String packageName = getPackageName();

            Intent intentLaunchMain = new Intent(getApplicationContext(), MainActivity.class);
            intentLaunchMain.putExtra("value", true);
            intentLaunchMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentLaunchMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_CANCEL_CURRENT replaces the pending intent from the previous build with this
            // one.
            PendingIntent pendingIntentMain = PendingIntent.getActivity(getApplicationContext(), 1,
                    intentLaunchMain, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setSmallIcon(R.drawable.ic_small_notification_24dp);
            builder.setColor(getResources().getColor(R.color.colorPrimaryDark));
            builder.setShowWhen(false);

            String artist = currentTrack.getAuthor();
            if (StringUtils.isEmpty(artist) || artist.equalsIgnoreCase("<unknown>")) {
                artist = getString(R.string.title_unknown);
            }
            if (FileUtils.isLollipopOrLater()) {
                MediaMetadataCompat.Builder mediaBuilder = new MediaMetadataCompat.Builder()
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, albumArt)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTrack.getTitle())
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
                mediaSession.setMetadata(mediaBuilder.build());
            }

            Intent intentNext = new Intent(this, MusicIntentReceiver.class);
            intentNext.setAction(packageName + ".action.NEXT");
            // All three pending intents use request code 100 but differ by action, so Android
            // keeps them as separate intents and none overwrites another.
            PendingIntent nextIntent = PendingIntent.getBroadcast(this, 100, intentNext, 0);

            Intent intentStop = new Intent(this, MusicIntentReceiver.class);
            intentStop.setAction(packageName + ".action.STOP");
            PendingIntent stopIntent = PendingIntent.getBroadcast(this, 100, intentStop, 0);

            Intent intentToggle = new Intent(this, MusicIntentReceiver.class);
            intentToggle.setAction(packageName + ".action.TOGGLE_PLAYBACK");
            PendingIntent playIntent = PendingIntent.getBroadcast(this, 100, intentToggle, 0);

            // The first button's icon follows PlaybackManager.isPlaying() at build time, so the
            // notification has to be rebuilt for the icon to change.
            builder.addAction(PlaybackManager.getInstance().isPlaying() ? R.drawable.ic_pause_white_36dp
                : R.drawable.ic_play_arrow_white_36dp, "Pause", playIntent);
            builder.addAction(R.drawable.ic_skip_next_white_36dp, "Next", nextIntent);
            builder.addAction(R.drawable.ic_close_white_36dp, "Close", stopIntent);
            NotificationCompat.MediaStyle style = new NotificationCompat.MediaStyle();
            if (FileUtils.isLollipopOrLater() && mediaSession != null) {
                style.setMediaSession(mediaSession.getSessionToken());
            }
            // All three actions, toggle, next and close, stay visible in the compact view.
            style.setShowActionsInCompactView(0, 1, 2);
            builder.setStyle(style);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(currentTrack.getTitle());
            builder.setSubText(artist);
            builder.setLargeIcon(albumArt);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            currentNotification = builder.build();
            // From Android 8 on a notification is shown only on a channel, which this support
            // library's builder cannot name, so the built notification is given one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists with the same id does not create a second
                // one, so repeating this on every build is harmless.
                notificationManager.createNotificationChannel(new NotificationChannel(TAG,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
                currentNotification = Notification.Builder.recoverBuilder(this, currentNotification)
                        .setChannelId(TAG).build();
            }
            // contentIntent and FLAG_NO_CLEAR are set after the channel rebuild so the rebuild
            // cannot drop them; the flag keeps clear-all from removing the notification.
            currentNotification.contentIntent = pendingIntentMain;
            currentNotification.flags |= Notification.FLAG_NO_CLEAR;

            startForeground(1, currentNotification);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Seeking works only while playing or paused with a live player; 0 and the -1 default are both
     * ignored because the position must be above 0.
     */
    private void seekTo(int position) {
        try {
            if ((playerState == 2
                || playerState == 3) && position > 0 && mediaPlayer != null) {
                mediaPlayer.seekTo(position);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
