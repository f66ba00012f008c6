/*
 * Lazily creates one process-wide manager holding a cached thread pool and a main-thread executor
 * that posts through a Handler on the main looper. getInstance and shutdown both lock the class
 * monitor, so they cannot interleave. After shutdown the old pool rejects new tasks, and callers
 * must fetch the new instance.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared worker pool for queries and downloads, plus an executor for the main thread.
 * After shutdown the next getInstance builds a fresh pool.
 */
public class ThreadPoolManager {

    private static ThreadPoolManager instance;

    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Executor mainExecutor = new Executor() {

        @Override
        public void execute(Runnable runnable) {
            mainHandler.post(runnable);
        }
    };

    private ThreadPoolManager() {
    }

    public static synchronized ThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new ThreadPoolManager();
        }
        return instance;
    }

    public ExecutorService getQueryPool() {
        return pool;
    }

    public ExecutorService getDownloadPool() {
        return pool;
    }

    public Executor getMainExecutor() {
        return mainExecutor;
    }

    public void shutdown() {
        synchronized (ThreadPoolManager.class) {
            pool.shutdown();
            // Clears the singleton only if it is still this manager, so an older manager's
            // shutdown leaves a newer one in place.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
