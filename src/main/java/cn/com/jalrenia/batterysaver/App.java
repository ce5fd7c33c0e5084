package cn.com.jalrenia.batterysaver;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import cn.com.jalrenia.batterysaver.util.T;

/**
 * Keeps the current battery state, refreshed by every ACTION_BATTERY_CHANGED broadcast.
 */
public class App extends Application {

    private static App instance;

    public int level;
    public int scale;
    public int percent;
    public int status;
    public int plugged;
    public int voltage;
    /** Degrees Celsius. */
    public float temperature;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBattery(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        updateBattery(registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
    }

    private void updateBattery(Intent intent) {
        if (intent == null) {
            return;
        }
        level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        percent = scale > 0 ? level * 100 / scale : 0;
        status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
    }

    public static App getInstance(Context context) {
        return (App) context.getApplicationContext();
    }

    /** The running application, for code that is handed no context. */
    public static App getInstance() {
        return instance;
    }

    /**
     * Reads the same stored flag as the membership gates: "false" means paid. Nothing in the app
     * writes it.
     */
    public static boolean getIsPurchased() {
        return T.getSP(instance, "AD", "ad", "true").equals("false");
    }

    /** The event of a server call that is not part of this app; nothing posts it. */
    public static class LaunchApiEvent {
    }
}
