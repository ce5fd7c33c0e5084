package cn.com.jalrenia.batterysaver.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import cn.com.jalrenia.batterysaver.activity.ScreenSaverActivity;

/**
 * While it runs, plugging in the charger opens the charging screen (with the optimization on
 * launch). ACTION_POWER_CONNECTED is listened for at runtime only, as long as the service lives.
 */
public class ScreenSaverService extends Service {

    public static Intent newInstance(Context context) {
        return new Intent(context, ScreenSaverService.class);
    }

    private final BroadcastReceiver powerConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent screenSaver = ScreenSaverActivity.newInstance(context, true);
            screenSaver.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(screenSaver);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(powerConnectedReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(powerConnectedReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
