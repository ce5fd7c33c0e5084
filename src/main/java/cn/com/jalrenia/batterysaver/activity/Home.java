package cn.com.jalrenia.batterysaver.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.fragment.HomeFragment;
import cn.com.jalrenia.batterysaver.model.manager.BatteryPrefManager;
import cn.com.jalrenia.batterysaver.service.BatteryCheckService;
import cn.com.jalrenia.batterysaver.service.ScreenSaverService;

/**
 * The launcher: hosts the home screen. Notifications open it with the key of the notification
 * that was tapped.
 */
public class Home extends BaseActivity {

    public static final String EXTRA_KEY = "key";

    public static Intent newInstance(Context context, String key) {
        Intent intent = new Intent(context, Home.class);
        intent.putExtra(EXTRA_KEY, key);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (homeFragment == null) {
            homeFragment = HomeFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.container, homeFragment).commit();
        }
        // check-all on the home screen opens the app monitor
        homeFragment.setListener(new HomeFragment.OptimizeTabListener() {
            @Override
            public void onClickCheckAll(View v) {
                startActivity(new Intent(Home.this, AppMonitorActivity.class));
            }
        });
        // the service sets its own alarm for the next check
        startService(BatteryCheckService.newInstance(this));
        // the charging screen opens on plug-in while this service runs
        if (BatteryPrefManager.isEnableScreenSaver(BatteryPrefManager.getSharedPreferences(this))) {
            startService(ScreenSaverService.newInstance(this));
        }
    }
}
