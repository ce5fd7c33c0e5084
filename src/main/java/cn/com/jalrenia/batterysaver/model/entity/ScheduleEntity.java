/*
 * Holds what both schedule kinds share, while subclasses add the trigger: a time window or a
 * battery threshold. The id is fixed by the constructor; name, switch and mode ids have setters so
 * an edited schedule can be changed in place and then saved with its DAO's update, which finds the
 * row by this id.
 */
package cn.com.jalrenia.batterysaver.model.entity;

import java.io.Serializable;

/**
 * What time and battery schedules share: a name, the enable switch and the modes applied when the
 * schedule starts and ends.
 */
public abstract class ScheduleEntity implements Serializable {

    private Integer id;
    private String name;
    private boolean enable;
    private Integer startModeId;
    private Integer endModeId;

    protected ScheduleEntity(Integer id, String name, boolean enable, Integer startModeId, Integer endModeId) {
        this.id = id;
        this.name = name;
        this.enable = enable;
        this.startModeId = startModeId;
        this.endModeId = endModeId;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Integer getStartModeId() {
        return startModeId;
    }

    public void setStartModeId(Integer startModeId) {
        this.startModeId = startModeId;
    }

    public Integer getEndModeId() {
        return endModeId;
    }

    public void setEndModeId(Integer endModeId) {
        this.endModeId = endModeId;
    }
}
