/*
 * Runs a periodic battery check as an IntentService. Each handled intent reads the sticky battery
 * broadcast and turns level and scale into a percentage. Once an earlier percentage is stored, it
 * runs five independent checks: low free memory, battery thresholds crossed since the last run,
 * battery and time schedules that switch modes, many running apps, and one app with high CPU use.
 * Each check reads its own switches, intervals and timestamps from BatteryPrefManager preferences
 * and posts its notification on channel "channel-02". The current percentage is then stored for
 * the next run, and BatteryCheckAlermUtils.setAlerm is called in finally. The battery check hands
 * its chosen threshold to the notification and the sound through two instance fields, and the
 * schedule check keeps the active schedule's id and type in preferences between runs.
 */
package cn.com.jalrenia.batterysaver.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.Build;
import android.text.Html;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.activity.Home;
import cn.com.jalrenia.batterysaver.activity.OptimizeCleanActivity;
import cn.com.jalrenia.batterysaver.model.constants.DefBattery;
import cn.com.jalrenia.batterysaver.model.database.ModeDao;
import cn.com.jalrenia.batterysaver.model.database.ScheduleBatteryDao;
import cn.com.jalrenia.batterysaver.model.database.ScheduleTimeDao;
import cn.com.jalrenia.batterysaver.model.entity.ModeEntity;
import cn.com.jalrenia.batterysaver.model.entity.PackageInfoEntity;
import cn.com.jalrenia.batterysaver.model.entity.ScheduleBatteryEntity;
import cn.com.jalrenia.batterysaver.model.entity.ScheduleEntity;
import cn.com.jalrenia.batterysaver.model.entity.ScheduleTimeEntity;
import cn.com.jalrenia.batterysaver.model.manager.BatteryPrefManager;
import cn.com.jalrenia.batterysaver.model.manager.BatterySQLiteHelper;
import cn.com.jalrenia.batterysaver.model.utils.BatteryCheckAlermUtils;
import cn.com.jalrenia.batterysaver.model.utils.MemoryManager;
import cn.com.jalrenia.batterysaver.model.utils.ModeUtil;
import cn.com.jalrenia.batterysaver.model.utils.PackageInfoUtil;
import cn.com.jalrenia.batterysaver.model.utils.ScheduleUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * onHandleIntent and every helper it calls run on the IntentService worker thread, one intent at a
 * time, so the instance fields are read and written in a fixed order within each run.
 */
public class BatteryCheckService extends IntentService {

    /**
     * Keys passed to Home.newInstance or OptimizeCleanActivity.newInstance when building the
     * intent a notification opens, one key per kind of notification.
     */
    public static final String MEMORY_NOTIFICATION_KEY = "memory_notification_key";
    public static final String BATTERY_NOTIFICATION_KEY = "battery_notification_key";
    public static final String SCHEDULE_NOTIFICATION_KEY = "schedule_notification_key";
    public static final String BACKGROUND_APPS_NOTIFICATION_KEY = "background_apps_notification_key";
    public static final String BATTERY_DRAIN_APP_NOTIFICATION_KEY = "battery_drain_app_notification_key";
    /**
     * Ids passed to NotificationManager.notify, so a new notification of one kind replaces the one
     * of that kind still shown. All but the memory id also serve as PendingIntent request codes,
     * and the two notifications with a button use id + 1 for the button's intent.
     */
    public static final int MEMORY_NOTIFICATION_ID = 5555;
    public static final int BATTERY_NOTIFICATION_ID = 9299;
    public static final int SCHEDULE_NOTIFICATION_ID = 1024;
    public static final int BACKGROUND_APPS_NOTIFICATION_ID = 9670;
    public static final int BATTERY_DRAIN_APP_NOTIFICATION_ID = 234;
    /**
     * Builds an explicit intent naming this service, with no extras, since onHandleIntent never
     * reads the intent it is given.
     */
    public static Intent newInstance(Context context) {
        return new Intent(context, BatteryCheckService.class);
    }
    /**
     * Created in the constructor and released in finalize; it is limited to one stream, used only
     * for the charge-complete sound.
     */
    private SoundPool soundPool;
    /**
     * Sound id returned by SoundPool.load, null until playChargeCompleteSound first loads the
     * sound on this instance.
     */
    private Integer plugInOutSoundId;

    /**
     * Threshold and text set by getBatteryNotificationPercent and read afterwards by
     * showBatteryNotification and processBatteryNotification, so that method has to run first
     * within a run.
     */
    private int showPercent;
    private String showText;

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public BatteryCheckService() {
        super(BatteryCheckService.class.getName());
        soundPool = initSoundPool();
        plugInOutSoundId = null;
    }

    /**
     * The order is fixed: read the battery, run the checks only if an earlier percentage exists,
     * store the new percentage, then set the alarm in finally. Any exception from a check is
     * printed, skips the remaining checks and the store, but still reaches setAlerm.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // BatteryManager
            Intent intentBattery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            // A missing extra reads as 0, which leads to the percentage being 0 and the run being
            // skipped at the check below.
            int level = intentBattery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intentBattery.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            // The division is done in float and the cast truncates: level 45 on scale 100 gives
            // 45, level 3 on scale 5 gives 60, and level 0 on scale 0 gives NaN, which the cast
            // turns into 0.
            int percent = (int) ((float) level / scale * 100f);

            Calendar calendar = Calendar.getInstance();
            // Milliseconds since local midnight at minute resolution, for example 14:30 gives 14 ×
            // 3,600,000 + 30 × 60,000 = 52,200,000; seconds are dropped.
            long time = TimeUnit.HOURS.toMillis(calendar.get(Calendar.HOUR_OF_DAY)) + TimeUnit.MINUTES.toMillis(calendar.get(Calendar.MINUTE));
            // Calendar numbering, 1 for Sunday through 7 for Saturday; passed with time to
            // ScheduleUtil for the time schedules.
            int day = calendar.get(Calendar.DAY_OF_WEEK);

            // A percentage of 0 skips both the checks and the store, so the earlier stored
            // percentage stays as the comparison point.
            if (percent > 0) {
                SharedPreferences pref = BatteryPrefManager.getSharedPreferences(this);

                int beforePercent = BatteryPrefManager.getBeforeBatteryPercent(pref);
                // -1 means no percentage has been stored yet, so the first run only stores one and
                // the threshold check always has a previous value to compare against.
                if (beforePercent != -1) {
                    processMemoryNotification();
                    processBatteryNotification(percent, beforePercent);
                    processSchedule(percent, day, time);
                    processBackgroundAppsCount();
                    processBatteryDrainAppChecker();
                }

                // Stored after the checks, so the next run compares its level against this one and
                // each crossing is reported once.
                SharedPreferences.Editor edit = pref.edit();
                BatteryPrefManager.putBeforeBatteryPercent(edit, percent);
                edit.apply();
            }
        } catch (Exception e) {
            // Only printed; the finally block below still runs.
            e.printStackTrace();
        } finally {
            // Called in finally so it happens after every run, including runs with a 0 percentage
            // or an exception.
            BatteryCheckAlermUtils.setAlerm(this);
        }
    }

    /**
     * Releases the SoundPool when this object is finalized; the pool is not released anywhere
     * else.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        soundPool.release();
    }

    /**
     * 内存通知.
     */
    private void processMemoryNotification() {
        // The warning needs all four tests: the user's switch is on, the interval since the last
        // warning has passed, free memory is at most 20%, and no app from
        // R.array.cleaner_application_ids is installed. && stops at the first false, so the
        // package lookups run last. The timestamp is written only after a warning is shown.
        SharedPreferences pref = BatteryPrefManager.getSharedPreferences(this);

        if (BatteryPrefManager.isShowMemoryOverUsed(pref)
                && isNotificationAllowTime()
                && isOverUseMemory()
                && !isCleanerInstalled()) {
            showMemoryNotification();

            SharedPreferences.Editor edit = pref.edit();
            BatteryPrefManager.putBeforeMemoryOverUsedTimestamp(edit, System.currentTimeMillis());
            edit.apply();
        }
    }

    /**
     * True once the stored interval has fully passed since the last memory warning. The <= lets
     * the exact boundary count: with a six-hour interval, a warning at 08:00 allows the next one
     * from 14:00 on.
     */
    private boolean isNotificationAllowTime() {
        SharedPreferences pref = BatteryPrefManager.getSharedPreferences(this);

        long lastTime = BatteryPrefManager.getBeforeMemoryOverUsedTimestamp(pref);
        long timeInterval = BatteryPrefManager.getMemoryNotifyIntervalMillSeconds(pref);
        return (lastTime + timeInterval) <= System.currentTimeMillis();
    }

    private boolean isOverUseMemory() {
        long total = MemoryManager.getTotalMemory();
        long free = MemoryManager.getFreeMemory(this);
        // The ratio is the free share of total memory, not the used share: total 4000 and free 600
        // give 0.15, which is at most 0.2, so memory counts as overused.
        float usageRate = (float) free / total;

        return (usageRate <= 0.2f);
    }

    private boolean isCleanerInstalled() {
        String[] cleanerApplicationIds = getResources().getStringArray(R.array.cleaner_application_ids);
        // Returns true at the first id that getApplicationInfo finds. An id that is not installed
        // throws NameNotFoundException and the loop moves on, and an empty array gives false.
        for (String cleanerId : cleanerApplicationIds) {
            try {
                getPackageManager().getApplicationInfo(cleanerId, PackageManager.GET_META_DATA);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed, check the next one
            }
        }
        return false;
    }

    private void showMemoryNotification() {
        long total = MemoryManager.getTotalMemory();
        long free = MemoryManager.getFreeMemory(this);
        float usageRate = (float) free / total;
        // Turns the free share into a used percentage: a free share of 0.15 gives 15, so 85 is
        // shown.
        int percent = 100 - (int) (usageRate * 100);

        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.view_notification_memory_warning);

        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on Android 8 and later on every call. Creating a channel whose id already
            // exists only updates its name and description, so the vibration and light settings
            // take effect only in whichever method creates channel-02 first.
            NotificationChannel channel = new NotificationChannel("channel-02", "Level 2 Notification", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            channel.enableLights(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            mNM.createNotificationChannel(channel);
        }

        rv.setTextViewText(R.id.text_title_1, getString(R.string.notification_memory_title_1));
        rv.setTextViewText(R.id.text_title_2, getString(R.string.notification_memory_title_2));
        rv.setTextViewText(R.id.text_memory_usage, getString(R.string.notification_memory_content, percent));
        rv.setTextViewText(R.id.button_save, getString(R.string.notification_memory_action));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel-02");
        builder.setContent(rv);
        builder.setTicker(getString(R.string.notification_memory_title_1) + " " + getString(R.string.notification_memory_title_2));
        builder.setSmallIcon(R.drawable.icon_notification_memorywarning_small);
        builder.setWhen(System.currentTimeMillis());
        // Auto-cancel removes the notification once its body is tapped.
        builder.setAutoCancel(true);

        Intent intent = OptimizeCleanActivity.newInstance(BatteryCheckService.this, BatteryCheckService.MEMORY_NOTIFICATION_KEY);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request codes 3347 and 8111 keep the body and button PendingIntents apart even though
        // both intents are equal; with one code, the second getActivity would return the first.
        // Android 12 and later require a mutability flag, hence FLAG_IMMUTABLE; before that,
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that already exists.
        PendingIntent contentIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getActivity(this, 3347, intent, PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(this, 3347, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        Intent intentButton = OptimizeCleanActivity.newInstance(BatteryCheckService.this, BatteryCheckService.MEMORY_NOTIFICATION_KEY);
        intentButton.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent buttonPendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getActivity(this, 8111, intentButton, PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(this, 8111, intentButton, PendingIntent.FLAG_UPDATE_CURRENT);
        // The button in the custom layout needs its own PendingIntent, because the content intent
        // set on the builder only covers taps on the notification body.
        rv.setOnClickPendingIntent(R.id.button_save, buttonPendingIntent);

        mNM.notify(MEMORY_NOTIFICATION_ID, builder.build());
    }

    /**
     * 電池残量通知.
     * @param percent 現在の電池残量.
     * @param beforePercent 以前の電池残量.
     */
    private void processBatteryNotification(int percent, int beforePercent) {
        // A notification appears only when a selected threshold was crossed since the last run;
        // the sound then depends on showPercent as left by that call.
        if (getBatteryNotificationPercent(percent, beforePercent)) {
            showBatteryNotification();
        }

        // showPercent becomes 100 only when getBatteryNotificationPercent chose the 100% threshold
        // on this instance, which requires a rise from below 100 to 100.
        if (showPercent == 100 && isEnableSound()) {
            playChargeCompleteSound();
        }
    }

    /**
     * 電池残量通知の電池残量を取得します.
     * @param percent 現在の電池残量.
     * @param beforePercent 以前の電池残量.
     * @return 残量通知をするならtrue.
     */
    public boolean getBatteryNotificationPercent(int percent, int beforePercent) {
        // Thresholds are tried from 100 down to 10, and the first one that was crossed and is in
        // the user's selected set wins, so one run shows at most one battery notification. The
        // fields stay unchanged when false is returned.
        Set<String> batteryNotificationSet = BatteryPrefManager.getBatteryNotification(this, BatteryPrefManager.getSharedPreferences(this));

        // isNotifyEnabledCheck counts a rise from below the value to at least it, or a fall from
        // above it to at most it. For example, 72 to 48 crosses both 70 and 50, so 70 is taken if
        // selected and otherwise 50. Also 99 to 100 crosses 100, 30 to 29 crosses nothing because
        // 30 was reached earlier, and an unchanged level never crosses.
        if (isNotifyEnabledCheck(beforePercent, percent, 100) && batteryNotificationSet.contains(getString(R.string.key_pref_charge_100))) {
            showPercent = 100;
            showText = getString(R.string.notification_battery_content_100);
            return true;
        }

        if (isNotifyEnabledCheck(beforePercent, percent, 70) && batteryNotificationSet.contains(getString(R.string.key_pref_charge_70))) {
            showPercent = 70;
            showText = getString(R.string.notification_battery_content_70);
            return true;
        }

        if (isNotifyEnabledCheck(beforePercent, percent, 50) && batteryNotificationSet.contains(getString(R.string.key_pref_charge_50))) {
            showPercent = 50;
            showText = getString(R.string.notification_battery_content_50);
            return true;
        }

        if (isNotifyEnabledCheck(beforePercent, percent, 30) && batteryNotificationSet.contains(getString(R.string.key_pref_charge_30))) {
            showPercent = 30;
            showText = getString(R.string.notification_battery_content_30);
            return true;
        }

        if (isNotifyEnabledCheck(beforePercent, percent, 20) && batteryNotificationSet.contains(getString(R.string.key_pref_charge_20))) {
            showPercent = 20;
            showText = getString(R.string.notification_battery_content_20);
            return true;
        }

        if (isNotifyEnabledCheck(beforePercent, percent, 10) && batteryNotificationSet.contains(getString(R.string.key_pref_charge_10))) {
            showPercent = 10;
            showText = getString(R.string.notification_battery_content_10);
            return true;
        }

        return false;
    }

    private void showBatteryNotification() {
        // Reads showPercent and showText, so it is only meaningful right after
        // getBatteryNotificationPercent returned true.
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.view_notification_battery_percentage);

        rv.setTextViewText(R.id.text_battery_title, getString(R.string.notification_battery_title));
        rv.setTextViewText(R.id.text_battery_unit, getString(R.string.per_unit, showPercent));
        rv.setTextViewText(R.id.text_content, showText);

        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the only method that builds channel-02 with vibration on. Per the channel rule
        // noted in showMemoryNotification, that setting holds only if this call creates the
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel-02", "Level 2 Notification", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            mNM.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder;
        // Below Android 8 the builder is made without a channel id, since channels do not exist
        // there. The other notifications pass the id on every version, and NotificationCompat
        // ignores it on older ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, "channel-02");
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        builder.setContent(rv);
        builder.setTicker(getString(R.string.battery) + " " + getString(R.string.per_unit, showPercent));
        builder.setSmallIcon(R.drawable.icon_notification_batterypercentage_small);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        Intent intent = Home.newInstance(BatteryCheckService.this, BATTERY_NOTIFICATION_KEY);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The notification id doubles as the request code, which keeps this PendingIntent apart
        // from those of the other notification kinds.
        PendingIntent contentIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getActivity(this, BATTERY_NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getActivity(this, BATTERY_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        mNM.notify(BATTERY_NOTIFICATION_ID, builder.build());
    }

    private SoundPool initSoundPool() {
        SoundPool pool;

        // SoundPool.Builder and AudioAttributes exist only from Lollipop on, so older versions use
        // the constructor with the notification stream; both variants allow one stream at most.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            pool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        } else {
            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            pool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(1)
                    .build();
        }

        return pool;
    }

    /**
     * The user's sound switch, consulted only after the 100% threshold was chosen.
     */
    public boolean isEnableSound() {
        SharedPreferences pref = BatteryPrefManager.getSharedPreferences(this);
        return BatteryPrefManager.isEnableSound(pref);
    }

    private void playChargeCompleteSound() {
        // load the sound on first use and play it once loading is done
        if (plugInOutSoundId == null) {
            // load is asynchronous, so playing right after it could find the sound not ready. The
            // listener plays it once loading ends, and its status argument is not checked.
            plugInOutSoundId = soundPool.load(this, R.raw.charge_complete, 1);

            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int id, int status) {
                    pool.play(plugInOutSoundId, 1, 1, 0, 0, 1);
                }
            });
        } else {
            // Later calls on the same instance reuse the already loaded sound id.
            soundPool.play(plugInOutSoundId, 1, 1, 0, 0, 1);
        }
    }

    private void processSchedule(int percent, int day, long time) {
        // The active schedule's id and type persist in preferences between runs. A change writes
        // both plus the selected mode in one apply, while a run in which the same schedule still
        // matches writes nothing, so a start mode is applied once per activation rather than on
        // every run.
        SharedPreferences pref = BatteryPrefManager.getSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();

        BatteryPrefManager.ScheduleType scheduleType = BatteryPrefManager.getCurrentScheduleType(pref);
        Integer scheduleId = BatteryPrefManager.getCurrentScheduleId(pref);

        // battery level schedules take priority
        List<ScheduleBatteryEntity> batteryList = getScheduleBatteryList();
        // A locked database yields null. The run then returns without touching the stored
        // schedule, and the time list is not read either.
        if (batteryList == null) {
            return;
        }
        // The battery schedule matching the current percentage, or null when none matches; a match
        // here takes precedence over any time schedule.
        ScheduleBatteryEntity batteryEntity = ScheduleUtil.getCurrentBatterySchedule(percent, batteryList);

        if (batteryEntity != null) {
            // only switch when this schedule is not already active
            if (scheduleType != BatteryPrefManager.ScheduleType.BATTERY || !batteryEntity.getId().equals(scheduleId)) {
                // Both type and id must match to stay put: a stored TIME schedule with id 3 and a
                // matching battery schedule with id 3 still count as a change. applyMode returns
                // null when no mode has the start id, and the schedule is then recorded as active
                // while the selected mode stays as it was.
                ModeEntity modeEntity = applyMode(batteryEntity.getStartModeId());

                // The notification depends only on the user's switch; the mode switch happens
                // either way.
                if (BatteryPrefManager.getScheduleNotification(pref)) {
                    showScheduleNotification(batteryEntity);
                }

                BatteryPrefManager.putCurrentScheduleId(edit, batteryEntity.getId());
                BatteryPrefManager.putCurrentScheduleType(edit, BatteryPrefManager.ScheduleType.BATTERY);

                if (modeEntity != null) {
                    BatteryPrefManager.putSelectedMode(edit, modeEntity.getId());
                }

                edit.apply();
            }
        } else {
            List<ScheduleTimeEntity> timeList = getScheduleTimeList();
            if (timeList == null) {
                return;
            }
            // Uses the day and millis-since-midnight computed in onHandleIntent, and returns null
            // when no time schedule covers them.
            ScheduleTimeEntity timeEntity = ScheduleUtil.getCurrentTimeSchedule(this, day, time, timeList);

            if (timeEntity != null) {
                // only switch when this schedule is not already active
                if (scheduleType != BatteryPrefManager.ScheduleType.TIME || !timeEntity.getId().equals(scheduleId)) {
                    ModeEntity modeEntity = applyMode(timeEntity.getStartModeId());

                    if (BatteryPrefManager.getScheduleNotification(pref)) {
                        showScheduleNotification(timeEntity);
                    }

                    BatteryPrefManager.putCurrentScheduleId(edit, timeEntity.getId());
                    BatteryPrefManager.putCurrentScheduleType(edit, BatteryPrefManager.ScheduleType.TIME);

                    if (modeEntity != null) {
                        BatteryPrefManager.putSelectedMode(edit, modeEntity.getId());
                    }

                    edit.apply();
                }
            } else {
                // no schedule matches any more: apply the end mode of the previous one
                if (scheduleId != null) {
                    // The end mode comes from the stored schedule, looked up by id in the list of
                    // its stored type. If that schedule no longer exists, no mode is applied, but
                    // the id and type are still cleared, so this branch runs once after a schedule
                    // ends. With no stored id, nothing is written.
                    ModeEntity modeEntity = null;
                    if (scheduleType == BatteryPrefManager.ScheduleType.BATTERY) {
                        for (ScheduleBatteryEntity entity : batteryList) {
                            if (entity.getId().equals(scheduleId)) {
                                modeEntity = applyMode(entity.getEndModeId());
                                break;
                            }
                        }
                    } else if (scheduleType == BatteryPrefManager.ScheduleType.TIME) {
                        for (ScheduleTimeEntity entity : timeList) {
                            if (entity.getId().equals(scheduleId)) {
                                modeEntity = applyMode(entity.getEndModeId());
                                break;
                            }
                        }
                    }

                    BatteryPrefManager.putCurrentScheduleId(edit, null);
                    BatteryPrefManager.putCurrentScheduleType(edit, null);

                    if (modeEntity != null) {
                        BatteryPrefManager.putSelectedMode(edit, modeEntity.getId());
                    }

                    edit.apply();
                }
            }
        }
    }

    /**
     * getModeList reopens the database on each call. The first mode with an equal id is applied
     * through ModeUtil.applyMode and returned. When no id matches, including when a locked
     * database produced an empty list, nothing is applied and null comes back.
     */
    private ModeEntity applyMode(int modeEntityId) {
        List<ModeEntity> modeList = getModeList();
        for (ModeEntity modeEntity : modeList) {
            if (modeEntity.getId().equals(modeEntityId)) {
                ModeUtil.applyMode(this, modeEntity);
                return modeEntity;
            }
        }

        return null;
    }

    /**
     * Opens a new helper and readable database for this one query and closes the database in
     * finally, whether or not the query succeeded. Only a locked database is caught here; other
     * exceptions reach the catch in onHandleIntent.
     */
    private List<ScheduleTimeEntity> getScheduleTimeList() {
        SQLiteDatabase db = null;
        List<ScheduleTimeEntity> scheduleBatteries;

        try {
            BatterySQLiteHelper helper = new BatterySQLiteHelper(this);
            db = helper.getReadableDatabase();
            ScheduleTimeDao dao = new ScheduleTimeDao(db);
            scheduleBatteries = dao.selectAll();
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
            // A locked database gives null, so processSchedule leaves the current schedule as it
            // is until the next run instead of ending it.
            scheduleBatteries = null;
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return scheduleBatteries;
    }

    private List<ScheduleBatteryEntity> getScheduleBatteryList() {
        SQLiteDatabase db = null;
        List<ScheduleBatteryEntity> scheduleBatteries;

        // Same pattern as getScheduleTimeList, for battery schedules. A null result makes
        // processSchedule return before either kind of schedule is evaluated.
        try {
            BatterySQLiteHelper helper = new BatterySQLiteHelper(this);
            db = helper.getReadableDatabase();
            ScheduleBatteryDao scheduleBatteryDao = new ScheduleBatteryDao(db);
            scheduleBatteries = scheduleBatteryDao.selectAll();
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
            scheduleBatteries = null;
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return scheduleBatteries;
    }

    private List<ModeEntity> getModeList() {
        SQLiteDatabase db = null;
        List<ModeEntity> modes;

        try {
            BatterySQLiteHelper helper = new BatterySQLiteHelper(this);
            db = helper.getReadableDatabase();
            ModeDao dao = new ModeDao(db);
            // The three built-in modes are appended after the stored rows, so applyMode, which
            // takes the first equal id, finds a stored mode before a built-in one with the same
            // id. The add calls require selectAll to return a modifiable list.
            modes = dao.selectAll();
            // built-in modes
            modes.add(ModeUtil.createDeepSleepMode(this));
            modes.add(ModeUtil.createBalancedMode(this));
            modes.add(ModeUtil.createDefaultMode(this));
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
            modes = new ArrayList<>();
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return modes;
    }

    private void showScheduleNotification(ScheduleEntity scheduleEntity) {
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel-02", "Level 2 Notification", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            channel.enableLights(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            mNM.createNotificationChannel(channel);
        }

        // A plain title-and-text notification without a custom layout; both the title and the text
        // are formatted with the schedule's name.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel-02");
        builder.setContentTitle(getString(R.string.notification_schedule_title, scheduleEntity.getName()));
        builder.setContentText(getString(R.string.notification_schedule_content, scheduleEntity.getName()));
        builder.setTicker(getString(R.string.notification_schedule_content, scheduleEntity.getName()));
        builder.setSmallIcon(R.drawable.icon_notification_modechange_small);
        // setColor gives the notification its accent colour, parsed from the hex string.
        builder.setColor(Color.parseColor("#2198cc"));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        Intent intent = Home.newInstance(BatteryCheckService.this, SCHEDULE_NOTIFICATION_KEY);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getActivity(this, SCHEDULE_NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(this, SCHEDULE_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        mNM.notify(SCHEDULE_NOTIFICATION_ID, builder.build());
    }

    private void processBackgroundAppsCount() {
        SharedPreferences pref = BatteryPrefManager.getSharedPreferences(this);

        if (BatteryPrefManager.isShowBackgroundAppsNotification(pref)) {
            // Unlike the memory check, the interval test here is strict: with a one-hour interval,
            // a notification at T allows the next only after T + 3,600,000 ms. The timestamp is
            // written only when a notification is shown, so with fewer than 10 apps the count is
            // taken again on the next run.
            long lastTime = BatteryPrefManager.getBeforeBackgroundAppsNotifyTimestamp(pref);
            long timeInterval = BatteryPrefManager.getBackgroundAppsNotifyIntervalMillSeconds(pref);

            // notify at most once per interval
            if (timeInterval < System.currentTimeMillis() - lastTime) {

                // Loading and filtering every package is the costly step, so it runs only after
                // the switch and interval tests pass.
                List<PackageInfoEntity> runningApps = getRunningApps();

                // notify when 10 or more apps are running
                if (10 <= runningApps.size()) {
                    showBackgroundAppsNotification(runningApps);

                    SharedPreferences.Editor edit = pref.edit();
                    BatteryPrefManager.putBeforeBackgroundAppsNotifyTimestamp(edit, System.currentTimeMillis());
                    edit.apply();
                }
            }
        }
    }

    private void showBackgroundAppsNotification(List<PackageInfoEntity> runningList) {
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.view_notification_background_apps);

        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel-02", "Level 2 Notification", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            channel.enableLights(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            mNM.createNotificationChannel(channel);
        }

        // Html.fromHtml parses markup in the formatted title, which carries the app count; the
        // same CharSequence also serves as the ticker.
        CharSequence title = Html.fromHtml(getString(R.string.notification_background_apps_title, runningList.size()));
        rv.setTextViewText(R.id.text_title, title);

        // Indexes 0 to 5 exist only because processBackgroundAppsCount calls this with 10 or more
        // apps. The icons are those of the first six apps in the order sortCpuRate left them.
        Drawable drawable;

        // loadIcon gives any kind of drawable (adaptive or vector icons on Android 8 and later), so
        // each is drawn on a bitmap.
        drawable = runningList.get(0).getApplicationInfo().loadIcon(getPackageManager());
        rv.setImageViewBitmap(R.id.image_app_1, toBitmap(drawable));

        drawable = runningList.get(1).getApplicationInfo().loadIcon(getPackageManager());
        rv.setImageViewBitmap(R.id.image_app_2, toBitmap(drawable));

        drawable = runningList.get(2).getApplicationInfo().loadIcon(getPackageManager());
        rv.setImageViewBitmap(R.id.image_app_3, toBitmap(drawable));

        drawable = runningList.get(3).getApplicationInfo().loadIcon(getPackageManager());
        rv.setImageViewBitmap(R.id.image_app_4, toBitmap(drawable));

        drawable = runningList.get(4).getApplicationInfo().loadIcon(getPackageManager());
        rv.setImageViewBitmap(R.id.image_app_5, toBitmap(drawable));

        drawable = runningList.get(5).getApplicationInfo().loadIcon(getPackageManager());
        rv.setImageViewBitmap(R.id.image_app_6, toBitmap(drawable));

        rv.setTextViewText(R.id.button_save, getString(R.string.notification_background_apps_action));

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, "channel-02");
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        builder.setContent(rv);
        builder.setTicker(title);
        builder.setSmallIcon(R.drawable.icon_notification_manyapps_small);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        Intent intent = OptimizeCleanActivity.newInstance(BatteryCheckService.this, BatteryCheckService.BACKGROUND_APPS_NOTIFICATION_KEY);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getActivity(this, BACKGROUND_APPS_NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(this, BACKGROUND_APPS_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        Intent intentButton = OptimizeCleanActivity.newInstance(BatteryCheckService.this, BatteryCheckService.BACKGROUND_APPS_NOTIFICATION_KEY);
        intentButton.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code id + 1 keeps the button's PendingIntent apart from the body's, whose intent
        // is equal.
        PendingIntent buttonPendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getActivity(this, BACKGROUND_APPS_NOTIFICATION_ID + 1, intentButton, PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getActivity(this, BACKGROUND_APPS_NOTIFICATION_ID + 1, intentButton, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.button_save, buttonPendingIntent);

        mNM.notify(BACKGROUND_APPS_NOTIFICATION_ID, builder.build());
    }

    /** Draws a drawable of any kind on a bitmap of its size, for RemoteViews. */
    private static Bitmap toBitmap(Drawable drawable) {
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
        // so each side is at least 1 pixel. setBounds then stretches the drawable over the whole
        // bitmap before it is drawn.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    private ArrayList<PackageInfoEntity> getRunningApps() {
        // The steps run in a fixed order: load all packages, keep the running ones, drop
        // white-listed ones, then order them with sortCpuRate. The cast on return requires
        // sortCpuRate to hand back an ArrayList.
        List<PackageInfoEntity> runningList = PackageInfoUtil.loadAllPackage(BatteryCheckService.this);
        runningList = PackageInfoUtil.filterOnlyRunningApps(runningList);
        runningList = PackageInfoUtil.filterWhiteListApps(BatteryCheckService.this, runningList);
        runningList = PackageInfoUtil.sortCpuRate(runningList);

        return (ArrayList<PackageInfoEntity>) runningList;
    }

    private void processBatteryDrainAppChecker() {
        SharedPreferences pref = BatteryPrefManager.getSharedPreferences(this);

        if (BatteryPrefManager.isShowBatteryDrainAppNotification(pref)) {
            // Same strict interval test as the background-apps check, with its own switch,
            // interval and timestamp.
            long lastTime = BatteryPrefManager.getBeforeBatteryDrainAppNotifyTimestamp(pref);
            long timeInterval = BatteryPrefManager.getBatteryDrainAppNotifyIntervalMillSeconds(pref);

            // notify at most once per interval
            if (timeInterval < System.currentTimeMillis() - lastTime) {

                List<PackageInfoEntity> runningApps = getRunningApps();

                // The candidate is the non-white-listed app with the highest CPU share strictly
                // above 40. For example, with A at 55 and white-listed, B at 45 and C at 30, A is
                // skipped, B is chosen and C is below the limit, in any list order; an app at
                // exactly 40.0 is not counted.
                PackageInfoEntity candidateEntity = null;
                for (PackageInfoEntity entity : runningApps) {
                    // CPU usage above 40%
                    if (40.0f < entity.getCpuPercent()) {
                        // keep the app with the highest CPU usage
                        if (candidateEntity == null || candidateEntity.getCpuPercent() < entity.getCpuPercent()) {
                            // skip apps on the default white list
                            boolean isWhiteList = false;
                            for (int j = 0; j < DefBattery.DEFAULT_WHITE_LIST.length; j++) {
                                // DefBattery.DEFAULT_WHITE_LIST is scanned only when an app would
                                // replace the current candidate, and a match leaves the candidate
                                // unchanged.
                                if (DefBattery.DEFAULT_WHITE_LIST[j].equals(entity.getPackageName())) {
                                    isWhiteList = true;
                                    break;
                                }
                            }

                            if (!isWhiteList) {
                                candidateEntity = entity;
                            }
                        }
                    }
                }

                // With no candidate, neither a notification nor a timestamp is written, so the
                // next run checks again.
                if (candidateEntity != null) {
                    showBatteryDrainAppNotification(candidateEntity);

                    SharedPreferences.Editor edit = pref.edit();
                    BatteryPrefManager.putBeforeBatteryDrainAppNotifyTimestamp(edit, System.currentTimeMillis());
                    edit.apply();
                }
            }
        }
    }

    private void showBatteryDrainAppNotification(PackageInfoEntity entity) {
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel-02", "Level 2 Notification", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            channel.enableLights(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            mNM.createNotificationChannel(channel);
        }

        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.view_notification_battery_drain_app);

        rv.setTextViewText(R.id.text_title, getString(R.string.notification_battery_drain_app_title));
        // The summary is parsed with Html.fromHtml after the app's name is formatted into it.
        rv.setTextViewText(R.id.text_summary, Html.fromHtml(getString(R.string.notification_battery_drain_app_content, entity.getName())));
        rv.setTextViewText(R.id.button_save, getString(R.string.notification_battery_drain_app_action));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel-02");
        builder.setContent(rv);
        builder.setTicker(getString(R.string.notification_battery_drain_app_title));
        builder.setSmallIcon(R.drawable.icon_notification_drainingapp_small);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        // setOnlyAlertOnce makes a re-post under the same id, while the earlier notification is
        // still shown, update it without sound or vibration.
        builder.setOnlyAlertOnce(true);

        Intent intent = OptimizeCleanActivity.newInstance(BatteryCheckService.this, BatteryCheckService.BATTERY_DRAIN_APP_NOTIFICATION_KEY);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getActivity(this, BATTERY_DRAIN_APP_NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(this, BATTERY_DRAIN_APP_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        Intent intentButton = OptimizeCleanActivity.newInstance(BatteryCheckService.this, BatteryCheckService.BATTERY_DRAIN_APP_NOTIFICATION_KEY);
        intentButton.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The button uses request code id + 1, keeping its PendingIntent apart from the body's,
        // whose intent is equal.
        PendingIntent buttonPendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getActivity(this, BATTERY_DRAIN_APP_NOTIFICATION_ID + 1, intentButton, PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(this, BATTERY_DRAIN_APP_NOTIFICATION_ID + 1, intentButton, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.button_save, buttonPendingIntent);

        mNM.notify(BATTERY_DRAIN_APP_NOTIFICATION_ID, builder.build());
    }

    /**
     * 電池残量が判定値をまたいだかを判定します.
     * @param beforePercent 以前の電池残量.
     * @param percent 現在の電池残量.
     * @param checkPercent 判定する電池残量.
     * @return 判定値をまたいだならtrue.
     */
    private boolean isNotifyEnabledCheck(int beforePercent, int percent, int checkPercent) {
        // rising up to the value, or falling down to it
        return (beforePercent < checkPercent && checkPercent <= percent) || (checkPercent < beforePercent && percent <= checkPercent);
    }
}
