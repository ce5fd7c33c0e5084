package cn.com.jalrenia.batterysaver.screen.junkclean.rx;

import android.annotation.TargetApi;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.storage.StorageManager;
import android.util.Log;

import cn.com.jalrenia.batterysaver.screen.junkclean.callback.IScanCallBack;

import io.reactivex.rxjava3.core.ObservableEmitter;

/**
 * Sums the cache bytes of every installed package from StorageStatsManager (API 26+) on the io
 * scheduler. Other apps' figures need usage access: without it the platform refuses them and
 * they are left out. It builds no rows: the junk screen shows system cache as one row of the
 * summed size. Progress runs on the io thread, onFinish on the main thread.
 */
@TargetApi(26)
public class RxSystemCacheOreo {
    private static final String TAG = "RxSystemCacheOreo";

    private final IScanCallBack callBack;
    private final Context context;

    public RxSystemCacheOreo(IScanCallBack callBack, Context context) {
        this.callBack = callBack;
        this.context = context;
    }

    private void scanCaches(ObservableEmitter<Boolean> emitter) {
        callBack.onBegin();
        PackageManager packageManager = context.getPackageManager();
        StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
        for (ApplicationInfo applicationInfo : packageManager.getInstalledApplications(0)) {
            if (emitter.isDisposed()) {
                callBack.onCancel();
                return;
            }
            try {
                long cacheBytes = storageStatsManager.queryStatsForPackage(StorageManager.UUID_DEFAULT,
                        applicationInfo.packageName, Process.myUserHandle()).getCacheBytes();
                if (cacheBytes > 0) {
                    callBack.onProgress(cacheBytes);
                }
            } catch (Exception e) {
                // SecurityException without usage access, NameNotFoundException, IOException
                Log.w(TAG, "no cache size for " + applicationInfo.packageName + ": " + e);
            }
        }
        emitter.onNext(true);
        emitter.onComplete();
    }

    public void scanSystemCache() {
        DisposableManager.scan(this::scanCaches, () -> callBack.onFinish(null));
    }
}
