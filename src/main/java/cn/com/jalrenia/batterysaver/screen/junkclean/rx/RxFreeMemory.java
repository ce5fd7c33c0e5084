package cn.com.jalrenia.batterysaver.screen.junkclean.rx;

import android.app.ActivityManager;
import android.content.Context;

import cn.com.jalrenia.batterysaver.model.entity.PackageInfoEntity;
import cn.com.jalrenia.batterysaver.model.utils.PackageInfoUtil;

import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Asks the platform to stop the background processes of the running apps that are not
 * white-listed (ActivityManager.killBackgroundProcesses), on the io scheduler. The platform
 * decides what it stops.
 */
public class RxFreeMemory {

    public void startFreeMemory(Context context) {
        final Context appContext = context.getApplicationContext();
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                for (PackageInfoEntity app : PackageInfoUtil.filterWhiteListApps(appContext,
                        PackageInfoUtil.filterOnlyRunningApps(PackageInfoUtil.loadAllPackage(appContext)))) {
                    activityManager.killBackgroundProcesses(app.getPackageName());
                }
            }
        });
    }
}
