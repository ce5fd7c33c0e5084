/*
 * Checks the hourly battery logger service and three screens opened from home tiles, each against
 * system state faked through Robolectric shadows. That state is a sticky battery broadcast,
 * launcher entries with running processes, and usage stats. Each test plants its state first, then
 * starts the service or activity and reads what it stored or rendered. The rows helper joins the
 * name and value text of every child in the shared apps list layout into one string of "name
 * value;" entries, so the monitor and usage screens are checked for content and order at once.
 */
package cn.com.jalrenia.batterysaver.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.activity.AppMonitorActivity;
import cn.com.jalrenia.batterysaver.chartbattery.service.DailyService;
import cn.com.jalrenia.batterysaver.chartbattery.utilchart.BatData;
import cn.com.jalrenia.batterysaver.chartbattery.utilchart.Helper;
import cn.com.jalrenia.batterysaver.model.manager.BatteryPrefManager;
import cn.com.jalrenia.batterysaver.screen.batusage.ui.BatteryUsageActivity;
import cn.com.jalrenia.batterysaver.screen.powersaving.activity.BatterySaverActivity;

/** The hourly battery log and the screens the home tiles open that only the home screen uses. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void battery(int level, int temperature) {
        // The level uses a scale of 100, and the temperature is in tenths of a degree: the test
        // below expects 255 to be stored as 25.5.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature));
        // Idling delivers the sticky broadcast to receivers that are already registered; receivers
        // registered later still get it because it is sticky.
        ShadowLooper.idleMainLooper();
    }

    /** Two launchable apps, com.example.game and com.example.chat, running; com.example.idle not. */
    private void apps() {
        // Three packages get launcher entries but only two get processes, so a list of running
        // apps must leave com.example.idle out.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String pkg : new String[]{"com.example.game", "com.example.chat", "com.example.idle"}) {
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
                new ActivityManager.RunningAppProcessInfo("com.example.chat", 900002, new String[]{"com.example.chat"})));
    }

    private String rows(Activity activity) {
        ViewGroup list = activity.findViewById(R.id.layout_apps);
        StringBuilder sb = new StringBuilder();
        // Children are read in layout order, so string comparisons also check the sort order.
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.text_name)).getText()).append(' ')
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.text_value)).getText()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void dailyServiceRecordsTheHourOnceInTheForeground() {
        // The reading exists before the service starts, so its first record uses level 40 and 25.5
        // degrees.
        battery(40, 255);
        DailyService service = Robolectric.setupService(DailyService.class);
        ShadowLooper.idleMainLooper();
        // A second reading within the same hour must not add a row: the log keeps one entry with
        // the first values.
        battery(39, 260);

        List<BatData> data = Helper.getData(app);
        assertEquals(1, data.size());
        assertEquals(40, data.get(0).getLevel());
        assertEquals(25.5f, data.get(0).getTemp(), 0.01f);
        // The stored time is the current hour with minutes, seconds and milliseconds zeroed.
        Calendar hour = Calendar.getInstance();
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        assertEquals(hour.getTimeInMillis(), Helper.getFirstTime(app));
        // The service must have put itself in the foreground with a notification.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
    }

    @Test
    public void appMonitorListsTheRunningAppsWithTheirCpuShare() {
        apps();
        AppMonitorActivity activity = Robolectric.setupActivity(AppMonitorActivity.class);
        // Only the two packages with processes appear, in process order, each showing 0.0%.
        assertEquals("com.example.game 0.0%;com.example.chat 0.0%;", rows(activity));
    }

    @Test
    public void batteryUsageListsTodaysAppsLongestFirst() {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        String[] pkgs = {"com.example.chat", "com.example.game"};
        // Five and seventy-five minutes of foreground time, in milliseconds.
        long[] foreground = {5 * 60000L, 75 * 60000L};
        for (int i = 0; i < pkgs.length; i++) {
            // Each stat spans the last minute, so it counts as today's usage.
            shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(pkgs[i]).setFirstTimeStamp(now - 60000).setLastTimeStamp(now)
                    .setTotalTimeInForeground(foreground[i]).build());
        }
        BatteryUsageActivity activity = Robolectric.setupActivity(BatteryUsageActivity.class);
        // Rows are sorted by foreground time, longest first, and 75 minutes renders as "1 h 15
        // min".
        assertEquals("com.example.game 1 h 15 min;com.example.chat 0 h 5 min;", rows(activity));
    }

    @Test
    public void powerSaveAppliesDeepSleepAndStopsBackgroundApps() {
        apps();
        // Opening the screen applies the saving at once; no tap is needed.
        BatterySaverActivity activity = Robolectric.setupActivity(BatterySaverActivity.class);
        // The result joins the deep-sleep line with the apps_stop string filled with 2 and 4.
        assertEquals("Deep sleep mode applied.\n" + activity.getString(R.string.apps_stop, 2, 4),
                ((TextView) activity.findViewById(R.id.text_result)).getText().toString());
        // The applied mode sets a 15-second screen timeout and saves -1 as the selected mode.
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertEquals(Integer.valueOf(-1), BatteryPrefManager.getSelectedMode(BatteryPrefManager.getSharedPreferences(app)));
    }
}
