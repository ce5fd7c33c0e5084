package cn.com.jalrenia.batterysaver.chartbattery.utilchart;

/**
 * One battery_log sample for the home screen's curves: the level (percent) and temperature (°C).
 */
public class BatData {

    private final int level;
    private final float temp;

    public BatData(int level, float temp) {
        this.level = level;
        this.temp = temp;
    }

    public int getLevel() {
        return level;
    }

    public float getTemp() {
        return temp;
    }
}
