package cn.com.jalrenia.batterysaver.model.utils;

import cn.com.jalrenia.batterysaver.model.entity.ModeEntity;

public class Utils {

    /** AUTO when automatic, else the nearest step at or above the percent. */
    public static ModeEntity.Brightness getBrightnessType(boolean auto, int percent) {
        if (auto) {
            return ModeEntity.Brightness.AUTO;
        }
        if (percent <= ModeEntity.Brightness.PERCENT_10.getValue()) {
            return ModeEntity.Brightness.PERCENT_10;
        }
        if (percent <= ModeEntity.Brightness.PERCENT_50.getValue()) {
            return ModeEntity.Brightness.PERCENT_50;
        }
        if (percent <= ModeEntity.Brightness.PERCENT_80.getValue()) {
            return ModeEntity.Brightness.PERCENT_80;
        }
        return ModeEntity.Brightness.PERCENT_100;
    }

    /** The shortest step at or above the timeout (ms); longer timeouts give MIN_30. */
    public static ModeEntity.ScreenLock getScreenLockType(int timeout) {
        for (ModeEntity.ScreenLock screenLock : ModeEntity.ScreenLock.values()) {
            if (timeout <= screenLock.getValue()) {
                return screenLock;
            }
        }
        return ModeEntity.ScreenLock.MIN_30;
    }

    public static float celsiusToFahrenheit(float celsius) {
        return celsius * 9f / 5f + 32f;
    }
}
