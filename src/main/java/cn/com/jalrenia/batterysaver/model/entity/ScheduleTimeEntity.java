package cn.com.jalrenia.batterysaver.model.entity;

/**
 * A schedule that runs between two times of day (milliseconds since midnight) on the given
 * weekdays (keys of key_list_week). An end before the start runs past midnight.
 */
public class ScheduleTimeEntity extends ScheduleEntity {

    private Long startTime;
    private Long endTime;
    private String[] validDays;

    public ScheduleTimeEntity(Integer id, String name, boolean enable, Long startTime, Long endTime,
                              Integer startModeId, Integer endModeId, String[] validDays) {
        super(id, name, enable, startModeId, endModeId);
        this.startTime = startTime;
        this.endTime = endTime;
        this.validDays = validDays;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String[] getValidDays() {
        return validDays;
    }

    public void setValidDays(String[] validDays) {
        this.validDays = validDays;
    }
}
