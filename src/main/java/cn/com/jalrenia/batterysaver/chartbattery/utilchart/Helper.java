package cn.com.jalrenia.batterysaver.chartbattery.utilchart;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import cn.com.jalrenia.batterysaver.model.database.BatteryLogDao;
import cn.com.jalrenia.batterysaver.model.entity.BatteryLogEntity;
import cn.com.jalrenia.batterysaver.model.manager.BatterySQLiteHelper;

/**
 * Reads the hourly battery_log rows DailyService records, for the home screen's curves.
 */
public class Helper {

    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Time (ms) of the oldest row, 0 when there is none. */
    public static long getFirstTime(Context context) {
        List<BatteryLogEntity> rows = loadRows(context);
        return rows.isEmpty() ? 0L : rows.get(0).getTime();
    }

    /** Time (ms) of the newest row, 0 when there is none. */
    public static long getLastTime(Context context) {
        List<BatteryLogEntity> rows = loadRows(context);
        return rows.isEmpty() ? 0L : rows.get(rows.size() - 1).getTime();
    }

    public static String getConvertedDate(long time) {
        return new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /** Every row as a sample, oldest first. */
    public static ArrayList<BatData> getData(Context context) {
        ArrayList<BatData> data = new ArrayList<>();
        for (BatteryLogEntity row : loadRows(context)) {
            data.add(new BatData(row.getLevel(), row.getTemperature()));
        }
        return data;
    }

    private static List<BatteryLogEntity> loadRows(Context context) {
        SQLiteDatabase db = new BatterySQLiteHelper(context).getReadableDatabase();
        try {
            return new BatteryLogDao(db).selectAll();
        } finally {
            db.close();
        }
    }
}
