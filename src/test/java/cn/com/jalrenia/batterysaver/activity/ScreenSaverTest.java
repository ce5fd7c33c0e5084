/*
 * Exercises the charging screen from start to finish: the smart charge switch stores the setting
 * and starts or stops ScreenSaverService, the running service opens ScreenSaverActivity on
 * plug-in, and the screen shows clock, battery, charge band and app optimization results. setUp
 * posts a sticky battery state of 50 of 100 on AC, which every later screen reads. The helpers
 * build activities and drain the main looper so receivers and posted work have run before each
 * assertion. The shadow application keeps queues of started and stopped services and started
 * activities, and each read removes an entry, so the tests read them in the order events happen.
 * Two tests set private list state by reflection to drive the app-slot view directly.
 */
package cn.com.jalrenia.batterysaver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.model.entity.PackageInfoEntity;
import cn.com.jalrenia.batterysaver.model.manager.BatteryPrefManager;
import cn.com.jalrenia.batterysaver.service.ScreenSaverService;

/** The charging screen: smart charge switch, plug-in service, the screen itself and its rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenSaverTest.PlatformWallpaperManager.class)
public class ScreenSaverTest {

    /**
     * Robolectric 4.18.1's own WallpaperManager shadow names a class SDK 35 lacks
     * (android.app.wallpaper.WallpaperDescription); this empty one lets the platform code run.
     */
    @Implements(WallpaperManager.class)
    public static class PlatformWallpaperManager {
    }

    /**
     * The highlight colour for the active charge band label, compared as an int; the other band
     * labels must not have it.
     */
    private static final int GREEN = 0xff3fb549;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Gives every test a known 50% AC state before any activity or service reads the battery.
        battery(50, 100);
    }

    private void battery(int level, int scale) {
        // Sticky, so a receiver registered later still gets this last state; AC plugging is what
        // the 75-minute estimate in the first test depends on.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // Lets an already-registered receiver, such as a launched screen's, handle the new state
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences pref() {
        // Reads through BatteryPrefManager so the tests see the same file the switch, Home and the
        // menu use.
        return BatteryPrefManager.getSharedPreferences(app);
    }

    private void enableSetting() {
        SharedPreferences.Editor editor = pref().edit();
        BatteryPrefManager.putIsEnableScreenSaver(editor, true);
        // commit writes synchronously, so the value is stored before the caller starts an activity
        // that reads it.
        editor.commit();
    }

    private ScreenSaverActivity launch(Intent intent) {
        // setup runs create, start, resume and visible; the extra idle runs work posted during
        // startup.
        ScreenSaverActivity activity = Robolectric.buildActivity(ScreenSaverActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String text(ScreenSaverActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int color(ScreenSaverActivity a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void smartChargeSwitchStartsServiceAndPlugInOpensChargingScreen() {
        SmartCharge smartCharge = Robolectric.setupActivity(SmartCharge.class);
        // One click must both store the setting and start the service, checked in order below.
        smartCharge.findViewById(R.id.switch_screen_saver).performClick();
        assertTrue(BatteryPrefManager.isEnableScreenSaver(pref()));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScreenSaverService.class.getName(), service.getComponent().getClassName());

        // The service is built from the exact intent the switch sent; the controller is kept so
        // the service can be destroyed later.
        ServiceController<ScreenSaverService> controller = Robolectric.buildService(ScreenSaverService.class, service).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenSaverActivity.class.getName(), opened.getComponent().getClassName());
        // The screen is opened from a service context, so the intent needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // "K:mm" gives hours 0 to 11 on a 12-hour clock; the expected time is taken before and
        // after launch so crossing a minute boundary still passes.
        SimpleDateFormat clock = new SimpleDateFormat(DateFormat.is24HourFormat(app) ? "H:mm" : "K:mm", Locale.getDefault());
        String before = clock.format(new Date());
        ScreenSaverActivity screen = launch(opened);
        Date now = new Date();
        String shown = text(screen, R.id.text_time_hour) + ":" + text(screen, R.id.text_time_min);
        assertTrue(shown, shown.equals(before) || shown.equals(clock.format(now)));
        // The date line ends with the upper-cased weekday name of the default locale.
        assertTrue(text(screen, R.id.text_date).endsWith(new SimpleDateFormat("EEEE", Locale.getDefault()).format(now).toUpperCase()));
        assertEquals("50%", text(screen, R.id.text_battery));
        // AC charges fully in 2.5 h, so half takes 75 min
        assertEquals("1H 15MIN", text(screen, R.id.text_timeleft));
        ImageView ring = screen.findViewById(R.id.circle_contd_bg);
        // The ring is checked by the drawable resource it was created from.
        assertEquals(R.drawable.icon_scrsaver_charge_circle_green, shadowOf(ring.getDrawable()).getCreatedFromResId());
        // 50% lies in the middle band (21 to 80), so the continuous-charge label is green.
        assertEquals(GREEN, color(screen, R.id.text_contd));

        // switched off: stored and stopped; a stopped service opens nothing
        smartCharge.findViewById(R.id.switch_screen_saver).performClick();
        assertFalse(BatteryPrefManager.isEnableScreenSaver(pref()));
        assertEquals(ScreenSaverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The recorded stop does not run the service lifecycle, so the test destroys the service
        // before checking that a plug-in opens nothing.
        controller.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void homeStartsTheServiceOnlyWhenTheSettingIsOn() {
        // With the setting at its default, Home starts no screen saver service.
        Robolectric.setupActivity(Home.class);
        assertFalse(startedServices().contains(ScreenSaverService.class.getName()));
        enableSetting();
        Robolectric.setupActivity(Home.class);
        assertTrue(startedServices().contains(ScreenSaverService.class.getName()));
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Drains the started-service queue, so the second call only sees services started after
        // the first call.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void launchWithOptimizationStopsRunningNonWhiteListedAppsOncePerInterval() {
        // The first package must survive and the other two be stopped; process ids are 900001 +
        // index, so 900001 is the settings package.
        String[] packages = {"com.android.settings", "com.example.mail", "com.example.game"};
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (int i = 0; i < packages.length; i++) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = packages[i];
            info.activityInfo.name = packages[i] + ".Main";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = packages[i];
            // Each package gets both a launcher entry and a running process.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
            processes.add(new ActivityManager.RunningAppProcessInfo(packages[i], 900001 + i, new String[]{packages[i]}));
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(processes);

        // Passing true requests optimization on launch.
        ScreenSaverActivity screen = launch(ScreenSaverActivity.newInstance(app, true));
        assertFalse(ShadowProcess.wasKilled(900001));
        assertTrue(ShadowProcess.wasKilled(900002) && ShadowProcess.wasKilled(900003));
        // Records only the last package passed to killBackgroundProcesses, so either example
        // package passes.
        assertTrue(shadowOf(am).getBackgroundPackage().startsWith("com.example."));
        assertEquals("2", text(screen, R.id.text_app_count));
        ImageView icon = screen.findViewById(R.id.image_app_2);
        assertTrue(icon.getVisibility() == View.VISIBLE && icon.getDrawable() != null);
        // no CPU time read: 2 minutes each
        assertEquals(app.getString(R.string.apps_stop, 2, 4), text(screen, R.id.text_optimize_finish));

        // Clears the kill record so the second launch is judged on its own.
        ShadowProcess.clearKilledProcesses();
        ScreenSaverActivity again = launch(ScreenSaverActivity.newInstance(app, true));
        // Neither a second launch inside the interval nor a screen-off broadcast stops any app,
        // and the count stays empty.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowProcess.wasKilled(900002));
        assertEquals("", text(again, R.id.text_app_count));
    }

    @Test
    public void swipeOrUnplugClosesAndMenuTurnsTheSettingOff() {
        ScreenSaverActivity swiped = launch(ScreenSaverActivity.newInstance(app, false));
        RecyclerView list = swiped.findViewById(R.id.recycler_swipe);
        long t = SystemClock.uptimeMillis();
        // Touches at mid-height of the list.
        float y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of a tenth of the width each drag right across the whole list.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        // One second of looper time lets the swipe settle and the finish run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(swiped.isFinishing());

        ScreenSaverActivity unplugged = launch(ScreenSaverActivity.newInstance(app, false));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        assertTrue(unplugged.isFinishing());

        enableSetting();
        // SmartCharge is paused in the background and resumed at the end to show that its switch
        // picks up the change made from the menu.
        ActivityController<SmartCharge> smartCharge = Robolectric.buildActivity(SmartCharge.class).setup().pause();
        ScreenSaverActivity menu = launch(ScreenSaverActivity.newInstance(app, false));
        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(menu).clickMenuItem(R.id.action_turn_off_boost_charge));
        assertFalse(BatteryPrefManager.isEnableScreenSaver(pref()));
        assertEquals(ScreenSaverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(menu.isFinishing());
        assertFalse(((SwitchCompat) smartCharge.resume().get().findViewById(R.id.switch_screen_saver)).isChecked());
    }

    @Test
    public void chargeBandPicksOneGreenRingFromThePercentOfLevelAndScale() {
        ScreenSaverActivity screen = launch(ScreenSaverActivity.newInstance(app, false));
        // Each row is level, scale and the label expected green; 20 and 21, 80 and 81 test the
        // band edges, and 115/200 is 57% by integer division, so continuous.
        int[][] cases = {{20, 100, R.id.text_speed}, {21, 100, R.id.text_contd}, {80, 100, R.id.text_contd},
                {81, 100, R.id.text_tricle}, {115, 200, R.id.text_contd}};
        for (int[] c : cases) {
            battery(c[0], c[1]);
            // The expected percent uses integer division, as in 115 * 100 / 200 = 57.
            assertEquals(c[0] * 100 / c[1] + "%", text(screen, R.id.text_battery));
            for (int id : new int[]{R.id.text_speed, R.id.text_contd, R.id.text_tricle}) {
                // Exactly one of the three labels is green in each case.
                assertEquals(c[0] + "/" + c[1], id == c[2], color(screen, id) == GREEN);
            }
        }
    }

    /** Shows the list as the optimization would (private refreshRunningAppsView). */
    private static void show(ScreenSaverActivity screen, List<PackageInfoEntity> apps) throws Exception {
        // Sets the private list and calls the private refresh, as the optimization would.
        Field field = ScreenSaverActivity.class.getDeclaredField("runningAppList");
        field.setAccessible(true);
        field.set(screen, apps);
        Method refresh = ScreenSaverActivity.class.getDeclaredMethod("refreshRunningAppsView");
        refresh.setAccessible(true);
        refresh.invoke(screen);
    }

    /**
     * Builds one entry per CPU time, with package names by index; new long[n] gives n apps with
     * CPU time 0.
     */
    private static List<PackageInfoEntity> apps(long... cpuTimes) {
        List<PackageInfoEntity> apps = new ArrayList<>();
        for (long cpuTime : cpuTimes) {
            ApplicationInfo info = new ApplicationInfo();
            info.packageName = "com.example.app" + apps.size();
            apps.add(new PackageInfoEntity(info, info.packageName, info.packageName, 1, cpuTime));
        }
        return apps;
    }

    @Test
    public void extendedMinutesFollowTheCpuTimeTable() throws Exception {
        ScreenSaverActivity screen = launch(ScreenSaverActivity.newInstance(app, false));
        // Each row is CPU time then expected minutes: under 100 gives 2, 100 to 300 gives 4, 301
        // to 2000 gives 6, above 2000 gives 8.
        long[][] table = {{99, 2}, {100, 4}, {300, 4}, {301, 6}, {2000, 6}, {2001, 8}};
        for (long[] row : table) {
            show(screen, apps(row[0]));
            // With one app, the total equals the row's minutes.
            assertEquals(app.getString(R.string.apps_stop, 1, (int) row[1]), text(screen, R.id.text_optimize_finish));
        }
    }

    @Test
    public void slotsAndRowsShowAsManyAppsAsThereAreUpTo17() throws Exception {
        ScreenSaverActivity screen = launch(ScreenSaverActivity.newInstance(app, false));
        int[] rows = {R.id.row_1, R.id.row_2, R.id.row_3};
        // count, then how many rows are shown
        int[][] cases = {{0, 0}, {1, 1}, {6, 1}, {7, 2}, {12, 2}, {13, 3}, {17, 3}, {18, 3}};
        for (int[] c : cases) {
            show(screen, apps(new long[c[0]]));
            for (int r = 0; r < 3; r++) {
                assertEquals(c[0] + " apps", r < c[1] ? View.VISIBLE : View.GONE, screen.findViewById(rows[r]).getVisibility());
            }
            for (int slot = 1; slot <= 17; slot++) {
                // Slot views are found by their resource names image_app_1 to image_app_17.
                int id = app.getResources().getIdentifier("image_app_" + slot, "id", app.getPackageName());
                // Unused slots are INVISIBLE rather than GONE, while unused rows are GONE.
                assertEquals(slot <= c[0] ? View.VISIBLE : View.INVISIBLE, screen.findViewById(id).getVisibility());
            }
            // The more button appears only when the apps outnumber the 17 slots.
            assertEquals(c[0] > 17 ? View.VISIBLE : View.INVISIBLE, screen.findViewById(R.id.button_more).getVisibility());
        }
    }
}
