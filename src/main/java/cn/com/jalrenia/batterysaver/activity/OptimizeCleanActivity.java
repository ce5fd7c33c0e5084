package cn.com.jalrenia.batterysaver.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.List;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.model.entity.PackageInfoEntity;
import cn.com.jalrenia.batterysaver.model.utils.PackageInfoUtil;

/**
 * Stops the running apps that are not on the white list and shows how many were stopped. Opened
 * by the background-check notifications (their key as extra) and, as its subclasses, by the phone
 * boost and CPU cooler tiles.
 */
public class OptimizeCleanActivity extends BaseActivity {

    public static final String EXTRA_KEY = "key";

    public static Intent newInstance(Context context, String key) {
        Intent intent = new Intent(context, OptimizeCleanActivity.class);
        intent.putExtra(EXTRA_KEY, key);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_optimize_clean);

        List<PackageInfoEntity> apps = PackageInfoUtil.loadAllPackage(this);
        apps = PackageInfoUtil.filterOnlyRunningApps(apps);
        apps = PackageInfoUtil.filterWhiteListApps(this, apps);

        // the platform only lets the app stop background processes; the rest stay running
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int minutes = 0;
        for (PackageInfoEntity entity : apps) {
            android.os.Process.killProcess(entity.getProcessId());
            activityManager.killBackgroundProcesses(entity.getPackageName());
            minutes += ScreenSaverActivity.getExtendedTimeTaskKill(entity.getCpuTime());
        }

        TextView resultTextView = findViewById(R.id.text_result);
        resultTextView.setText(getString(R.string.apps_stop, apps.size(), minutes));
    }
}
