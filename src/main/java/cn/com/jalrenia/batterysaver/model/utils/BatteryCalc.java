/*
 * Turns a battery state into a remaining time. Each public method picks a full-cycle hour count
 * from DefBattery, scales it by the share still to charge or still left, and hands the minutes to
 * toHoursMinutes for a {hours, minutes} pair.
 */
package cn.com.jalrenia.batterysaver.model.utils;

import android.content.Context;
import android.os.BatteryManager;

import cn.com.jalrenia.batterysaver.model.constants.DefBattery;

/**
 * Remaining-time estimates: {hours, minutes}.
 */
public class BatteryCalc {

    /** Time to full from the percent on this plug type (AC, wireless, otherwise USB). */
    public static Integer[] getChargeRemainTime(int plugged, int percent) {
        float fullHours;
        if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
            fullHours = DefBattery.CHARGE_HOURS_AC;
        } else if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            fullHours = DefBattery.CHARGE_HOURS_WIRELESS;
        } else {
            fullHours = DefBattery.CHARGE_HOURS_USB;
        }
        // If fullHours were 2, at 35 percent this gives 2 * 60 * 65 / 100 = 78 minutes, returned
        // as {1, 18}.
        return toHoursMinutes(fullHours * 60f * (100 - percent) / 100f);
    }

    /** Time left from level/scale in a use: 1 call, 2 browsing, 3 movie, 11 (or other) standby. */
    public static Integer[] getBatteryRemainTime(Context context, int level, int scale, int mode) {
        float fullHours;
        switch (mode) {
            case 1:
                fullHours = DefBattery.FULL_HOURS_CALL;
                break;
            case 2:
                fullHours = DefBattery.FULL_HOURS_BROWSING;
                break;
            case 3:
                fullHours = DefBattery.FULL_HOURS_MOVIE;
                break;
            default:
                fullHours = DefBattery.FULL_HOURS_STANDBY;
                break;
        }
        // A zero or negative scale gives ratio 0 and so {0, 0} instead of a division by zero.
        float ratio = scale > 0 ? (float) level / scale : 0f;
        return toHoursMinutes(fullHours * 60f * ratio);
    }

    private static Integer[] toHoursMinutes(float minutes) {
        // Truncates, so 78.9 minutes become 78; the seconds are dropped, not rounded.
        int total = (int) minutes;
        return new Integer[]{total / 60, total % 60};
    }
}
