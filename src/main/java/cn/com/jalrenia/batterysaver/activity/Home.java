package cn.com.jalrenia.batterysaver.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.model.manager.BatteryPrefManager;
import cn.com.jalrenia.batterysaver.service.BatteryCheckService;
import cn.com.jalrenia.batterysaver.service.ScreenSaverService;

/**
 * The launcher. Notifications open it with the key of the notification that was tapped.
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
        // the service sets its own alarm for the next check
        startService(BatteryCheckService.newInstance(this));
        // the charging screen opens on plug-in while this service runs
        if (BatteryPrefManager.isEnableScreenSaver(BatteryPrefManager.getSharedPreferences(this))) {
            startService(ScreenSaverService.newInstance(this));
        }
    }
}
