/*
 * Shows the power-saving modes as a single-choice list and keeps the checked row in step with the
 * stored selection. loadModes opens the database, reads the stored modes through ModeDao and
 * appends the built-ins; ScheduleActivity reuses it to resolve a schedule's modes. A tap goes to
 * applyMode, which on Android 6 and later first checks write-settings access, then applies the
 * mode and stores its id. markSelectedMode reads that id back and checks the matching row, so the
 * stored id, not the tap itself, decides which row stays checked.
 */
package cn.com.jalrenia.batterysaver.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.List;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.model.database.ModeDao;
import cn.com.jalrenia.batterysaver.model.entity.ModeEntity;
import cn.com.jalrenia.batterysaver.model.manager.BatteryPrefManager;
import cn.com.jalrenia.batterysaver.model.manager.BatterySQLiteHelper;
import cn.com.jalrenia.batterysaver.model.utils.ModeUtil;

/**
 * The stored modes followed by the three built-ins. A tap applies the mode and marks it as the
 * selected one.
 */
public class ModeActivity extends BaseActivity {

    /**
     * Kept in the same order as the adapter's names, so position i in the list is modeList index
     * i; onItemClick and markSelectedMode rely on this.
     */
    private List<ModeEntity> modeList;
    private ListView listView;

    /** The stored modes, then the built-in deep sleep, balanced and default modes. */
    static List<ModeEntity> loadModes(Context context) {
        // A new helper and database for each call; finally closes it even when selectAll or a mode
        // factory throws.
        SQLiteDatabase db = new BatterySQLiteHelper(context).getReadableDatabase();
        try {
            // The three built-ins are added to the list that selectAll returns, so that list has
            // to accept add.
            List<ModeEntity> modeList = new ModeDao(db).selectAll();
            modeList.add(ModeUtil.createDeepSleepMode(context));
            modeList.add(ModeUtil.createBalancedMode(context));
            modeList.add(ModeUtil.createDefaultMode(context));
            return modeList;
        } finally {
            db.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_list);
        setSupportActionBar(findViewById(R.id.toolbar));

        modeList = loadModes(this);
        // Names copied in list order so that row positions match modeList indices.
        String[] names = new String[modeList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = modeList.get(i).getName();
        }

        listView = findViewById(R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                applyMode(modeList.get(position));
            }
        });
        // Checks the stored mode's row on every creation, including after recreation.
        markSelectedMode();
    }

    private void applyMode(ModeEntity mode) {
        // Brightness, timeout and rotation need the write-settings access: without it the
        // settings page is opened instead and nothing is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            Toast.makeText(this, R.string.write_settings_message, Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())));
        } else {
            // The mode is applied before its id is stored, and only on the branch that has
            // write-settings access.
            ModeUtil.applyMode(this, mode);
            SharedPreferences.Editor edit = BatteryPrefManager.getSharedPreferences(this).edit();
            BatteryPrefManager.putSelectedMode(edit, mode.getId());
            edit.apply();
        }
        // Runs on both branches: when access was missing, the row the tap checked is unchecked
        // again and the earlier selection shows.
        markSelectedMode();
    }

    /** Checks the row of the mode applied last, and no row when there is none. */
    private void markSelectedMode() {
        // Null when no mode was ever stored; no mode id equals null, so no row is checked.
        Integer selected = BatteryPrefManager.getSelectedMode(BatteryPrefManager.getSharedPreferences(this));
        listView.clearChoices();
        for (int i = 0; i < modeList.size(); i++) {
            if (modeList.get(i).getId().equals(selected)) {
                listView.setItemChecked(i, true);
            }
        }
        // Asks the list to lay out again so the changed check marks appear.
        listView.requestLayout();
    }
}
