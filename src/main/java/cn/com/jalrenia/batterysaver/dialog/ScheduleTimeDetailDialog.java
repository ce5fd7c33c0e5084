/*
 * Shows the details of a time-based schedule and offers a button that asks the listener to flip
 * whether the schedule is enabled. The details are its name, its start and end times in the
 * device's 12- or 24-hour style, the modes used at each end, and the weekdays it applies to.
 * Inputs travel through the arguments as serialized objects and are read back on every creation.
 * Tapping enable either redirects to AccountCenter or reports the inverted state and dismisses.
 * The schedule object itself is not modified here.
 */
package cn.com.jalrenia.batterysaver.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.account.AccountCenter;
import cn.com.jalrenia.batterysaver.model.entity.ModeEntity;
import cn.com.jalrenia.batterysaver.model.entity.ScheduleTimeEntity;
import cn.com.jalrenia.batterysaver.util.T;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduleTimeDetailDialog extends BaseCallbackDialog<ScheduleTimeDetailDialog.ScheduleDetailListener> {

    private static final String SCHEDULE = "schedule";
    private static final String START_MODE = "start_mode";
    private static final String END_MODE = "end_mode";

    private ScheduleTimeEntity schedule;
    private ModeEntity startMode;
    private ModeEntity endMode;

    public static ScheduleTimeDetailDialog newInstance(ScheduleTimeEntity schedule, ModeEntity startMode, ModeEntity endMode) {
        ScheduleTimeDetailDialog dialog = new ScheduleTimeDetailDialog();
        Bundle args = new Bundle();
        args.putSerializable(SCHEDULE, schedule);
        args.putSerializable(START_MODE, startMode);
        args.putSerializable(END_MODE, endMode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Always taken from the arguments, so recreation shows the same schedule without any extra
        // saved state.
        schedule = (ScheduleTimeEntity) getArguments().getSerializable(SCHEDULE);
        startMode = (ModeEntity) getArguments().getSerializable(START_MODE);
        endMode = (ModeEntity) getArguments().getSerializable(END_MODE);

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_schedule_time_detail, null);

        AppCompatTextView titleTextView = contentView.findViewById(R.id.text_title);
        titleTextView.setText(schedule.getName());

        AppCompatTextView timeTextView = contentView.findViewById(R.id.text_start_time);
        AppCompatTextView amPmTextView = contentView.findViewById(R.id.text_start_am_pm);
        AppCompatTextView timeTextViewEnd = contentView.findViewById(R.id.text_end_time);
        AppCompatTextView amPmTextViewEnd = contentView.findViewById(R.id.text_end_am_pm);

        // Both branches format in UTC, so the stored value is read as a time of day counted from
        // midnight with no local offset. For example, 30,600,000 ms shows as half past eight in
        // every device time zone.
        if (android.text.format.DateFormat.is24HourFormat(getActivity())) {
            // If the device setting is 24 hour format
            DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            timeTextView.setText(dateFormat.format(schedule.getStartTime()));
            // There is no separate AM/PM label in 24-hour mode.
            amPmTextView.setVisibility(View.GONE);

            timeTextViewEnd.setText(dateFormat.format(schedule.getEndTime()));
            amPmTextViewEnd.setVisibility(View.GONE);

        } else {

            // "h" gives hours 1 to 12, so 12:15 PM shows as "12:15" beside a separate PM label.
            DateFormat timeFormat = new SimpleDateFormat("h:mm", Locale.getDefault());
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The "a" pattern yields only the locale's AM/PM marker, which goes in its own text
            // view next to the h:mm time.
            DateFormat amPmFormat = new SimpleDateFormat("a", Locale.getDefault());
            amPmFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            timeTextView.setText(timeFormat.format(schedule.getStartTime()));
            amPmTextView.setText(amPmFormat.format(schedule.getStartTime()));
            amPmTextView.setVisibility(View.VISIBLE);

            timeTextViewEnd.setText(timeFormat.format(schedule.getEndTime()));
            amPmTextViewEnd.setText(amPmFormat.format(schedule.getEndTime()));
            amPmTextViewEnd.setVisibility(View.VISIBLE);

        }

        AppCompatTextView startModeTextView = contentView.findViewById(R.id.text_start_mode);
        if(startMode != null) {
            startModeTextView.setText(startMode.getName());
        }

        AppCompatTextView endModeTextView = contentView.findViewById(R.id.text_end_mode);
        if(endMode != null) {
            endModeTextView.setText(endMode.getName());
        }

        // key_list_week and list_week_short are read as parallel arrays: a valid-day key found at
        // index j is displayed as the short text at the same index j.
        String[] validDaysKeys = getResources().getStringArray(R.array.key_list_week);
        String[] validDaysText = getResources().getStringArray(R.array.list_week_short);

        String days = "";
        // Builds a comma-separated list in the schedule's own order. For example, two valid days
        // matching key indexes 1 and 3 give text[1] + ", " + text[3]. A day with no matching key
        // adds no text but still gets its separator.
        for (int i = 0; i < schedule.getValidDays().length; i++) {
            String day = schedule.getValidDays()[i];
            for (int j = 0; j < validDaysKeys.length; j++) {
                if(validDaysKeys[j].equals(day)) {
                    days += validDaysText[j];
                    break;
                }
            }
            // The separator goes only between entries, so nothing trails the last day, and an
            // empty valid-day array yields an empty string.
            if (i < schedule.getValidDays().length - 1) {
                days += ", ";
            }

        }

        AppCompatTextView daysTextView = contentView.findViewById(R.id.text_schedule_valid_days);
        daysTextView.setText(days);


        AppCompatButton enableButton = contentView.findViewById(R.id.button_enable);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The toggle is refused when the value T.getSP returns for "AD" is "true" and the
                // one for "IS_VIP" is "false". In that case a long toast with a membership message
                // is shown, AccountCenter is started, and the dialog stays open.
                if(T.getSP(getContext(), "AD", "ad", "true").equals("true") && T.getSP(getContext(), "IS_VIP", "is_vip", "false").equals("false")) {
                    Toast.makeText(getContext(), "该功能需充值成为永久会员或高级会员", Toast.LENGTH_LONG).show();

                    Intent myAccount = new Intent(getContext(), AccountCenter.class);

                    startActivity(myAccount);
                } else {
                    if (getCallbackListener() != null) {
                        // Reports the inverse of the current state, so a disabled schedule is
                        // reported with true.
                        getCallbackListener().onCheckedChanged(schedule, !schedule.isEnable());
                    }

                    dismiss();
                }
            }
        });

        // The button text and color name the action a tap will request, which is the opposite of
        // isEnable().
        if (schedule.isEnable()) {
            enableButton.setText(R.string.disable);
            enableButton.setTextColor(Color.parseColor("#f4f5f5"));
        } else {
            enableButton.setText(R.string.enable);
            enableButton.setTextColor(Color.parseColor("#20a94b"));
        }

        AppCompatButton cancelButton = contentView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(contentView);


        return builder.create();
    }

    /**
     * Receives the schedule as it was loaded from the arguments, together with the state the user
     * asked for.
     */
    public interface ScheduleDetailListener {
        void onCheckedChanged(ScheduleTimeEntity schedule, boolean newIsOn);

    }


}
