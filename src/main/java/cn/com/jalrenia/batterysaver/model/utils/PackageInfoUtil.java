/*
 * Builds and narrows the app list with CPU use. loadAllPackage joins the launcher apps from
 * PackageManager with running processes from ActivityManager and per-process CPU time from /proc.
 * The filters and the sort each take a list and return a new one, so they can be chained. The CPU
 * share is worked out once in loadAllPackage against every listed app, so a filtered list keeps
 * the old shares, and they need not add up to 100.
 */
package cn.com.jalrenia.batterysaver.model.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.com.jalrenia.batterysaver.model.database.WhiteListDao;
import cn.com.jalrenia.batterysaver.model.entity.PackageInfoEntity;
import cn.com.jalrenia.batterysaver.model.entity.WhiteListEntity;
import cn.com.jalrenia.batterysaver.model.manager.BatterySQLiteHelper;

public class PackageInfoUtil {

    /**
     * The installed launchable apps, each with the pid of its running process (0 when the system
     * does not list it as running), its CPU time from /proc/pid/stat (0 when unreadable) and its
     * share of the CPU time of all the listed apps.
     */
    public static ArrayList<PackageInfoEntity> loadAllPackage(Context context) {
        PackageManager pm = context.getPackageManager();

        // Maps both package names and process names to pids, so a lookup by package name finds
        // processes listed either way.
        Map<String, Integer> pids = new HashMap<>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pkgList != null) {
                    for (String packageName : process.pkgList) {
                        // When several processes carry a package, the first one listed wins.
                        if (!pids.containsKey(packageName)) {
                            pids.put(packageName, process.pid);
                        }
                    }
                }
                if (!pids.containsKey(process.processName)) {
                    pids.put(process.processName, process.pid);
                }
            }
        }

        ArrayList<PackageInfoEntity> result = new ArrayList<>();
        // An app with several launcher activities resolves more than once; the set keeps only its
        // first entry.
        Set<String> seen = new HashSet<>();
        long totalCpuTime = 0;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo resolveInfo : pm.queryIntentActivities(launcher, 0)) {
            ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
            String packageName = resolveInfo.activityInfo.packageName;
            if (!seen.add(packageName)) {
                continue;
            }
            // pid 0 marks an app not found running, and its /proc read is skipped.
            int pid = pids.containsKey(packageName) ? pids.get(packageName) : 0;
            long cpuTime = pid != 0 ? readCpuTime(pid) : 0;
            totalCpuTime += cpuTime;
            result.add(new PackageInfoEntity(applicationInfo, applicationInfo.loadLabel(pm).toString(), packageName, pid, cpuTime));
        }
        for (PackageInfoEntity entity : result) {
            // Times of 300 and 100 ms give a total of 400 and shares of 75 and 25 percent. A total
            // of 0 gives every app 0 instead of dividing by zero.
            entity.setCpuPercent(totalCpuTime > 0 ? entity.getCpuTime() * 100f / totalCpuTime : 0f);
        }
        return result;
    }

    /** utime + stime of the process in ms (clock ticks of 10 ms), 0 when unreadable. */
    private static long readCpuTime(int pid) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/stat"))) {
            String line = reader.readLine();
            // the fields after the command name (in parentheses) start with field 3, the state
            String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
            // With fields[0] as field 3, fields[11] and fields[12] are fields 14 and 15, utime and
            // stime.
            return (Long.parseLong(fields[11]) + Long.parseLong(fields[12])) * 10L;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    public static ArrayList<PackageInfoEntity> filterOnlyRunningApps(List<PackageInfoEntity> list) {
        ArrayList<PackageInfoEntity> result = new ArrayList<>();
        for (PackageInfoEntity entity : list) {
            if (entity.getProcessId() != 0) {
                result.add(entity);
            }
        }
        return result;
    }

    /** Drops the packages of the white_list table. */
    public static List<PackageInfoEntity> filterWhiteListApps(Context context, List<PackageInfoEntity> list) {
        Set<String> whiteList = new HashSet<>();
        SQLiteDatabase db = null;
        try {
            // The white list is read once per call through a new helper, and the database is
            // closed in finally even when the query throws.
            db = new BatterySQLiteHelper(context).getReadableDatabase();
            for (WhiteListEntity entity : new WhiteListDao(db).selectAll()) {
                whiteList.add(entity.getPackageName());
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
        ArrayList<PackageInfoEntity> result = new ArrayList<>();
        for (PackageInfoEntity entity : list) {
            if (!whiteList.contains(entity.getPackageName())) {
                result.add(entity);
            }
        }
        return result;
    }

    /** A new list, highest CPU share first. */
    public static ArrayList<PackageInfoEntity> sortCpuRate(List<PackageInfoEntity> list) {
        // Copied, so the caller's list keeps its order; Collections.sort is stable, so apps with
        // equal shares keep their order.
        ArrayList<PackageInfoEntity> result = new ArrayList<>(list);
        Collections.sort(result, new Comparator<PackageInfoEntity>() {
            @Override
            public int compare(PackageInfoEntity a, PackageInfoEntity b) {
                // Passing b before a gives descending order; Float.compare also orders NaN
                // consistently.
                return Float.compare(b.getCpuPercent(), a.getCpuPercent());
            }
        });
        return result;
    }
}
