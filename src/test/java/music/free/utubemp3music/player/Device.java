package music.free.utubemp3music.player;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import media.MediaStoreProvider;
import media.WavFiles;
import music.free.utubemp3music.player.playservice.MusicService;
import server.ApiServer;
import unnamed.MusicLibrary;
import unnamed.PlaybackManager;
import unnamed.ThreadPoolManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device around the app under Robolectric, for the start command and the tests: mounted
 * external storage, the MediaStore stand-in, generated songs the media player knows, the
 * stand-in web server, and started-service intents handed to MusicService as Android would.
 */
public class Device {

    /**
     * Tells ShadowMediaPlayer the duration of a data source: a WAV file path is read, an http(s)
     * address (the stand-in server's streams) is downloaded and read. Unreadable sources stay
     * unknown, so setDataSource throws.
     */
    private static final ShadowMediaPlayer.MediaInfoProvider MEDIA = new ShadowMediaPlayer.MediaInfoProvider() {
        @Override
        public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
            // DataSource keeps the path or address in a private field, read here by reflection.
            String source = ReflectionHelpers.getField(dataSource, "dataSource");
            if (!source.startsWith("http://") && !source.startsWith("https://")) {
                // Any other source is taken as a local file path; a duration of 0 or less leaves
                // it unknown.
                return mediaInfo(WavFiles.durationMs(new File(source)));
            }
            File file = null;
            try {
                // The download goes to a temporary file, deleted in finally whether or not reading
                // succeeds.
                file = File.createTempFile("stream", ".wav");
                try (InputStream in = new URL(source).openStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return mediaInfo(WavFiles.durationMs(file));
            } catch (IOException e) {
                return null;
            } finally {
                if (file != null) {
                    file.delete();
                }
            }
        }
    };

    /**
     * ThreadPoolManager's cached pool, counting the tasks handed to it: a task taken by a worker
     * that has not begun running it is not yet "active", but it is not completed either.
     */
    private static class CountingPool extends ThreadPoolExecutor {
        private final AtomicLong submitted = new AtomicLong();

        CountingPool() {
            // Same settings as Executors.newCachedThreadPool: no core threads, no upper bound, 60
            // s idle, direct handoff.
            super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }

        @Override
        public void execute(Runnable command) {
            // Counted before the handoff, so busy() is already true before any worker can finish
            // the task.
            submitted.incrementAndGet();
            super.execute(command);
        }

        boolean busy() {
            return getCompletedTaskCount() < submitted.get();
        }
    }

    private static ServiceController<MusicService> service;
    private static int startId;
    private static ApiServer server;

    /**
     * Call first in each test: as in a new process, no queue, library or service is left from the
     * previous test.
     */
    public static void install() {
        // These singletons outlive a test in the same JVM, so their state is cleared before
        // anything else.
        PlaybackManager.getInstance().clear();
        MusicLibrary.getInstance().release();
        reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(MEDIA);
        // Installed now so tasks started during activity setup are counted too.
        countingPool();
    }

    /**
     * The pool of ThreadPoolManager's current instance (a new one after MainActivity's onDestroy),
     * made a CountingPool; a pool it had before is shut down and waited for, so its tasks finish.
     */
    private static CountingPool countingPool() {
        // After a shutdown getInstance returns a new manager with a plain pool, so this is
        // rechecked on every call.
        ThreadPoolManager manager = ThreadPoolManager.getInstance();
        ExecutorService pool = ReflectionHelpers.getField(manager, "pool");
        if (pool instanceof CountingPool) {
            return (CountingPool) pool;
        }
        CountingPool counting = new CountingPool();
        // Swapped in before the old pool stops, so tasks submitted from now on are counted while
        // the old ones drain.
        ReflectionHelpers.setField(manager, "pool", counting);
        pool.shutdown();
        try {
            // Bounded: a task still running after 5 seconds is left running.
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return counting;
    }

    /** Writes Music/<folder>/<title>.wav; ShadowMediaPlayer reads its duration from the file. */
    public static File addSong(String folder, String title, String artist, String album,
            int durationMs) throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), folder);
        dir.mkdirs();
        // Each run of characters other than word characters, dot and dash becomes one underscore:
        // "Highway Lights" gives "Highway_Lights.wav".
        File file = WavFiles.write(new File(dir, title.replaceAll("[^\\w.-]+", "_") + ".wav"),
                title, artist, album, durationMs);
        ShadowMediaPlayer.setMediaInfoProvider(MEDIA);
        return file;
    }

    /**
     * Starts the stand-in web server (API and suggestions) on stubs/server/catalogue.json, points
     * the settings "soundcloud.api.url" and "suggest.url" at it and returns its base URL. The
     * settings keep pointing at it after stopServer, so the app then sees a dead address.
     */
    public static String startServer() throws IOException {
        // Any earlier server is stopped first, so only one runs.
        stopServer();
        server = new ApiServer(new File("stubs/server/catalogue.json"));
        String base = server.start();
        // SoundCloudClient reads this property on every call, so the next request goes here.
        System.setProperty("soundcloud.api.url", base);
        System.setProperty("suggest.url", base);
        ShadowMediaPlayer.setMediaInfoProvider(MEDIA);
        return base;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(long durationMs) {
        // A duration of 0 or less gives null, which leaves the source unknown to
        // ShadowMediaPlayer.
        return durationMs > 0 ? new ShadowMediaPlayer.MediaInfo((int) durationMs, 0) : null;
    }

    /**
     * Runs the main looper's due tasks, waits for the worker pool and delivers started services,
     * until all three are quiet twice in a row (at most about two seconds). Delayed tasks (the
     * service's progress ticks) need idleFor.
     */
    public static void settle() {
        int quiet = 0;
        // 200 rounds of a 10 ms sleep bound the wait at about two seconds; two quiet rounds in a
        // row are needed because a finishing task can post new main-thread work.
        for (int round = 0; round < 200 && quiet < 2; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = deliver();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Checked after the sleep, so work the pool posted meanwhile counts as busy.
            busy |= countingPool().busy() || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Hands started-service intents to MusicService, as Android would; true if there were any. */
    public static boolean deliver() {
        boolean any = false;
        Intent intent;
        // Drains every pending start, including any that a startCommand itself queues.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                // Created once and reused for later starts; reset() forgets it.
                service = Robolectric.buildService(MusicService.class).create();
            }
            // Start ids count up from 1 within a test, a new id for each start.
            service.withIntent(intent).startCommand(0, ++startId);
            any = true;
        }
        return any;
    }

    /** Waits for the worker pool alone (at most about two seconds); the main looper stays as it is. */
    public static void awaitWorkers() {
        for (int round = 0; round < 200 && countingPool().busy(); round++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The MusicService the started intents went to; null before any start. */
    public static MusicService service() {
        return service != null ? service.get() : null;
    }

    public static void reset() {
        // Only drops the references; the earlier service is not destroyed.
        service = null;
        startId = 0;
    }
}
