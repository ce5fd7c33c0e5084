package cn.com.jalrenia.batterysaver.batchart.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import cn.com.jalrenia.batterysaver.batchart.utils.InterfaceHomeBattery;

/** Passes the percent and voltage (mV) of each ACTION_BATTERY_CHANGED to its listener. */
public class BroadcastHomeBattery extends BroadcastReceiver {

    private InterfaceHomeBattery listener;

    public void setOnHomeBatteryListener(InterfaceHomeBattery listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        if (listener != null) {
            listener.onBatteryChange(scale > 0 ? level * 100 / scale : 0, voltage);
        }
    }
}
