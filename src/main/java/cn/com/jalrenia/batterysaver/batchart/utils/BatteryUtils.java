package cn.com.jalrenia.batterysaver.batchart.utils;

import android.content.Context;

public class BatteryUtils {

    /** The battery capacity in mAh from the platform's power profile; 0 when unavailable. */
    public static double getBatteryCapacity(Context context) {
        try {
            Class<?> powerProfile = Class.forName("com.android.internal.os.PowerProfile");
            Object profile = powerProfile.getConstructor(Context.class).newInstance(context);
            return (Double) powerProfile.getMethod("getBatteryCapacity").invoke(profile);
        } catch (Exception e) {
            return 0;
        }
    }
}
