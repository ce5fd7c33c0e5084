package cn.com.jalrenia.batterysaver.model.utils;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.model.entity.ScheduleBatteryEntity;
import cn.com.jalrenia.batterysaver.model.entity.ScheduleTimeEntity;

public class ScheduleUtil {

    /** The first enabled battery schedule whose threshold the percent is below, or null. */
    public static ScheduleBatteryEntity getCurrentBatterySchedule(int percent, List<ScheduleBatteryEntity> list) {
        for (ScheduleBatteryEntity entity : list) {
            if (entity.isEnable() && percent < entity.getScheduleBattery()) {
                return entity;
            }
        }
        return null;
    }

    /**
     * The first enabled time schedule whose days hold today's key (dayOfWeek 1 = Sunday .. 7 =
     * Saturday, as Calendar) and whose window [start, end) holds the time (ms since midnight), or
     * null. A window whose end is before its start runs past midnight.
     */
    public static ScheduleTimeEntity getCurrentTimeSchedule(Context context, int dayOfWeek, long time, List<ScheduleTimeEntity> list) {
        String today = context.getResources().getStringArray(R.array.key_list_week)[dayOfWeek - 1];
        for (ScheduleTimeEntity entity : list) {
            if (!entity.isEnable() || !Arrays.asList(entity.getValidDays()).contains(today)) {
                continue;
            }
            long start = entity.getStartTime();
            long end = entity.getEndTime();
            boolean inWindow = start <= end
                    ? start <= time && time < end
                    : start <= time || time < end;
            if (inWindow) {
                return entity;
            }
        }
        return null;
    }
}
