package cn.com.jalrenia.batterysaver.batchart.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import cn.com.jalrenia.batterysaver.batchart.db.BatteryChartHepler;
import cn.com.jalrenia.batterysaver.batchart.fragment.BatteryHistoryPagerFragment;
import cn.com.jalrenia.batterysaver.batchart.model.MDayHistoryBattery;

/**
 * One page per day: keeps the page fragments and their days side by side. A state adapter, so
 * that after ClearAllData and setAdapter the pager shows the new fragments, not the old ones.
 */
public class BatteryHistoryPagerAdapter extends FragmentStatePagerAdapter {

    private final List<BatteryHistoryPagerFragment> arrFragment = new ArrayList<>();
    private final List<MDayHistoryBattery> arrData = new ArrayList<>();

    public BatteryHistoryPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void AddFrgItemForAdapter(BatteryHistoryPagerFragment fragment, MDayHistoryBattery day) {
        fragment.setmData(day);
        arrFragment.add(fragment);
        arrData.add(day);
    }

    public void ClearAllData() {
        arrFragment.clear();
        arrData.clear();
    }

    public List<BatteryHistoryPagerFragment> getArrFragment() {
        return arrFragment;
    }

    public List<MDayHistoryBattery> getArrData() {
        return arrData;
    }

    /** Today's page, or null when the adapter has none. */
    public BatteryHistoryPagerFragment getCurrentDateFrg() {
        long today = BatteryChartHepler.getDayStart(System.currentTimeMillis());
        for (int i = 0; i < arrData.size(); i++) {
            if (arrData.get(i).getDate() == today) {
                return arrFragment.get(i);
            }
        }
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        return arrFragment.get(position);
    }

    /**
     * After the screen is recreated the pager shows the pages it restored, not the new ones: those
     * take the place of the new ones and are given their days.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BatteryHistoryPagerFragment fragment = (BatteryHistoryPagerFragment) super.instantiateItem(container, position);
        if (fragment != arrFragment.get(position)) {
            fragment.setmData(arrData.get(position));
            fragment.updateReloadData();
            arrFragment.set(position, fragment);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return arrFragment.size();
    }
}
