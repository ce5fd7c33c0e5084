/*
 * Lists the running apps with their share of CPU time, built once in onCreate and not refreshed
 * while the screen stays open. The data passes through three PackageInfoUtil steps: load every
 * package, keep the running ones, then sort. bindApp fills one row_app_usage row and is static, so
 * other screens can fill rows of the same layout.
 */
package cn.com.jalrenia.batterysaver.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.model.entity.PackageInfoEntity;
import cn.com.jalrenia.batterysaver.model.utils.PackageInfoUtil;

/**
 * App monitor: the running apps with their share of the CPU time, highest first.
 */
public class AppMonitorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        ((TextView) findViewById(R.id.text_title)).setText(R.string.home_app_monitor);

        // The filter runs before the sort, so only running apps are ordered; the list is a
        // snapshot taken when the screen opens.
        List<PackageInfoEntity> apps = PackageInfoUtil.sortCpuRate(
                PackageInfoUtil.filterOnlyRunningApps(PackageInfoUtil.loadAllPackage(this)));
        LinearLayout list = findViewById(R.id.layout_apps);
        for (PackageInfoEntity app : apps) {
            // The list is given as parent only for layout params; false keeps the row unattached
            // until addView adds it.
            View row = LayoutInflater.from(this).inflate(R.layout.row_app_usage, list, false);
            bindApp(row, app);
            list.addView(row);
        }
        // The empty text shows only when no running app was found; otherwise it is removed from
        // the layout.
        findViewById(R.id.text_empty).setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Shows the app in a row_app_usage row: its icon, name and CPU share (also the home screen's top apps). */
    public static void bindApp(View row, PackageInfoEntity app) {
        ((ImageView) row.findViewById(R.id.image_icon)).setImageDrawable(
                app.getApplicationInfo().loadIcon(row.getContext().getPackageManager()));
        ((TextView) row.findViewById(R.id.text_name)).setText(app.getName());
        ((TextView) row.findViewById(R.id.text_value)).setText(String.format(Locale.getDefault(), "%.1f%%", app.getCpuPercent()));
    }
}
