package cn.com.jalrenia.batterysaver.screen.powersaving.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.activity.OptimizeCleanActivity;
import cn.com.jalrenia.batterysaver.model.entity.ModeEntity;
import cn.com.jalrenia.batterysaver.model.manager.BatteryPrefManager;
import cn.com.jalrenia.batterysaver.model.utils.ModeUtil;

/**
 * Power save (members only; the home tile holds the gate): stops the background apps as the
 * optimize screen does, applies the deep-sleep mode and says both.
 */
public class BatterySaverActivity extends OptimizeCleanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ModeEntity mode = ModeUtil.createDeepSleepMode(this);
        String modeResult;
        try {
            ModeUtil.applyMode(this, mode);
            SharedPreferences.Editor editor = BatteryPrefManager.getSharedPreferences(this).edit();
            BatteryPrefManager.putSelectedMode(editor, mode.getId());
            editor.apply();
            modeResult = getString(R.string.home_saver_mode_applied, mode.getName());
        } catch (SecurityException e) {
            // the platform refused a setting (write-settings access not given)
            modeResult = getString(R.string.home_saver_mode_refused, mode.getName());
        }
        TextView resultTextView = findViewById(R.id.text_result);
        resultTextView.setText(modeResult + "\n" + resultTextView.getText());
    }
}
