package cn.com.jalrenia.batterysaver.batchart.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One day of battery history: the day's date and six 4-hour slots. Each slot holds the last
 * battery level seen in it (-1 = none yet) and its "hour mile", the position inside the day in
 * slot units (hour * 6 / 24) where that level was taken.
 */
public class MDayHistoryBattery {

    public static final int SLOTS = 6;

    /** Midnight of the day in ms; 0 = no date. */
    private long date;
    private float[] dateMile = new float[SLOTS];
    private List<Integer> batteryLevels = new ArrayList<>();

    public MDayHistoryBattery(long date) {
        this.date = date;
        for (int i = 0; i < SLOTS; i++) {
            dateMile[i] = i;
            batteryLevels.add(-1);
        }
    }

    public long getDate() {
        return date;
    }

    public float[] getDateMile() {
        return dateMile;
    }

    public void setDateMile(float[] dateMile) {
        this.dateMile = dateMile;
    }

    public List<Integer> getBatteryLevels() {
        return batteryLevels;
    }
}
