/*
 * Shows the time schedules and then the battery schedules in one ArrayAdapter over scheduleList,
 * which loadSchedules refills from the database on each resume. A tap resolves the schedule's
 * start and end modes through ModeActivity.loadModes and opens the matching detail dialog under
 * one tag. The dialog's toggle returns through one of the two onCheckedChanged callbacks, and
 * saveEnable writes the flag, starts BatteryCheckService and reloads. A long press or the add
 * action hands a schedule to ScheduleEditTimeActivity, whose changes show through the reload in
 * onResume.
 */
package cn.com.jalrenia.batterysaver.activity;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.dialog.ScheduleBatteryDetailDialog;
import cn.com.jalrenia.batterysaver.dialog.ScheduleTimeDetailDialog;
import cn.com.jalrenia.batterysaver.model.database.ScheduleBatteryDao;
import cn.com.jalrenia.batterysaver.model.database.ScheduleTimeDao;
import cn.com.jalrenia.batterysaver.model.entity.ModeEntity;
import cn.com.jalrenia.batterysaver.model.entity.ScheduleBatteryEntity;
import cn.com.jalrenia.batterysaver.model.entity.ScheduleEntity;
import cn.com.jalrenia.batterysaver.model.entity.ScheduleTimeEntity;
import cn.com.jalrenia.batterysaver.model.manager.BatterySQLiteHelper;
import cn.com.jalrenia.batterysaver.model.utils.ModeUtil;
import cn.com.jalrenia.batterysaver.service.BatteryCheckService;

/**
 * The time schedules and the battery schedules in one list. A tap shows the schedule's detail
 * dialog, whose toggle is saved here; a long press on a time schedule, or the add action, opens
 * the editor.
 */
public class ScheduleActivity extends BaseActivity implements ScheduleTimeDetailDialog.ScheduleDetailListener,
        ScheduleBatteryDetailDialog.ScheduleDetailListener {

    /**
     * One tag for both dialog kinds, so onCreate finds whichever one is showing after recreation.
     */
    private static final String TAG_DETAIL = "detail";

    /**
     * The adapter's backing list: it is cleared and refilled in place and, being final, never
     * replaced, so the adapter always sees the current contents.
     */
    private final List<ScheduleEntity> scheduleList = new ArrayList<>();
    private ArrayAdapter<ScheduleEntity> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_list);
        setSupportActionBar(findViewById(R.id.toolbar));

        // text1 is passed as the field id so the base getView has a TextView to fill; the override
        // then writes the name into text1 and the condition with on or off into text2.
        adapter = new ArrayAdapter<ScheduleEntity>(this, android.R.layout.simple_list_item_2, android.R.id.text1, scheduleList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ScheduleEntity schedule = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(schedule.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(getString(R.string.schedule_summary,
                        getCondition(schedule), getString(schedule.isEnable() ? R.string.schedule_on : R.string.schedule_off)));
                return view;
            }
        };
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDetailDialog(scheduleList.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only time schedules open in the editor; for a battery schedule false is returned
                // and the long press is left unhandled.
                if (scheduleList.get(position) instanceof ScheduleTimeEntity) {
                    startActivity(ScheduleEditTimeActivity.newInstance(ScheduleActivity.this, (ScheduleTimeEntity) scheduleList.get(position)));
                    return true;
                }
                return false;
            }
        });

        // a detail dialog brought back after recreation answers here again
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(TAG_DETAIL);
        // Both types are checked because either dialog may be the one restored under TAG_DETAIL.
        if (dialog instanceof ScheduleTimeDetailDialog) {
            ((ScheduleTimeDetailDialog) dialog).setCallbackListener(this);
        } else if (dialog instanceof ScheduleBatteryDetailDialog) {
            ((ScheduleBatteryDetailDialog) dialog).setCallbackListener(this);
        }
    }

    /** Reloads the list, so schedules saved or deleted in the editor show on return. */
    @Override
    protected void onResume() {
        super.onResume();
        // Also the first load: onCreate leaves the list empty and onResume follows it.
        loadSchedules();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.schedule, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The new schedule is built only in memory and handed to the editor; nothing is stored
        // here.
        if (item.getItemId() == R.id.action_add) {
            // a new schedule: no name, 00:00 to 00:00, the default mode at both ends, no days
            ScheduleTimeEntity schedule = new ScheduleTimeEntity(null, "", false, 0L, 0L,
                    ModeUtil.DEFAULT_MODE_ID, ModeUtil.DEFAULT_MODE_ID, new String[0]);
            startActivity(ScheduleEditTimeActivity.newInstance(this, schedule));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadSchedules() {
        // Time schedules are added before battery schedules, so the list is grouped by kind, each
        // group in its DAO's order.
        SQLiteDatabase db = new BatterySQLiteHelper(this).getReadableDatabase();
        try {
            scheduleList.clear();
            scheduleList.addAll(new ScheduleTimeDao(db).selectAll());
            scheduleList.addAll(new ScheduleBatteryDao(db).selectAll());
        } finally {
            db.close();
        }
        // Told only after the list is refilled and the database closed.
        adapter.notifyDataSetChanged();
    }

    /** The window of a time schedule (times of day, shown in UTC like the editor), or the threshold. */
    private String getCondition(ScheduleEntity schedule) {
        if (schedule instanceof ScheduleTimeEntity) {
            // The times are treated as millisecond offsets from midnight, so formatting in UTC
            // gives the same clock time in every zone: 3600000 shows as 01:00 or 1:00 AM,
            // whichever the device's 12/24-hour setting picks.
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return getString(R.string.schedule_window, timeFormat.format(((ScheduleTimeEntity) schedule).getStartTime()),
                    timeFormat.format(((ScheduleTimeEntity) schedule).getEndTime()));
        }
        // Any schedule that is not a time schedule is cast to a battery schedule, whose threshold
        // fills the string.
        return getString(R.string.below, ((ScheduleBatteryEntity) schedule).getScheduleBattery());
    }

    private void showDetailDialog(ScheduleEntity schedule) {
        // Either mode stays null when no mode has the schedule's id, and the dialog then receives
        // null.
        ModeEntity startMode = null;
        ModeEntity endMode = null;
        // Stored and built-in modes are both searched; if two share an id, the later one wins
        // because the loop keeps overwriting.
        for (ModeEntity mode : ModeActivity.loadModes(this)) {
            if (mode.getId().equals(schedule.getStartModeId())) {
                startMode = mode;
            }
            if (mode.getId().equals(schedule.getEndModeId())) {
                endMode = mode;
            }
        }

        if (schedule instanceof ScheduleTimeEntity) {
            ScheduleTimeDetailDialog dialog = ScheduleTimeDetailDialog.newInstance((ScheduleTimeEntity) schedule, startMode, endMode);
            // The listener is set before show so the dialog's toggle can report back from the
            // start.
            dialog.setCallbackListener(this);
            dialog.show(getSupportFragmentManager(), TAG_DETAIL);
        } else {
            ScheduleBatteryDetailDialog dialog = ScheduleBatteryDetailDialog.newInstance((ScheduleBatteryEntity) schedule, startMode, endMode);
            dialog.setCallbackListener(this);
            dialog.show(getSupportFragmentManager(), TAG_DETAIL);
        }
    }

    @Override
    public void onCheckedChanged(ScheduleTimeEntity schedule, boolean newIsOn) {
        saveEnable(schedule, newIsOn);
    }

    @Override
    public void onCheckedChanged(ScheduleBatteryEntity schedule, boolean newIsOn) {
        saveEnable(schedule, newIsOn);
    }

    /** Writes the schedule's enable switch, lets the service check the schedules again and redraws. */
    private void saveEnable(ScheduleEntity schedule, boolean enable) {
        // Changed in memory first; loadSchedules then replaces the list with freshly read copies.
        schedule.setEnable(enable);
        SQLiteDatabase db = new BatterySQLiteHelper(this).getWritableDatabase();
        try {
            if (schedule instanceof ScheduleTimeEntity) {
                new ScheduleTimeDao(db).update((ScheduleTimeEntity) schedule);
            } else {
                new ScheduleBatteryDao(db).update((ScheduleBatteryEntity) schedule);
            }
        } finally {
            db.close();
        }
        // Started only after the write is done and the database closed, so the service's check
        // reads the new flag.
        startService(BatteryCheckService.newInstance(this));
        // Redraws so the row's on/off text shows the new state.
        loadSchedules();
    }
}
