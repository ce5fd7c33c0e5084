package cn.com.jalrenia.batterysaver.model.entity;

/**
 * A schedule that runs while the battery percent is below its threshold.
 */
public class ScheduleBatteryEntity extends ScheduleEntity {

    private int scheduleBattery;

    public ScheduleBatteryEntity(Integer id, String name, boolean enable, int scheduleBattery,
                                 Integer startModeId, Integer endModeId) {
        super(id, name, enable, startModeId, endModeId);
        this.scheduleBattery = scheduleBattery;
    }

    public int getScheduleBattery() {
        return scheduleBattery;
    }
}
