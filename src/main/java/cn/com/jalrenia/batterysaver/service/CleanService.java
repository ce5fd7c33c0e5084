/*
 * Clients bind, get the instance through CleanServiceBinder, set the listener and then call
 * scanCache or cleanCache, and each call starts one new thread. The scanning and cleaning flags go
 * true at once on the caller's thread and back to false in the last runnable posted to the main
 * looper. The listener therefore sees started, then any progress, then completed, in the order
 * they were posted.
 */
package cn.com.jalrenia.batterysaver.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.com.jalrenia.batterysaver.screen.junkclean.bean.SysCacheItem;
import cn.com.jalrenia.batterysaver.screen.junkclean.rx.DeleteCacheOreo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The junk screen's cache scan and clean below API 26, as a bound service. Work runs on its own
 * thread; the listener is called on the main thread. Below API 26 the platform gives apps no
 * public way to read other apps' cache sizes, so the scan counts the caches this app can read:
 * its own. The clean is DeleteCacheOreo's: its own caches deleted, other apps' asked of the
 * platform.
 */
public class CleanService extends Service {

    public interface OnActionListener {
        void onCleanerScanStarted(Context context);

        void onCleanerScanCompleted(Context context, List<SysCacheItem> list);

        void onCleanerScanProgressUpdated(Context context, SysCacheItem sysCacheItem);

        void onCleanerCleanStarted(Context context);

        void onCleanerCleanCompleted(Context context, boolean cleared);
    }

    public class CleanServiceBinder extends Binder {
        public CleanService getService() {
            return CleanService.this;
        }
    }

    /**
     * Returned from every onBind, so clients in the same process reach this instance directly.
     */
    private final IBinder binder = new CleanServiceBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read only inside runnables posted to the main thread; while it is null, the callbacks are
     * dropped.
     */
    private OnActionListener onActionListener;
    private boolean scanning;
    private boolean cleaning;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setOnActionListener(OnActionListener listener) {
        this.onActionListener = listener;
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isCleaning() {
        return cleaning;
    }

    public void scanCache() {
        scanning = true;
        // Posted rather than called directly, so the started callback runs on the main thread and
        // comes before the worker's later posts.
        post(new Runnable() {
            @Override
            public void run() {
                if (onActionListener != null) {
                    onActionListener.onCleanerScanStarted(CleanService.this);
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<SysCacheItem> items = new ArrayList<>();
                // Only this app's own cache directories are sized; getExternalCacheDir can return
                // null when shared storage is not available, so it is checked first.
                long size = dirSize(getCacheDir());
                if (getExternalCacheDir() != null) {
                    size += dirSize(getExternalCacheDir());
                }
                // At most one item is built, holding the combined size; an empty or unreadable
                // cache gives an empty list, and the completed callback still fires.
                if (size > 0) {
                    final SysCacheItem item = new SysCacheItem(size);
                    items.add(item);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (onActionListener != null) {
                                onActionListener.onCleanerScanProgressUpdated(CleanService.this, item);
                            }
                        }
                    });
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared just before the completed callback, so isScanning reads true
                        // until the listener has the result.
                        scanning = false;
                        if (onActionListener != null) {
                            onActionListener.onCleanerScanCompleted(CleanService.this, items);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Clears the caches of every package not in skipPackages (the unchecked rows).
     */
    public void cleanCache(final List<String> skipPackages) {
        cleaning = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (onActionListener != null) {
                    onActionListener.onCleanerCleanStarted(CleanService.this);
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread until the delete returns; skipPackages is passed
                // through as given.
                final boolean cleared = DeleteCacheOreo.deleteCaches(CleanService.this, skipPackages);
                post(new Runnable() {
                    @Override
                    public void run() {
                        cleaning = false;
                        if (onActionListener != null) {
                            onActionListener.onCleanerCleanCompleted(CleanService.this, cleared);
                        }
                    }
                });
            }
        }).start();
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Recursive byte count: listFiles gives null for a plain file or an unreadable directory, so a
     * file adds its length and an unreadable directory adds 0. A directory holding files of 100
     * and 200 bytes plus an empty subdirectory sums to 300.
     */
    private static long dirSize(File file) {
        File[] files = file.listFiles();
        if (files == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : files) {
            size += dirSize(child);
        }
        return size;
    }
}
