/*
 * Pages the home screen header through two HeaderPageFragment instances: position 0 shows the
 * level, position 1 the charging state. Each page reads App's battery fields rather than the
 * broadcast, and keeps its own ACTION_BATTERY_CHANGED receiver registered from onResume to
 * onPause, redrawing on each broadcast. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page
 * on screen is resumed, so only that page listens.
 */
package cn.com.jalrenia.batterysaver.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.com.jalrenia.batterysaver.App;
import cn.com.jalrenia.batterysaver.R;

/**
 * The home screen's header pages: the battery level, then the charging status, both from App
 * and kept current while shown.
 */
public class HomeHeaderAdapter extends FragmentPagerAdapter {

    public HomeHeaderAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        // The position goes into the arguments, so a page that the fragment manager recreates
        // still knows which one it is.
        HeaderPageFragment fragment = new HeaderPageFragment();
        Bundle args = new Bundle();
        args.putInt(HeaderPageFragment.ARG_PAGE, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    public static class HeaderPageFragment extends Fragment {

        static final String ARG_PAGE = "page";

        private TextView valueText;
        private TextView labelText;

        /**
         * The broadcast's extras are ignored; bind reads the values App stored.
         */
        private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bind();
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.view_home_header_page, container, false);
            valueText = view.findViewById(R.id.text_header_value);
            labelText = view.findViewById(R.id.text_header_label);
            // Filled once here so the page has text before the receiver is registered in onResume.
            bind();
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // ACTION_BATTERY_CHANGED is sticky, so registering delivers the last broadcast at once
            // and the page redraws on every resume.
            requireContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        @Override
        public void onPause() {
            super.onPause();
            // Each onResume registration is undone here, so a page off screen or in the background
            // no longer redraws.
            requireContext().unregisterReceiver(batteryReceiver);
        }

        private void bind() {
            App app = App.getInstance(requireContext());
            // Page 0 shows App.percent, for example level 45 of scale 100 shows 45; any status
            // other than charging or full, including unknown and discharging, shows as not
            // charging.
            if (requireArguments().getInt(ARG_PAGE) == 0) {
                valueText.setText(getString(R.string.home_percent, app.percent));
                labelText.setText(R.string.home_header_level);
            } else {
                valueText.setText(app.status == BatteryManager.BATTERY_STATUS_CHARGING ? R.string.home_charging
                        : app.status == BatteryManager.BATTERY_STATUS_FULL ? R.string.home_full : R.string.home_not_charging);
                labelText.setText(R.string.home_header_status);
            }
        }
    }
}
