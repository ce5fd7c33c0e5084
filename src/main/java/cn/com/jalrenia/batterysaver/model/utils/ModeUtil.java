/*
 * Builds the three fixed modes in code, each with a negative id, and writes any mode to the device
 * through DeviceSetting one setting after another. Schedules store a mode by id, so these ids let
 * a schedule name a built-in mode next to the rows of the mode table.
 */
package cn.com.jalrenia.batterysaver.model.utils;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.model.entity.ModeEntity;

/**
 * The three built-in modes and the applying of a mode to the device.
 */
public class ModeUtil {

    public static final String BROADCAST_APPLY_MODE = "broadcast_apply_mode";

    /**
     * Negative, so they cannot meet the ids the mode table's AUTOINCREMENT column assigns, which
     * start at 1.
     */
    public static final int DEEP_SLEEP_MODE_ID = -1;
    public static final int BALANCED_MODE_ID = -2;
    public static final int DEFAULT_MODE_ID = -3;

    public static ModeEntity createDeepSleepMode(Context context) {
        // Deep sleep passes false for every on/off argument; the default mode below passes true
        // for all of them.
        return new ModeEntity(DEEP_SLEEP_MODE_ID, context.getString(R.string.mode_deep_sleep),
                ModeEntity.Brightness.PERCENT_10, ModeEntity.ScreenLock.SEC_15,
                false, false, false, false, false);
    }

    public static ModeEntity createBalancedMode(Context context) {
        return new ModeEntity(BALANCED_MODE_ID, context.getString(R.string.mode_balanced),
                ModeEntity.Brightness.PERCENT_50, ModeEntity.ScreenLock.SEC_30,
                true, false, true, false, false);
    }

    public static ModeEntity createDefaultMode(Context context) {
        return new ModeEntity(DEFAULT_MODE_ID, context.getString(R.string.mode_default),
                ModeEntity.Brightness.AUTO, ModeEntity.ScreenLock.MIN_01,
                true, true, true, true, true);
    }

    /**
     * Applies the mode's settings, then tells the home and battery screens through the local
     * broadcast "broadcast_apply_mode". Brightness, timeout and rotation need the write-settings
     * access; without it the platform's SecurityException reaches the caller.
     */
    public static void applyMode(Context context, ModeEntity mode) {
        // With AUTO the manual percent is left as it was. Otherwise the percent is written after
        // switching to manual, so a value of 50 is stored as 128 of 255.
        boolean auto = mode.getBrightness() == ModeEntity.Brightness.AUTO;
        DeviceSetting.setBrightnessAutoEnabled(context, auto);
        if (!auto) {
            DeviceSetting.setBrightnessPersent(context, mode.getBrightness().getValue());
        }
        DeviceSetting.setScreenTimeout(context, (int) mode.getScreenLock().getValue());
        // The calls that need write access come first, so a SecurityException stops before Wi-Fi,
        // Bluetooth, sync and ringer change and before the broadcast.
        DeviceSetting.setOriantationEnabled(context, mode.isRotation());
        DeviceSetting.setWifiEnabled(context, mode.isWifi());
        DeviceSetting.setBluetoothEnabled(context, mode.isBluetooth());
        DeviceSetting.setAsyncAutomaticallyEnabled(context, mode.isSync());
        // A mode without vibrate resets only a vibrating ringer to normal; a silent ringer stays
        // silent.
        DeviceSetting.setVibrateEnabled(context, mode.isVibrate());

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_APPLY_MODE));
    }
}
