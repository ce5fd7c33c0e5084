package cn.com.jalrenia.batterysaver.model.entity;

/**
 * One battery_log row: the battery level and temperature (°C) at a time (ms).
 */
public class BatteryLogEntity {

    private long time;
    private int level;
    private float temperature;

    public BatteryLogEntity(long time, int level, float temperature) {
        this.time = time;
        this.level = level;
        this.temperature = temperature;
    }

    public long getTime() {
        return time;
    }

    public int getLevel() {
        return level;
    }

    public float getTemperature() {
        return temperature;
    }
}
