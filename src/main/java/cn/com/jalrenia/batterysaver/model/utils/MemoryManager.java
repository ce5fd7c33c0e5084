/*
 * Memory figures in bytes: the total is parsed from the kernel's /proc/meminfo and the available
 * amount comes from ActivityManager.MemoryInfo. The two methods are independent and keep no state.
 */
package cn.com.jalrenia.batterysaver.model.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MemoryManager {

    /** Total RAM in bytes from /proc/meminfo, 0 when unreadable. */
    public static long getTotalMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // Stripping every non-digit turns "MemTotal:   3891236 kB" into 3891236
                    // kilobytes, so multiplying by 1024 gives bytes.
                    return Long.parseLong(line.replaceAll("\\D+", "")) * 1024L;
                }
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        // Also reached when no MemTotal line exists.
        return 0;
    }

    /** Available RAM in bytes. */
    public static long getFreeMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        return info.availMem;
    }
}
