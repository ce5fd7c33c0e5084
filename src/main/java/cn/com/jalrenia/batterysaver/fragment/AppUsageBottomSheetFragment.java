/*
 * Inflates a bottom sheet with two buttons: Allow opens the system usage-access settings screen
 * and then closes the sheet, Cancel only closes it. Nothing here reports whether access was
 * granted.
 */
package cn.com.jalrenia.batterysaver.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import cn.com.jalrenia.batterysaver.R;

/**
 * Explains why the app needs usage access and opens the usage-access settings.
 */
public class AppUsageBottomSheetFragment extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_usage_bottom_sheet, container, false);
        view.findViewById(R.id.button_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss follows startActivity so the sheet is already gone when the user comes
                // back from settings.
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                dismiss();
            }
        });
        view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
