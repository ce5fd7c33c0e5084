/*
 * Reads and updates battery-threshold schedules in schedule_battery through a caller-owned
 * database handle. No insert or delete is offered here, so update only changes rows that already
 * exist.
 */
package cn.com.jalrenia.batterysaver.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import cn.com.jalrenia.batterysaver.model.entity.ScheduleBatteryEntity;

public class ScheduleBatteryDao {

    private final SQLiteDatabase db;

    public ScheduleBatteryDao(SQLiteDatabase db) {
        this.db = db;
    }

    public List<ScheduleBatteryEntity> selectAll() {
        List<ScheduleBatteryEntity> list = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT id, name, enable, schedule_battery, start_mode_id, end_mode_id FROM schedule_battery ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                // Columns are mapped by position in constructor order; enable is stored as 0 or 1
                // and only 1 reads as true.
                list.add(new ScheduleBatteryEntity(c.getInt(0), c.getString(1), c.getInt(2) == 1, c.getInt(3), c.getInt(4), c.getInt(5)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Rewrites every column except id for the row with the entity's id and returns how many rows
     * changed, which is 0 when no row has that id.
     */
    public int update(ScheduleBatteryEntity entity) {
        ContentValues values = new ContentValues();
        values.put("name", entity.getName());
        values.put("enable", entity.isEnable() ? 1 : 0);
        values.put("schedule_battery", entity.getScheduleBattery());
        values.put("start_mode_id", entity.getStartModeId());
        values.put("end_mode_id", entity.getEndModeId());
        return db.update("schedule_battery", values, "id = ?", new String[]{String.valueOf(entity.getId())});
    }
}
