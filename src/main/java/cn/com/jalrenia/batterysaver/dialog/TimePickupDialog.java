/*
 * Opens the platform time picker preset to the hour and minute taken from a millisecond
 * time-of-day value, in the device's 12- or 24-hour style, and hands the chosen time straight to
 * the OnTimeSetListener. On first creation the value comes from setTimestamp or else the
 * arguments, and after recreation it comes from saved state.
 */
package cn.com.jalrenia.batterysaver.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import java.util.concurrent.TimeUnit;

public class TimePickupDialog extends BaseCallbackDialog<TimePickerDialog.OnTimeSetListener> {


    private enum Key {
        TIMESTAMP
    }

    private Long timestamp;

    public static TimePickupDialog newInstance(long timestamp) {
        TimePickupDialog fragment = new TimePickupDialog();
        Bundle args = new Bundle();
        args.putLong(Key.TIMESTAMP.name(), timestamp);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState == null) {

            if (timestamp == null) {
                timestamp = getArguments().getLong(Key.TIMESTAMP.name());
            }
        } else {
            timestamp = savedInstanceState.getLong(Key.TIMESTAMP.name());
        }


        // Whole minutes are split into an hour and a minute. For example, 45,000,000 ms is 750
        // minutes, giving hour 12 and minute 30. Seconds and milliseconds are dropped.
        return new TimePickerDialog(getActivity(), getCallbackListener(), (int) (TimeUnit.MILLISECONDS.toMinutes(timestamp) / TimeUnit.HOURS.toMinutes(1)), (int) (TimeUnit.MILLISECONDS.toMinutes(timestamp) % TimeUnit.HOURS.toMinutes(1)), DateFormat.is24HourFormat(getActivity()));
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the value the picker opened with, because the time the user picks goes only to the
        // listener.
        outState.putLong(Key.TIMESTAMP.name(), timestamp);

    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }


}
