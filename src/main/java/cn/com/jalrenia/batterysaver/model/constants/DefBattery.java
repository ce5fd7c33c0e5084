package cn.com.jalrenia.batterysaver.model.constants;

import java.util.concurrent.TimeUnit;

/**
 * Fixed values of the battery checks: intervals, the default white list and the full-charge
 * figures the remaining-time estimates are based on.
 */
public class DefBattery {

    /** The stop-apps optimization runs at most once in this many milliseconds. */
    public static final long TASK_KILL_INTERVAL = TimeUnit.MINUTES.toMillis(5);

    /** BatteryCheckService is woken again after this many milliseconds. */
    public static final long BATTERY_CHECK_INTERVAL = TimeUnit.MINUTES.toMillis(5);

    public static final long MEMORY_NOTIFY_INTERVAL = TimeUnit.HOURS.toMillis(6);
    public static final long BACKGROUND_APPS_NOTIFY_INTERVAL = TimeUnit.HOURS.toMillis(6);
    public static final long BATTERY_DRAIN_APP_NOTIFY_INTERVAL = TimeUnit.HOURS.toMillis(6);

    /** Packages that are never stopped; also the seed rows of the white_list table. */
    public static final String[] DEFAULT_WHITE_LIST = {
            "cn.com.jalrenia.batterysaver",
            "android",
            "com.android.systemui",
            "com.android.phone",
            "com.android.settings",
            "com.android.launcher3",
            "com.android.vending",
            "com.google.android.gms",
    };

    /** Hours a full battery lasts in each use (BatteryCalc modes 1, 2, 3 and 11). */
    public static final float FULL_HOURS_CALL = 20f;
    public static final float FULL_HOURS_BROWSING = 10f;
    public static final float FULL_HOURS_MOVIE = 8f;
    public static final float FULL_HOURS_STANDBY = 300f;

    /** Hours an empty battery needs to charge fully on each plug type. */
    public static final float CHARGE_HOURS_AC = 2.5f;
    public static final float CHARGE_HOURS_USB = 5f;
    public static final float CHARGE_HOURS_WIRELESS = 4f;
}
