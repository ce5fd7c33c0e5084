package cn.com.jalrenia.batterysaver.screen.junkclean.rx;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import cn.com.jalrenia.batterysaver.model.entity.PackageInfoEntity;
import cn.com.jalrenia.batterysaver.model.utils.PackageInfoUtil;
import cn.com.jalrenia.batterysaver.screen.junkclean.callback.IBackgroundScanCallBack;

import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.List;

/**
 * Reports the memory (PSS) the running apps that are not white-listed use, as the platform gives
 * it (since Android 10 it gives other apps' processes as zero). Progress runs on the io thread,
 * onFinish on the main thread.
 */
public class RxUsedRAMMemory {

    private final IBackgroundScanCallBack callBack;
    private final Context context;

    public RxUsedRAMMemory(IBackgroundScanCallBack callBack, Context context) {
        this.callBack = callBack;
        this.context = context;
    }

    private void scanRunningApps(ObservableEmitter<Boolean> emitter) {
        callBack.onBegin();
        List<PackageInfoEntity> apps = PackageInfoUtil.filterWhiteListApps(context,
                PackageInfoUtil.filterOnlyRunningApps(PackageInfoUtil.loadAllPackage(context)));
        int[] pids = new int[apps.size()];
        for (int i = 0; i < pids.length; i++) {
            pids[i] = apps.get(i).getProcessId();
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (Debug.MemoryInfo memoryInfo : activityManager.getProcessMemoryInfo(pids)) {
            if (emitter.isDisposed()) {
                callBack.onCancel();
                return;
            }
            // getTotalPss is in kB
            long bytes = memoryInfo.getTotalPss() * 1024L;
            if (bytes > 0) {
                callBack.onProgress(bytes);
            }
        }
        emitter.onNext(true);
        emitter.onComplete();
    }

    public void scanUsedRAM() {
        DisposableManager.scan(this::scanRunningApps, () -> callBack.onFinish(true));
    }
}
