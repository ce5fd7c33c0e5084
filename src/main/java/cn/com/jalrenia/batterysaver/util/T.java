package cn.com.jalrenia.batterysaver.util;

import android.content.Context;

public class T {

    /** The string stored under key in the preferences file, else defValue. */
    public static String getSP(Context context, String file, String key, String defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
