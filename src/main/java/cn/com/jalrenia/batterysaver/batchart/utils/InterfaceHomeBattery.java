package cn.com.jalrenia.batterysaver.batchart.utils;

/** Told the battery percent and voltage of each battery broadcast. */
public interface InterfaceHomeBattery {
    void onBatteryChange(int percent, int voltage);
}
