/*
 * Wraps one private SharedPreferences file with typed getters and setters. Each getInstance call
 * builds a new wrapper, but every wrapper reads and writes the same file, so stored values are
 * shared between them.
 */
package cn.com.jalrenia.batterysaver.screen.junkclean.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The junk screen's stored values: when RAM and system cache were last cleaned, and the result
 * count of the ad counter.
 */
public class JunkPreference {
    private static final String FILE = "junk_clean";
    private static final String KEY_AD_COUNTS = "ad_counts";
    private static final String KEY_MEMORY_CACHE_TIME = "memory_cache_time";
    private static final String KEY_SYSTEM_CACHE_TIME = "system_cache_time";

    private final SharedPreferences preferences;

    private JunkPreference(Context context) {
        // MODE_PRIVATE limits the file to this app.
        this.preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static JunkPreference getInstance(Context context) {
        return new JunkPreference(context);
    }

    public int getAdCounts() {
        // Zero comes back until a value is stored, so a time that was never set reads as the
        // epoch.
        return preferences.getInt(KEY_AD_COUNTS, 0);
    }

    public void setAdCounts(int count) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a get
        // right after it sees the new value.
        preferences.edit().putInt(KEY_AD_COUNTS, count).apply();
    }

    public long getMemoryCacheTime() {
        return preferences.getLong(KEY_MEMORY_CACHE_TIME, 0);
    }

    public void setMemoryCacheTime(long time) {
        preferences.edit().putLong(KEY_MEMORY_CACHE_TIME, time).apply();
    }

    public long getSystemCacheTime() {
        return preferences.getLong(KEY_SYSTEM_CACHE_TIME, 0);
    }

    public void setSystemCacheTime(long time) {
        preferences.edit().putLong(KEY_SYSTEM_CACHE_TIME, time).apply();
    }
}
