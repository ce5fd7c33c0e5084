/*
 * Shows the details of a battery-level schedule, namely its name, its threshold and the modes used
 * below and above that level, along with a button that asks the listener to flip the schedule's
 * enabled state. newInstance serializes the schedule and both modes into the arguments, and
 * onCreateDialog reads them back on every creation, so no separate saved state is kept. The dialog
 * never changes the schedule itself: it reports the requested new state through
 * ScheduleDetailListener and then dismisses.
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
import cn.com.jalrenia.batterysaver.model.entity.ScheduleBatteryEntity;
import cn.com.jalrenia.batterysaver.util.T;

public class ScheduleBatteryDetailDialog extends BaseCallbackDialog<ScheduleBatteryDetailDialog.ScheduleDetailListener> {

    private static final String SCHEDULE = "schedule";
    private static final String START_MODE = "start_mode";
    private static final String END_MODE = "end_mode";

    private ScheduleBatteryEntity schedule;
    private ModeEntity startMode;
    private ModeEntity endMode;

    public static ScheduleBatteryDetailDialog newInstance(ScheduleBatteryEntity schedule, ModeEntity startMode, ModeEntity endMode) {
        ScheduleBatteryDetailDialog dialog = new ScheduleBatteryDetailDialog();
        Bundle args = new Bundle();
        args.putSerializable(SCHEDULE, schedule);
        args.putSerializable(START_MODE, startMode);
        args.putSerializable(END_MODE, endMode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Read from the arguments on every creation, including after recreation, which is why
        // savedInstanceState is not consulted here.
        schedule = (ScheduleBatteryEntity) getArguments().getSerializable(SCHEDULE);
        startMode = (ModeEntity) getArguments().getSerializable(START_MODE);
        endMode = (ModeEntity) getArguments().getSerializable(END_MODE);

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_schedule_battery_detail, null);

        AppCompatTextView titleTextView = contentView.findViewById(R.id.text_title);
        titleTextView.setText(schedule.getName());

        AppCompatTextView batteryTextView = contentView.findViewById(R.id.text_below);
        // The same threshold fills three format strings: the summary line and the titles for the
        // below and above modes.
        batteryTextView.setText(getString(R.string.below, schedule.getScheduleBattery()));

        AppCompatTextView startModeTitleTextView = contentView.findViewById(R.id.text_start_mode_title);
        startModeTitleTextView.setText(getString(R.string.when_lower_than, schedule.getScheduleBattery()));

        AppCompatTextView startModeTextView = contentView.findViewById(R.id.text_start_mode);
        // A null mode leaves the text view showing whatever the layout supplies.
        if(startMode != null) {
            startModeTextView.setText(startMode.getName());
        }

        AppCompatTextView endModeTitleTextView = contentView.findViewById(R.id.text_end_mode_title);
        endModeTitleTextView.setText(getString(R.string.when_higher_than, schedule.getScheduleBattery()));

        AppCompatTextView endModeTextView = contentView.findViewById(R.id.text_end_mode);
        if(endMode != null) {
            endModeTextView.setText(endMode.getName());
        }



        AppCompatButton enableButton = contentView.findViewById(R.id.button_enable);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The toggle is refused when the value T.getSP returns for "AD" is "true" and the
                // one for "IS_VIP" is "false". In that case a long toast with a membership message
                // is shown, AccountCenter is started, and the dialog stays open. Otherwise the
                // listener is notified and the dialog closes.
                if(T.getSP(getContext(), "AD", "ad", "true").equals("true") && T.getSP(getContext(), "IS_VIP", "is_vip", "false").equals("false")) {
                    Toast.makeText(getContext(), "该功能需充值成为永久会员或高级会员", Toast.LENGTH_LONG).show();

                    Intent myAccount = new Intent(getContext(), AccountCenter.class);

                    startActivity(myAccount);
                } else {
                    if (getCallbackListener() != null) {
                        // Passes !isEnable() as the requested state, so an enabled schedule is
                        // reported with false.
                        getCallbackListener().onCheckedChanged(schedule, !schedule.isEnable());
                    }

                    dismiss();
                }
            }
        });

        // The label and color describe the action the button will take, which is the opposite of
        // the current state.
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

        // The inflated layout supplies its own buttons, so the builder is given no positive or
        // negative buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(contentView);


        return builder.create();
    }

    /**
     * Receives the schedule as it was loaded from the arguments, together with the state the user
     * asked for.
     */
    public interface ScheduleDetailListener {
        void onCheckedChanged(ScheduleBatteryEntity schedule, boolean newIsOn);

    }


}
