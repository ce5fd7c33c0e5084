package cn.com.jalrenia.batterysaver.batchart.db;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import cn.com.jalrenia.batterysaver.App;
import cn.com.jalrenia.batterysaver.batchart.model.MDayHistoryBattery;

/**
 * The daily battery history, kept in preferences as JSON: a list of the last days, oldest first,
 * each {"date": midnight in ms, "levels": [6 levels, -1 = none], "miles": [6 hour miles]}.
 * A level taken at hour h goes to slot h * 6 / 24 (four hours a slot).
 */
public class BatteryChartHepler {

    public static final String PREFS_NAME = "battery_chart_history";
    public static final String KEY_HISTORY = "history";
    /** Days kept; the oldest are dropped. */
    public static final int MAX_DAYS = 7;

    /** The hour of the day now, 0–23. */
    public static int getCurrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /** Midnight (local time) of the day holding timeMillis. */
    public static long getDayStart(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** The stored days, oldest first; a day stored without a date has date 0. */
    public static ArrayList<MDayHistoryBattery> getDataBatteryHistory(Context context) {
        ArrayList<MDayHistoryBattery> days = new ArrayList<>();
        String json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_HISTORY, "[]");
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                MDayHistoryBattery day = new MDayHistoryBattery(item.optLong("date", 0L));
                JSONArray levels = item.optJSONArray("levels");
                JSONArray miles = item.optJSONArray("miles");
                for (int slot = 0; slot < MDayHistoryBattery.SLOTS; slot++) {
                    if (levels != null && slot < levels.length()) {
                        day.getBatteryLevels().set(slot, levels.getInt(slot));
                    }
                    if (miles != null && slot < miles.length()) {
                        day.getDateMile()[slot] = (float) miles.getDouble(slot);
                    }
                }
                days.add(day);
            }
        } catch (JSONException e) {
            // unreadable history: start again
            days.clear();
        }
        return days;
    }

    private static void saveDataBatteryHistory(Context context, List<MDayHistoryBattery> days) {
        Collections.sort(days, new Comparator<MDayHistoryBattery>() {
            @Override
            public int compare(MDayHistoryBattery a, MDayHistoryBattery b) {
                return Long.compare(a.getDate(), b.getDate());
            }
        });
        while (days.size() > MAX_DAYS) {
            days.remove(0);
        }
        JSONArray array = new JSONArray();
        try {
            for (MDayHistoryBattery day : days) {
                JSONObject item = new JSONObject();
                item.put("date", day.getDate());
                JSONArray levels = new JSONArray();
                JSONArray miles = new JSONArray();
                for (int slot = 0; slot < MDayHistoryBattery.SLOTS; slot++) {
                    levels.put(day.getBatteryLevels().get(slot));
                    miles.put((double) day.getDateMile()[slot]);
                }
                item.put("levels", levels);
                item.put("miles", miles);
                array.put(item);
            }
        } catch (JSONException e) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_HISTORY, array.toString()).apply();
    }

    private static MDayHistoryBattery findDay(List<MDayHistoryBattery> days, long date) {
        for (MDayHistoryBattery day : days) {
            if (day.getDate() == date) {
                return day;
            }
        }
        return null;
    }

    /** Makes sure today has its day in the history, so the pager always has today's page. */
    public static void UpdateTotalBatteryHistory(Context context) {
        ArrayList<MDayHistoryBattery> days = getDataBatteryHistory(context);
        long today = getDayStart(System.currentTimeMillis());
        if (findDay(days, today) == null) {
            days.add(new MDayHistoryBattery(today));
            saveDataBatteryHistory(context, days);
        }
    }

    /**
     * Stores level in the 4-hour slot of timeMillis, with its hour mile. When that day has no
     * entry yet, addDay adds it; otherwise the reading is dropped.
     */
    public static void saveBatteryAndTimeToPreference(Context context, int level, long timeMillis, boolean addDay) {
        ArrayList<MDayHistoryBattery> days = getDataBatteryHistory(context);
        MDayHistoryBattery day = findDay(days, getDayStart(timeMillis));
        if (day == null) {
            if (!addDay) {
                return;
            }
            day = new MDayHistoryBattery(getDayStart(timeMillis));
            days.add(day);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        float hourMile = calendar.get(Calendar.HOUR_OF_DAY) * 6f / 24f;
        int slot = (int) hourMile;
        day.getDateMile()[slot] = hourMile;
        day.getBatteryLevels().set(slot, level);
        saveDataBatteryHistory(context, days);
    }

    /** Stores the current battery percent in today's slot of the current hour. */
    public static void SaveBatteryLevelForHourMileCurrentDay(Context context) {
        saveBatteryAndTimeToPreference(context, App.getInstance(context).percent, System.currentTimeMillis(), true);
    }
}
