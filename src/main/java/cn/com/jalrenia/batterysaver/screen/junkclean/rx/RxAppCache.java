/*
 * Walks each package folder under Android/data on external storage. For each one it measures the
 * cache folder and the files/ subfolders named in a resource list, and it turns each app with
 * non-zero junk into one row. scanAppCache wraps runScan in an Observable and registers it with
 * DisposableManager. On an io thread, scanCacheDirs calls onBegin, then onProgress for each app,
 * or onCancel. AppCacheObserver then delivers the collected rows through onFinish on the main
 * thread after completion.
 */
package cn.com.jalrenia.batterysaver.screen.junkclean.rx;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.screen.junkclean.bean.CommonPathSize;
import cn.com.jalrenia.batterysaver.screen.junkclean.bean.JunkChild;
import cn.com.jalrenia.batterysaver.screen.junkclean.callback.IScanCallBack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sums cache data per app folder under Android/data on the io scheduler. Progress callbacks run on
 * that io thread.
 */
public class RxAppCache {

    private final IScanCallBack callBack;
    private final Context context;
    /**
     * Filled during a scan and never cleared here, so a second scan on the same instance appends
     * to this same list.
     */
    private final List<JunkChild> junkChildren = new ArrayList<>();

    public RxAppCache(IScanCallBack callBack, Context context) {
        this.callBack = callBack;
        this.context = context;
    }

    /**
     * Recursively sums regular-file lengths. Files of 100 and 50 plus a subfolder holding 25 give
     * 175. Unreadable folders add 0.
     */
    private long computeDirSize(File file) {
        long fileSize = 0L;

        File[] fileList = file.listFiles();
        if (fileList != null && fileList.length > 0) {
            for (File f : fileList) {
                // Entries that are neither a directory nor a regular file add nothing.
                if (f != null && f.isDirectory()) {
                    fileSize += computeDirSize(f);
                } else if (f != null && f.isFile()) {
                    fileSize += f.length();
                }
            }
        }
        return fileSize;
    }

    private void scanCacheDirs(ObservableEmitter e) {
        // Checked before onBegin, so a subscription that is already disposed reports only
        // onCancel.
        if (e.isDisposed()) {
            callBack.onCancel();
            return;
        }

        if (!e.isDisposed()) {
            callBack.onBegin();

            // Apps in this list, and this app itself, are never scanned.
            ArrayList<String> whiteList = new ArrayList<>(Arrays.asList(
                    "com.facebook.katana", "com.facebook.orca",
                    "com.whatsapp", "com.instagram.android"));
            whiteList.add(this.context.getPackageName());

            // Folder names are lowercased before lookup, so entries in this array must be
            // lowercase to match.
            ArrayList<String> genericFilesList = new ArrayList<>(Arrays.asList(this.context.getResources().getStringArray(R.array.generic_files_array)));

            // listFiles returns null when the folder can't be read. The scan then completes with
            // no rows.
            String androidDataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/";
            File androidData = new File(androidDataPath);
            if (androidData.exists()) {
                File[] androidDataFiles = androidData.listFiles();
                if (androidDataFiles != null && androidDataFiles.length > 0) {
                    for (File appDir : androidDataFiles) {
                        // Leaves the loop. Because the emitter is disposed, onNext and onComplete
                        // are skipped below.
                        if (e.isDisposed()) {
                            callBack.onCancel();
                            break;
                        }

                        // Folders with an empty or single-space name are skipped along with the
                        // listed packages.
                        if (appDir != null && appDir.isDirectory() && !appDir.getName().equals("") && !appDir.getName().equals(" ")
                                && !whiteList.contains(appDir.getName())) {
                            // Sum over the kept folders of this app. For example, a 300-byte cache
                            // folder plus a 200-byte listed files/ subfolder give one row of 500
                            // bytes with two paths.
                            long totalSize = 0;
                            ArrayList<CommonPathSize> junkAppCacheList = new ArrayList<>();

                            // The whole cache folder counts. Under files/, only direct subfolders
                            // whose names are in the generic list count, and loose files there are
                            // ignored.
                            File cacheDir = new File(appDir.getAbsolutePath() + "/cache/");
                            if (cacheDir.exists()) {
                                // A zero-size folder, including an unreadable one, is not added as
                                // a path, so it is neither counted nor passed to deletion.
                                long size = computeDirSize(cacheDir);
                                if (size != 0) {
                                    junkAppCacheList.add(new CommonPathSize(cacheDir.getAbsolutePath(), size));
                                    totalSize += size;
                                }
                            }
                            File filesDir = new File(appDir.getAbsolutePath() + "/files/");
                            if (filesDir.exists()) {
                                File[] files = filesDir.listFiles();
                                if (files != null && files.length > 0) {
                                    for (File f : files) {
                                        if (f != null && f.isDirectory()) {
                                            if (genericFilesList.contains(f.getName().toLowerCase())) {
                                                long size = computeDirSize(f);
                                                if (size != 0) {
                                                    junkAppCacheList.add(new CommonPathSize(f.getAbsolutePath(), size));
                                                    totalSize += size;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Reports one amount per app, and only if some folder had a non-zero
                            // size.
                            if (junkAppCacheList.size() > 0) {
                                // The folder name is used as the package name; newAppChild looks
                                // it up to find the label and icon.
                                junkChildren.add(newAppChild(appDir.getName(), totalSize, junkAppCacheList));
                                // A receiver that touches views here must switch to the main
                                // thread itself.
                                callBack.onProgress(totalSize);
                            }
                        }
                    }
                }
            }
        }
        // Emits a single true, which the observer ignores. Completion is what triggers onFinish,
        // so a disposed scan never reaches onFinish.
        if (!e.isDisposed()) {
            e.onNext(true);
        }
        if (!e.isDisposed()) {
            e.onComplete();
        }
    }

    /**
     * One row per app: its label and icon when it is installed, else the folder name and the
     * default icon.
     */
    private JunkChild newAppChild(String packageName, long size, List<CommonPathSize> paths) {
        PackageManager packageManager = this.context.getPackageManager();
        try {
            // Throws NameNotFoundException when no installed package has this name, such as a
            // folder left behind by an app that is gone. The catch then uses the folder name.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            // loadLabel returns a CharSequence, hence the toString.
            return new JunkChild(applicationInfo.loadIcon(packageManager), applicationInfo.loadLabel(packageManager).toString(), size, packageName, paths);
        } catch (PackageManager.NameNotFoundException e) {
            return new JunkChild(packageManager.getDefaultActivityIcon(), packageName, size, packageName, paths);
        }
    }

    /**
     * Called by the subscribe hook with its emitter. It runs synchronously on the subscribing
     * thread, which scanAppCache sets to io.
     */
    public void runScan(ObservableEmitter emitter) {
        scanCacheDirs(emitter);
    }

    /**
     * Returns at once. Because the Disposable is held by DisposableManager, disposing it stops the
     * loop at the next app folder; a folder being measured is finished first.
     */
    public void scanAppCache() {
        Observable<Boolean> rxAppCacheClean = Observable.create(new AppCacheScanOnSubscribe(this));

        DisposableManager.add(rxAppCacheClean.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new AppCacheObserver()));
    }

    /**
     * Bridges Observable.create to runScan through the raw ObservableOnSubscribe type, so the
     * emitter it passes on is untyped.
     */
    class AppCacheScanOnSubscribe implements ObservableOnSubscribe {
        public final RxAppCache appCacheScanner;

        public AppCacheScanOnSubscribe(RxAppCache appCacheScanner) {
            this.appCacheScanner = appCacheScanner;
        }

        @Override
        public final void subscribe(ObservableEmitter emitter) {
            appCacheScanner.runScan(emitter);
        }
    }

    /**
     * Its callbacks arrive on the main thread because of observeOn.
     */
    class AppCacheObserver extends DisposableObserver<Boolean> {

        @Override
        public void onComplete() {
            // Hands over the scanner's own list, not a copy.
            callBack.onFinish(junkChildren);
        }

        @Override
        public void onNext(@NonNull Boolean o) {
        }

        /**
         * Errors are dropped, so a scan that throws ends with neither onFinish nor onCancel.
         */
        @Override
        public void onError(@NonNull Throwable e) {
        }
    }
}
