package cn.com.jalrenia.batterysaver.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.jalrenia.batterysaver.model.entity.BatteryLogEntity;

public class BatteryLogDao {

    private final SQLiteDatabase db;

    public BatteryLogDao(SQLiteDatabase db) {
        this.db = db;
    }

    /** The row logged at exactly this time (ms), or null. */
    public BatteryLogEntity selectByTime(long time) {
        Cursor c = db.rawQuery("SELECT time, level, temperature FROM battery_log WHERE time = ?", new String[]{String.valueOf(time)});
        try {
            if (c.moveToFirst()) {
                return new BatteryLogEntity(c.getLong(0), c.getInt(1), c.getFloat(2));
            }
            return null;
        } finally {
            c.close();
        }
    }

    public long insert(BatteryLogEntity entity) {
        ContentValues values = new ContentValues();
        values.put("time", entity.getTime());
        values.put("level", entity.getLevel());
        values.put("temperature", entity.getTemperature());
        return db.insert("battery_log", null, values);
    }
}
