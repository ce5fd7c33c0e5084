/*
 * Drives the battery status screen through Robolectric with fake battery broadcasts and checks
 * what the user would read. Each test first posts a sticky ACTION_BATTERY_CHANGED with battery(),
 * then starts the activity with start(), so the screen finds the battery state as soon as it
 * registers for it. Later battery() calls update the running screen. History is checked both in
 * the shared preferences written by BatteryChartHepler and in the pager's fragments.
 * fragmentReceivers() counts the receivers left registered.
 */
package cn.com.jalrenia.batterysaver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.batchart.adapter.BatteryHistoryPagerAdapter;
import cn.com.jalrenia.batterysaver.batchart.db.BatteryChartHepler;
import cn.com.jalrenia.batterysaver.batchart.fragment.BatteryHistoryPagerFragment;
import cn.com.jalrenia.batterysaver.batchart.model.MDayHistoryBattery;
import cn.com.jalrenia.batterysaver.batchart.view.ChargeChartPagerView;
import cn.com.jalrenia.batterysaver.fragment.BatteryFragment;
import cn.com.jalrenia.batterysaver.model.utils.BatteryCalc;

/** The battery status screen as a user meets it, fed by sticky ACTION_BATTERY_CHANGED intents. */
@RunWith(RobolectricTestRunner.class)
public class BatteryStatusActivityTest {

    private static final int AC = BatteryManager.BATTERY_PLUGGED_AC;
    private static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<BatteryStatusActivity> controller;
    private BatteryStatusActivity activity;

    /**
     * Builds the broadcast with scale 100, so level is the percent shown. Temperature is in tenths
     * of a degree Celsius (300 is 30.0), voltage is in millivolts, and health is always good.
     */
    private void battery(int level, int status, int plugged, int voltage, int tenthsC) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsC)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        // Sent sticky so that a receiver registered after this call, such as one the activity adds
        // on start, still gets the latest state. The idle then delivers it to receivers already
        // registered before the next assertion.
        app.sendStickyBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private void start() {
        // setup() runs create, start, post-create, resume and visible. The idle then runs any work
        // those steps posted to the main thread.
        controller = Robolectric.buildActivity(BatteryStatusActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Counts receivers whose class name starts with BatteryFragment's name. This takes in the
     * fragment's nested and anonymous classes (named Outer$Inner) as well as the fragment itself.
     */
    private int fragmentReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            count += wrapper.broadcastReceiver.getClass().getName().startsWith(BatteryFragment.class.getName()) ? 1 : 0;
        }
        return count;
    }

    /**
     * Expected header text: day and month padded to two digits, then a four-digit year, formatted
     * in the default locale.
     */
    private static String date(long time) {
        return "Battery history: " + new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(time));
    }

    @Test
    public void chargingShowsStageRingAndTimeToFull() {
        battery(50, CHARGING, AC, 4200, 300);
        start();
        // At 50% on AC the charging layout replaces the discharging one, and the middle ring (21
        // to 80 percent) is shown.
        assertEquals(View.VISIBLE, visibility(R.id.layout_charging));
        assertEquals(View.GONE, visibility(R.id.layout_not_charging));
        assertEquals("Time until fully charged", text(R.id.text_status));
        assertEquals("50", text(R.id.text_battery));
        // The expected hours and minutes come from BatteryCalc with the same plug type and level.
        // The test therefore checks that the screen shows that result, not the formula, and
        // joining both with "h" checks both fields in one assertion.
        Integer[] toFull = BatteryCalc.getChargeRemainTime(AC, 50);
        assertEquals(toFull[0] + "h" + toFull[1], text(R.id.text_timeleft_hour) + "h" + text(R.id.text_timeleft_min));
        assertEquals(View.VISIBLE, visibility(R.id.circle_contd_bg));
    }

    @Test
    public void dischargingShowsTimeLeftAndBandText() {
        // A plugged value of 0 means no power source.
        battery(35, DISCHARGING, 0, 3900, 300);
        start();
        assertEquals(View.VISIBLE, visibility(R.id.layout_not_charging));
        assertEquals(View.GONE, visibility(R.id.layout_charging));
        assertEquals("Battery time left", text(R.id.text_status));
        Integer[] left = BatteryCalc.getBatteryRemainTime(app, 35, 100, 11);
        assertEquals(left[0] + "h" + left[1], text(R.id.text_timeleft_hour) + "h" + text(R.id.text_timeleft_min));
        // 35 falls in the 21 to 50 band.
        assertEquals(app.getString(R.string.battery_21_50), text(R.id.text_battery_desc));
    }

    @Test
    public void detailsShowTheBatteryAndRefreshWhileShown() {
        battery(80, DISCHARGING, 0, 3900, 315);
        start();
        assertEquals("Good", text(R.id.batteryHealth_tv));
        // 315 tenths is 31.5 degrees, shown as 31, so the decimal part is dropped. Later, 402
        // shows as 40.
        assertEquals("31°c", text(R.id.batteryTemp2_tv));
        assertEquals("80", text(R.id.batteryLevel2_tv));
        assertEquals("Discharging", text(R.id.batteryState_tv));
        assertEquals("Unplugged", text(R.id.batteryPower_tv));
        assertEquals("3900 mv", text(R.id.batteryVoltage_tv));

        // The new state arrives while the details are on screen. Moving the main looper clock five
        // seconds runs any refresh delayed within that time before the fields are read.
        battery(81, CHARGING, BatteryManager.BATTERY_PLUGGED_USB, 4300, 402);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("40°c", text(R.id.batteryTemp2_tv));
        assertEquals("81", text(R.id.batteryLevel2_tv));
        assertEquals("Charging", text(R.id.batteryState_tv));
        assertEquals("Plugged in", text(R.id.batteryPower_tv));
        assertEquals("4300 mv", text(R.id.batteryVoltage_tv));
        assertEquals(3, fragmentReceivers()); // the refreshes add none, and closing removes them all
        // Walking the activity through pause, stop and destroy lets the fragments unregister,
        // which the zero count then checks.
        controller.pause().stop().destroy();
        assertEquals(0, fragmentReceivers());
    }

    @Test
    public void historyOpensOnTodayAndStoresEachBroadcastInTheHoursSlot() throws Exception {
        battery(60, DISCHARGING, 0, 3900, 300);
        start();
        ViewPager pager = activity.findViewById(R.id.mBatteryHistoryViewPager);
        // With no stored history, only today has a page.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(date(System.currentTimeMillis()), text(R.id.mTxtHeaderBatteryHistory));

        battery(42, DISCHARGING, 0, 3900, 300);
        // The day has six slots of four hours each: hour 13 gives 13 * 6 / 24 = 3, and hour 23
        // gives 5.
        int slot = BatteryChartHepler.getCurrentHour() * 6 / 24;
        // Nothing was stored before this test, so the first stored day is today's and index 0
        // holds the slot just written.
        JSONArray stored = new JSONArray(app.getSharedPreferences(BatteryChartHepler.PREFS_NAME, 0)
                .getString(BatteryChartHepler.KEY_HISTORY, null));
        assertEquals(42, stored.getJSONObject(0).getJSONArray("levels").getInt(slot));
        BatteryHistoryPagerAdapter pages = (BatteryHistoryPagerAdapter) pager.getAdapter();
        // The shown page's data also carries the new level, so one broadcast updates both the
        // store and the open page.
        assertEquals(42, pages.getCurrentDateFrg().getmData().getBatteryLevels().get(slot).intValue());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void chargeStageAndDischargeTextFollowThePercentBands() {
        // Starts in the charging layout so the rings are on screen before the loop changes the
        // level.
        battery(20, CHARGING, AC, 4200, 300);
        start();
        int[][] stages = {{20, R.id.circle_speed_bg}, {21, R.id.circle_contd_bg}, {80, R.id.circle_contd_bg},
                {81, R.id.circle_tricle_bg}, {100, R.id.circle_tricle_bg}};
        for (int[] stage : stages) {
            // At 100 the status is full rather than charging, and the trickle ring should still
            // show.
            battery(stage[0], stage[0] == 100 ? BatteryManager.BATTERY_STATUS_FULL : CHARGING, AC, 4200, 300);
            for (int ring : new int[]{R.id.circle_speed_bg, R.id.circle_contd_bg, R.id.circle_tricle_bg}) {
                // Exactly one ring is visible per level, and the message names the level that
                // failed. The levels tested are 20 for speed, 21 and 80 for the middle ring, and
                // 81 and 100 for trickle.
                assertEquals(stage[0] + "%", ring == stage[1] ? View.VISIBLE : View.GONE, visibility(ring));
            }
        }
        // Each band edge is tested from both sides: 0-20, 21-50, 51-80, 81-99, and 100 alone.
        int[][] bands = {{20, R.string.battery_0_20}, {21, R.string.battery_21_50}, {50, R.string.battery_21_50},
                {51, R.string.battery_51_80}, {80, R.string.battery_51_80}, {81, R.string.battery_81_99},
                {99, R.string.battery_81_99}, {100, R.string.battery_100}};
        for (int[] band : bands) {
            battery(band[0], DISCHARGING, 0, 3900, 300);
            assertEquals(band[0] + "%", app.getString(band[1]), text(R.id.text_battery_desc));
        }
    }

    @Test
    public void aLevelGoesToTheFourHourSlotOfItsHour() {
        Calendar time = Calendar.getInstance();
        // Going three days back keeps these readings out of today, so the only stored day is the
        // one checked. The same Calendar is reused and only its hour changes.
        time.add(Calendar.DAY_OF_MONTH, -3);
        for (int hour : new int[]{0, 3, 4, 13, 23}) {
            time.set(Calendar.HOUR_OF_DAY, hour);
            // Levels 10, 13, 14, 23 and 33 go to slots 0, 0, 1, 3 and 5 (hour * 6 / 24).
            BatteryChartHepler.saveBatteryAndTimeToPreference(app, 10 + hour, time.getTimeInMillis(), true);
        }
        MDayHistoryBattery day = BatteryChartHepler.getDataBatteryHistory(app).get(0);
        // The day is keyed by the start of the day of its readings, whichever hour was set last.
        assertEquals(BatteryChartHepler.getDayStart(time.getTimeInMillis()), day.getDate());
        // Slot 0 got two readings and keeps the later one, 13. Slots 2 and 4 got none and hold -1.
        assertEquals("[13, 14, -1, 23, -1, 33]", day.getBatteryLevels().toString());
        assertEquals(3.25f, day.getDateMile()[3], 0f);
    }

    @Test
    public void onlyDatedDaysGetPagesAndSwipingMovesDotsAndHeader() {
        // Start of today minus one millisecond falls in yesterday, and its day start is
        // yesterday's key.
        long yesterday = BatteryChartHepler.getDayStart(BatteryChartHepler.getDayStart(System.currentTimeMillis()) - 1);
        // The first stored day has no "date" field. The pager still shows only two pages,
        // yesterday and today, so an undated day gets none.
        app.getSharedPreferences(BatteryChartHepler.PREFS_NAME, 0).edit().putString(BatteryChartHepler.KEY_HISTORY,
                "[{\"levels\":[1,2,3,4,5,6]},{\"date\":" + yesterday + ",\"levels\":[90,80,70,60,50,40]}]").commit();
        battery(60, DISCHARGING, 0, 3900, 300);
        start();
        ViewPager pager = activity.findViewById(R.id.mBatteryHistoryViewPager);
        ChargeChartPagerView dots = activity.findViewById(R.id.mPagerIndicatorView);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getmCount());
        // The pager opens on the last page, today, with the matching dot selected.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, dots.getmSelectIndex());

        // Moving to page 0 must move both the selected dot and the header to yesterday.
        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, dots.getmSelectIndex());
        assertEquals(date(yesterday), text(R.id.mTxtHeaderBatteryHistory));

        // one more dated day stored while shown: the next broadcast rebuilds the pages, on today's
        BatteryChartHepler.saveBatteryAndTimeToPreference(app, 70, yesterday - 1, true);
        battery(59, DISCHARGING, 0, 3900, 300);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getmCount());
        // Three dated days give three pages, and index 2 is the last of them.
        assertEquals(2, dots.getmSelectIndex());
        BatteryHistoryPagerAdapter pages = (BatteryHistoryPagerAdapter) pager.getAdapter();
        assertNotNull(pages.getArrFragment().get(1).getView()); // the new pages are the ones shown
        BatteryHistoryPagerFragment today = pages.getCurrentDateFrg();
        assertNotNull(today.getView());
        // Today's page holds 59 in the current hour's slot, so the rebuilt page reads the latest
        // level.
        assertEquals(59, today.getmData().getBatteryLevels().get(BatteryChartHepler.getCurrentHour() * 6 / 24).intValue());
    }
}
