/*
 * Lists the apps used in the foreground today, built once in onCreate. One UsageStatsManager query
 * runs from the start of the day to now; apps with no foreground time are dropped, and the rest
 * are sorted longest first and inflated as rows into layout_apps. The list is not refreshed while
 * the screen stays open, and when no app is left, text_empty is shown instead.
 */
package cn.com.jalrenia.batterysaver.screen.batusage.ui;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.activity.BaseActivity;
import cn.com.jalrenia.batterysaver.batchart.db.BatteryChartHepler;

/**
 * Battery usage: the apps used in the foreground today, longest first (needs usage access).
 */
public class BatteryUsageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        ((TextView) findViewById(R.id.text_title)).setText(R.string.home_battery_usage);

        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        List<UsageStats> apps = new ArrayList<>();
        // queryAndAggregateUsageStats merges all intervals of the range into one UsageStats per
        // package name; the range runs from BatteryChartHepler.getDayStart(now) to the same now.
        for (UsageStats stats : usm.queryAndAggregateUsageStats(BatteryChartHepler.getDayStart(now), now).values()) {
            if (stats.getTotalTimeInForeground() > 0) {
                apps.add(stats);
            }
        }
        Collections.sort(apps, new Comparator<UsageStats>() {
            @Override
            public int compare(UsageStats a, UsageStats b) {
                // Passing b before a gives descending order; Long.compare avoids the overflow that
                // a subtraction cast to int could bring.
                return Long.compare(b.getTotalTimeInForeground(), a.getTotalTimeInForeground());
            }
        });

        PackageManager pm = getPackageManager();
        LinearLayout list = findViewById(R.id.layout_apps);
        for (UsageStats stats : apps) {
            // Inflated against the list for its layout parameters but not attached, since addView
            // adds it once the row is filled.
            View row = LayoutInflater.from(this).inflate(R.layout.row_app_usage, list, false);
            TextView name = row.findViewById(R.id.text_name);
            name.setText(stats.getPackageName());
            try {
                ApplicationInfo info = pm.getApplicationInfo(stats.getPackageName(), 0);
                name.setText(info.loadLabel(pm));
                ((ImageView) row.findViewById(R.id.image_icon)).setImageDrawable(info.loadIcon(pm));
            } catch (PackageManager.NameNotFoundException e) {
                // uninstalled since: its package name stays
            }
            // Whole minutes only: 5,430,000 ms give 90 minutes, passed as 1 and 30 for hours and
            // minutes. Less than a minute shows 0 and 0.
            long minutes = stats.getTotalTimeInForeground() / 60000;
            ((TextView) row.findViewById(R.id.text_value)).setText(getString(R.string.home_usage_time, (int) (minutes / 60), (int) (minutes % 60)));
            list.addView(row);
        }
        findViewById(R.id.text_empty).setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
