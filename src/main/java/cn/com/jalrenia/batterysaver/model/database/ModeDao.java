/*
 * Loads the mode table into ModeEntity objects, in id order, using a database handle the caller
 * supplies and closes.
 */
package cn.com.jalrenia.batterysaver.model.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import cn.com.jalrenia.batterysaver.model.entity.ModeEntity;

public class ModeDao {

    private final SQLiteDatabase db;

    public ModeDao(SQLiteDatabase db) {
        this.db = db;
    }

    /** The stored modes, in a list the caller may add to. */
    public List<ModeEntity> selectAll() {
        List<ModeEntity> list = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT id, name, brightness, screen_lock, wifi, bluetooth, sync, rotation, vibrate FROM mode ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                // Enum columns hold constant names parsed with valueOf, which throws for any
                // unknown name, so renaming a Brightness or ScreenLock constant breaks stored
                // rows; a flag is true only when its column is exactly 1.
                list.add(new ModeEntity(c.getInt(0), c.getString(1),
                        ModeEntity.Brightness.valueOf(c.getString(2)), ModeEntity.ScreenLock.valueOf(c.getString(3)),
                        c.getInt(4) == 1, c.getInt(5) == 1, c.getInt(6) == 1, c.getInt(7) == 1, c.getInt(8) == 1));
            }
        } finally {
            c.close();
        }
        return list;
    }
}
