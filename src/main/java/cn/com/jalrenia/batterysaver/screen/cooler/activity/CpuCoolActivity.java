/*
 * Reuses the optimize-clean screen and, once the parent has set it up, fills a temperature label
 * with App's temperature value and makes the label visible.
 */
package cn.com.jalrenia.batterysaver.screen.cooler.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.jalrenia.batterysaver.App;
import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.activity.OptimizeCleanActivity;

/**
 * CPU cooler: the stop-apps screen, also showing the battery temperature.
 */
public class CpuCoolActivity extends OptimizeCleanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The lookup below depends on super.onCreate having built a layout that contains
        // text_temperature; if it is missing, findViewById returns null and setText throws.
        super.onCreate(savedInstanceState);
        TextView temperatureTextView = findViewById(R.id.text_temperature);
        temperatureTextView.setText(getString(R.string.cpu_temperature, App.getInstance(this).temperature));
        temperatureTextView.setVisibility(View.VISIBLE);
    }
}
