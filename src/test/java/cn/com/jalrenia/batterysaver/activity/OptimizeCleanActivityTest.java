package cn.com.jalrenia.batterysaver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.screen.cooler.activity.CpuCoolActivity;
import cn.com.jalrenia.batterysaver.service.BatteryCheckService;

@RunWith(RobolectricTestRunner.class)
public class OptimizeCleanActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Two launchable running apps and this app itself, which is on the white list. */
    private void runningApps() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String pkg : new String[]{"com.example.game", "com.example.chat"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Main";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo("com.example.game", 900001, new String[]{"com.example.game"}),
                new ActivityManager.RunningAppProcessInfo("com.example.chat", 900002, new String[]{"com.example.chat"}),
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 900003, new String[]{app.getPackageName()})));
    }

    @Test
    public void stopsRunningAppsNotOnWhiteListAndShowsCount() {
        runningApps();
        OptimizeCleanActivity activity = Robolectric.buildActivity(OptimizeCleanActivity.class,
                OptimizeCleanActivity.newInstance(app, BatteryCheckService.MEMORY_NOTIFICATION_KEY)).setup().get();

        assertTrue(ShadowProcess.wasKilled(900001));
        assertTrue(ShadowProcess.wasKilled(900002));
        assertFalse(ShadowProcess.wasKilled(900003));
        assertEquals(activity.getString(R.string.apps_stop, 2, 4),
                ((TextView) activity.findViewById(R.id.text_result)).getText().toString());
    }

    @Test
    public void cpuCoolerIsTheSameScreenWithTheTemperature() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 385));
        ShadowLooper.idleMainLooper();
        runningApps();
        CpuCoolActivity activity = Robolectric.buildActivity(CpuCoolActivity.class).setup().get();

        assertEquals(activity.getString(R.string.cpu_temperature, 38.5f),
                ((TextView) activity.findViewById(R.id.text_temperature)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.text_result)).getText().toString().startsWith("2 "));
    }

    @Test
    public void homeStartsTheBatteryCheckOnCreate() {
        Robolectric.buildActivity(Home.class).setup();
        assertEquals(BatteryCheckService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
