/*
 * Schedules the next battery check as one RTC_WAKEUP alarm that starts BatteryCheckService. The
 * alarm fires once, so a further check needs setAlerm to be called again.
 */
package cn.com.jalrenia.batterysaver.model.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import cn.com.jalrenia.batterysaver.model.constants.DefBattery;
import cn.com.jalrenia.batterysaver.service.BatteryCheckService;

public class BatteryCheckAlermUtils {

    /** Wakes BatteryCheckService after DefBattery.BATTERY_CHECK_INTERVAL (replaces an earlier alarm). */
    public static void setAlerm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_IMMUTABLE exists from API 23 on, so older releases get FLAG_UPDATE_CURRENT alone.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, BatteryCheckService.newInstance(context), flags);
        // RTC_WAKEUP counts in wall-clock time, matching currentTimeMillis; changing the device
        // clock moves the trigger with it.
        long triggerAt = System.currentTimeMillis() + DefBattery.BATTERY_CHECK_INTERVAL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // allowed while idle, so the system also lets the service start from the background
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else {
            // Below API 23 there is no Doze idle mode to allow for, so a plain set is enough.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }
}
