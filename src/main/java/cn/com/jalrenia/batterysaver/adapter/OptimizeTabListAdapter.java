/*
 * Holds the quick-setting tab's state in fields written by its setters and draws four fixed rows
 * from them, one layout per position taken from ROW_LAYOUTS. The setters only store values; the
 * rows change when getView runs again, so the caller has to notify the adapter after setting them.
 * The quick-setting buttons forward clicks to SwitchListener through bindButton, the check-all
 * button to RankingListener, and the top-apps rows are filled by AppMonitorActivity.bindApp.
 */
package cn.com.jalrenia.batterysaver.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.activity.AppMonitorActivity;
import cn.com.jalrenia.batterysaver.model.entity.BatteryLogEntity;
import cn.com.jalrenia.batterysaver.model.entity.ModeEntity;
import cn.com.jalrenia.batterysaver.model.entity.PackageInfoEntity;

/**
 * The home screen's quick-setting tab, four rows: the quick-setting buttons, temperature and
 * voltage, today's hourly battery log and the top three apps with the check-all button.
 */
public class OptimizeTabListAdapter extends BaseAdapter {

    public interface SwitchListener {
        void onClickWifi(View v);

        void onClickData(View v);

        void onClickGps(View v);

        void onClickBrightness(View v);

        void onClickTime(View v);

        void onClickSync(View v);

        void onClickPlane(View v);

        void onClickVol(View v);

        void onClickRotate(View v);

        void onClickBluetooth(View v);
    }

    public interface RankingListener {
        void onClickCheckAll(View v);
    }

    /**
     * Row positions; the ranking row, the last one, has no constant and is reached by getView's
     * final else.
     */
    private static final int ROW_SETTINGS = 0;
    private static final int ROW_TEMPERATURE = 1;
    private static final int ROW_BATTERY_LOG = 2;
    /**
     * Indexed by position, and its length is both the row count and the view type count, so a row
     * added here also needs its own branch in getView.
     */
    private static final int[] ROW_LAYOUTS = {R.layout.row_optimize_settings,
            R.layout.row_optimize_temperature, R.layout.row_optimize_battery_log, R.layout.row_optimize_ranking};

    private final Context context;
    private SwitchListener switchListener;
    private RankingListener rankingListener;

    /**
     * Shown with one decimal and the unit after a space: 36.54 with unit °C gives "36.5 °C"; with
     * the default empty unit only the number and a trailing space remain.
     */
    public float temperature;
    public String temperatureUnit = "";
    /**
     * Held in millivolts and divided by 1000f when drawn, so 3850 is passed to the string as 3.85.
     */
    private int voltage;
    private boolean wifi, data, gps, sync, plane, bluetooth, rotate;
    /**
     * Defaults that the row shows until the setters are called.
     */
    private ModeEntity.Brightness brightness = ModeEntity.Brightness.AUTO;
    private ModeEntity.ScreenLock screenLock = ModeEntity.ScreenLock.SEC_30;
    /**
     * Starts at the normal ringer mode, the only mode that marks the sound button selected.
     */
    private int soundMode = AudioManager.RINGER_MODE_NORMAL;
    /**
     * setBatteryLogArray stores the caller's list itself; a list shorter than 24 leaves the later
     * hours with empty bars.
     */
    private List<BatteryLogEntity> batteryLog = new ArrayList<>();
    /**
     * Three slots for the ranking rows; an empty slot hides its row.
     */
    private final PackageInfoEntity[] topApps = new PackageInfoEntity[3];

    public OptimizeTabListAdapter(Context context) {
        this.context = context;
    }

    public void setSwitchListener(SwitchListener switchListener) {
        this.switchListener = switchListener;
    }

    public void setRankingListener(RankingListener rankingListener) {
        this.rankingListener = rankingListener;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setTemperatureUnit(String temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    /** Millivolts. */
    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public void setWifiButtonChecked(boolean checked) {
        wifi = checked;
    }

    public void setDataButtonChecked(boolean checked) {
        data = checked;
    }

    public void setGpsButtonChecked(boolean checked) {
        gps = checked;
    }

    public void setSyncButtonChecked(boolean checked) {
        sync = checked;
    }

    public void setPlaneButtonChecked(boolean checked) {
        plane = checked;
    }

    public void setBluetoothButtonChecked(boolean checked) {
        bluetooth = checked;
    }

    public void setRotateButtonChecked(boolean checked) {
        rotate = checked;
    }

    public void setBrightnessButtonType(ModeEntity.Brightness brightness) {
        this.brightness = brightness;
    }

    public void setScreenLockType(ModeEntity.ScreenLock screenLock) {
        this.screenLock = screenLock;
    }

    /** An AudioManager ringer mode. */
    public void setVolButtonType(int soundMode) {
        this.soundMode = soundMode;
    }

    /** One entry per hour of the day, null where the hour has no row. */
    public void setBatteryLogArray(List<BatteryLogEntity> batteryLog) {
        this.batteryLog = batteryLog;
    }

    public void setTopConsumeApp1(PackageInfoEntity app) {
        topApps[0] = app;
    }

    public void setTopConsumeApp2(PackageInfoEntity app) {
        topApps[1] = app;
    }

    public void setTopConsumeApp3(PackageInfoEntity app) {
        topApps[2] = app;
    }

    /** The day the battery log row shows: today. */
    public Calendar getCurrentCalendar() {
        // A new Calendar on each call, so the title date is the day on which the row is drawn.
        return Calendar.getInstance();
    }

    @Override
    public int getCount() {
        return ROW_LAYOUTS.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return ROW_LAYOUTS.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a recycled convertView always has the layout of
        // its own position.
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // All rows are disabled as list items; only the buttons inside them take clicks.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound in full below, so no value from its earlier binding remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(ROW_LAYOUTS[position], parent, false);
        if (position == ROW_SETTINGS) {
            bindSettings(view);
        } else if (position == ROW_TEMPERATURE) {
            ((TextView) view.findViewById(R.id.text_temperature)).setText(
                    String.format(Locale.getDefault(), "%.1f %s", temperature, temperatureUnit));
            ((TextView) view.findViewById(R.id.text_voltage)).setText(
                    context.getString(R.string.home_voltage_value, voltage / 1000f));
        } else if (position == ROW_BATTERY_LOG) {
            bindBatteryLog(view);
        } else {
            bindRanking(view);
        }
        return view;
    }

    private void bindSettings(View view) {
        String on = context.getString(R.string.home_on);
        String off = context.getString(R.string.home_off);
        bindButton(view, R.id.button_wifi, R.string.home_qs_wifi, wifi ? on : off, wifi);
        bindButton(view, R.id.button_data, R.string.home_qs_data, data ? on : off, data);
        bindButton(view, R.id.button_gps, R.string.home_qs_gps, gps ? on : off, gps);
        // Automatic brightness shows the auto text; any other level shows its value as a percent.
        // The brightness and time buttons are always marked selected.
        String brightnessText = brightness == ModeEntity.Brightness.AUTO ? context.getString(R.string.home_auto)
                : context.getString(R.string.home_percent, brightness.getValue());
        bindButton(view, R.id.button_brightness, R.string.home_qs_brightness, brightnessText, true);
        // The timeout is held in milliseconds: under a minute it is shown in seconds, otherwise in
        // whole minutes, so 30000 gives 30 seconds and 90000 gives 90 seconds, shown as 1 minute
        // with the rest dropped.
        long seconds = screenLock.getValue() / 1000;
        String timeText = seconds < 60 ? context.getString(R.string.home_seconds, (int) seconds)
                : context.getString(R.string.home_minutes, (int) (seconds / 60));
        bindButton(view, R.id.button_time, R.string.home_qs_time, timeText, true);
        bindButton(view, R.id.button_sync, R.string.home_qs_sync, sync ? on : off, sync);
        bindButton(view, R.id.button_plane, R.string.home_qs_plane, plane ? on : off, plane);
        // Silent and vibrate have their own text; any other ringer mode shows ring, and only
        // normal marks the button selected.
        int soundText = soundMode == AudioManager.RINGER_MODE_SILENT ? R.string.home_silent
                : soundMode == AudioManager.RINGER_MODE_VIBRATE ? R.string.home_vibrate : R.string.home_ring;
        bindButton(view, R.id.button_vol, R.string.home_qs_vol, context.getString(soundText),
                soundMode == AudioManager.RINGER_MODE_NORMAL);
        bindButton(view, R.id.button_rotate, R.string.home_qs_rotate, rotate ? on : off, rotate);
        bindButton(view, R.id.button_bluetooth, R.string.home_qs_bluetooth, bluetooth ? on : off, bluetooth);
    }

    /**
     * Puts the label and the state on two lines and marks the button selected when checked; the
     * final id chooses which callback a click reaches.
     */
    private void bindButton(View row, final int id, int label, String state, boolean checked) {
        TextView button = row.findViewById(id);
        button.setText(context.getString(label) + "\n" + state);
        button.setSelected(checked);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before a listener is set are ignored.
                if (switchListener == null) {
                    return;
                }
                if (id == R.id.button_wifi) {
                    switchListener.onClickWifi(v);
                } else if (id == R.id.button_data) {
                    switchListener.onClickData(v);
                } else if (id == R.id.button_gps) {
                    switchListener.onClickGps(v);
                } else if (id == R.id.button_brightness) {
                    switchListener.onClickBrightness(v);
                } else if (id == R.id.button_time) {
                    switchListener.onClickTime(v);
                } else if (id == R.id.button_sync) {
                    switchListener.onClickSync(v);
                } else if (id == R.id.button_plane) {
                    switchListener.onClickPlane(v);
                } else if (id == R.id.button_vol) {
                    switchListener.onClickVol(v);
                } else if (id == R.id.button_rotate) {
                    switchListener.onClickRotate(v);
                } else {
                    // Any id not matched above goes to bluetooth; bindSettings passes only these
                    // ten ids.
                    switchListener.onClickBluetooth(v);
                }
            }
        });
    }

    /** A bar per hour, as high as that hour's level. */
    private void bindBatteryLog(View view) {
        ((TextView) view.findViewById(R.id.text_log_title)).setText(context.getString(R.string.home_battery_log,
                new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(getCurrentCalendar().getTime())));
        LinearLayout bars = view.findViewById(R.id.layout_log_bars);
        // Bars are rebuilt on every bind, so a recycled row never holds more than 24.
        bars.removeAllViews();
        int maxHeight = context.getResources().getDimensionPixelSize(R.dimen.home_log_height);
        for (int hour = 0; hour < 24; hour++) {
            // An hour beyond the list and a null entry both give a bar of height zero.
            BatteryLogEntity entity = hour < batteryLog.size() ? batteryLog.get(hour) : null;
            View bar = new View(context);
            bar.setBackgroundResource(R.drawable.home_log_bar);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    entity == null ? 0 : maxHeight * entity.getLevel() / 100, 1f);
            // Raw pixels, not scaled by screen density.
            params.setMargins(1, 0, 1, 0);
            bars.addView(bar, params);
        }
    }

    private void bindRanking(View view) {
        int[] rows = {R.id.layout_app_1, R.id.layout_app_2, R.id.layout_app_3};
        for (int i = 0; i < rows.length; i++) {
            View row = view.findViewById(rows[i]);
            PackageInfoEntity app = topApps[i];
            // An empty slot hides its row, so fewer than three running apps leave fewer rows.
            row.setVisibility(app == null ? View.GONE : View.VISIBLE);
            if (app != null) {
                AppMonitorActivity.bindApp(row, app);
            }
        }
        // Set again on every bind, replacing the listener from an earlier binding of a recycled
        // row.
        view.findViewById(R.id.button_check_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rankingListener != null) {
                    rankingListener.onClickCheckAll(v);
                }
            }
        });
    }
}
