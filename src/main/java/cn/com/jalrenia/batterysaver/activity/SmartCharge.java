package cn.com.jalrenia.batterysaver.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.model.manager.BatteryPrefManager;
import cn.com.jalrenia.batterysaver.service.ScreenSaverService;

/**
 * Smart charge: one switch for the charging screen. On, the setting is stored and
 * ScreenSaverService started; off, the setting is cleared and the service stopped.
 */
public class SmartCharge extends BaseActivity {

    private SwitchCompat screenSaverSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_charge);

        screenSaverSwitch = findViewById(R.id.switch_screen_saver);
        screenSaverSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = BatteryPrefManager.getSharedPreferences(SmartCharge.this).edit();
                BatteryPrefManager.putIsEnableScreenSaver(editor, isChecked);
                editor.apply();
                if (isChecked) {
                    startService(ScreenSaverService.newInstance(SmartCharge.this));
                } else {
                    stopService(ScreenSaverService.newInstance(SmartCharge.this));
                }
            }
        });
    }

    /** Read each time the screen is shown: the charging screen's menu may have turned it off. */
    @Override
    protected void onResume() {
        super.onResume();
        screenSaverSwitch.setChecked(BatteryPrefManager.isEnableScreenSaver(BatteryPrefManager.getSharedPreferences(this)));
    }
}
