/*
 * Static wrappers that each read or write one device setting, through a platform service
 * (WifiManager, TelephonyManager, LocationManager, AudioManager, BluetoothAdapter), through the
 * Settings.System and Settings.Global tables, or through ContentResolver's master sync. Nothing is
 * cached: every call fetches the service or reads the setting again, so a getter called after a
 * setter shows what the platform actually kept. Silence and vibrate are two values of the one
 * ringer mode and share setRingerMode, so turning one on replaces the other.
 */
package cn.com.jalrenia.batterysaver.model.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * Reads and changes the device settings the quick buttons and the modes work on. Brightness,
 * timeout and rotation need the write-settings access. Mobile data and airplane mode are asked of
 * the platform, which refuses a normal app with a SecurityException.
 */
public class DeviceSetting {

    public static boolean getWifiEnabled(Context context) {
        // Taken from the application context, because on older releases a WifiManager fetched
        // through an Activity context keeps that Activity alive.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public static void setWifiEnabled(Context context, boolean enabled) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(enabled);
    }

    /** Read back through the same API it is set with. */
    public static boolean getMobileDataEnabledMethod(Context context) {
        // From API 26 the TelephonyManager call is used; older releases read the global
        // mobile_data setting, where a missing value counts as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled();
        }
        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0) == 1;
    }

    /**
     * Needs MODIFY_PHONE_STATE: the platform refuses a normal app, and the state stays as it was
     * for the caller to read back.
     */
    public static void setMobileDataEnabledMethod(Context context, boolean enabled) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                telephonyManager.setDataEnabled(enabled);
            } else {
                Settings.Global.putInt(context.getContentResolver(), "mobile_data", enabled ? 1 : 0);
            }
        } catch (SecurityException e) {
            // The exception is logged and swallowed, so the caller goes on with its next steps.
            Log.w("DeviceSetting", "mobile data refused", e);
        }
    }

    public static boolean getGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reports the GPS provider only; network-based location may be on while this is false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Apps cannot switch GPS: opens the location settings. */
    public static void setGpsEnabled(Context context, Fragment fragment) {
        // The state changes only if the user switches it on that screen, so a read right after
        // this still gives the old value.
        fragment.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static boolean getBrightnessAutoEnabled(Context context) {
        // A missing setting counts as manual.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    public static void setBrightnessAutoEnabled(Context context, boolean enabled) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                enabled ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    /** The manual brightness in percent (the setting runs 0..255). */
    public static int getBrightnessPersent(Context context) {
        int brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 127);
        // The default 127 gives round(49.8) = 50. A round trip keeps the percent: 50 is written as
        // round(127.5) = 128 and read back as round(50.2) = 50.
        return Math.round(brightness * 100f / 255f);
    }

    public static void setBrightnessPersent(Context context, int percent) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, Math.round(percent * 255f / 100f));
    }

    /** Milliseconds. */
    public static int getScreenTimeout(Context context) {
        // 30000 ms is returned when the setting is missing.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
    }

    public static void setScreenTimeout(Context context, int millis) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, millis);
    }

    public static boolean getAsyncAutomaticallyEnabled(Context context) {
        // Master sync is device-wide, over all accounts; the context is not used.
        return ContentResolver.getMasterSyncAutomatically();
    }

    public static void setAsyncAutomaticallyEnabled(Context context, boolean enabled) {
        ContentResolver.setMasterSyncAutomatically(enabled);
    }

    public static boolean getPlaneEnabled(Context context) {
        // A missing setting counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    /**
     * Needs WRITE_SECURE_SETTINGS: the platform refuses a normal app, and the state stays as it was
     * for the caller to read back.
     */
    public static void setPlaneEnabled(Context context, boolean enabled) {
        try {
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, enabled ? 1 : 0);
        } catch (SecurityException e) {
            Log.w("DeviceSetting", "airplane mode refused", e);
        }
    }

    public static boolean getSilenceEnabled(Context context) {
        return getSoundMode(context) == AudioManager.RINGER_MODE_SILENT;
    }

    /** true: silent ringer; false: a silent ringer goes back to normal. */
    public static void setSilenceEnabled(Context context, boolean enabled) {
        setRingerMode(context, AudioManager.RINGER_MODE_SILENT, enabled);
    }

    public static boolean getVibrateEnabled(Context context) {
        return getSoundMode(context) == AudioManager.RINGER_MODE_VIBRATE;
    }

    /** true: vibrate ringer; false: a vibrate ringer goes back to normal. */
    public static void setVibrateEnabled(Context context, boolean enabled) {
        setRingerMode(context, AudioManager.RINGER_MODE_VIBRATE, enabled);
    }

    /** AudioManager.RINGER_MODE_NORMAL, _VIBRATE or _SILENT. */
    public static int getSoundMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode();
    }

    /**
     * Enabling sets the given mode. Disabling resets to normal only when that mode is current, so
     * setVibrateEnabled(false) leaves a silent ringer silent.
     */
    private static void setRingerMode(Context context, int mode, boolean enabled) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (enabled) {
            audioManager.setRingerMode(mode);
        } else if (audioManager.getRingerMode() == mode) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
    }

    /** Auto-rotation. */
    public static boolean getOriantationEnabled(Context context) {
        // A missing setting counts as rotation off.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static void setOriantationEnabled(Context context, boolean enabled) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
    }

    public static boolean getBluetoothEnabled(Context context) {
        // The default adapter is null on a device without Bluetooth, which is reported as off.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static void setBluetoothEnabled(Context context, boolean enabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            // No Bluetooth hardware, so there is nothing to switch.
            return;
        }
        if (enabled) {
            // enable and disable return before the radio changes state, so getBluetoothEnabled may
            // still give the old value right after.
            adapter.enable();
        } else {
            adapter.disable();
        }
    }
}
