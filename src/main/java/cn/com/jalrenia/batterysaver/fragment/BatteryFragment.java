/*
 * Displays the device's battery state in a tab: charge level with a wave view, time left, a
 * three-stage charging indicator, health, temperature, state, plug and voltage readouts, and a
 * pager of per-day battery history charts. The readouts come from the App singleton's status and
 * percent fields in refreshView, from sticky ACTION_BATTERY_CHANGED intents read with
 * registerReceiver(null, ...), and from receivers registered in onStart and onResume.
 * broadcastreceiver saves each new level through BatteryChartHepler and keeps the temperature in
 * batteryHeat, which a self-restarting CountDownTimer shows along with charge status.
 * BroadcastHomeBattery calls back onBatteryChange, which writes the level into the current time
 * slot of today's chart and rebuilds the pager when a new day of history appears. Views, animators
 * and the timer are created in onCreateView, so the later lifecycle methods rely on it having run
 * first.
 */
package cn.com.jalrenia.batterysaver.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import cn.com.jalrenia.batterysaver.App;
import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.batchart.adapter.BatteryHistoryPagerAdapter;
import cn.com.jalrenia.batterysaver.batchart.db.BatteryChartHepler;
import cn.com.jalrenia.batterysaver.batchart.fragment.BatteryHistoryPagerFragment;
import cn.com.jalrenia.batterysaver.batchart.model.MDayHistoryBattery;
import cn.com.jalrenia.batterysaver.batchart.receiver.BroadcastHomeBattery;
import cn.com.jalrenia.batterysaver.batchart.utils.BatteryUtils;
import cn.com.jalrenia.batterysaver.batchart.utils.InterfaceHomeBattery;
import cn.com.jalrenia.batterysaver.batchart.view.ChargeChartPagerView;
import cn.com.jalrenia.batterysaver.model.utils.BatteryCalc;
import cn.com.jalrenia.batterysaver.view.ProgressWaveView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements InterfaceHomeBattery so that the BroadcastHomeBattery created in
 * RegisterBroadCastReceiver can hand each level and status change to onBatteryChange.
 */
public class BatteryFragment extends BaseFragment implements InterfaceHomeBattery {

    private AppCompatTextView statusTextView, timeLeftHourTextView, timeLeftMinTextView;
    private View chargingLayout, notChargingLayout;
    private AppCompatTextView batteryTextView, batteryDescTextView, speedTextView, contdTextView, tricleTextView;
    private AppCompatImageView chargeImageView, speedBgImageView, contdBgImageView, tricleBgImageView;
    private AppCompatImageView speedImageView, contdImageView, tricleImageView;

    /**
     * Rotation animators for the three stage rings; refreshView starts the one for the current
     * charging stage and cancels the other two, so at most one ring spins at a time.
     */
    private ObjectAnimator speedBgImageViewAnim, contdBgImageViewAnim, tricleBgImageViewAnim;
    private ProgressWaveView batteryWaveStat;
    private StatesChangeReceiver receiver;
    private StatesChangeReceiverBat receiverBat;
    /**
     * Shared by receiver, which is registered in onStart and removed in onStop, and by
     * receiverBat, which is registered in onResume and removed in onPause.
     */
    private IntentFilter filter;
    private boolean animStartFlg;
    private BroadcastHomeBattery broadcastHomeBattery;
    private CountDownTimer countDownTimer;
    private TextView batteryHealth, batteryLevel2, batteryTemp2;
    private TextView batteryState, batteryPower, batteryVoltage;
     /**
      * Whole degrees Celsius written by broadcastreceiver; it stays 0 until the first battery
      * broadcast reaches that receiver.
      */
     float batteryHeat;
     private Handler handler = new Handler();
    // Battery View
    private AppCompatTextView mTxtHeaderBatteryHistory;
    private ViewPager mPagerBatteryHistory;
    private BatteryHistoryPagerAdapter mAdapterBatteryHistory;
    private ChargeChartPagerView mPagerIndicator;
    /**
     * Set in onAttach and used for every receiver registration and BatteryChartHepler call, so
     * none of these may run before the fragment is attached.
     */
    private Context mContext;

    // refreshes the view on battery, power and system state changes
    public class StatesChangeReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for each matching broadcast; refreshView reads the App singleton
         * rather than this intent, so the intent's extras are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshView();
        }
    }

    public class StatesChangeReceiverBat extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * A missing EXTRA_LEVEL is saved as 0; the level is stored together with the current time in
     * epoch milliseconds.
     */
    public void saveBatteryLevelTimeTracking(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        BatteryChartHepler.saveBatteryAndTimeToPreference(context, level, new Date().getTime(), true);
    }

    /**
     * The Bundle is empty, so the fragment takes no arguments and builds everything in
     * onCreateView.
     */
    public static BatteryFragment newInstance() {
        Bundle args = new Bundle();
        BatteryFragment fragment = new BatteryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // luu' tru contect trong Activity main
        mContext = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_tab_battery, container, false);

        receiver = new StatesChangeReceiver();
        receiverBat = new StatesChangeReceiverBat();
        // Only the filter is built here; the receivers that use it are registered in onStart and
        // onResume.
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        animStartFlg = true;

        batteryWaveStat = rootView.findViewById(R.id.wave_view_battery);
        batteryTextView = rootView.findViewById(R.id.text_battery);
        timeLeftHourTextView = rootView.findViewById(R.id.text_timeleft_hour);
        timeLeftMinTextView = rootView.findViewById(R.id.text_timeleft_min);
        chargeImageView = rootView.findViewById(R.id.image_charge);
        speedBgImageView = rootView.findViewById(R.id.circle_speed_bg);
        speedImageView = rootView.findViewById(R.id.circle_speed);
        speedTextView = rootView.findViewById(R.id.text_speed);
        contdBgImageView = rootView.findViewById(R.id.circle_contd_bg);
        contdImageView = rootView.findViewById(R.id.circle_contd);
        contdTextView = rootView.findViewById(R.id.text_contd);
        tricleBgImageView = rootView.findViewById(R.id.circle_tricle_bg);
        tricleImageView = rootView.findViewById(R.id.circle_tricle);
        tricleTextView = rootView.findViewById(R.id.text_tricle);
        chargingLayout = rootView.findViewById(R.id.layout_charging);
        notChargingLayout = rootView.findViewById(R.id.layout_not_charging);
        statusTextView = rootView.findViewById(R.id.text_status);
        batteryDescTextView = rootView.findViewById(R.id.text_battery_desc);

        // init View for the Battery Chart
        mTxtHeaderBatteryHistory = rootView.findViewById(R.id.mTxtHeaderBatteryHistory);
        mPagerBatteryHistory = rootView.findViewById(R.id.mBatteryHistoryViewPager);
        mPagerIndicator = rootView.findViewById(R.id.mPagerIndicatorView);

        // battery information views
        batteryTemp2 = rootView.findViewById(R.id.batteryTemp2_tv);
        batteryHealth = rootView.findViewById(R.id.batteryHealth_tv);
        batteryLevel2 = rootView.findViewById(R.id.batteryLevel2_tv);
        batteryState = rootView.findViewById(R.id.batteryState_tv);
        batteryPower = rootView.findViewById(R.id.batteryPower_tv);
        batteryVoltage = rootView.findViewById(R.id.batteryVoltage_tv);

        // Each background ring turns a full 360 degrees every 3 seconds at constant speed and
        // repeats until cancelled; refreshView is the only place that starts it.
        speedBgImageViewAnim = ObjectAnimator.ofFloat(speedBgImageView, "rotation", 0f, 360f);
        speedBgImageViewAnim.setDuration(TimeUnit.SECONDS.toMillis(3));
        speedBgImageViewAnim.setInterpolator(new LinearInterpolator());
        speedBgImageViewAnim.setRepeatCount(ValueAnimator.INFINITE);

        contdBgImageViewAnim = ObjectAnimator.ofFloat(contdBgImageView, "rotation", 0f, 360f);
        contdBgImageViewAnim.setDuration(TimeUnit.SECONDS.toMillis(3));
        contdBgImageViewAnim.setInterpolator(new LinearInterpolator());
        contdBgImageViewAnim.setRepeatCount(ValueAnimator.INFINITE);

        tricleBgImageViewAnim = ObjectAnimator.ofFloat(tricleBgImageView, "rotation", 0f, 360f);
        tricleBgImageViewAnim.setDuration(TimeUnit.SECONDS.toMillis(3));
        tricleBgImageViewAnim.setInterpolator(new LinearInterpolator());
        tricleBgImageViewAnim.setRepeatCount(ValueAnimator.INFINITE);

        // The charge icon fades from invisible to opaque over 1 second and back again, so one full
        // pulse takes 2 seconds and repeats without end.
        ObjectAnimator chargAnim = ObjectAnimator.ofFloat(chargeImageView, "alpha", 0f, 1f);
        chargAnim.setDuration(TimeUnit.SECONDS.toMillis(1));
        chargAnim.setInterpolator(new LinearInterpolator());
        chargAnim.setRepeatCount(ValueAnimator.INFINITE);
        chargAnim.setRepeatMode(ValueAnimator.REVERSE);
        chargAnim.start();


        // get Battery Information
        getBatteryInfo();
        // This runs before onStart registers broadcastreceiver, so on a newly created fragment the
        // temperature shows 0°c until the timer ticks after a broadcast has arrived.
        getBatteryTemp();

        // setup battery Chart
        BatteryChartHepler.UpdateTotalBatteryHistory(mContext);
        // Reads the history stored by the UpdateTotalBatteryHistory call just above, so that
        // update must come first.
        SetupAdapterBatteryHistory();
        // A 10-second countdown that ticks every 5 seconds; restarting itself in onFinish makes it
        // repeat until onPause or onDestroy cancels it, and onResume starts it again.
        countDownTimer= new CountDownTimer(10000, 5000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // refresh temperature and status every 5 seconds
                getBatteryTemp();
                getBatteryStatus();
            }

            @Override
            public void onFinish() {
                // Restarts the full 10-second countdown, so ticks keep arriving about every 5
                // seconds.
                start();  // Restart the counter
            }
        }.start();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // broadcastHomeBattery calls onBatteryChange on this fragment for every
        // ACTION_BATTERY_CHANGED while the fragment is started. broadcastreceiver is registered
        // first, so a new level is saved before broadcastHomeBattery shows the history.
        mContext.registerReceiver(broadcastreceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Creates a new BroadcastHomeBattery on every start, which pairs with the
        // unregisterReceiver call for it in onStop.
        RegisterBroadCastReceiver();
        // Registered through the activity and removed through the activity in onStop, so both
        // calls must use the same context.
        getActivity().registerReceiver(receiver, filter);


    }

    /**
     * Registered with LocalBroadcastManager for "broadcast_apply_mode" in onResume and removed in
     * onPause, so it only sees broadcasts sent inside this app while the fragment is resumed.
     */
    private BroadcastReceiver modeApplyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };


    @Override
    public void onResume() {
        // Restarts the 10-second cycle that onPause cancelled; the timer exists because
        // onCreateView runs before onResume.
        countDownTimer.start();
        super.onResume();
        // Brings the display in line with the App state, which may have changed while the fragment
        // was paused.
        refreshView();
        getActivity().registerReceiver(receiverBat, filter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(modeApplyReceiver,
                new IntentFilter("broadcast_apply_mode"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the three registrations from onStart; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so these calls depend on
        // onStart having run.
        mContext.unregisterReceiver(broadcastHomeBattery);
        mContext.unregisterReceiver(broadcastreceiver);
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Counts the device as charging when the App status is CHARGING or FULL. While charging, the
     * stage follows percent: below 21 is the speed stage, 21 to 80 the continuous stage, 81 and up
     * the trickle stage. For example, 50 percent shows only the continuous ring, spinning, and
     * greys out the other two labels. When not charging, the remaining time comes from level and
     * scale, and the description is picked from five percent bands.
     */
    public void refreshView() {
        App app = App.getInstance(getActivity());
        boolean isCharging = app.status == BatteryManager.BATTERY_STATUS_CHARGING || app.status == BatteryManager.BATTERY_STATUS_FULL;
        if (isCharging) {
            chargeImageView.setImageResource(R.drawable.icon_battery_charging);
            statusTextView.setText(R.string.charging_timeleft);
            chargingLayout.setVisibility(View.VISIBLE);
            notChargingLayout.setVisibility(View.GONE);
            // times[0] is written to the hour view and times[1] to the minute view; the plug type
            // and percent decide the estimate.
            Integer[] times = BatteryCalc.getChargeRemainTime(app.plugged, app.percent);
            timeLeftHourTextView.setText(String.valueOf(times[0]));
            timeLeftMinTextView.setText(String.valueOf(times[1]));
            // The stage branches are checked from the lowest up, so a value of 20 ends here and 21
            // falls into the continuous branch.
            if (app.percent < 21) {
                speedBgImageView.setVisibility(View.VISIBLE);
                contdBgImageView.setVisibility(View.GONE);
                tricleBgImageView.setVisibility(View.GONE);
                speedBgImageView.setImageResource(R.drawable.icon_charge_circle_pink);
                speedImageView.setBackgroundResource(R.drawable.bg_circle_charg_on);
                speedImageView.setImageResource(R.drawable.icon_charge_speed_on);
                speedTextView.setTextColor(Color.parseColor("#65a1fb"));
                speedBgImageViewAnim.start();

                contdImageView.setBackgroundResource(R.drawable.bg_circle_charg_off);
                contdImageView.setImageResource(R.drawable.icon_charge_normal_off);
                contdTextView.setTextColor(Color.parseColor("#949697"));
                contdBgImageViewAnim.cancel();

                tricleImageView.setBackgroundResource(R.drawable.bg_circle_charg_off);
                tricleImageView.setImageResource(R.drawable.icon_charge_trickle_off);
                tricleTextView.setTextColor(Color.parseColor("#949697"));
                tricleBgImageViewAnim.cancel();
            } else if (app.percent < 81) {
                speedBgImageView.setVisibility(View.GONE);
                contdBgImageView.setVisibility(View.VISIBLE);
                tricleBgImageView.setVisibility(View.GONE);
                speedImageView.setBackgroundResource(R.drawable.bg_circle_charg_off);
                speedImageView.setImageResource(R.drawable.icon_charge_speed_off);
                speedTextView.setTextColor(Color.parseColor("#949697"));
                speedBgImageViewAnim.cancel();
                contdBgImageView.setImageResource(R.drawable.icon_charge_circle_pink);
                contdImageView.setBackgroundResource(R.drawable.bg_circle_charg_on);
                contdImageView.setImageResource(R.drawable.icon_charge_normal_on);
                contdTextView.setTextColor(Color.parseColor("#65a1fb"));
                contdBgImageViewAnim.start();

                tricleImageView.setBackgroundResource(R.drawable.bg_circle_charg_off);
                tricleImageView.setImageResource(R.drawable.icon_charge_trickle_off);
                tricleTextView.setTextColor(Color.parseColor("#949697"));
                tricleBgImageViewAnim.cancel();
            } else {
                speedBgImageView.setVisibility(View.GONE);
                contdBgImageView.setVisibility(View.GONE);
                tricleBgImageView.setVisibility(View.VISIBLE);
                speedImageView.setBackgroundResource(R.drawable.bg_circle_charg_off);
                speedImageView.setImageResource(R.drawable.icon_charge_speed_off);
                speedTextView.setTextColor(Color.parseColor("#949697"));
                speedBgImageViewAnim.cancel();

                contdImageView.setBackgroundResource(R.drawable.bg_circle_charg_off);
                contdImageView.setImageResource(R.drawable.icon_charge_normal_off);
                contdTextView.setTextColor(Color.parseColor("#949697"));
                contdBgImageViewAnim.cancel();

                tricleBgImageView.setImageResource(R.drawable.icon_charge_circle_pink);
                tricleImageView.setBackgroundResource(R.drawable.bg_circle_charg_on);
                tricleImageView.setImageResource(R.drawable.icon_charge_trickle_on);
                tricleTextView.setTextColor(Color.parseColor("#65a1fb"));
                tricleBgImageViewAnim.start();
            }
        } else {
            chargeImageView.setImageResource(R.drawable.icon_battery_notcharging);
            statusTextView.setText(R.string.battery_timeleft);
            notChargingLayout.setVisibility(View.VISIBLE);
            chargingLayout.setVisibility(View.GONE);

            // The returned array is read the same way as in the charging branch: index 0 for hours
            // and index 1 for minutes.
            Integer[] times = BatteryCalc.getBatteryRemainTime(getContext(), app.level, app.scale, 11);
            timeLeftHourTextView.setText(String.valueOf(times[0]));
            timeLeftMinTextView.setText(String.valueOf(times[1]));
            // Bands: 0–20, 21–50, 51–80 and 81–99, with 100 or more going to the last branch; for
            // example, 85 picks battery_81_99.
            if (app.percent < 21) {
                batteryDescTextView.setText(getString(R.string.battery_0_20));
            } else if (app.percent < 51) {
                batteryDescTextView.setText(getString(R.string.battery_21_50));
            } else if (app.percent < 81) {
                batteryDescTextView.setText(getString(R.string.battery_51_80));
            } else if (app.percent < 100) {
                batteryDescTextView.setText(getString(R.string.battery_81_99));
            } else {
                batteryDescTextView.setText(getString(R.string.battery_100));
            }
        }
        // Runs in both branches, so the percent text, the info panel level and the wave always
        // match App.percent.
        batteryTextView.setText(String.valueOf(app.percent));
        batteryLevel2.setText(String.valueOf(app.percent));
        batteryWaveStat.setProgress(app.percent);
    }
    // get Battery information
    private void getBatteryInfo() {

        // A null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A missing extra gives 0, and a value that matches none of the checks leaves the text
        // unchanged; this is read only once from onCreateView, so health is not refreshed later.
        int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        if (health == BatteryManager.BATTERY_HEALTH_COLD) {
            batteryHealth.setText(getString(R.string.cold));  }
        if (health == BatteryManager.BATTERY_HEALTH_DEAD) {
            batteryHealth.setText(getString(R.string.dead)); }
        if (health == BatteryManager.BATTERY_HEALTH_GOOD) {
            batteryHealth.setText(getString(R.string.good)); }
        if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
            batteryHealth.setText(getString(R.string.overheat));   }
        if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
            batteryHealth.setText(getString(R.string.overvoltage));}
        if (health == BatteryManager.BATTERY_HEALTH_UNKNOWN) {
            batteryHealth.setText(getString(R.string.unknown)); }
        if (health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
            batteryHealth.setText(getString(R.string.unspecified_failure)); }
    }

    /**
     * The short cast drops any fraction, but batteryHeat already holds whole degrees, so 28.0
     * shows as "28°c".
     */
    private void getBatteryTemp() {
        try {
            // batteryHeat is written by broadcastreceiver, registered while the fragment is started,
            // when a battery broadcast arrives. The value shown here comes from a broadcast
            // delivered earlier, so it is still 0 until the first delivery.
            int temperature = (short) batteryHeat;
            String batteryTemperature = String.valueOf(temperature);
            batteryTemp2.setText(batteryTemperature + "°c");
        } catch (Exception e) {
            // Any exception while showing the temperature restarts the timer's 10-second cycle
            // instead of reaching the timer's callback.
            countDownTimer.cancel();
            countDownTimer.start();
        }

    }

    // get Battery Status
    private void getBatteryStatus() {

        // Reads the sticky battery intent fresh on each timer tick, so state, plug source and
        // voltage track the system without a registered receiver.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.registerReceiver(null, intentFilter);

        // Are we charging / charged?
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A missing status gives -1, which counts as discharging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        // Battery state // Is charging /charged

        if (isCharging){
            batteryState.setText(getString(R.string.charging));

        } else {
            batteryState.setText(getString(R.string.discharging));
        }

        // power Source Battery
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only USB, AC and wireless count as plugged; the -1 default or any other value shows
        // unplugged.
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        boolean wireCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        if (  usbCharge || acCharge || wireCharge)
        {
            batteryPower.setText(getString(R.string.plugged));

        }else {
            batteryPower.setText(getString(R.string.unplugged));
        }
        // Battery voltage
        Intent batteryInfo= mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // BatteryManager reports the voltage in millivolts; a missing extra shows as "-1 mv".
        int voltage = batteryInfo.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        batteryVoltage.setText(String.valueOf(voltage) + " mv");
    }
    // tracks battery level and reads battery temperature
    private BroadcastReceiver broadcastreceiver = new BroadcastReceiver() {
        // Registered in onStart and removed in onStop, so levels are saved and the temperature is
        // updated only while the fragment is started.
        @Override
        public void onReceive(Context context, Intent intent) {
            saveBatteryLevelTimeTracking(context, intent);

            // The temperature extra is in tenths of a degree Celsius, and integer division drops
            // the remainder: 315 becomes 31. A missing extra gives 0.
            batteryHeat = (intent.getIntExtra("temperature", 0)) /10 ;
        }
    };
    @Override
    public void onDestroy() {
        // Stops the self-restarting timer so no further ticks reach views of a destroyed fragment.
        countDownTimer.cancel();
        super.onDestroy();
    }
    @Override
    public void onPause() {
        // Cancelling first stops ticks during the pause; the two unregister calls pair with the
        // registrations in onResume.
        countDownTimer.cancel();
        super.onPause();
        getActivity().unregisterReceiver(receiverBat);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(modeApplyReceiver);
    }


    /**
     * Builds the adapter, fills it, attaches it to the pager, sets the indicator to one dot per
     * page, then selects the newest day and shows its date in the header.
     */
    private void SetupAdapterBatteryHistory() {

        mAdapterBatteryHistory = new BatteryHistoryPagerAdapter(getChildFragmentManager());
        // add Datas for the Adapter after all
        LoadDataForAdapterBatteryHistory();
        // setup Pager
        mPagerBatteryHistory.setAdapter(mAdapterBatteryHistory);
        // set Pager Indicator
        mPagerIndicator.setmCount(mAdapterBatteryHistory.getArrFragment().size());
        // default selected last item
        mPagerIndicator.setmSelectIndex(mPagerIndicator.getmCount() - 1);
        // The last index is the newest dated entry, because pages are added in the order
        // BatteryChartHepler returns them.
        mPagerBatteryHistory.setCurrentItem((mPagerIndicator.getmCount() - 1), true);

        setTextForHeaderBatteryHistory((mPagerIndicator.getmCount() - 1));


        // set Listener event
        mPagerBatteryHistory.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Keeps the indicator dot and the header date in step with the page the user
                // swipes to.
                changePageOfBatteryPager(position);


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mAdapterBatteryHistory.notifyDataSetChanged();
    }

    /**
     * Entries with a date of 0 are skipped; each kept entry is added with its own new fragment, so
     * a page index matches the entry's position among dated entries.
     */
    private void LoadDataForAdapterBatteryHistory() {

        ArrayList<MDayHistoryBattery> arrBatteryHistory = BatteryChartHepler.getDataBatteryHistory(mContext);

        int countHis = arrBatteryHistory.size();

        for (int ix = 0; ix < countHis; ix++) {

            MDayHistoryBattery itemBatteryHistory = arrBatteryHistory.get(ix);
            if ((itemBatteryHistory.getDate() != 0L)) {

                mAdapterBatteryHistory.AddFrgItemForAdapter(BatteryHistoryPagerFragment.newInstance(), itemBatteryHistory);
            }
        }


    }


    /**
     * Empties the adapter and refills it from storage with the same date-0 filter, so pages match
     * storage exactly, then jumps to the newest page.
     */
    private void ReLoadDataWhenNewPageBatteryHistory() {
        ArrayList<MDayHistoryBattery> arrBatteryHistory = BatteryChartHepler.getDataBatteryHistory(mContext);
        int countHis = arrBatteryHistory.size();
        int itemShowSelectedCurrent = mPagerIndicator.getmSelectIndex();

        // reload Data for the Pager

        // clear current arr Adapter
        mAdapterBatteryHistory.ClearAllData();

        // refresh arrData
        for (int ix = 0; ix < countHis; ix++) {

            MDayHistoryBattery itemBatteryHistory = arrBatteryHistory.get(ix);
            // check data
            if ((itemBatteryHistory.getDate() != 0L)) {

                mAdapterBatteryHistory.AddFrgItemForAdapter(BatteryHistoryPagerFragment.newInstance(), itemBatteryHistory);
            }
        }

        // re init adapter Pager
        int lastIndItem = mAdapterBatteryHistory.getArrFragment().size() - 1;
        // Setting the adapter again makes the pager drop the pages it built before ClearAllData
        // and recreate them from the refilled lists.
        mPagerBatteryHistory.setAdapter(mAdapterBatteryHistory);
        mPagerBatteryHistory.setCurrentItem(lastIndItem);
        // reload for Pager Indicator
        // set Pager Indicator
        mPagerIndicator.setmCount(mAdapterBatteryHistory.getArrFragment().size());
        // default selected last item
        mPagerIndicator.setmSelectIndex(lastIndItem);
        //invalidate indicator
        mPagerIndicator.invalidate();

    }

    /**
     * Returns true when storage holds more dated entries than the pager has pages; for example, 4
     * dated days in storage and 3 pages means a new day has started and the pager must be rebuilt.
     */
    private boolean checkCanAddNewPageDataForPagerHistory() {
        ArrayList<MDayHistoryBattery> arrBatteryHistory = BatteryChartHepler.getDataBatteryHistory(mContext);
        int countSize = arrBatteryHistory.size();

        int countValue = 0;
        for (int ix = 0; ix < countSize; ix++) {

            MDayHistoryBattery item = arrBatteryHistory.get(ix);


            if ((item.getDate() != 0L)) {
                countValue++;
            }
        }
        return (countValue > mAdapterBatteryHistory.getArrFragment().size());
    }

    private void reloadPagerIndicatorView(int indReload) {
        // reset ind
        mPagerIndicator.setmSelectIndex((indReload));
        //invalidate
        mPagerIndicator.invalidate();
    }

    /**
     * The data list is filled in step with the fragment list, so the same index gives the page's
     * date; it is formatted as dd/MM/yyyy and inserted into the header string resource.
     */
    private void setTextForHeaderBatteryHistory(int indItem) {

        MDayHistoryBattery itemBatteryHistory = (MDayHistoryBattery) mAdapterBatteryHistory.getArrData().get(indItem);

        // change text board title for the Battery Pager
        long dtTime = itemBatteryHistory.getDate();

        String tmpDate = GetStringDate(new Date(dtTime));

        String txtFormat = String.format(Locale.getDefault(), getString(R.string.infor_battery_history), tmpDate);

        mTxtHeaderBatteryHistory.setText(txtFormat);
    }

    public void changePageOfBatteryPager(int position) {
        //reload for Pager Indicator
        reloadPagerIndicatorView(position);
        // set Text for the Header Battery History
        setTextForHeaderBatteryHistory(position);
    }

    // implement InterfaceHomeBattery
    @Override
    public void onBatteryChange(int percent, int status) {

        // The capacity is only written to the log and has no effect on the chart.
        int capacity = (int) BatteryUtils.getBatteryCapacity(mContext);
        Log.e("=>>", "cap: " + capacity + "| value:  " + percent);

        // check container currenDate
        BatteryHistoryPagerFragment frg = mAdapterBatteryHistory.getCurrentDateFrg();

        // When the adapter has no fragment for the current date, nothing is updated or saved for
        // this broadcast.
        if (frg != null) {
            // Updating the stored history before the page check lets a day that has just started
            // be counted as a new dated entry.
            BatteryChartHepler.UpdateTotalBatteryHistory(mContext);


            if (checkCanAddNewPageDataForPagerHistory())
                ReLoadDataWhenNewPageBatteryHistory();

            // map the current hour onto the chart's 6 slots per day
            float curHour = BatteryChartHepler.getCurrentHour();

            // Each slot covers 4 hours; for example, hour 14 gives 14 × 6 / 24 = 3.5, so posHour
            // is 3, and hours 0 to 23 map to slots 0 to 5.
            float newHour = (curHour * 6) / 24;
            int posHour = (int) newHour;

            // add value hour to array
            // get date mile

            float[] dateM = frg.getmData().getDateMile();
            // The fractional value, such as 3.5, is stored as the slot's time position, while the
            // slot index stays the whole part.
            dateM[posHour] = newHour;

            // save Array date time to LinesData
            frg.getmData().setDateMile(dateM);

            // add battery value for the arrLine
            frg.getmData().getBatteryLevels().set(posHour, (percent));

            // Redraws the chart with the changed slot, and then the day's hourly levels are saved.
            frg.updateReloadData();

            BatteryChartHepler.SaveBatteryLevelForHourMileCurrentDay(mContext);

        }


    }

    /**
     * Listens only for ACTION_BATTERY_CHANGED and routes each delivery to onBatteryChange through
     * the listener set here.
     */
    private void RegisterBroadCastReceiver() {
        // broadcastHomeBattery
        broadcastHomeBattery = new BroadcastHomeBattery();
        // set Listener for the Broadcast
        broadcastHomeBattery.setOnHomeBatteryListener(this);
        // set Action
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // register


        mContext.registerReceiver(broadcastHomeBattery, intentFilter);
    }

    /**
     * A new formatter is built on each call; the day/month/year order is fixed, and the locale
     * only affects how digits are written.
     */
    private String GetStringDate(Date date) {
        SimpleDateFormat dateFm = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        return dateFm.format(date);

    }

}
