/*
 * Opens the time-schedule editor for the schedule carried in the intent. newInstance puts the
 * entity into a Serializable extra; onCreate reads it back and adds ScheduleEditTimeFragment to
 * the container, but only on a fresh start, since a recreated activity already has the editor.
 */
package cn.com.jalrenia.batterysaver.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.fragment.ScheduleEditTimeFragment;
import cn.com.jalrenia.batterysaver.model.entity.ScheduleTimeEntity;

/**
 * Hosts the time-schedule editor; its toolbar carries the editor's delete action.
 */
public class ScheduleEditTimeActivity extends BaseActivity {

    private static final String EXTRA_SCHEDULE = "schedule";

    public static Intent newInstance(Context context, ScheduleTimeEntity schedule) {
        Intent intent = new Intent(context, ScheduleEditTimeActivity.class);
        // Sent as a Serializable extra, so the editor receives its own copy and the caller's
        // entity is not changed by edits.
        intent.putExtra(EXTRA_SCHEDULE, schedule);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_edit_time);
        setSupportActionBar(findViewById(R.id.toolbar));

        // after recreation the fragment manager brings back the editor with its unsaved edits
        if (savedInstanceState == null) {
            // getSerializableExtra gives null when the extra is missing, and that null is passed
            // on to the fragment.
            ScheduleTimeEntity schedule = (ScheduleTimeEntity) getIntent().getSerializableExtra(EXTRA_SCHEDULE);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ScheduleEditTimeFragment.newInstance(schedule))
                    .commit();
        }
    }
}
