/*
 * Drives HomeFragment inside the Home activity as a new user meets it: a sticky battery state of
 * 50%, 30.0 °C and charging, with no usage or write-settings access granted. The tests then check
 * the shown figures, estimates, curves and history, the quick-setting buttons, the temperature
 * unit, the tool-list flags and which screen each tile opens. launch builds Home and takes the
 * fragment from its container. idle advances the main looper by one second so delayed work also
 * runs. next reads the started-activity queue as a class name or action. Gates are changed by
 * writing preference files and app-op modes directly.
 */
package cn.com.jalrenia.batterysaver.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.account.AccountCenter;
import cn.com.jalrenia.batterysaver.activity.AppMonitorActivity;
import cn.com.jalrenia.batterysaver.activity.BatteryStatusActivity;
import cn.com.jalrenia.batterysaver.activity.Home;
import cn.com.jalrenia.batterysaver.activity.ModeActivity;
import cn.com.jalrenia.batterysaver.activity.ScheduleActivity;
import cn.com.jalrenia.batterysaver.activity.SmartCharge;
import cn.com.jalrenia.batterysaver.batchart.adapter.BatteryHistoryPagerAdapter;
import cn.com.jalrenia.batterysaver.batchart.db.BatteryChartHepler;
import cn.com.jalrenia.batterysaver.batchart.fragment.BatteryHistoryPagerFragment;
import cn.com.jalrenia.batterysaver.batchart.receiver.BroadcastHomeBattery;
import cn.com.jalrenia.batterysaver.chartbattery.utilchart.Helper;
import cn.com.jalrenia.batterysaver.model.database.BatteryLogDao;
import cn.com.jalrenia.batterysaver.model.entity.BatteryLogEntity;
import cn.com.jalrenia.batterysaver.model.manager.BatterySQLiteHelper;
import cn.com.jalrenia.batterysaver.model.utils.ModeUtil;
import cn.com.jalrenia.batterysaver.screen.batusage.ui.BatteryUsageActivity;
import cn.com.jalrenia.batterysaver.screen.cooler.activity.CpuCoolActivity;
import cn.com.jalrenia.batterysaver.screen.junkclean.ui.JunkCleanActivity;
import cn.com.jalrenia.batterysaver.screen.phoneboost.ui.PhoneBoostActivity;
import cn.com.jalrenia.batterysaver.screen.powersaving.activity.BatterySaverActivity;

/** The home screen inside the launcher, as a new user meets it. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Home home;
    private HomeFragment fragment;

    @Before
    public void setUp() {
        // 50 %, 30.0 °C, 4.1 V, charging
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Delivers the sticky broadcast before any access modes are set.
        idle();
        // a new user has given neither usage access nor write-settings access
        allow(AppOpsManager.OPSTR_GET_USAGE_STATS, false);
        allow(AppOpsManager.OPSTR_WRITE_SETTINGS, false);
    }

    /**
     * MODE_ERRORED is how denial is written; MODE_ALLOWED grants.
     */
    private void allow(String op, boolean allowed) {
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(op, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void launch() {
        home = Robolectric.buildActivity(Home.class).setup().get();
        // The cast fails if the container holds some other fragment.
        fragment = (HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        idle();
    }

    private void idle() {
        // idleFor also runs tasks posted with a delay of up to one second, which plain idling
        // would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private <T extends View> T view(int id) {
        return fragment.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(int id) {
        view(id).performClick();
        idle();
    }

    private String next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Explicit intents give a class name, implicit ones such as settings or permission
        // requests give their action, and an empty queue gives null.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    private void pref(String file, String key, String value) {
        // putString with null removes the key, which the temperature cases use to clear a
        // preference.
        app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    @Test
    public void launchShowsStateEstimatesCurvesHistoryAndVersion() {
        // Two log rows one hour apart, at 85% and 96%, stored before launch so the fragment reads
        // them.
        SQLiteDatabase db = new BatterySQLiteHelper(app).getWritableDatabase();
        new BatteryLogDao(db).insert(new BatteryLogEntity(3600000L, 85, 31f));
        new BatteryLogDao(db).insert(new BatteryLogEntity(7200000L, 96, 33f));
        db.close();
        launch();

        // RAM use is shown as digits only.
        assertTrue(text(R.id.tvRamUse).matches("\\d+"));
        // 30.0 °C converts to 30 × 9 / 5 + 32 = 86.0 °F under the default English locale.
        assertEquals("86.0", text(R.id.tvCpuHome));
        assertEquals("°F", text(R.id.tvCpuUnitHome));
        for (int id : new int[]{R.id.tvTimeCall, R.id.tvTimeBrowsing, R.id.tvTimeMovie}) {
            // Each usage estimate must be in hours-and-minutes form and not zero.
            assertTrue(text(id).matches("\\d+小时\\d+分") && !text(id).equals("0小时0分"));
        }
        // The history start and end labels are the first and last log times.
        assertEquals(Helper.getConvertedDate(3600000L), text(R.id.tvlstart));
        assertEquals(Helper.getConvertedDate(7200000L), text(R.id.tvtend));
        tap(R.id.lrExpBat); // 85 % and 96 % at different heights
        Canvas canvas = new Canvas();
        view(R.id.math_curve_view).draw(canvas);
        // The higher level is drawn nearer the top, so the first point (85%) has a larger Y than
        // the second (96%).
        List<ShadowPath.Point> points = shadowOf(shadowOf(canvas).getDrawnPath(0)).getPoints();
        assertTrue(points.get(0).getY() > points.get(1).getY());
        canvas = new Canvas();
        view(R.id.math_curve_view_temp).draw(canvas);
        assertTrue(shadowOf(canvas).hasDrawnPath());
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        // The history header is filled with today's date as dd/MM/yyyy.
        assertEquals(home.getString(R.string.infor_battery_history, today), text(R.id.mTxtHeaderBatteryHistory));
        assertEquals("版本:V1.0  @default", text(R.id.jalrenia));
        // With no flag preferences set, the tool list is shown.
        assertEquals(View.VISIBLE, view(R.id.list_tool_home).getVisibility());
    }

    @Test
    public void historyPageShownAfterRecreationHasTodayAndFollowsTheBattery() {
        // The battery change is sent after recreation, so only the rebuilt screen should record
        // it.
        home = Robolectric.buildActivity(Home.class).setup().recreate().get();
        fragment = (HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 47)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle();
        ViewPager pager = view(R.id.mBatteryHistoryViewPager);
        BatteryHistoryPagerFragment today = ((BatteryHistoryPagerAdapter) pager.getAdapter()).getCurrentDateFrg();
        assertNotNull(today.getView());
        // Hours map to six slots as hour * 6 / 24, so hour 13 reads slot 3.
        assertEquals(47, today.getmData().getBatteryLevels().get(BatteryChartHepler.getCurrentHour() * 6 / 24).intValue());
        int historyReceivers = 0; // the stopped screen's one is gone
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            historyReceivers += wrapper.broadcastReceiver instanceof BroadcastHomeBattery ? 1 : 0;
        }
        assertEquals(1, historyReceivers);
    }

    @Test
    public void quickSettingsChangeTheirSettingOrAskForWriteAccess() {
        launch();
        Dialog last = null;
        // Without write access, each tap opens a new dialog and leaves the button text unchanged.
        for (int id : new int[]{R.id.button_brightness, R.id.button_time, R.id.button_rotate}) {
            String before = text(id);
            tap(id);
            // assertNotSame proves each tap showed a fresh dialog, not the previous one.
            assertNotSame(last, ShadowDialog.getLatestDialog());
            last = ShadowDialog.getLatestDialog();
            assertTrue(last.isShowing());
            assertEquals(before, text(id));
        }

        allow(AppOpsManager.OPSTR_WRITE_SETTINGS, true);
        // With access, each tap swaps On and Off in the label and flips the selected state; rotate
        // now toggles instead of asking.
        for (int id : new int[]{R.id.button_wifi, R.id.button_data, R.id.button_sync, R.id.button_plane, R.id.button_bluetooth, R.id.button_rotate}) {
            String before = text(id);
            boolean wasOn = before.endsWith("On");
            tap(id);
            assertEquals(before.replace(wasOn ? "On" : "Off", wasOn ? "Off" : "On"), text(id));
            assertEquals(!wasOn, view(id).isSelected());
        }
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        // The rotate toggle wrote 1 to the system setting.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
        tap(R.id.button_brightness);
        assertEquals("Brightness\n80%", text(R.id.button_brightness));
        tap(R.id.button_gps);
        // GPS is not toggled; it opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next());
    }

    @Test
    public void brightnessTimeoutAndSoundCycle() {
        allow(AppOpsManager.OPSTR_WRITE_SETTINGS, true);
        // Automatic brightness and a 15 s timeout fix where both cycles start.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        launch();
        // Brightness cycles Auto, 10%, 50%, 80%, 100% and back to Auto.
        for (String expected : new String[]{"10%", "50%", "80%", "100%", "Auto"}) {
            tap(R.id.button_brightness);
            assertEquals("Brightness\n" + expected, text(R.id.button_brightness));
        }
        // Timeout cycles through six values and wraps from 30 min back to 15 s.
        for (String expected : new String[]{"30 s", "1 min", "2 min", "10 min", "30 min", "15 s"}) {
            tap(R.id.button_time);
            assertEquals("Timeout\n" + expected, text(R.id.button_time));
        }
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int[] modes = {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL};
        String[] texts = {"Silent", "Vibrate", "Ring"};
        for (int i = 0; i < modes.length; i++) {
            tap(R.id.button_vol);
            assertEquals(modes[i], audio.getRingerMode());
            assertEquals("Sound\n" + texts[i], text(R.id.button_vol));
        }
        // The last vibration, from entering vibrate mode, lasted 300 ms.
        assertEquals(300, shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void temperatureUnitFollowsThePreferenceElseTheLanguage() {
        launch();
        Locale locale = Locale.getDefault();
        try {
            // Each row is temperature_unit, language_code, default locale language and expected
            // unit: a stored unit wins, then the stored language, then the locale.
            String[][] cases = {{null, null, "en", "°F"}, {null, null, "zh", "°C"}, {null, "zh", "en", "°C"},
                    {"fahrenheit", null, "zh", "°F"}, {"celsius", null, "en", "°C"}};
            for (String[] c : cases) {
                pref("battery_pref", "temperature_unit", c[0]);
                pref("battery_pref", "language_code", c[1]);
                Locale.setDefault(new Locale(c[2]));
                // refreshView reads the preferences again without relaunching.
                fragment.refreshView(false, false);
                assertEquals(c[3], text(R.id.tvCpuUnitHome));
                assertEquals(c[3].equals("°F") ? "86.0" : "30.0", text(R.id.tvCpuHome));
            }
        } finally {
            // Restores the locale so later tests are not affected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void toolListHidesWhenAnyFlagHasItsDisablingValue() {
        // Each row is preference file, key and the value that hides the list.
        String[][] flags = {{"AD", "ad", "false"}, {"IS_VIP", "is_vip", "true"}, {"IS_FIRST_ISLAND", "is_first_island", "false"}};
        for (String[] flag : flags) {
            pref(flag[0], flag[1], flag[2]);
            launch();
            assertEquals(View.GONE, view(R.id.list_tool_home).getVisibility());
            // Clears the file so the next flag is tested on its own.
            app.getSharedPreferences(flag[0], Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    @Test
    public void tilesOpenTheirScreensBehindTheirGates() {
        launch();
        // Tiles and screens are parallel arrays; both the report tile and the check-all-time text
        // open BatteryStatusActivity.
        int[] tiles = {R.id.rlCooler, R.id.lrBoost, R.id.lrSmartCharge, R.id.lrMode, R.id.lrBatReport, R.id.text_check_all_time};
        Class<?>[] screens = {CpuCoolActivity.class, PhoneBoostActivity.class, SmartCharge.class, ModeActivity.class,
                BatteryStatusActivity.class, BatteryStatusActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            tap(tiles[i]);
            assertEquals(screens[i].getName(), next());
        }

        tap(R.id.lrPowerSave);
        // A non-VIP user gets a toast and the account screen; once is_vip is true the saver opens.
        assertEquals("该功能需充值成为永久会员或高级会员", ShadowToast.getTextOfLatestToast());
        assertEquals(AccountCenter.class.getName(), next());
        pref("IS_VIP", "is_vip", "true");
        tap(R.id.lrPowerSave);
        assertEquals(BatterySaverActivity.class.getName(), next());

        for (int id : new int[]{R.id.lrScheduleMode, R.id.lrJunk}) {
            launch();
            tap(id);
            // Without storage permissions, both tiles open a permission request instead.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next());
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(R.id.lrScheduleMode);
        assertEquals(ScheduleActivity.class.getName(), next());
        tap(R.id.lrJunk);
        assertEquals(JunkCleanActivity.class.getName(), next());

        // Without usage access, no activity starts and an AppUsageBottomSheetFragment is added
        // last.
        for (int id : new int[]{R.id.lrAppMoni, R.id.lrBatUsage}) {
            tap(id);
            assertNull(next());
            assertTrue(home.getSupportFragmentManager().getFragments().get(
                    home.getSupportFragmentManager().getFragments().size() - 1) instanceof AppUsageBottomSheetFragment);
        }
        allow(AppOpsManager.OPSTR_GET_USAGE_STATS, true);
        tap(R.id.lrAppMoni);
        assertEquals(AppMonitorActivity.class.getName(), next());
        tap(R.id.lrBatUsage);
        assertEquals(BatteryUsageActivity.class.getName(), next());
    }

    @Test
    public void panelsExpandAndCollapseCheckAllAndModeRefresh() {
        launch();
        // Each row is header, expandable panel and arrow; the first tap opens the panel and
        // activates the arrow, the second closes it.
        int[][] panels = {{R.id.lrExpBat, R.id.expandableBat, R.id.evBat}, {R.id.lrExpTemp, R.id.expandableTemp, R.id.evTemp}};
        for (int[] panel : panels) {
            for (boolean open : new boolean[]{true, false}) {
                tap(panel[0]);
                assertEquals(open ? View.VISIBLE : View.GONE, view(panel[1]).getVisibility());
                assertEquals(open, view(panel[2]).isActivated());
            }
        }

        tap(R.id.button_check_all);
        assertEquals(AppMonitorActivity.class.getName(), next());

        // Applying deep sleep mode elsewhere shows up on the home buttons after an idle: Wi-Fi
        // off, brightness 10%, timeout 15 s.
        ModeUtil.applyMode(app, ModeUtil.createDeepSleepMode(app));
        idle();
        assertEquals("Wi-Fi\nOff", text(R.id.button_wifi));
        assertEquals("Brightness\n10%", text(R.id.button_brightness));
        assertEquals("Timeout\n15 s", text(R.id.button_time));
    }
}
