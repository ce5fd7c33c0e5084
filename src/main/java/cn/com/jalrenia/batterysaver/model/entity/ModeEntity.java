/*
 * Describes one power mode as loaded by ModeDao: brightness and screen timeout as enums, plus
 * on/off switches for Wi-Fi, Bluetooth, sync, rotation and vibrate. All fields are set once in the
 * constructor and have getters only. The nested enums serialize by name along with the entity.
 */
package cn.com.jalrenia.batterysaver.model.entity;

import java.io.Serializable;

/**
 * A power mode: the device settings it applies. Built-in modes have negative ids.
 */
public class ModeEntity implements Serializable {

    /** Screen brightness; the value is the percent (AUTO leaves the level to the sensor). */
    public enum Brightness {
        /**
         * AUTO's -1 is a marker, not a percent, so any caller turning getValue into a brightness
         * level has to handle AUTO first.
         */
        AUTO(-1), PERCENT_10(10), PERCENT_50(50), PERCENT_80(80), PERCENT_100(100);

        private final int value;

        Brightness(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Screen timeout; the value is in milliseconds. */
    public enum ScreenLock {
        /**
         * Each value is seconds times 1000, e.g. MIN_02 = 2 × 60,000 = 120,000 ms. These constant
         * names are what the mode table's screen_lock column stores.
         */
        SEC_15(15000L), SEC_30(30000L), MIN_01(60000L), MIN_02(120000L), MIN_10(600000L), MIN_30(1800000L);

        private final long value;

        ScreenLock(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    private Integer id;
    private String name;
    private Brightness brightness;
    private ScreenLock screenLock;
    private boolean wifi;
    private boolean bluetooth;
    private boolean sync;
    private boolean rotation;
    private boolean vibrate;

    public ModeEntity(Integer id, String name, Brightness brightness, ScreenLock screenLock,
                      boolean wifi, boolean bluetooth, boolean sync, boolean rotation, boolean vibrate) {
        this.id = id;
        this.name = name;
        this.brightness = brightness;
        this.screenLock = screenLock;
        this.wifi = wifi;
        this.bluetooth = bluetooth;
        this.sync = sync;
        this.rotation = rotation;
        this.vibrate = vibrate;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Brightness getBrightness() {
        return brightness;
    }

    public ScreenLock getScreenLock() {
        return screenLock;
    }

    public boolean isWifi() {
        return wifi;
    }

    public boolean isBluetooth() {
        return bluetooth;
    }

    public boolean isSync() {
        return sync;
    }

    public boolean isRotation() {
        return rotation;
    }

    public boolean isVibrate() {
        return vibrate;
    }
}
