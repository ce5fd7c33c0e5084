/*
 * SQLiteOpenHelper runs onCreate only when battery.db does not exist yet, and onUpgrade when
 * DATABASE_VERSION rises above the version stored in the file. The seeded rows link to other code.
 * The packages from DefBattery.DEFAULT_WHITE_LIST fill the table that
 * PackageInfoUtil.filterWhiteListApps reads. The schedule's mode ids are ModeUtil's built-in
 * negative ids, and no rows are inserted into the mode table for them.
 */
package cn.com.jalrenia.batterysaver.model.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.model.constants.DefBattery;
import cn.com.jalrenia.batterysaver.model.utils.ModeUtil;

/**
 * The app's one database: modes, time and battery schedules, the white list and the battery log.
 * A new database gets the default white list and one disabled battery schedule.
 */
public class BatterySQLiteHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "battery.db";
    /**
     * Raising this sends existing files through onUpgrade instead of onCreate.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Kept for the string lookup in onCreate, which runs at the first getReadableDatabase or
     * getWritableDatabase call, not in the constructor.
     */
    private final Context context;

    public BatterySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE mode (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, brightness TEXT, "
                + "screen_lock TEXT, wifi INTEGER, bluetooth INTEGER, sync INTEGER, rotation INTEGER, vibrate INTEGER)");
        db.execSQL("CREATE TABLE schedule_time (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, enable INTEGER, "
                + "start_time INTEGER, end_time INTEGER, start_mode_id INTEGER, end_mode_id INTEGER, valid_days TEXT)");
        // schedule_battery holds the threshold percent: ScheduleUtil picks an enabled schedule
        // when the level is below it.
        db.execSQL("CREATE TABLE schedule_battery (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, enable INTEGER, "
                + "schedule_battery INTEGER, start_mode_id INTEGER, end_mode_id INTEGER)");
        db.execSQL("CREATE TABLE white_list (id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT)");
        db.execSQL("CREATE TABLE battery_log (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, level INTEGER, temperature REAL)");

        for (String packageName : DefBattery.DEFAULT_WHITE_LIST) {
            ContentValues values = new ContentValues();
            values.put("package_name", packageName);
            db.insert("white_list", null, values);
        }

        // Stored disabled, so it acts only once enabled. Then a level of 19 is below the threshold
        // 20 and starts deep sleep, with the default mode as the end mode.
        ContentValues values = new ContentValues();
        values.put("name", context.getString(R.string.schedule_battery_low));
        values.put("enable", 0);
        values.put("schedule_battery", 20);
        values.put("start_mode_id", ModeUtil.DEEP_SLEEP_MODE_ID);
        values.put("end_mode_id", ModeUtil.DEFAULT_MODE_ID);
        db.insert("schedule_battery", null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
