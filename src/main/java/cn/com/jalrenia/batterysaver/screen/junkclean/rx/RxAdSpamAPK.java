/*
 * Walks external storage on an IO thread to collect junk files, reporting progress through
 * IAdvScanCallBack as it goes. Files whose path contains .um, .tmp or .log become ad-spam rows.
 * APKs the package manager can parse become obsolete-APK rows. A set of top-level media folders is
 * skipped. DCIM's .thumbnails folder is measured separately as one ad-spam row. Disposal is
 * checked throughout and reported through onCancel. On completion, both lists are handed to
 * onFinish on the main thread.
 */
package cn.com.jalrenia.batterysaver.screen.junkclean.rx;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import cn.com.jalrenia.batterysaver.screen.junkclean.bean.CommonPathSize;
import cn.com.jalrenia.batterysaver.screen.junkclean.bean.JunkChild;
import cn.com.jalrenia.batterysaver.screen.junkclean.callback.IAdvScanCallBack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RxAdSpamAPK {

    private final Context context;
    private final IAdvScanCallBack callBack;
    /**
     * Filled once by initExcludedPaths; isExcluded compares each entry with both a file's absolute
     * path and its bare name.
     */
    private final List<String> excludedPaths = new ArrayList<>();
    /**
     * Filled during the walk on the IO thread and passed to onFinish on the main thread once the
     * stream completes.
     */
    private final List<JunkChild> adSpamChildren = new ArrayList<>();
    private final List<JunkChild> obsoleteApkChildren = new ArrayList<>();

    public RxAdSpamAPK(IAdvScanCallBack callBack, Context context) {
        this.callBack = callBack;
        this.context = context;
    }

    /**
     * Reports the directory's own length as ad-spam progress, but only when the given listing is
     * empty.
     */
    private void reportEmptyDirectory(File[] files, File directory) {
        if (files.length == 0) {
            callBack.onProgressAdSpam(directory.length());
        }
    }

    private void scanFile(File file, ObservableEmitter<Boolean> e) {
        // Disposal is checked for each file, so a cancelled scan stops and tells the callback.
        if (e.isDisposed()) {
            callBack.onCancel();
            return;
        }

        if (file == null || !file.isFile()) return;

        // The tests run on the whole absolute path in this order, and the first match wins:
        // /x/a.log.apk contains .log and is listed as ad-spam, not as an APK.
        if (file.getAbsolutePath().contains(".um")) {
            adSpamChildren.add(newFileChild(file, null));
            callBack.onProgressAdSpam(file.length());
        } else if (file.getAbsolutePath().contains(".tmp")) {
            adSpamChildren.add(newFileChild(file, null));
            callBack.onProgressAdSpam(file.length());
        } else if (file.getAbsolutePath().contains(".log")) {
            adSpamChildren.add(newFileChild(file, null));
            callBack.onProgressAdSpam(file.length());
        } else if (file.getAbsolutePath().contains(".apk")) {
            // An APK counts only if it parses and reports a non-empty package name; archives that
            // fail to parse are skipped.
            PackageManager packManager = context.getPackageManager();
            PackageInfo packageInfo = packManager.getPackageArchiveInfo(file.getAbsolutePath(), 0);

            if (packageInfo != null) {
                if (!packageInfo.packageName.equals("")) {
                    obsoleteApkChildren.add(newFileChild(file, packageInfo.packageName));
                    callBack.onProgressObsoleteAPK(file.length());
                }
            }
        }
    }

    /**
     * One row per matched file, holding its path; the package is the APK's, else null.
     */
    private JunkChild newFileChild(File file, String packageName) {
        List<CommonPathSize> paths = new ArrayList<>();
        paths.add(new CommonPathSize(file.getAbsolutePath(), file.length()));
        return new JunkChild(context.getPackageManager().getDefaultActivityIcon(), file.getName(), file.length(), packageName, paths);
    }

    private void scanDirectory(File dir, ObservableEmitter<Boolean> e) {
        if (dir == null || !dir.exists()) return;

        // listFiles returns null for unreadable directories, which end the branch like empty ones.
        File[] files = dir.listFiles();
        if (files == null || files.length <= 0) return;

        for (File file : files) {
            if (e.isDisposed()) {
                callBack.onCancel();
                return;
            }

            // Skipped entries are never descended into, so an excluded folder hides its whole
            // subtree.
            if (isExcluded(file)) {
                continue;
            }

            if (file != null && file.isDirectory()) {
                File[] fileArray = file.listFiles();
                if (fileArray != null && fileArray.length > 0) {
                    reportEmptyDirectory(fileArray, file);
                }

                // Each entry's path is reported before it is handled, and directories are walked
                // depth-first by recursion.
                callBack.onProgressShowPath(file.getAbsolutePath());
                scanDirectory(file, e);
            } else {
                callBack.onProgressShowPath(file.getAbsolutePath());
                scanFile(file, e);
            }
        }
    }

    /**
     * Only exact matches count: /storage/emulated/0/Music is excluded, but a sibling named Music2
     * is not.
     */
    private boolean isExcluded(File file) {
        for (String path : excludedPaths) {
            if (path.equals(file.getAbsolutePath()) || path.equals(file.getName())) {
                return true;
            }
        }
        return false;
    }

    public void scanAdSpam(ObservableEmitter emitter) {

        // Returns at once with onCancel if the subscriber is already gone; otherwise it walks the
        // root and then the thumbnails folder.
        if (emitter.isDisposed()) {
            callBack.onCancel();
            return;
        }

        if (!emitter.isDisposed()) {
            callBack.onBegin();

            initExcludedPaths();

            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
            File rootFile = new File(rootPath);
            if (rootFile.exists()) {
                scanDirectory(rootFile, emitter);
            }

            if (emitter.isDisposed()) {
                callBack.onCancel();
                return;
            }

            // DCIM is excluded from the walk, so .thumbnails is measured here instead. The sizes
            // of non-empty regular files directly inside it are summed without recursion, and the
            // folder becomes one row only if the sum is positive.
            File dcimThumbnailsFile = new File(rootPath + "DCIM/.thumbnails");
            if (dcimThumbnailsFile.exists()) {
                File thumbnailsFiles = new File(dcimThumbnailsFile.getAbsolutePath());
                File[] files = thumbnailsFiles.listFiles();
                if (files != null && files.length > 0) {
                    List<CommonPathSize> junkMediaList = new ArrayList<>();
                    long totalSize = 0L;

                    for (File f : files) {
                        if (f.isFile() && f.length() > 0) {
                            totalSize += f.length();
                        }
                    }
                    if (totalSize > 0) {
                        // The row's single path is the folder itself with size 0, while the row's
                        // memory holds the summed total.
                        junkMediaList.add(new CommonPathSize(dcimThumbnailsFile.getAbsolutePath(), 0L));
                        adSpamChildren.add(new JunkChild(context.getPackageManager().getDefaultActivityIcon(), dcimThumbnailsFile.getName(), totalSize, null, junkMediaList));
                        callBack.onProgressAdSpam(totalSize);
                    }
                }
            }
        }
        // Both signals are sent only while the subscriber is still attached; onComplete is what
        // delivers the lists.
        if (!emitter.isDisposed()) {
            emitter.onNext(true);
        }
        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    private void initExcludedPaths() {
        // The isEmpty check builds the list once per instance, even across repeated scans.
        if (excludedPaths.isEmpty()) {
            excludedPaths.add(new File(Environment.getExternalStorageDirectory(), "Music").getPath());
            excludedPaths.add(new File(Environment.getExternalStorageDirectory(), "Podcasts").getPath());
            excludedPaths.add(new File(Environment.getExternalStorageDirectory(), "Ringtones").getPath());
            excludedPaths.add(new File(Environment.getExternalStorageDirectory(), "Alarms").getPath());
            excludedPaths.add(new File(Environment.getExternalStorageDirectory(), "Notifications").getPath());
            excludedPaths.add(new File(Environment.getExternalStorageDirectory(), "Pictures").getPath());
            excludedPaths.add(new File(Environment.getExternalStorageDirectory(), "Movies").getPath());
            excludedPaths.add(new File(Environment.getExternalStorageDirectory(), "Download").getPath());
            excludedPaths.add(new File(Environment.getExternalStorageDirectory(), "DCIM").getPath());
            excludedPaths.add(new File(Environment.getExternalStorageDirectory(), "Documents").getPath());
            excludedPaths.add(new File(Environment.getExternalStorageDirectory(), "Android/data").getPath());
            excludedPaths.add(new File(Environment.getExternalStorageDirectory(), "WhatsApp").getPath());
        }
    }

    public void scanAdSpamAPK() {
        // Subscribing runs the scan on an IO thread, and results are observed on the main thread.
        Observable<Boolean> rxAdSpam = Observable.create(new AdSpamScanOnSubscribe(this));

        DisposableManager.add(rxAdSpam.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new AdSpamObserver()));
    }

    /**
     * Connects a subscription to scanAdSpam, handing it the emitter so the walk can check for
     * disposal and signal completion.
     */
    class AdSpamScanOnSubscribe implements ObservableOnSubscribe {
        public final RxAdSpamAPK adSpamScanner;

        public AdSpamScanOnSubscribe(RxAdSpamAPK adSpamScanner) {
            this.adSpamScanner = adSpamScanner;
        }

        @Override
        public final void subscribe(ObservableEmitter emitter) {
            adSpamScanner.scanAdSpam(emitter);
        }
    }

    class AdSpamObserver extends DisposableObserver<Boolean> {

        @Override
        public void onComplete() {
            // Hands both collected lists to the callback. onNext and onError are empty, so an
            // error ends the scan without onFinish.
            callBack.onFinish(adSpamChildren, obsoleteApkChildren);
        }

        @Override
        public void onNext(@NonNull Boolean o) {
        }

        @Override
        public void onError(@NonNull Throwable e) {
        }
    }
}
