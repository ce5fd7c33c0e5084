/*
 * Stores time-of-day schedules in schedule_time and checks a new or edited window against the
 * stored ones. Times are milliseconds since midnight; valid_days is kept as one comma-joined
 * string and split again on reading. isExistByConflictTime reloads all rows through selectAll and
 * tests each with overlaps, which first cuts any window that wraps past midnight into same-day
 * parts with split. The database handle is opened and closed by the caller.
 */
package cn.com.jalrenia.batterysaver.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.com.jalrenia.batterysaver.model.entity.ScheduleTimeEntity;

public class ScheduleTimeDao {

    /**
     * One day, 86,400,000 ms; it ends the evening part of a window that crosses midnight.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private final SQLiteDatabase db;

    public ScheduleTimeDao(SQLiteDatabase db) {
        this.db = db;
    }

    public List<ScheduleTimeEntity> selectAll() {
        List<ScheduleTimeEntity> list = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT id, name, enable, start_time, end_time, start_mode_id, end_mode_id, valid_days FROM schedule_time ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                // An empty or null valid_days becomes an empty array rather than one empty day,
                // and an empty array joins back to an empty string in toValues.
                String days = c.getString(7);
                list.add(new ScheduleTimeEntity(c.getInt(0), c.getString(1), c.getInt(2) == 1, c.getLong(3), c.getLong(4),
                        c.getInt(5), c.getInt(6), TextUtils.isEmpty(days) ? new String[0] : days.split(",")));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public long insert(ScheduleTimeEntity entity) {
        return db.insert("schedule_time", null, toValues(entity));
    }

    public int update(ScheduleTimeEntity entity) {
        return db.update("schedule_time", toValues(entity), "id = ?", new String[]{String.valueOf(entity.getId())});
    }

    /**
     * Returns the number of rows removed, 0 when no row has that id.
     */
    public int delete(Integer id) {
        return db.delete("schedule_time", "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * True when the window start..end overlaps the window of another schedule (id null = a new
     * schedule, compared with all). A window whose end is before its start runs past midnight.
     */
    public boolean isExistByConflictTime(Integer id, Long startTime, Long endTime) {
        for (ScheduleTimeEntity other : selectAll()) {
            // With id null, equals is always false, so a new schedule is compared with every row;
            // an existing id skips only that schedule's own row.
            if (!other.getId().equals(id) && overlaps(startTime, endTime, other.getStartTime(), other.getEndTime())) {
                return true;
            }
        }
        return false;
    }

    private static boolean overlaps(long start1, long end1, long start2, long end2) {
        for (long[] a : split(start1, end1)) {
            for (long[] b : split(start2, end2)) {
                // Parts are half-open, so windows that only touch do not conflict: 08:00–10:00
                // against 10:00–12:00 gives 8h < 12h true but 10h < 10h false.
                if (a[0] < b[1] && b[0] < a[1]) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The window as parts within one day: one part, or two when it runs past midnight. */
    private static long[][] split(long start, long end) {
        if (start < end) {
            return new long[][]{{start, end}};
        }
        // Example: 22:00–02:00 becomes {79,200,000, 86,400,000} and {0, 7,200,000}. Equal start
        // and end also land here and cover the whole day.
        return new long[][]{{start, DAY}, {0, end}};
    }

    private static ContentValues toValues(ScheduleTimeEntity entity) {
        ContentValues values = new ContentValues();
        values.put("name", entity.getName());
        values.put("enable", entity.isEnable() ? 1 : 0);
        values.put("start_time", entity.getStartTime());
        values.put("end_time", entity.getEndTime());
        values.put("start_mode_id", entity.getStartModeId());
        values.put("end_mode_id", entity.getEndModeId());
        // Days are joined with commas, so a day key that contained a comma would come back as two
        // days.
        values.put("valid_days", TextUtils.join(",", entity.getValidDays()));
        return values;
    }
}
