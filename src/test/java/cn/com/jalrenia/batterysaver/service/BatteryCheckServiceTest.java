/*
 * Runs the battery check service the way the system starts it. Each run plants a sticky battery
 * reading, sets up a fresh service, delivers one start command from newInstance, and idles every
 * looper so work handed to other threads finishes before assertions. State carried between runs
 * lives in shared preferences, the SQLite schedule tables and the notification manager. Repeated
 * runs in one test therefore act as successive checks, and clearing preferences or cancelling
 * notifications changes what the next run does.
 */
package cn.com.jalrenia.batterysaver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.model.database.ScheduleBatteryDao;
import cn.com.jalrenia.batterysaver.model.database.ScheduleTimeDao;
import cn.com.jalrenia.batterysaver.model.entity.ScheduleBatteryEntity;
import cn.com.jalrenia.batterysaver.model.entity.ScheduleTimeEntity;
import cn.com.jalrenia.batterysaver.model.manager.BatteryPrefManager;
import cn.com.jalrenia.batterysaver.model.manager.BatterySQLiteHelper;
import cn.com.jalrenia.batterysaver.model.utils.ModeUtil;

/** The background checks, each through the service as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class BatteryCheckServiceTest {

    private Application app;
    private NotificationManager nm;
    private SharedPreferences pref;
    private BatteryCheckService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        pref = BatteryPrefManager.getSharedPreferences(app);
        // Free memory starts very large, so the low-memory notification stays off unless a test
        // lowers it.
        setFreeMemory(Long.MAX_VALUE / 2);
    }

    /** Sets the battery to the percent (none when negative) and lets the service handle one start. */
    private void run(int percent) {
        // A negative percent skips the broadcast, leaving no battery reading at all.
        if (percent >= 0) {
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
        }
        service = Robolectric.setupService(BatteryCheckService.class);
        // The intent from newInstance is delivered with start id 1, as the system would deliver
        // it.
        service.onStartCommand(BatteryCheckService.newInstance(app), 0, 1);
        // All loopers are idled, background ones included, and then the main looper, for results
        // posted back to it.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
    }

    private boolean posted(int id) {
        // The shadow returns null for an id with no active notification.
        return shadowOf(nm).getNotification(id) != null;
    }

    private void setFreeMemory(long bytes) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = bytes;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** Installs launchable apps with the given packages, running with the given pids. */
    public static void runningApps(Application app, String[] packages, int[] pids) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (int i = 0; i < pids.length; i++) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = packages[i];
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = packages[i];
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
            processes.add(new ActivityManager.RunningAppProcessInfo(packages[i], pids[i], new String[]{packages[i]}));
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    @Test
    public void crossedThresholdPostsBatteryNotificationAndFullOnePlaysSound() throws Exception {
        // The first run only records 75 as the previous percent and posts nothing.
        run(75);
        assertFalse(posted(BatteryCheckService.BATTERY_NOTIFICATION_ID));
        assertEquals(75, BatteryPrefManager.getBeforeBatteryPercent(pref));

        // Dropping from 75 to 65 posts the battery notification.
        run(65);
        assertTrue(posted(BatteryCheckService.BATTERY_NOTIFICATION_ID));

        // Reaching 100 loads the charge-complete sound. The private pool of the last service
        // instance is read by reflection, and the sound is recorded as played only after the
        // shadow pool reports the load finished.
        run(99);
        run(100);
        Field field = BatteryCheckService.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(service);
        shadowOf(pool).notifyResourceLoaded(R.raw.charge_complete, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.charge_complete));
    }

    @Test
    public void lowMemoryPostsOncePerIntervalUnlessCleanerInstalled() {
        // One byte free forces the low-memory path.
        setFreeMemory(1);
        run(50);
        run(50);
        assertTrue(posted(BatteryCheckService.MEMORY_NOTIFICATION_ID));
        // Once cancelled, the notification is not posted again on the next run, because the
        // interval since the last post has not passed.
        nm.cancelAll();
        run(50);
        assertFalse(posted(BatteryCheckService.MEMORY_NOTIFICATION_ID));

        // Clearing preferences resets the interval record. With the cleaner package installed,
        // even two runs post nothing.
        pref.edit().clear().commit();
        PackageInfo cleaner = new PackageInfo();
        cleaner.packageName = "com.piriform.ccleaner";
        shadowOf(app.getPackageManager()).installPackage(cleaner);
        run(50);
        run(50);
        assertFalse(posted(BatteryCheckService.MEMORY_NOTIFICATION_ID));
    }

    @Test
    public void batteryScheduleStartsBelowThresholdEndsAboveThenTimeScheduleOfNow() {
        SQLiteDatabase db = new BatterySQLiteHelper(app).getWritableDatabase();
        // The database comes with at least one battery schedule; the first one is enabled for this
        // test.
        ScheduleBatteryEntity seed = new ScheduleBatteryDao(db).selectAll().get(0);
        seed.setEnable(true);
        new ScheduleBatteryDao(db).update(seed);
        db.close();
        final int[] broadcasts = {0};
        // Counts the local broadcasts that apply a mode.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("broadcast_apply_mode"));

        // Only the drop to 15 starts the schedule. It applies deep sleep with a 15-second timeout,
        // posts the schedule notification and sends one broadcast across both runs.
        run(50);
        run(15);
        assertEquals(seed.getId(), BatteryPrefManager.getCurrentScheduleId(pref));
        assertEquals(Integer.valueOf(ModeUtil.DEEP_SLEEP_MODE_ID), BatteryPrefManager.getSelectedMode(pref));
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertTrue(posted(BatteryCheckService.SCHEDULE_NOTIFICATION_ID));
        assertEquals(1, broadcasts[0]);

        // Back at 50 the schedule ends: its id is cleared, the default mode returns and the
        // timeout goes back to 60 seconds.
        run(50);
        assertNull(BatteryPrefManager.getCurrentScheduleId(pref));
        assertEquals(Integer.valueOf(ModeUtil.DEFAULT_MODE_ID), BatteryPrefManager.getSelectedMode(pref));
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));

        // otherwise a time schedule of today and now
        Calendar now = Calendar.getInstance();
        // The current minute of the day in milliseconds; the window lasts two hours, and the
        // modulo wraps an end that falls past midnight.
        long minute = (now.get(Calendar.HOUR_OF_DAY) * 60L + now.get(Calendar.MINUTE)) * 60000L;
        db = new BatterySQLiteHelper(app).getWritableDatabase();
        // All weekday keys are listed, so the window matches whatever day the test runs.
        new ScheduleTimeDao(db).insert(new ScheduleTimeEntity(null, "Work", true, minute, (minute + 7200000L) % 86400000L,
                ModeUtil.BALANCED_MODE_ID, ModeUtil.DEFAULT_MODE_ID, app.getResources().getStringArray(R.array.key_list_week)));
        db.close();
        // At 50 no battery schedule applies, so the time schedule becomes current with its
        // balanced mode.
        run(50);
        assertEquals(BatteryPrefManager.ScheduleType.TIME, BatteryPrefManager.getCurrentScheduleType(pref));
        assertEquals(Integer.valueOf(ModeUtil.BALANCED_MODE_ID), BatteryPrefManager.getSelectedMode(pref));
    }

    @Test
    public void manyRunningAppsAndDrainingAppPostOncePerInterval() throws Exception {
        // app0 runs as this test's own process, so it has CPU time and all the CPU share; the
        // other pids are above any Linux pid, so they have no /proc entry
        String[] packages = new String[10];
        int[] pids = new int[10];
        for (int i = 0; i < pids.length; i++) {
            packages[i] = "com.example.app" + i;
            pids[i] = 5000000 + i;
        }
        // The canonical name of /proc/self is the test JVM's own pid on Linux.
        pids[0] = Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
        runningApps(app, packages, pids);
        run(50);
        run(50);
        // After two runs the background-apps notification is posted and its custom view inflates,
        // and the draining-app notification is posted as well.
        assertNotNull(shadowOf(nm).getNotification(BatteryCheckService.BACKGROUND_APPS_NOTIFICATION_ID).contentView.apply(app, null));
        assertTrue(posted(BatteryCheckService.BATTERY_DRAIN_APP_NOTIFICATION_ID));

        nm.cancelAll();
        // After a cancel, the next run reposts neither notification within the interval.
        run(50);
        assertFalse(posted(BatteryCheckService.BACKGROUND_APPS_NOTIFICATION_ID));
        assertFalse(posted(BatteryCheckService.BATTERY_DRAIN_APP_NOTIFICATION_ID));
    }

    @Test
    public void everyRunEvenAFailingOneSetsTheNextAlarm() {
        run(-1); // no battery reading: the run fails at its first step
        AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        // The next alarm's PendingIntent targets this service again, so checks keep rescheduling
        // even after a failed run.
        Intent next = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(BatteryCheckService.class.getName(), next.getComponent().getClassName());
    }
}
