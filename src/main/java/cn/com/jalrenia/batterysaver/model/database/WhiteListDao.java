/*
 * Reads the package names stored in white_list, in id order, through a database handle the caller
 * opens and closes.
 */
package cn.com.jalrenia.batterysaver.model.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import cn.com.jalrenia.batterysaver.model.entity.WhiteListEntity;

public class WhiteListDao {

    private final SQLiteDatabase db;

    public WhiteListDao(SQLiteDatabase db) {
        this.db = db;
    }

    public List<WhiteListEntity> selectAll() {
        List<WhiteListEntity> list = new ArrayList<>();
        // Only package_name is mapped into the entity; id serves just for ordering.
        Cursor c = db.rawQuery("SELECT package_name FROM white_list ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                list.add(new WhiteListEntity(c.getString(0)));
            }
        } finally {
            c.close();
        }
        return list;
    }
}
