/*
 * Walks the schedule screens through Robolectric as a user would: adding and editing time
 * schedules, the checks run on save, deleting, the detail dialogs, the enable toggle, and applying
 * a mode. Stored rows are read and written through the DAOs on one lazily opened database
 * connection, which is closed after each test. Each click or row tap drains the main looper, so
 * dialogs, toasts and started activities are recorded before they are checked. Started activities
 * are taken from the application's queue with nextActivity() and launched by hand with editor().
 */
package cn.com.jalrenia.batterysaver.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.account.AccountCenter;
import cn.com.jalrenia.batterysaver.model.database.ScheduleBatteryDao;
import cn.com.jalrenia.batterysaver.model.database.ScheduleTimeDao;
import cn.com.jalrenia.batterysaver.model.entity.ScheduleTimeEntity;
import cn.com.jalrenia.batterysaver.model.manager.BatteryPrefManager;
import cn.com.jalrenia.batterysaver.model.manager.BatterySQLiteHelper;
import cn.com.jalrenia.batterysaver.model.utils.ModeUtil;
import cn.com.jalrenia.batterysaver.service.BatteryCheckService;

/** The schedule list, the time-schedule editor, the detail dialogs and the mode list, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened on first use by db() and shared by all helpers within a test.
     */
    private SQLiteDatabase db;

    /**
     * Converts hours to milliseconds, the unit schedules store times of day in: h(22) is
     * 79,200,000 and h(6.5) is 23,400,000.
     */
    private static long h(double hours) {
        return (long) (hours * TimeUnit.HOURS.toMillis(1));
    }

    @After
    public void closeDb() {
        // Only tests that touched the database opened it.
        if (db != null) {
            db.close();
        }
    }

    private SQLiteDatabase db() {
        if (db == null) {
            db = new BatterySQLiteHelper(app).getWritableDatabase();
        }
        return db;
    }

    private void insert(ScheduleTimeEntity schedule) {
        new ScheduleTimeDao(db()).insert(schedule);
    }

    private List<ScheduleTimeEntity> timeRows() {
        return new ScheduleTimeDao(db()).selectAll();
    }

    /**
     * A disabled 9:00 to 17:00 schedule on Monday and Friday. It switches to the balanced mode at
     * the start and back to the default mode at the end.
     */
    private static ScheduleTimeEntity work() {
        return new ScheduleTimeEntity(null, "Work", false, h(9), h(17), ModeUtil.BALANCED_MODE_ID,
                ModeUtil.DEFAULT_MODE_ID, new String[]{"monday", "friday"});
    }

    /**
     * Sets this app's write-settings app op to allowed or errored. As the tests below show, the
     * screens check this before saving a schedule or applying a mode.
     */
    private void setCanWrite(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Depth-first search starting from view itself. It returns the first view of the given type
     * whose text equals text, or the first of that type when text is null, and null when none
     * matches. A non-null text is read through a TextView cast, so it only suits TextView types
     * such as Button or EditText.
     */
    private static <V extends View> V find(View view, Class<V> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        // Views that are not groups have no children, so the loop ends at once for them.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Draining the looper after the click runs the handlers and shows the dialogs it posted before
     * the next step.
     */
    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void tapRow(ListView list, int position) {
        // Uses the child view at the same index as the position, which holds only while the list
        // shows from its first row. The id is passed as the position too.
        list.performItemClick(list.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Toolbar toolbar(Activity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    /**
     * Removes and returns the next recorded activity intent, or null when none was started.
     */
    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private ScheduleEditTimeActivity editor(Intent intent) {
        ScheduleEditTimeActivity activity = Robolectric.buildActivity(ScheduleEditTimeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Clicks the row to open its time picker, sets the time, and confirms with the positive
     * button.
     */
    private static void pickTime(Activity editor, int rowId, int hour, int minute) {
        click(editor.findViewById(rowId));
        TimePickerDialog picker = (TimePickerDialog) latestDialog();
        picker.updateTime(hour, minute);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static void pickMode(Activity editor, int rowId, int index) {
        click(editor.findViewById(rowId));
        // The mode dialog's list is found as the first ListView in its window.
        tapRow(find(latestDialog().getWindow().getDecorView(), ListView.class, null), index);
    }

    @Test
    public void createTimeSchedule() {
        ScheduleActivity list = Robolectric.setupActivity(ScheduleActivity.class);
        // The add action queues the editor's intent. It is taken from the queue and launched here,
        // since Robolectric does not start it by itself.
        toolbar(list).getMenu().performIdentifierAction(R.id.action_add, 0);
        ScheduleEditTimeActivity editor = editor(nextActivity());

        ((EditText) editor.findViewById(R.id.edit_title)).setText("Night");
        pickTime(editor, R.id.view_start_time, 22, 0);
        // 22:00 to 6:30 runs past midnight and is saved as entered.
        pickTime(editor, R.id.view_end_time, 6, 30);
        // Row 0 of the mode list is the deep sleep mode, as the label and the stored id below
        // show.
        pickMode(editor, R.id.view_start_mode, 0);
        click(editor.findViewById(R.id.view_days_to_activate));
        ListView days = find(latestDialog().getWindow().getDecorView(), ListView.class, null);
        // Rows 1 and 5 of the day list are Monday and Friday, stored by name and shown
        // abbreviated.
        tapRow(days, 1);
        tapRow(days, 5);
        // The days dialog's OK button is found by its text.
        click(find(latestDialog().getWindow().getDecorView(), Button.class, "OK"));
        assertEquals("Switch to Deep sleep", ((TextView) editor.findViewById(R.id.text_start_mode)).getText().toString());
        assertEquals("Mon, Fri", ((TextView) editor.findViewById(R.id.text_days_to_activate)).getText().toString());

        click(editor.findViewById(R.id.button_save));
        ScheduleTimeEntity row = timeRows().get(0);
        assertEquals("Night", row.getName());
        assertEquals(Long.valueOf(h(22)), row.getStartTime());
        assertEquals(Long.valueOf(h(6.5)), row.getEndTime());
        // The end mode was never picked and stays at the default.
        assertEquals(Integer.valueOf(ModeUtil.DEEP_SLEEP_MODE_ID), row.getStartModeId());
        assertEquals(Integer.valueOf(ModeUtil.DEFAULT_MODE_ID), row.getEndModeId());
        assertArrayEquals(new String[]{"monday", "friday"}, row.getValidDays());
        assertTrue(editor.isFinishing());
        // Saving finishes the editor and starts the battery check service.
        assertEquals(BatteryCheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void saveAsksForPermissionThenRejectsSameTimesSameModesAndOverlap() {
        insert(work());
        // A blank schedule with both times 0 and both modes the default, so each check below fails
        // in turn.
        ScheduleTimeEntity fresh = new ScheduleTimeEntity(null, "", false, 0L, 0L,
                ModeUtil.DEFAULT_MODE_ID, ModeUtil.DEFAULT_MODE_ID, new String[0]);
        ScheduleEditTimeActivity editor = editor(ScheduleEditTimeActivity.newInstance(app, fresh));
        setCanWrite(false);
        // Without write access the save shows the permission dialog and no toast, so access is
        // checked before any field.
        click(editor.findViewById(R.id.button_save));
        assertEquals(app.getString(R.string.write_settings_message), text(latestDialog(), android.R.id.message));
        assertNull(ShadowToast.getLatestToast());

        setCanWrite(true);
        click(editor.findViewById(R.id.button_save));
        // The checks run in order: equal start and end times first, then equal modes, then overlap
        // with the stored 9:00 to 17:00 schedule. The 0:00 to 12:00 range crosses it.
        assertEquals(app.getString(R.string.error_same_time), ShadowToast.getTextOfLatestToast());
        pickTime(editor, R.id.view_end_time, 12, 0);
        click(editor.findViewById(R.id.button_save));
        assertEquals(app.getString(R.string.error_same_mode), ShadowToast.getTextOfLatestToast());
        pickMode(editor, R.id.view_end_mode, 0);
        click(editor.findViewById(R.id.button_save));
        assertEquals(app.getString(R.string.error_conflict_time), ShadowToast.getTextOfLatestToast());
        // A failed save leaves the editor open and adds no row.
        assertFalse(editor.isFinishing());
        assertEquals(1, timeRows().size());
    }

    @Test
    public void editAndDeleteStoredSchedule() {
        insert(work());
        ScheduleActivity list = Robolectric.setupActivity(ScheduleActivity.class);
        ListView rows = list.findViewById(R.id.list);
        // a long press on the battery schedule opens nothing; on the time schedule the editor
        assertFalse(rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 1));
        // No activity was queued by that long press.
        assertNull(nextActivity());
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        ScheduleEditTimeActivity editor = editor(nextActivity());
        EditText title = editor.findViewById(R.id.edit_title);
        assertEquals("Work", title.getText().toString());
        title.setText("Office");
        click(editor.findViewById(R.id.button_save));
        // The edited schedule keeps its stored id, so saving updates the row instead of adding
        // one.
        assertEquals(1, timeRows().size());
        assertEquals("Office", timeRows().get(0).getName());

        editor = editor(ScheduleEditTimeActivity.newInstance(app, timeRows().get(0)));
        toolbar(editor).getMenu().performIdentifierAction(R.id.action_delete, 0);
        ShadowLooper.idleMainLooper();
        // Deleting takes effect only after the confirm dialog's positive button.
        click(((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(timeRows().isEmpty());
        assertTrue(editor.isFinishing());

        // A schedule built in memory and never stored has no delete action in the toolbar.
        ScheduleEditTimeActivity fresh = editor(ScheduleEditTimeActivity.newInstance(app, work()));
        assertNull(toolbar(fresh).getMenu().findItem(R.id.action_delete));
    }

    @Test
    public void lockedDatabaseKeepsTheEditorOpenWithAMessage() {
        insert(work());
        // Opens the stored row so that both save and delete are tried against it.
        ScheduleEditTimeActivity editor = editor(ScheduleEditTimeActivity.newInstance(app, timeRows().get(0)));
        ((EditText) editor.findViewById(R.id.edit_title)).setText("Office");
        db().beginTransactionNonExclusive(); // another writer holds the database
        click(editor.findViewById(R.id.button_save));
        assertEquals(app.getString(R.string.error_database_busy), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        toolbar(editor).getMenu().performIdentifierAction(R.id.action_delete, 0);
        ShadowLooper.idleMainLooper();
        click(((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Save and delete each fail with a toast, two in all, and the editor stays open for a
        // retry.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(editor.isFinishing());
        // Ending the transaction without marking it successful releases the lock. The row still
        // reads "Work", so the failed save wrote nothing.
        db().endTransaction();
        assertEquals("Work", timeRows().get(0).getName());
    }

    @Test
    public void detailDialogsShowScheduleAndNonMembersCannotToggle() {
        insert(work());
        ScheduleActivity list = Robolectric.setupActivity(ScheduleActivity.class);
        ListView rows = list.findViewById(R.id.list);
        // Row 0 is the stored time schedule and row 1 is the battery schedule.
        tapRow(rows, 0);
        Dialog dialog = latestDialog();
        assertEquals("Work", text(dialog, R.id.text_title));
        // Times of day are shown on a 12-hour clock, with separate AM and PM fields.
        assertEquals("9:00 AM 5:00 PM", text(dialog, R.id.text_start_time) + " " + text(dialog, R.id.text_start_am_pm)
                + " " + text(dialog, R.id.text_end_time) + " " + text(dialog, R.id.text_end_am_pm));
        assertEquals("Balanced Default", text(dialog, R.id.text_start_mode) + " " + text(dialog, R.id.text_end_mode));
        assertEquals("Mon, Fri", text(dialog, R.id.text_schedule_valid_days));

        // Without the preference the next test stores, the enable button shows a toast and opens
        // AccountCenter. It leaves the row disabled and starts no service.
        click(dialog.findViewById(R.id.button_enable));
        assertEquals("该功能需充值成为永久会员或高级会员", ShadowToast.getTextOfLatestToast());
        assertEquals(AccountCenter.class.getName(), nextActivity().getComponent().getClassName());
        assertFalse(timeRows().get(0).isEnable());
        assertNull(shadowOf(app).getNextStartedService());
        dialog.dismiss();

        tapRow(rows, 1);
        dialog = latestDialog();
        assertEquals("Below 20%", text(dialog, R.id.text_below));
        assertEquals("Deep sleep Default", text(dialog, R.id.text_start_mode) + " " + text(dialog, R.id.text_end_mode));
    }

    @Test
    public void membersToggleEnableInTheDatabaseAndList() {
        // With this preference stored, the enable buttons change the stored rows, unlike in the
        // detail-dialog test above.
        app.getSharedPreferences("AD", Context.MODE_PRIVATE).edit().putString("ad", "false").commit();
        ScheduleTimeEntity enabled = work();
        enabled.setEnable(true);
        insert(enabled);
        ScheduleActivity list = Robolectric.setupActivity(ScheduleActivity.class);
        ListView rows = list.findViewById(R.id.list);

        tapRow(rows, 1);
        assertEquals("Enable", text(latestDialog(), R.id.button_enable));
        // Enabling the battery schedule stores it as enabled, starts the battery check service,
        // and updates the row's subtitle.
        click(latestDialog().findViewById(R.id.button_enable));
        assertTrue(new ScheduleBatteryDao(db()).selectAll().get(0).isEnable());
        assertEquals(BatteryCheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Below 20% · On", ((TextView) rows.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());

        tapRow(rows, 0);
        click(latestDialog().findViewById(R.id.button_enable));
        // The same button on an enabled time schedule turns it off.
        assertFalse(timeRows().get(0).isEnable());
        assertNotNull(find(rows.getChildAt(0), TextView.class, "9:00 AM – 5:00 PM · Off"));
    }

    @Test
    public void applyModeWritesItsSettingsAndTellsTheScreens() {
        ContentValues stored = new ContentValues();
        stored.put("name", "Reading");
        stored.put("brightness", "PERCENT_80");
        stored.put("screen_lock", "MIN_10");
        // A fourth mode row, with its settings as stored text, is put into the mode table
        // directly.
        db().insert("mode", null, stored);
        // A one-element array serves as a counter the anonymous receiver can change.
        final int[] broadcasts = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("broadcast_apply_mode"));

        FragmentActivity modes = Robolectric.setupActivity(ModeActivity.class);
        ListView rows = modes.findViewById(R.id.list);
        assertEquals(4, rows.getCount());
        // Row 1 is the deep sleep mode, as the stored selection below shows.
        tapRow(rows, 1);
        // Applying the mode writes a 15,000 ms screen timeout and brightness 26. It also sends one
        // local broadcast to the screens, stores the selected mode, and checks its row.
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertEquals(26, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(1, broadcasts[0]);
        assertEquals(Integer.valueOf(ModeUtil.DEEP_SLEEP_MODE_ID), BatteryPrefManager.getSelectedMode(BatteryPrefManager.getSharedPreferences(app)));
        assertEquals(1, rows.getCheckedItemPosition());

        // without the write-settings access nothing is applied and its settings page opens
        setCanWrite(false);
        tapRow(rows, 0);
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, nextActivity().getAction());
        assertEquals(1, rows.getCheckedItemPosition());
    }
}
