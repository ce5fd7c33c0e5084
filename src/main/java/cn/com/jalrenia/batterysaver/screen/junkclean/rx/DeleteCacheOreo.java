package cn.com.jalrenia.batterysaver.screen.junkclean.rx;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.com.jalrenia.batterysaver.App;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.List;

/**
 * Clears the caches of every installed package not in the skip list, on the io scheduler. This
 * app's own caches are deleted directly; other apps' caches are asked of the platform
 * (PackageManager.deleteApplicationCacheFiles), which refuses apps without the system's
 * DELETE_CACHE_FILES permission: the refusal is logged and that cache stays. (Other apps' cache
 * folders on external storage are rows of their own, deleted through DeleteFile.)
 */
public class DeleteCacheOreo {
    private static final String TAG = "DeleteCacheOreo";

    public void startDelete(final List<String> skipPackages) {
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                deleteCaches(App.getInstance(), skipPackages);
            }
        });
    }

    /**
     * Returns true when every cache was deleted or accepted for deletion by the platform.
     */
    public static boolean deleteCaches(Context context, List<String> skipPackages) {
        boolean allCleared = true;
        PackageManager packageManager = context.getPackageManager();
        for (ApplicationInfo applicationInfo : packageManager.getInstalledApplications(0)) {
            String packageName = applicationInfo.packageName;
            if (skipPackages.contains(packageName)) {
                continue;
            }
            if (packageName.equals(context.getPackageName())) {
                DeleteFile.delete(context.getCacheDir(), false);
                File externalCacheDir = context.getExternalCacheDir();
                if (externalCacheDir != null) {
                    DeleteFile.delete(externalCacheDir, false);
                }
                continue;
            }
            try {
                Class<?> observer = Class.forName("android.content.pm.IPackageDataObserver");
                packageManager.getClass().getMethod("deleteApplicationCacheFiles", String.class, observer)
                        .invoke(packageManager, packageName, null);
            } catch (Exception e) {
                allCleared = false;
                Log.w(TAG, "platform refused to clear the cache of " + packageName + ": " + e);
            }
        }
        return allCleared;
    }
}
