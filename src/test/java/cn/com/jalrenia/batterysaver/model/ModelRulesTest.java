/*
 * Pins the decision rules the background checks depend on. It covers when a threshold counts as
 * crossed, which battery or time schedule is current, when a time window clashes with a stored
 * one, how remaining discharge and charge times come out, and how raw brightness and
 * screen-timeout values map to mode types. Each test passes fixed inputs straight to a static
 * helper, a DAO over a real Robolectric SQLite database, or a freshly set-up service, and asserts
 * the returned value.
 */
package cn.com.jalrenia.batterysaver.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import cn.com.jalrenia.batterysaver.model.database.ScheduleTimeDao;
import cn.com.jalrenia.batterysaver.model.entity.ModeEntity.Brightness;
import cn.com.jalrenia.batterysaver.model.entity.ModeEntity.ScreenLock;
import cn.com.jalrenia.batterysaver.model.entity.ScheduleBatteryEntity;
import cn.com.jalrenia.batterysaver.model.entity.ScheduleTimeEntity;
import cn.com.jalrenia.batterysaver.model.manager.BatterySQLiteHelper;
import cn.com.jalrenia.batterysaver.model.utils.BatteryCalc;
import cn.com.jalrenia.batterysaver.model.utils.DeviceSetting;
import cn.com.jalrenia.batterysaver.model.utils.ScheduleUtil;
import cn.com.jalrenia.batterysaver.model.utils.Utils;
import cn.com.jalrenia.batterysaver.service.BatteryCheckService;

/** The rules the background checks rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * One hour in milliseconds; schedule start and end values are offsets from midnight in
     * milliseconds, so 22 * H means 22:00.
     */
    private static final long H = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a time schedule with a fixed name and the fixed values -1 and -3, which these tests
     * never inspect. A null id means not yet stored; the DAO supplies one on insert. The days are
     * lower-case weekday keys matched against the Calendar day passed to getCurrentTimeSchedule.
     */
    private static ScheduleTimeEntity time(Integer id, boolean enable, long start, long end, String... days) {
        return new ScheduleTimeEntity(id, "s", enable, start, end, -1, -3, days);
    }

    @Test
    public void thresholdIsCrossedRisingToItOrFallingToIt() {
        // setupService runs the service's creation, so its instance method can be called directly
        // without a start command.
        BatteryCheckService service = Robolectric.setupService(BatteryCheckService.class);
        // Only the first two pairs count, where the first value lands on 70 or 20; landing on 69,
        // or on 60 from 55, does not.
        assertTrue(service.getBatteryNotificationPercent(70, 69));
        assertTrue(service.getBatteryNotificationPercent(20, 21));
        assertFalse(service.getBatteryNotificationPercent(69, 70));
        assertFalse(service.getBatteryNotificationPercent(60, 55));
    }

    @Test
    public void scheduleChoiceIsEnabledBelowThresholdOrTodayInWindowPastMidnight() {
        ScheduleBatteryEntity off = new ScheduleBatteryEntity(1, "off", false, 50, -1, -3);
        ScheduleBatteryEntity on = new ScheduleBatteryEntity(2, "on", true, 20, -1, -3);
        // A schedule is chosen only when it is enabled and the percent is strictly below its
        // threshold: 19 picks "on" (threshold 20), 20 itself gives null, and "off" is skipped
        // although 19 < 50.
        assertSame(on, ScheduleUtil.getCurrentBatterySchedule(19, Arrays.asList(off, on)));
        assertNull(ScheduleUtil.getCurrentBatterySchedule(20, Arrays.asList(off, on)));

        // The window runs from 22:00 to 06:00, so it wraps past midnight, and it applies on Monday
        // and Saturday.
        ScheduleTimeEntity night = time(1, true, 22 * H, 6 * H, "monday", "saturday");
        List<ScheduleTimeEntity> list = Collections.singletonList(night);
        assertSame(night, ScheduleUtil.getCurrentTimeSchedule(app, Calendar.MONDAY, 23 * H, list));
        // 05:00 falls in the wrapped tail of the window, and Saturday is one of its days.
        assertSame(night, ScheduleUtil.getCurrentTimeSchedule(app, Calendar.SATURDAY, 5 * H, list));
        // The end is exclusive: 06:00 is already outside the window.
        assertNull(ScheduleUtil.getCurrentTimeSchedule(app, Calendar.MONDAY, 6 * H, list));
        // Tuesday is not listed, so 23:00 does not match even though the hour is inside the
        // window.
        assertNull(ScheduleUtil.getCurrentTimeSchedule(app, Calendar.TUESDAY, 23 * H, list));
        // Disabling the schedule makes a day and time that matched above return null.
        night.setEnable(false);
        assertNull(ScheduleUtil.getCurrentTimeSchedule(app, Calendar.MONDAY, 23 * H, list));
    }

    @Test
    public void conflictIsAnOverlapWithAnotherSchedulesWindow() {
        SQLiteDatabase db = new BatterySQLiteHelper(app).getWritableDatabase();
        ScheduleTimeDao dao = new ScheduleTimeDao(db);
        // The stored window is 22:00 to 02:00 on Monday, wrapping past midnight.
        dao.insert(time(null, true, 22 * H, 2 * H, "monday"));
        // The id is read back so the last case can exclude this row.
        Integer id = dao.selectAll().get(0).getId();

        // 01:00–03:00 overlaps the tail 01:00–02:00, 20:00–23:00 overlaps 22:00–23:00, and the
        // wrapping 23:00–01:00 lies inside the stored window. 02:00–22:00 only touches both ends,
        // so shared endpoints do not conflict.
        assertTrue(dao.isExistByConflictTime(null, 1 * H, 3 * H));
        assertTrue(dao.isExistByConflictTime(null, 20 * H, 23 * H));
        assertTrue(dao.isExistByConflictTime(null, 23 * H, 1 * H));
        assertFalse(dao.isExistByConflictTime(null, 2 * H, 22 * H));
        // Passing the stored row's own id leaves it out of the check, so a schedule being edited
        // does not clash with itself.
        assertFalse(dao.isExistByConflictTime(id, 1 * H, 3 * H));
        db.close();
    }

    @Test
    public void remainingTimesArePercentOfTheFullHours() {
        // Results are {hours, minutes}; these inputs all come out as whole hours.
        assertArrayEquals(new Integer[]{10, 0}, BatteryCalc.getBatteryRemainTime(app, 50, 100, 1));
        assertArrayEquals(new Integer[]{5, 0}, BatteryCalc.getBatteryRemainTime(app, 100, 200, 2));
        assertArrayEquals(new Integer[]{30, 0}, BatteryCalc.getBatteryRemainTime(app, 10, 100, 11));
        // At the same 40 percent, AC charging gives 1 h 30 min and USB twice that, 3 h.
        assertArrayEquals(new Integer[]{1, 30}, BatteryCalc.getChargeRemainTime(BatteryManager.BATTERY_PLUGGED_AC, 40));
        assertArrayEquals(new Integer[]{3, 0}, BatteryCalc.getChargeRemainTime(BatteryManager.BATTERY_PLUGGED_USB, 40));
    }

    @Test
    public void brightnessAndTimeoutTypesFollowTheSettings() {
        // The auto flag wins whatever the value. Otherwise 10 maps to PERCENT_10 and 11 already to
        // PERCENT_50, so the lowest step ends exactly at 10.
        assertEquals(Brightness.AUTO, Utils.getBrightnessType(true, 10));
        assertEquals(Brightness.PERCENT_10, Utils.getBrightnessType(false, 10));
        assertEquals(Brightness.PERCENT_50, Utils.getBrightnessType(false, 11));
        // This is a round trip through the device setting: each step's stored value must read back
        // as the same type, so the setting's scale and the mapping must agree and auto brightness
        // must read as off.
        for (Brightness b : new Brightness[]{Brightness.PERCENT_10, Brightness.PERCENT_50, Brightness.PERCENT_80, Brightness.PERCENT_100}) {
            DeviceSetting.setBrightnessPersent(app, b.getValue());
            assertEquals(b, Utils.getBrightnessType(DeviceSetting.getBrightnessAutoEnabled(app), DeviceSetting.getBrightnessPersent(app)));
        }

        // Timeouts are in milliseconds: 45 s maps to MIN_01 and a full hour maps to MIN_30.
        assertEquals(ScreenLock.MIN_01, Utils.getScreenLockType(45000));
        assertEquals(ScreenLock.MIN_30, Utils.getScreenLockType(3600000));
        // Writing a step's own value and reading it back must give the same type.
        DeviceSetting.setScreenTimeout(app, (int) ScreenLock.MIN_10.getValue());
        assertEquals(ScreenLock.MIN_10, Utils.getScreenLockType(DeviceSetting.getScreenTimeout(app)));
    }
}
