package cn.com.jalrenia.batterysaver.activity;

import android.os.Bundle;

import cn.com.jalrenia.batterysaver.fragment.BatteryFragment;

/** The battery status screen: hosts the battery tab. */
public class BatteryStatusActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always a fresh tab: its history pages are built from the stored history on creation,
        // so a restored tab is replaced rather than kept.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, BatteryFragment.newInstance())
                .commit();
    }
}
