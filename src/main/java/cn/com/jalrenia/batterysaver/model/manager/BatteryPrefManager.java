/*
 * Wraps one private SharedPreferences file with a typed getter and putter per key. Getters take
 * the SharedPreferences and putters take an Editor, so a caller can batch several puts and must
 * call apply or commit itself, since nothing here saves. Each getter supplies its own default:
 * most switches true, timestamps 0, intervals from DefBattery. Schedule type, schedule id and
 * selected mode are optional values that are left absent rather than holding a sentinel, and read
 * back as null.
 */
package cn.com.jalrenia.batterysaver.model.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.model.constants.DefBattery;

/**
 * The app's settings and the state the background checks keep between runs. The defaults keep
 * every check on.
 */
public class BatteryPrefManager {

    /**
     * Public so other code can open the same file; a different name would start from an empty file
     * with every default.
     */
    public static final String PREF_NAME = "battery_pref";

    /**
     * These strings are the stored key names; renaming one makes existing stored values
     * unreachable and that setting falls back to its default.
     */
    private static final String KEY_OPTIMIZE_TIME = "optimize_time";
    private static final String KEY_ENABLE_SCREEN_SAVER = "enable_screen_saver";
    private static final String KEY_TEMPERATURE_UNIT = "temperature_unit";
    private static final String KEY_LANGUAGE_CODE = "language_code";
    private static final String KEY_BEFORE_BATTERY_PERCENT = "before_battery_percent";
    private static final String KEY_SHOW_MEMORY_OVER_USED = "show_memory_over_used";
    private static final String KEY_BEFORE_MEMORY_OVER_USED_TIMESTAMP = "before_memory_over_used_timestamp";
    private static final String KEY_MEMORY_NOTIFY_INTERVAL = "memory_notify_interval";
    private static final String KEY_BATTERY_NOTIFICATION = "battery_notification";
    private static final String KEY_ENABLE_SOUND = "enable_sound";
    private static final String KEY_CURRENT_SCHEDULE_TYPE = "current_schedule_type";
    private static final String KEY_CURRENT_SCHEDULE_ID = "current_schedule_id";
    private static final String KEY_SCHEDULE_NOTIFICATION = "schedule_notification";
    private static final String KEY_SELECTED_MODE = "selected_mode";
    private static final String KEY_SHOW_BACKGROUND_APPS = "show_background_apps_notification";
    private static final String KEY_BEFORE_BACKGROUND_APPS_TIMESTAMP = "before_background_apps_notify_timestamp";
    private static final String KEY_BACKGROUND_APPS_INTERVAL = "background_apps_notify_interval";
    private static final String KEY_SHOW_BATTERY_DRAIN_APP = "show_battery_drain_app_notification";
    private static final String KEY_BEFORE_BATTERY_DRAIN_APP_TIMESTAMP = "before_battery_drain_app_notify_timestamp";
    private static final String KEY_BATTERY_DRAIN_APP_INTERVAL = "battery_drain_app_notify_interval";

    /**
     * Stored by name(); getCurrentScheduleType parses it with valueOf, so a renamed constant makes
     * a saved value throw.
     */
    public enum ScheduleType {
        BATTERY, TIME
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 0, the epoch, when never stored, so an elapsed-time check against it sees a very large gap.
     */
    public static long getOptimizeTime(SharedPreferences pref) {
        return pref.getLong(KEY_OPTIMIZE_TIME, 0);
    }

    public static void putOptimizeTime(SharedPreferences.Editor edit, long time) {
        edit.putLong(KEY_OPTIMIZE_TIME, time);
    }

    public static boolean isEnableScreenSaver(SharedPreferences pref) {
        // Defaults to false, unlike the notification switches below.
        return pref.getBoolean(KEY_ENABLE_SCREEN_SAVER, false);
    }

    public static void putIsEnableScreenSaver(SharedPreferences.Editor edit, boolean enable) {
        edit.putBoolean(KEY_ENABLE_SCREEN_SAVER, enable);
    }

    /** null when not set. */
    public static String getTemperatureUnit(SharedPreferences pref) {
        return pref.getString(KEY_TEMPERATURE_UNIT, null);
    }

    /** null when not set. */
    public static String getLanguageCode(SharedPreferences pref) {
        return pref.getString(KEY_LANGUAGE_CODE, null);
    }

    /** -1 when no reading was stored yet. */
    public static int getBeforeBatteryPercent(SharedPreferences pref) {
        return pref.getInt(KEY_BEFORE_BATTERY_PERCENT, -1);
    }

    public static void putBeforeBatteryPercent(SharedPreferences.Editor edit, int percent) {
        edit.putInt(KEY_BEFORE_BATTERY_PERCENT, percent);
    }

    public static boolean isShowMemoryOverUsed(SharedPreferences pref) {
        // Defaults to true.
        return pref.getBoolean(KEY_SHOW_MEMORY_OVER_USED, true);
    }

    public static long getBeforeMemoryOverUsedTimestamp(SharedPreferences pref) {
        // 0 when no memory notice was recorded yet.
        return pref.getLong(KEY_BEFORE_MEMORY_OVER_USED_TIMESTAMP, 0);
    }

    public static void putBeforeMemoryOverUsedTimestamp(SharedPreferences.Editor edit, long timestamp) {
        edit.putLong(KEY_BEFORE_MEMORY_OVER_USED_TIMESTAMP, timestamp);
    }

    public static long getMemoryNotifyIntervalMillSeconds(SharedPreferences pref) {
        // No putter for this key exists in this class, so here only DefBattery's six hours can
        // apply.
        return pref.getLong(KEY_MEMORY_NOTIFY_INTERVAL, DefBattery.MEMORY_NOTIFY_INTERVAL);
    }

    /** The key_pref_charge_* values of the thresholds to notify; all of them by default. */
    public static Set<String> getBatteryNotification(Context context, SharedPreferences pref) {
        // The default set is built fresh on each call but returned only when nothing is stored; a
        // stored empty set stays empty. The returned set should not be modified, as
        // SharedPreferences may hand out its own instance.
        Set<String> all = new HashSet<>(Arrays.asList(
                context.getString(R.string.key_pref_charge_100),
                context.getString(R.string.key_pref_charge_70),
                context.getString(R.string.key_pref_charge_50),
                context.getString(R.string.key_pref_charge_30),
                context.getString(R.string.key_pref_charge_20),
                context.getString(R.string.key_pref_charge_10)));
        return pref.getStringSet(KEY_BATTERY_NOTIFICATION, all);
    }

    public static boolean isEnableSound(SharedPreferences pref) {
        return pref.getBoolean(KEY_ENABLE_SOUND, true);
    }

    /** null when no schedule is running. */
    public static ScheduleType getCurrentScheduleType(SharedPreferences pref) {
        String type = pref.getString(KEY_CURRENT_SCHEDULE_TYPE, null);
        // A stored name outside ScheduleType makes valueOf throw IllegalArgumentException.
        return type == null ? null : ScheduleType.valueOf(type);
    }

    public static void putCurrentScheduleType(SharedPreferences.Editor edit, ScheduleType type) {
        // null removes the key so the getter returns null again; putting type and id into the same
        // Editor keeps them changing together.
        if (type == null) {
            edit.remove(KEY_CURRENT_SCHEDULE_TYPE);
        } else {
            edit.putString(KEY_CURRENT_SCHEDULE_TYPE, type.name());
        }
    }

    /** null when no schedule is running. */
    public static Integer getCurrentScheduleId(SharedPreferences pref) {
        // contains is needed because getInt cannot signal absence: without it a missing id would
        // read as 0 instead of null.
        return pref.contains(KEY_CURRENT_SCHEDULE_ID) ? pref.getInt(KEY_CURRENT_SCHEDULE_ID, 0) : null;
    }

    public static void putCurrentScheduleId(SharedPreferences.Editor edit, Integer id) {
        if (id == null) {
            // Removing the key instead of writing a sentinel keeps every int usable as a real id.
            edit.remove(KEY_CURRENT_SCHEDULE_ID);
        } else {
            edit.putInt(KEY_CURRENT_SCHEDULE_ID, id);
        }
    }

    public static boolean getScheduleNotification(SharedPreferences pref) {
        // Defaults to true.
        return pref.getBoolean(KEY_SCHEDULE_NOTIFICATION, true);
    }

    /** The id of the mode applied last, or null. */
    public static Integer getSelectedMode(SharedPreferences pref) {
        // The same contains check applies; built-in modes have negative ids, so no number could
        // stand for none.
        return pref.contains(KEY_SELECTED_MODE) ? pref.getInt(KEY_SELECTED_MODE, 0) : null;
    }

    public static void putSelectedMode(SharedPreferences.Editor edit, Integer modeId) {
        // modeId must be non-null because it is unboxed for putInt; unlike the schedule putters
        // this method has no way to clear the key.
        edit.putInt(KEY_SELECTED_MODE, modeId);
    }

    public static boolean isShowBackgroundAppsNotification(SharedPreferences pref) {
        // Defaults to true.
        return pref.getBoolean(KEY_SHOW_BACKGROUND_APPS, true);
    }

    public static long getBeforeBackgroundAppsNotifyTimestamp(SharedPreferences pref) {
        // 0 when no background-apps notice was recorded yet.
        return pref.getLong(KEY_BEFORE_BACKGROUND_APPS_TIMESTAMP, 0);
    }

    public static long getBackgroundAppsNotifyIntervalMillSeconds(SharedPreferences pref) {
        // Falls back to DefBattery's six hours while nothing is stored under the key.
        return pref.getLong(KEY_BACKGROUND_APPS_INTERVAL, DefBattery.BACKGROUND_APPS_NOTIFY_INTERVAL);
    }

    public static void putBeforeBackgroundAppsNotifyTimestamp(SharedPreferences.Editor edit, long timestamp) {
        edit.putLong(KEY_BEFORE_BACKGROUND_APPS_TIMESTAMP, timestamp);
    }

    public static boolean isShowBatteryDrainAppNotification(SharedPreferences pref) {
        // Defaults to true.
        return pref.getBoolean(KEY_SHOW_BATTERY_DRAIN_APP, true);
    }

    public static long getBeforeBatteryDrainAppNotifyTimestamp(SharedPreferences pref) {
        // 0 when no battery-drain notice was recorded yet.
        return pref.getLong(KEY_BEFORE_BATTERY_DRAIN_APP_TIMESTAMP, 0);
    }

    public static long getBatteryDrainAppNotifyIntervalMillSeconds(SharedPreferences pref) {
        // Falls back to DefBattery's six hours while nothing is stored under the key.
        return pref.getLong(KEY_BATTERY_DRAIN_APP_INTERVAL, DefBattery.BATTERY_DRAIN_APP_NOTIFY_INTERVAL);
    }

    public static void putBeforeBatteryDrainAppNotifyTimestamp(SharedPreferences.Editor edit, long timestamp) {
        // Only stages the value on the Editor; it is saved when the caller applies or commits.
        edit.putLong(KEY_BEFORE_BATTERY_DRAIN_APP_TIMESTAMP, timestamp);
    }
}
