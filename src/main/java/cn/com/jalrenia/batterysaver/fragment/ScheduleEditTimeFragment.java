/*
 * Edits one time-based schedule: a window with start and end times, a mode to switch to at each
 * end, and the weekdays it applies to. The fragment holds a ScheduleTimeEntity as its only working
 * state. Picker dialogs and the title field write into it, and each change is redrawn by
 * loadViewFromSchedule. Saving first checks the system-settings permission, then validates, then
 * inserts or updates the row in one transaction, closes the activity and starts
 * BatteryCheckService. Deleting goes through a ConfirmDialog whose positive callback removes the
 * row. Each database access opens its own BatterySQLiteHelper connection and closes it in a
 * finally block.
 */
package cn.com.jalrenia.batterysaver.fragment;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.dialog.ConfirmDialog;
import cn.com.jalrenia.batterysaver.dialog.MultiListAlertDialog;
import cn.com.jalrenia.batterysaver.dialog.SingleListAlertDialog;
import cn.com.jalrenia.batterysaver.dialog.TimePickupDialog;
import cn.com.jalrenia.batterysaver.model.database.ModeDao;
import cn.com.jalrenia.batterysaver.model.database.ScheduleTimeDao;
import cn.com.jalrenia.batterysaver.model.entity.ModeEntity;
import cn.com.jalrenia.batterysaver.model.entity.ScheduleTimeEntity;
import cn.com.jalrenia.batterysaver.model.manager.BatterySQLiteHelper;
import cn.com.jalrenia.batterysaver.model.utils.ModeUtil;
import cn.com.jalrenia.batterysaver.service.BatteryCheckService;

import com.google.android.material.button.MaterialButton;

import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Implements ConfirmDialog.DialogCallbackListener so the delete confirmation can call back into
 * this fragment.
 */
public class ScheduleEditTimeFragment extends BaseFragment implements ConfirmDialog.DialogCallbackListener {

    /**
     * Modes offered by both mode pickers, loaded once in onCreateView. Dialog indices are mapped
     * back into this list, so its order must stay fixed while a picker is open.
     */
    private List<ModeEntity> modeList;
    /**
     * The schedule being edited. It is a new entity when its id is null and a stored row
     * otherwise. Unsaved edits live only here until saveSchedule runs.
     */
    private ScheduleTimeEntity schedule;

    private AppCompatEditText titleEdit;
    private AppCompatTextView startTimeTextView;
    private AppCompatTextView startAMPMTextView;
    private AppCompatTextView endTimeTextView;
    private AppCompatTextView endAMPMTextView;
    private AppCompatTextView startModeTextView;
    private AppCompatTextView endModeTextView;
    private AppCompatTextView daysToActivateTextView;

    /**
     * Passes the entity as a Serializable argument under the Key.SCHEDULE name. onCreateView reads
     * it back under that same name.
     */
    public static ScheduleEditTimeFragment newInstance(ScheduleTimeEntity entity) {
        ScheduleEditTimeFragment fragment = new ScheduleEditTimeFragment();
        Bundle args = new Bundle();
        args.putSerializable(Key.SCHEDULE.name(), entity);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates the form, restores the schedule, wires every picker and button, then fills the
     * views. The schedule must be set before the listeners can fire and before
     * loadViewFromSchedule runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_edit_time, container, false);
        // On a fresh start the schedule comes from the arguments. After recreation it comes from
        // the saved state, so edits made before a rotation are kept.
        if (savedInstanceState == null) {
            schedule = (ScheduleTimeEntity) getArguments().getSerializable(Key.SCHEDULE.name());
        } else {
            schedule = (ScheduleTimeEntity) savedInstanceState.getSerializable(Key.SCHEDULE.name());
        }

        titleEdit = view.findViewById(R.id.edit_title);
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Keeps the entity's name in step with every keystroke. loadViewFromSchedule
                // calling setText also lands here, which only writes the same name back.
                schedule.setName(titleEdit.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        view.findViewById(R.id.view_start_time).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showStartTimePicker();
            }
        });

        view.findViewById(R.id.view_end_time).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showEndTimePicker();
            }
        });

        startTimeTextView = view.findViewById(R.id.text_start_time);
        startAMPMTextView = view.findViewById(R.id.text_start_am_pm);
        endTimeTextView = view.findViewById(R.id.text_end_time);
        endAMPMTextView = view.findViewById(R.id.text_end_am_pm);

        view.findViewById(R.id.view_start_mode).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showStartModePicker();
            }
        });

        startModeTextView = view.findViewById(R.id.text_start_mode);

        view.findViewById(R.id.view_end_mode).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showEndModePicker();
            }
        });
        endModeTextView = view.findViewById(R.id.text_end_mode);

        view.findViewById(R.id.view_days_to_activate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDaysToActivatePicker();
            }
        });

        daysToActivateTextView = view.findViewById(R.id.text_days_to_activate);

        MaterialButton cancelButton = view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        MaterialButton saveButton = view.findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // With the permission missing, nothing is validated or saved, and the permission
                // dialog is shown instead.
                if (isWriteSystemSettings()) {
                    try {
                        // Validation throws on the first broken rule, and the save when the
                        // database is locked. What follows then never runs, and the message
                        // appears as a toast.
                        validationProcess();
                        saveSchedule();
                        getActivity().finish();

                        // finish() only schedules the activity's teardown, so getActivity() still
                        // returns it here for building the intent and starting the service.
                        Intent intent = BatteryCheckService.newInstance(getActivity());

                        getActivity().startService(intent);
                    } catch (InvalidParameterException e) {
                        Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showWriteSytemSettingsDialog();
                }
            }
        });

        // The mode list is needed before loadViewFromSchedule, which matches the stored mode ids
        // against it to label the mode rows.
        modeList = getModeList();
        loadViewFromSchedule();
        // Puts the cursor at the end of the title that loadViewFromSchedule just set.
        titleEdit.setSelection(titleEdit.getText().length());

        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Redraws from the entity each time the fragment comes back, so the views match any changes
     * made while it was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadViewFromSchedule();
    }

    /**
     * Stores the current, possibly unsaved, entity so onCreateView can restore it after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(Key.SCHEDULE.name(), schedule);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The delete action is offered only for a schedule that already has a database id.
        if (schedule.getId() != null) {
            inflater.inflate(R.menu.schedule_time_edit, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            showConfirmDeleteDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Renders the whole entity into the views. Times are milliseconds after midnight, so they are
     * formatted in UTC to show the clock value with no zone shift. For example, 8:30 is 30,600,000
     * ms and shows as 8:30 in the short format.
     */
    public void loadViewFromSchedule() {
        titleEdit.setText(schedule.getName());

        if (android.text.format.DateFormat.is24HourFormat(getActivity())) {
            DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            startTimeTextView.setText(df.format(schedule.getStartTime()));
            startAMPMTextView.setVisibility(View.GONE);

            endTimeTextView.setText(df.format(schedule.getEndTime()));
            endAMPMTextView.setVisibility(View.GONE);
        } else {
            // The "h" pattern gives hours 1 to 12, and the am/pm part goes in its own view. For
            // example, 14:05 (50,700,000 ms) shows as "2:05" plus the PM marker.
            DateFormat timeFormat = new SimpleDateFormat("h:mm", Locale.getDefault());
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            DateFormat amPmFormat = new SimpleDateFormat("a", Locale.getDefault());
            amPmFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            startTimeTextView.setText(timeFormat.format(schedule.getStartTime()));
            startAMPMTextView.setText(amPmFormat.format(schedule.getStartTime()));
            startAMPMTextView.setVisibility(View.VISIBLE);

            endTimeTextView.setText(timeFormat.format(schedule.getEndTime()));
            endAMPMTextView.setText(amPmFormat.format(schedule.getEndTime()));
            endAMPMTextView.setVisibility(View.VISIBLE);
        }

        // Checks both ids against every mode. If an id matches no mode, that text view keeps its
        // previous text.
        for (ModeEntity modeEntity : modeList) {

            if (modeEntity.getId().equals(schedule.getStartModeId())) {
                startModeTextView.setText(Html.fromHtml(getString(R.string.switch_to, modeEntity.getName())));
            }

            if (modeEntity.getId().equals(schedule.getEndModeId())) {
                endModeTextView.setText(Html.fromHtml(getString(R.string.switch_to, modeEntity.getName())));
            }
        }

        // The two arrays are parallel. A valid-day key found at index j in key_list_week is shown
        // as list_week_short[j].
        String[] keyWeek = getResources().getStringArray(R.array.key_list_week);
        String[] valueWeek = getResources().getStringArray(R.array.list_week_short);

        String valueDays = "";
        // Builds a comma-separated label in stored order, so three days give "A, B, C". A key
        // missing from the key array adds no label, but the separator is still appended.
        for (int i = 0; i < schedule.getValidDays().length; i++) {
            String validDay = schedule.getValidDays()[i];

            for (int j = 0; j < keyWeek.length; j++) {
                if (keyWeek[j].equals(validDay)) {
                    valueDays += valueWeek[j];
                    break;
                }
            }

            if (i < schedule.getValidDays().length - 1) {
                valueDays += ", ";
            }
        }

        daysToActivateTextView.setText(valueDays);
    }

    /**
     * Updates the row when the entity has an id and inserts it otherwise, inside a non-exclusive
     * transaction.
     */
    public void saveSchedule() {
        SQLiteDatabase db = null;
        try {
            db = new BatterySQLiteHelper(getActivity()).getWritableDatabase();
            db.beginTransactionNonExclusive();
            ScheduleTimeDao dao = new ScheduleTimeDao(db);
            if (schedule.getId() != null) {
                dao.update(schedule);
            } else {
                dao.insert(schedule);
            }

            // Reached only when the DAO call returns normally. If the lock exception skips this
            // line, endTransaction below rolls the write back and the caller shows the message.
            db.setTransactionSuccessful();
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
            throw new InvalidParameterException(getString(R.string.error_database_busy));
        } finally {
            // db stays null when opening the database fails, and no transaction is open when a
            // lock stops it from beginning, so endTransaction runs only on one that began.
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                db.close();
            }
        }
    }

    /**
     * The answer comes back through onPositiveButtonClicked, onNegativeButtonClicked or
     * onCanceled, because this fragment is registered as the listener.
     */
    private void showConfirmDeleteDialog() {
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(
                getString(R.string.delete_schedule_title),
                getString(R.string.delete_schedule_content)
        );
        confirmDialog.setCallbackListener(this);
        confirmDialog.show(getFragmentManager(), "");
    }

    /**
     * Removes the row by the entity's id in its own transaction. It is reached only from the
     * delete confirmation, which is offered only when the id is non-null.
     */
    private void deleteSchedule() {
        SQLiteDatabase db = null;
        try {
            db = new BatterySQLiteHelper(getActivity()).getWritableDatabase();
            db.beginTransactionNonExclusive();
            ScheduleTimeDao dao = new ScheduleTimeDao(db);

            dao.delete(schedule.getId());
            db.setTransactionSuccessful();
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
            throw new InvalidParameterException(getString(R.string.error_database_busy));
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                db.close();
            }
        }
    }

    public void showStartTimePicker() {
        TimePickupDialog timePickupDialog = TimePickupDialog.newInstance(schedule.getStartTime());
        timePickupDialog.setCallbackListener(new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // Converts the picked clock time to milliseconds after midnight, the form
                // loadViewFromSchedule formats in UTC. For example, 22:15 becomes 79,200,000 +
                // 900,000 = 80,100,000.
                schedule.setStartTime(TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(minute));
                loadViewFromSchedule();
            }
        });
        timePickupDialog.show(getFragmentManager(), "");
    }

    public void showEndTimePicker() {
        TimePickupDialog timePickupDialog = TimePickupDialog.newInstance(schedule.getEndTime());
        timePickupDialog.setCallbackListener(new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                schedule.setEndTime(TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(minute));
                loadViewFromSchedule();
            }
        });
        timePickupDialog.show(getFragmentManager(), "");
    }

    /**
     * Builds the names in modeList order, so the index the dialog returns points straight back
     * into modeList. The preselection stays -1 when the current start mode id matches no listed
     * mode.
     */
    public void showStartModePicker() {
        String[] modeListString = new String[modeList.size()];
        int selectedModeIndex = -1;
        for (int i = 0; i < modeList.size(); i++) {
            ModeEntity mode = modeList.get(i);
            modeListString[i] = mode.getName();

            if (schedule.getStartModeId().equals(mode.getId())) {
                selectedModeIndex = i;
            }
        }

        SingleListAlertDialog singleListAlertDialog = SingleListAlertDialog.newInstance(getString(R.string.choose_mode), modeListString, selectedModeIndex);
        singleListAlertDialog.setCallbackListener(new SingleListAlertDialog.ListDialogListener() {
            public void onSelectItem(String tag, int index) {
                // Only the id is stored. The label is redrawn from modeList by
                // loadViewFromSchedule.
                schedule.setStartModeId(modeList.get(index).getId());
                loadViewFromSchedule();
            }
        });
        singleListAlertDialog.show(getFragmentManager(), "");
    }

    public void showEndModePicker() {
        String[] modeListString = new String[modeList.size()];
        int selectedModeIndex = -1;
        for (int i = 0; i < modeList.size(); i++) {
            ModeEntity mode = modeList.get(i);
            modeListString[i] = mode.getName();

            if (schedule.getEndModeId().equals(mode.getId())) {
                selectedModeIndex = i;
            }
        }

        SingleListAlertDialog singleListAlertDialog = SingleListAlertDialog.newInstance(getString(R.string.choose_mode), modeListString, selectedModeIndex);
        singleListAlertDialog.setCallbackListener(new SingleListAlertDialog.ListDialogListener() {
            public void onSelectItem(String tag, int index) {
                schedule.setEndModeId(modeList.get(index).getId());
                loadViewFromSchedule();
            }
        });
        singleListAlertDialog.show(getFragmentManager(), "");
    }

    /**
     * Passes the week keys, their long labels and the current valid days. The dialog returns the
     * chosen keys, which replace the entity's whole valid-days array.
     */
    public void showDaysToActivatePicker() {
        MultiListAlertDialog multiListAlertDialog = MultiListAlertDialog.newInstance(
                getString(R.string.choose_days),
                getResources().getStringArray(R.array.key_list_week),
                getResources().getStringArray(R.array.list_week_long),
                schedule.getValidDays()
        );
        multiListAlertDialog.setCallbackListener(new MultiListAlertDialog.ListDialogListener() {
            public void onSelection(String tag, Integer[] indices, String[] selectedKeys) {
                schedule.setValidDays(selectedKeys);
                loadViewFromSchedule();
            }
        });
        multiListAlertDialog.show(getFragmentManager(), "");
    }

    /**
     * Returns the stored modes followed by three built-in modes, so the built-ins always come last
     * in both pickers.
     */
    private List<ModeEntity> getModeList() {
        List<ModeEntity> modeList = null;
        SQLiteDatabase db = null;
        try {
            db = new BatterySQLiteHelper(getActivity()).getReadableDatabase();
            ModeDao modeDao = new ModeDao(db);
            modeList = modeDao.selectAll();
            modeList.add(ModeUtil.createDeepSleepMode(getActivity()));
            modeList.add(ModeUtil.createBalancedMode(getActivity()));
            modeList.add(ModeUtil.createDefaultMode(getActivity()));
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
            // If the database is locked, an empty list is returned. Both pickers then show no
            // choices, and no mode labels get set.
            modeList = new ArrayList<>();
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return modeList;
    }

    /**
     * Runs the two in-memory checks before the database conflict query. Only the first rule that
     * fails is reported.
     */
    public void validationProcess() throws InvalidParameterException {
        if (isSameStartEndTime()) {
            throw new InvalidParameterException(getString(R.string.error_same_time));
        }

        if (isSameMode()) {
            throw new InvalidParameterException(getString(R.string.error_same_mode));
        }

        if (isConflictTime()) {
            throw new InvalidParameterException(getString(R.string.error_conflict_time));
        }
    }

    /**
     * Gives the result of the DAO conflict query. If the database is locked, validation fails
     * with a message and nothing is saved.
     */
    private boolean isConflictTime() {
        SQLiteDatabase db = null;
        boolean result = false;
        try {
            db = new BatterySQLiteHelper(getActivity()).getReadableDatabase();
            ScheduleTimeDao dao = new ScheduleTimeDao(db);
            // Passes the entity's id, null for a new schedule, together with its start and end
            // times.
            result = dao.isExistByConflictTime(schedule.getId(), schedule.getStartTime(), schedule.getEndTime());
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
            throw new InvalidParameterException(getString(R.string.error_database_busy));
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * Uses equals, so equal boxed values count as the same even when they are different objects.
     */
    private boolean isSameStartEndTime() {
        return schedule.getStartTime().equals(schedule.getEndTime());
    }

    private boolean isSameMode() {
        return schedule.getStartModeId().equals(schedule.getEndModeId());
    }

    /**
     * Its single constant's name is the bundle key for both the fragment arguments and the saved
     * instance state.
     */
    private enum Key {SCHEDULE}

    @Override
    public void onPositiveButtonClicked(String tag) {
        // The callback can arrive after the fragment is detached. The null check then skips both
        // the delete and the finish.
        if (getActivity() != null) {
            try {
                deleteSchedule();
                getActivity().finish();
            } catch (InvalidParameterException e) {
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Declining or dismissing the confirmation leaves the schedule and the screen unchanged.
     */
    @Override
    public void onNegativeButtonClicked(String tag) {
    }

    @Override
    public void onCanceled(String tag) {
    }
}
