/*
 * Builds and drives the home screen. It inflates the layout and wires tiles that open feature
 * screens. It shows RAM use, temperature, estimated remaining time, device toggle switches, a
 * battery-level and temperature curve, and a paged daily battery history. Data comes from the App
 * object, shared preferences, DeviceSetting, a SQLite battery log and chart helpers, and the two
 * refreshView methods push it into two list adapters and several views. onCreateView must run
 * first: it finds every view and creates the adapters, the ringtone, the receiver and the
 * IntentFilter that onResume and onStart later register. onResume/onPause and onStart/onStop
 * register and unregister matching receivers, so system broadcasts, sync-setting changes,
 * mode-apply broadcasts and battery changes all end in a refresh while the fragment is visible.
 */
package cn.com.jalrenia.batterysaver.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import cn.com.jalrenia.batterysaver.App;
import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.account.AccountCenter;
import cn.com.jalrenia.batterysaver.activity.AppMonitorActivity;
import cn.com.jalrenia.batterysaver.activity.BatteryStatusActivity;
import cn.com.jalrenia.batterysaver.activity.ModeActivity;
import cn.com.jalrenia.batterysaver.activity.ScheduleActivity;
import cn.com.jalrenia.batterysaver.activity.SmartCharge;
import cn.com.jalrenia.batterysaver.adapter.HomeHeaderAdapter;
import cn.com.jalrenia.batterysaver.adapter.OptimizeFinishListAdapterHome;
import cn.com.jalrenia.batterysaver.adapter.OptimizeTabListAdapter;
import cn.com.jalrenia.batterysaver.batchart.adapter.BatteryHistoryPagerAdapter;
import cn.com.jalrenia.batterysaver.batchart.db.BatteryChartHepler;
import cn.com.jalrenia.batterysaver.batchart.fragment.BatteryHistoryPagerFragment;
import cn.com.jalrenia.batterysaver.batchart.model.MDayHistoryBattery;
import cn.com.jalrenia.batterysaver.batchart.receiver.BroadcastHomeBattery;
import cn.com.jalrenia.batterysaver.batchart.utils.BatteryUtils;
import cn.com.jalrenia.batterysaver.batchart.utils.InterfaceHomeBattery;
import cn.com.jalrenia.batterysaver.batchart.view.ChargeChartPagerView;
import cn.com.jalrenia.batterysaver.chartbattery.service.DailyService;
import cn.com.jalrenia.batterysaver.chartbattery.utilchart.BatData;
import cn.com.jalrenia.batterysaver.chartbattery.utilchart.Helper;
import cn.com.jalrenia.batterysaver.model.database.BatteryLogDao;
import cn.com.jalrenia.batterysaver.model.entity.BatteryLogEntity;
import cn.com.jalrenia.batterysaver.model.entity.ModeEntity;
import cn.com.jalrenia.batterysaver.model.entity.PackageInfoEntity;
import cn.com.jalrenia.batterysaver.model.manager.BatteryPrefManager;
import cn.com.jalrenia.batterysaver.model.manager.BatterySQLiteHelper;
import cn.com.jalrenia.batterysaver.model.utils.BatteryCalc;
import cn.com.jalrenia.batterysaver.model.utils.DeviceSetting;
import cn.com.jalrenia.batterysaver.model.utils.MemoryManager;
import cn.com.jalrenia.batterysaver.model.utils.PackageInfoUtil;
import cn.com.jalrenia.batterysaver.model.utils.Utils;
import cn.com.jalrenia.batterysaver.screen.batusage.ui.BatteryUsageActivity;
import cn.com.jalrenia.batterysaver.screen.cooler.activity.CpuCoolActivity;
import cn.com.jalrenia.batterysaver.screen.junkclean.ui.JunkCleanActivity;
import cn.com.jalrenia.batterysaver.screen.junkclean.util.Util;
import cn.com.jalrenia.batterysaver.screen.phoneboost.ui.PhoneBoostActivity;
import cn.com.jalrenia.batterysaver.screen.powersaving.activity.BatterySaverActivity;
import cn.com.jalrenia.batterysaver.util.PermissionUtil;
import cn.com.jalrenia.batterysaver.util.T;
import cn.com.jalrenia.batterysaver.view.AnimationLinearLayout;
import cn.com.jalrenia.batterysaver.view.ExtendExpandView;
import cn.com.jalrenia.batterysaver.view.NonScrollListView;
import cn.com.jalrenia.batterysaver.view.math.MathCurveView;

import com.github.aakira.expandablelayout.ExpandableLayoutListener;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textview.MaterialTextView;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * SyncStatusObserver lets the fragment be passed to ContentResolver.addStatusChangeListener.
 * View.OnClickListener serves the two expandable chart headers. InterfaceHomeBattery lets
 * BroadcastHomeBattery report battery changes into onBatteryChange.
 */
public class HomeFragment extends BaseFragment implements SyncStatusObserver,
        View.OnClickListener, InterfaceHomeBattery {
    /**
     * Headers and containers of the battery-level and temperature chart sections; lrExpBat and
     * lrExpTemp send their clicks to onClick.
     */
    private LinearLayout lrExpBat, lrExpTemp, llevel1, llevel2, lgtemp, ltemp1, ltemp2;
    private ExpandableRelativeLayout expandableBat, expandableTemp;
    /**
     * evBat and evTemp show the open or closed state of the matching expandable layout and are set
     * from that layout's listener in onClick.
     */
    private ExtendExpandView evBat, evTemp;
    private ImageView ivlicon, ivticon;
    /**
     * Start and end date labels for the level and temperature curves, filled in or hidden by init.
     */
    private TextView tvlstart, tvlend, tvtstart, tvtend;
    /**
     * jalrenia shows version and channel text, and beian opens a web page when tapped; both are
     * set up in initJalrenia.
     */
    private TextView jalrenia, beian;
private View viCard;
    /**
     * Request code sent with the storage permission request in requestAppPermissions.
     */
    private static final int REQUEST_WRITE_STORAGE_REQUEST_CODE = 112;
    /**
     * Builds the fragment with an empty argument Bundle; the shown code reads no arguments back.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Set to the host activity in onCreateView and used by init, the chart helpers and the battery
     * receiver until the view is gone.
     */
    private Context mContext;
    /**
     * receiver and filter are created in onCreateView and registered only between onResume and
     * onPause.
     */
    private StatesChangeReceiver receiver;
    private IntentFilter filter;
    /**
     * Opaque handle returned by ContentResolver.addStatusChangeListener in onResume; the same
     * object must be passed back to removeStatusChangeListener in onPause.
     */
    private Object stateChangeHandler;
    /**
     * Feature tiles; each one opens its screen through setOnAnimationClickListener in
     * onCreateView.
     */
    private AnimationLinearLayout lrAppMoni, lrBoost, lrCooler;
    private AnimationLinearLayout lrJunk;
    private AnimationLinearLayout lrMode;
    private AnimationLinearLayout lrBatUsage;
    private AnimationLinearLayout lrSmartCharge;
    private AnimationLinearLayout lrPowerSave;
    private AnimationLinearLayout lrScheduleMode;
    private AnimationLinearLayout lrBatReport;
    /**
     * Adapter of listToolHome, whose power-optimize row leads to the accessibility settings
     * dialog.
     */
    private OptimizeFinishListAdapterHome mAdapterHome;
    private ViewPager vpPager;
    private TabLayout indicator;
    private TextView tvTimeBrowsing, tvTimeCall, tvTimeMovie;
    /**
     * CPU temperature value and its unit label, written by refreshView(boolean, boolean).
     */
    private TextView tvCpuHome, tvCpuUnitHome;
    /**
     * Percentage of RAM in use, written without decimals by refreshView(boolean, boolean).
     */
    TextView tvRamUse;
    /**
     * Chooses how openBatteryUsage and openAppMonitor launch their screens. It starts false, so
     * both take their plain launch branch.
     */
    private boolean launchFlagged = false;
    private ListView listToolHome;

    /**
     * Text that opens BatteryStatusActivity, the same target as the battery report tile.
     */
    private MaterialTextView text_check_all_time;

    @Override
    public void onClick(View view) {
        // Only the two chart headers register this fragment as their click listener, so any other
        // id falls through and nothing happens.
        int id = view.getId();
        if (id == R.id.lrExpBat) {
            // toggle opens a closed section and closes an open one. The listener below is
            // installed again on every click, replacing the earlier one, and keeps evBat's checked
            // state in line with the layout when the animation opens or closes it.
            expandableBat.toggle();
            expandableBat.setListener(new ExpandableLayoutListener() {
                @Override
                public void onAnimationStart() {
                }

                @Override
                public void onAnimationEnd() {
                }

                @Override
                public void onPreOpen() {
                }

                @Override
                public void onPreClose() {
                }

                @Override
                public void onOpened() {
                    evBat.setChecked(true);

                }

                @Override
                public void onClosed() {
                    evBat.setChecked(false);

                }
            });
        } else if (id == R.id.lrExpTemp) {
            // Same pattern as the battery section: toggle, then install a fresh listener that
            // copies the open state onto evTemp.
            expandableTemp.toggle();
            expandableTemp.setListener(new ExpandableLayoutListener() {
                @Override
                public void onAnimationStart() {
                }

                @Override
                public void onAnimationEnd() {
                }

                @Override
                public void onPreOpen() {
                }

                @Override
                public void onPreClose() {
                }

                @Override
                public void onOpened() {
                    evTemp.setChecked(true);
                }

                @Override
                public void onClosed() {
                    evTemp.setChecked(false);
                }
            });
        }
    }

    /**
     * Lets a host react to the ranking list's "check all" action. The RankingListener in
     * onCreateView forwards to it only when one was set with setListener.
     */
    public interface OptimizeTabListener {
        void onClickCheckAll(View v);
    }

    private HomeHeaderAdapter adapterViewPager;
    private boolean animStartFlg;
    /**
     * Copied from App.getIsPurchased each time the view is created.
     */
    private boolean isPurchased;
    /**
     * Activity captured in onCreateView. It is the launch context for battery usage and app
     * monitor, and the context for the usage-permission check.
     */
    private Context hostContext;
    private AppCompatTextView mTxtHeaderBatteryHistory;
    private ViewPager mPagerBatteryHistory;
    /**
     * Dot indicator for the history pager. It is not bound to the pager, so its count and selected
     * index are set by hand wherever the pages change.
     */
    private ChargeChartPagerView mPagerIndicator;
    /**
     * Pager adapter holding one BatteryHistoryPagerFragment per day of history, with the day data
     * kept in parallel. LoadDataForAdapterBatteryHistory fills it and
     * ReLoadDataWhenNewPageBatteryHistory rebuilds it.
     */
    private BatteryHistoryPagerAdapter mAdapterBatteryHistory;
    /**
     * A new instance is created and registered in each onStart and unregistered in the matching
     * onStop.
     */
    private BroadcastHomeBattery broadcastHomeBattery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        mContext = getActivity();
        isPurchased = App.getIsPurchased();
        //init battery history
        hostContext = getActivity();
        // Every view lookup must come before init() and SetupAdapterBatteryHistory, which write
        // straight into these fields.
        mTxtHeaderBatteryHistory = view.findViewById(R.id.mTxtHeaderBatteryHistory);
        inMainChart = view.findViewById(R.id.inMainChart);
        inMainHistory = view.findViewById(R.id.inMainHistory);
        mPagerBatteryHistory = view.findViewById(R.id.mBatteryHistoryViewPager);
        mPagerIndicator = view.findViewById(R.id.mPagerIndicatorView);
        mathCurveViewBat = view.findViewById(R.id.math_curve_view);
        math_curve_view_temp = view.findViewById(R.id.math_curve_view_temp);
        text_check_all_time = view.findViewById(R.id.text_check_all_time);

        lrAppMoni = view.findViewById(R.id.lrAppMoni);
        lrCooler = view.findViewById(R.id.rlCooler);
        lrBoost = view.findViewById(R.id.lrBoost);

        tvRamUse = view.findViewById(R.id.tvRamUse);

        tvCpuHome = view.findViewById(R.id.tvCpuHome);
        tvCpuUnitHome = view.findViewById(R.id.tvCpuUnitHome);

        lrSmartCharge = view.findViewById(R.id.lrSmartCharge);
        evBat = view.findViewById(R.id.evBat);
        evTemp = view.findViewById(R.id.evTemp);
        expandableBat = view.findViewById(R.id.expandableBat);
        expandableTemp = view.findViewById(R.id.expandableTemp);

        lrJunk = view.findViewById(R.id.lrJunk);
        lrMode = view.findViewById(R.id.lrMode);

        vpPager = view.findViewById(R.id.viewPager);
        indicator = view.findViewById(R.id.indicator);

        tvTimeBrowsing = view.findViewById(R.id.tvTimeBrowsing);
        tvTimeCall = view.findViewById(R.id.tvTimeCall);
        tvTimeMovie = view.findViewById(R.id.tvTimeMovie);

        listToolHome = view.findViewById(R.id.list_tool_home);

        tvlstart = view.findViewById(R.id.tvlstart);
        tvlend = view.findViewById(R.id.tvlend);
        tvtstart = view.findViewById(R.id.tvtstart);
        tvtend = view.findViewById(R.id.tvtend);

        lrExpBat = view.findViewById(R.id.lrExpBat);
        lrExpTemp = view.findViewById(R.id.lrExpTemp);
        ivlicon = view.findViewById(R.id.ivlevelicon);
        ivticon = view.findViewById(R.id.ivtempicon);

        llevel1 = view.findViewById(R.id.linearlevel1);
        llevel2 = view.findViewById(R.id.linearlevel2);
        lgtemp = view.findViewById(R.id.lineargtemp);
        ltemp1 = view.findViewById(R.id.lineartemp1);
        ltemp2 = view.findViewById(R.id.lineartemp2);

        lrExpBat.setOnClickListener(this);
        lrExpTemp.setOnClickListener(this);

        // Screen size is stored for getWidth and getHeight, which scale values from a 1080 by 1920
        // reference.
        width = Helper.getWidth(mContext);
        height = Helper.getHeight(mContext);
        // init starts the daily service when needed, fills or hides the date labels and draws both
        // curves from stored samples.
        init();

        // The header pager uses the activity's fragment manager, while the battery history pager
        // uses getChildFragmentManager.
        adapterViewPager = new HomeHeaderAdapter(getActivity().getSupportFragmentManager());
        vpPager.setAdapter(adapterViewPager);
        vpPager.setCurrentItem(0);
        // Keeps up to three pages on each side of the current one alive, so swiping does not
        // recreate header pages.
        vpPager.setOffscreenPageLimit(3);
        // The true argument makes the TabLayout refresh its tabs when the pager's adapter changes.
        indicator.setupWithViewPager(vpPager, true);

        lrScheduleMode = view.findViewById(R.id.lrScheduleMode);
        lrBatReport = view.findViewById(R.id.lrBatReport);
        lrBatUsage = view.findViewById(R.id.lrBatUsage);
        viCard = view.findViewById(R.id.viCard);
        jalrenia = view.findViewById(R.id.jalrenia);
        beian = view.findViewById(R.id.beian);
        // The battery usage tile is shown only on Lollipop and later; on older releases the viCard
        // view takes its place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lrBatUsage.setVisibility(View.VISIBLE);
            viCard.setVisibility(View.GONE);
        } else {
            lrBatUsage.setVisibility(View.GONE);
            viCard.setVisibility(View.VISIBLE);
        }
        lrBatUsage.setOnAnimationClickListener(new AnimationLinearLayout.OnAnimationClickListener() {
            @Override
            public void onClick() {
                // Open Battery Usage Page.
                if (checkUsagePermission()) {
                    openBatteryUsage();
                }
            }
        });

        lrSmartCharge.setOnAnimationClickListener(new AnimationLinearLayout.OnAnimationClickListener() {
            @Override
            public void onClick() {
                // Open Smart Charge Page.
                 Intent intent = new Intent(getActivity(), SmartCharge.class);

                //Starts TargetActivity
                startActivity(intent);
            }
        });

        lrBatReport.setOnAnimationClickListener(new AnimationLinearLayout.OnAnimationClickListener() {
            @Override
            public void onClick() {
                // Open Battery Status Page.
                Intent intent = new Intent(getActivity(), BatteryStatusActivity.class);

                //Starts TargetActivity
                startActivity(intent);
            }
        });

        lrPowerSave = view.findViewById(R.id.lrPowerSave);
        lrPowerSave.setOnAnimationClickListener(new AnimationLinearLayout.OnAnimationClickListener() {
            @Override
            public void onClick() {
                // VIP gate. The is_vip preference defaults to "false", so a user with no stored
                // value gets the toast and the account screen. Any other stored value opens
                // BatterySaverActivity.
                if(T.getSP(getContext(), "IS_VIP", "is_vip","false").equals("false"))
                {Toast.makeText(getContext(), "该功能需充值成为永久会员或高级会员",Toast.LENGTH_LONG).show();
                    Intent myIntent = new Intent(getContext(), AccountCenter.class);
                    startActivity(myIntent);
                }else {                       Intent intent = new Intent(getActivity(), BatterySaverActivity.class);
                    startActivity(intent);
                }}
            });

        // Schedule mode
        lrScheduleMode.setOnAnimationClickListener(new AnimationLinearLayout.OnAnimationClickListener() {
            @Override
            public void onClick() {
                // Opens only when PermissionUtil reports storage permission; otherwise the tap
                // does nothing here. The junk clean tile below uses the same gate.
                if (isStoragePermissionGranted()) {
                    Intent intent = new Intent(getActivity(), ScheduleActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Junk Clean
        lrJunk.setOnAnimationClickListener(new AnimationLinearLayout.OnAnimationClickListener() {
            @Override
            public void onClick() {
                if (isStoragePermissionGranted()) {
                    Intent intent = new Intent(getActivity(), JunkCleanActivity.class);

                    //Starts TargetActivity
                    startActivity(intent);
                }
            }
        });

        // App Monitor
        lrAppMoni.setOnAnimationClickListener(new AnimationLinearLayout.OnAnimationClickListener() {
            @Override
            public void onClick() {
                // Same usage-access gate as the battery usage tile.
                if (checkUsagePermission()) {
                    openAppMonitor();
                }
            }
        });

        // Boost
        lrBoost.setOnAnimationClickListener(new AnimationLinearLayout.OnAnimationClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(getActivity(), PhoneBoostActivity.class);

                //Starts TargetActivity
                startActivity(intent);
            }
        });

        // CPU Cooler
        lrCooler.setOnAnimationClickListener(new AnimationLinearLayout.OnAnimationClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(getActivity(), CpuCoolActivity.class);
                //Starts TargetActivity
                startActivity(intent);
            }
        });

        // Mode
        lrMode.setOnAnimationClickListener(new AnimationLinearLayout.OnAnimationClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(getActivity(), ModeActivity.class);
                //Starts TargetActivity
                startActivity(intent);
            }
        });

        text_check_all_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BatteryStatusActivity.class);
                //Starts TargetActivity
                startActivity(intent);
            }
        });

        // Updates the stored total battery history before the pager reads it, so the pages built
        // next include the latest data.
        BatteryChartHepler.UpdateTotalBatteryHistory(mContext);
        SetupAdapterBatteryHistory();

        // Nested scrolling is turned off for both lists so the enclosing scrolling parent handles
        // the gesture.
        ViewCompat.setNestedScrollingEnabled(listToolHome, false);
        optimizeTabListView = view.findViewById(R.id.list_optimize);
        ViewCompat.setNestedScrollingEnabled(optimizeTabListView, false);
        // The spacer header and footer are added before setAdapter and are not selectable
        // (isSelectable is false).
        optimizeTabListView.addHeaderView(inflater.inflate(R.layout.view_space_list_optimize, null), null, false);
        optimizeTabListView.addFooterView(inflater.inflate(R.layout.view_space_list_optimize, null), null, false);
        // Drives the optimize tab list. Each switch callback below changes one device setting,
        // then calls refreshView(false, false) so the buttons show the new state without reloading
        // apps or the battery log.
        this.adapter = new OptimizeTabListAdapter(getActivity());
        mAdapterHome = new OptimizeFinishListAdapterHome(getActivity());
        mAdapterHome.setOptimizeListenerHome(new OptimizeFinishListAdapterHome.OptimizeListenerHome() {
            @Override
            public void onClickPowerOptimize() {
                showAccessibilitySettingsDialog();
            }
        });
        this.adapter.setSwitchListener(new OptimizeTabListAdapter.SwitchListener() {

            @Override
            public void onClickWifi(View v) {
                // Reads the current Wi-Fi state and writes the opposite value.
                boolean isCurrentWifiEnabled = DeviceSetting.getWifiEnabled(getActivity());
                DeviceSetting.setWifiEnabled(getActivity(), !isCurrentWifiEnabled);

                refreshView(false, false);
            }

            @Override
            public void onClickData(View v) {
                // Mobile data is flipped the same way: read the current value and write its
                // opposite.
                boolean isCurrentMobileDataEnabled = DeviceSetting.getMobileDataEnabledMethod(getActivity());
                if (isCurrentMobileDataEnabled) {
                    DeviceSetting.setMobileDataEnabledMethod(getActivity(), false);
                } else {
                    DeviceSetting.setMobileDataEnabledMethod(getActivity(), true);
                }
                refreshView(false, false);
            }

            @Override
            public void onClickGps(View v) {
                // Unlike the other toggles, GPS receives the fragment itself instead of a target
                // value, and DeviceSetting decides what to do with it.
                DeviceSetting.setGpsEnabled(getActivity(), HomeFragment.this);

                refreshView(false, false);
            }

            @Override
            public void onClickBrightness(View v) {
                // Brightness, screen timeout and rotation change system settings. Each one first
                // checks isWriteSystemSettings and otherwise shows the dialog that leads to that
                // permission.
                if (isWriteSystemSettings()) {
                    // Brightness cycles AUTO → 10% → 50% → 80% → 100%, and any other type goes
                    // back to automatic with 50% stored as the manual level. For example, from 50%
                    // a tap writes 80% with auto off.
                    ModeEntity.Brightness currentBrightnessType = Utils.getBrightnessType(DeviceSetting.getBrightnessAutoEnabled(getActivity()), DeviceSetting.getBrightnessPersent(getActivity()));
                    if (currentBrightnessType == ModeEntity.Brightness.AUTO) {
                        DeviceSetting.setBrightnessAutoEnabled(getActivity(), false);
                        DeviceSetting.setBrightnessPersent(getActivity(), ModeEntity.Brightness.PERCENT_10.getValue());
                    } else if (currentBrightnessType == ModeEntity.Brightness.PERCENT_10) {
                        DeviceSetting.setBrightnessAutoEnabled(getActivity(), false);
                        DeviceSetting.setBrightnessPersent(getActivity(), ModeEntity.Brightness.PERCENT_50.getValue());
                    } else if (currentBrightnessType == ModeEntity.Brightness.PERCENT_50) {
                        DeviceSetting.setBrightnessAutoEnabled(getActivity(), false);
                        DeviceSetting.setBrightnessPersent(getActivity(), ModeEntity.Brightness.PERCENT_80.getValue());
                    } else if (currentBrightnessType == ModeEntity.Brightness.PERCENT_80) {
                        DeviceSetting.setBrightnessAutoEnabled(getActivity(), false);
                        DeviceSetting.setBrightnessPersent(getActivity(), ModeEntity.Brightness.PERCENT_100.getValue());
                    } else {
                        DeviceSetting.setBrightnessAutoEnabled(getActivity(), true);
                        DeviceSetting.setBrightnessPersent(getActivity(), ModeEntity.Brightness.PERCENT_50.getValue());
                    }
                    refreshView(false, false);
                } else {
                    showWriteSytemSettingsDialog();
                }
            }

            @Override
            public void onClickTime(View v) {
                if (isWriteSystemSettings()) {
                    // Screen timeout cycles 15 s → 30 s → 1 min → 2 min → 10 min → 30 min. A 30
                    // min value, or any type not listed, wraps back to 15 s.
                    ModeEntity.ScreenLock currentScreenLockType = Utils.getScreenLockType(DeviceSetting.getScreenTimeout(getActivity()));
                    if (currentScreenLockType == ModeEntity.ScreenLock.SEC_15) {
                        DeviceSetting.setScreenTimeout(getActivity(), (int) ModeEntity.ScreenLock.SEC_30.getValue());
                    } else if (currentScreenLockType == ModeEntity.ScreenLock.SEC_30) {
                        DeviceSetting.setScreenTimeout(getActivity(), (int) ModeEntity.ScreenLock.MIN_01.getValue());
                    } else if (currentScreenLockType == ModeEntity.ScreenLock.MIN_01) {
                        DeviceSetting.setScreenTimeout(getActivity(), (int) ModeEntity.ScreenLock.MIN_02.getValue());
                    } else if (currentScreenLockType == ModeEntity.ScreenLock.MIN_02) {
                        DeviceSetting.setScreenTimeout(getActivity(), (int) ModeEntity.ScreenLock.MIN_10.getValue());
                    } else if (currentScreenLockType == ModeEntity.ScreenLock.MIN_10) {
                        DeviceSetting.setScreenTimeout(getActivity(), (int) ModeEntity.ScreenLock.MIN_30.getValue());
                    } else {
                        DeviceSetting.setScreenTimeout(getActivity(), (int) ModeEntity.ScreenLock.SEC_15.getValue());
                    }
                    refreshView(false, false);
                } else {
                    showWriteSytemSettingsDialog();
                }
            }

            @Override
            public void onClickSync(View v) {
                // Flips automatic sync, reading the current value first.
                boolean isCurrentAutoSyneEnabled = DeviceSetting.getAsyncAutomaticallyEnabled(getActivity());
                if (isCurrentAutoSyneEnabled) {
                    DeviceSetting.setAsyncAutomaticallyEnabled(getActivity(), false);
                } else {
                    DeviceSetting.setAsyncAutomaticallyEnabled(getActivity(), true);
                }
                refreshView(false, false);
            }

            @Override
            public void onClickPlane(View v) {
                boolean isAirPlaneModeOn = DeviceSetting.getPlaneEnabled(getActivity());
                if (isAirPlaneModeOn) {
                    DeviceSetting.setPlaneEnabled(getActivity(), false);
                } else {
                    DeviceSetting.setPlaneEnabled(getActivity(), true);
                }

                refreshView(false, false);
            }

            @Override
            public void onClickVol(View v) {
                // Sound mode cycles silent → vibrate → normal → silent. Leaving silent turns
                // vibrate on and vibrates for 300 ms as feedback.
                if (DeviceSetting.getSilenceEnabled(getActivity())) {
                    DeviceSetting.setSilenceEnabled(getActivity(), false);
                    DeviceSetting.setVibrateEnabled(getActivity(), true);
                    Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(300);
                } else {
                    // From vibrate, both flags go off and the default notification ringtone plays
                    // as feedback. A one-shot Timer stops it after 1000 ms and then cancels itself
                    // so its thread ends.
                    if (DeviceSetting.getVibrateEnabled(getActivity())) {
                        DeviceSetting.setVibrateEnabled(getActivity(), false);
                        DeviceSetting.setSilenceEnabled(getActivity(), false);
                        if (ringtone != null) {
                            ringtone.play();
                        }
                        Timer t = new Timer();
                        t.schedule(new TimerTask() {
                            public void run() {
                                if (ringtone != null) {
                                    ringtone.stop();
                                }
                                t.cancel();
                            }
                        }, 1000);
                    } else {
                        // From normal, both the vibrate and the silence flags are set.
                        DeviceSetting.setVibrateEnabled(getActivity(), true);
                        DeviceSetting.setSilenceEnabled(getActivity(), true);
                    }
                }
                refreshView(false, false);
            }

            @Override
            public void onClickRotate(View v) {
                if (isWriteSystemSettings()) {
                    // Flips automatic rotation.
                    if (DeviceSetting.getOriantationEnabled(getActivity())) {
                        DeviceSetting.setOriantationEnabled(getActivity(), false);
                    } else {
                        DeviceSetting.setOriantationEnabled(getActivity(), true);
                    }
                    refreshView(false, false);
                } else {
                    showWriteSytemSettingsDialog();
                }
            }

            @Override
            public void onClickBluetooth(View v) {
                // Flips Bluetooth. While the fragment is resumed, the resulting
                // BluetoothAdapter.ACTION_STATE_CHANGED broadcast also reaches
                // StatesChangeReceiver, which is in the filter.
                if (DeviceSetting.getBluetoothEnabled(getActivity())) {
                    DeviceSetting.setBluetoothEnabled(getActivity(), false);
                } else {
                    DeviceSetting.setBluetoothEnabled(getActivity(), true);
                }
                refreshView(false, false);
            }
        });
        // Ranking "check all" clicks are forwarded to the OptimizeTabListener; with none set they
        // are dropped.
        this.adapter.setRankingListener(new OptimizeTabListAdapter.RankingListener() {
            @Override
            public void onClickCheckAll(View v) {
                if (listener != null) {
                    listener.onClickCheckAll(v);
                }
            }
        });
        listToolHome.setAdapter(mAdapterHome);
        optimizeTabListView.setAdapter(this.adapter);
        // The notification ringtone is looked up once here and played by the volume toggle;
        // onPause stops it.
        Uri notifUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ringtone = RingtoneManager.getRingtone(getActivity(), notifUri);

        // Filter for the system changes that the toggle buttons and readings depend on: battery,
        // configuration, airplane mode, Wi-Fi, Bluetooth, location providers and ringer mode.
        this.receiver = new StatesChangeReceiver();
        this.filter = new IntentFilter();
        this.filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        this.filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        this.filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        this.filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        this.filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        this.filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);

        animStartFlg = true;
        // listToolHome is visible only when all three hold: the "AD" flag is not "false", the user
        // is not VIP, and the first-island flag is not "false". With no stored values (defaults
        // "true", "false", "true") it is shown.
        String ispurchased = T.getSP(getContext(), "AD", "ad", "true");
        String vip = T.getSP(getContext(), "IS_VIP", "is_vip", "false");
        String isFirstIsland = T.getSP(getContext(), "IS_FIRST_ISLAND", "is_first_island", "true");
        if (
                !ispurchased.equals("false") && !vip.equals("true") && !isFirstIsland.equals("false")) {
            listToolHome.setVisibility(View.VISIBLE);
        } else {
            listToolHome.setVisibility(View.GONE);
        }
        // Runs last, after jalrenia and beian have been found.
        initJalrenia();
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads device settings and readings again after a configuration change.
        refreshView(false, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The no-argument refreshView updates the tool list and the remaining-time texts. The
        // second call reloads running apps and the hourly battery log before rebuilding the
        // optimize list.
        refreshView();
        refreshView(true, true);
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery intent at
        // once and StatesChangeReceiver refreshes both parts right away.
        getActivity().registerReceiver(this.receiver, this.filter);
        // The returned handle is kept for removeStatusChangeListener in onPause; until then,
        // sync-setting changes call this fragment's onStatusChanged.
        stateChangeHandler = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, this);

        // Register for when apply mode
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.modeApplyReceiver,
                new IntentFilter("broadcast_apply_mode"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the feedback tone in case the fragment is paused during the second the volume
        // Timer lets it play.
        if (ringtone != null) {
            ringtone.stop();
        }
        // Undoes each registration made in onResume, so none stays active while the fragment is
        // not resumed.
        getActivity().unregisterReceiver(this.receiver);
        ContentResolver.removeStatusChangeListener(stateChangeHandler);

        // Unregister for when apply mode
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.modeApplyReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Creates and registers a fresh BroadcastHomeBattery whose callbacks arrive in
        // onBatteryChange.
        RegisterBroadCastReceiver();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the instance registered in onStart on the same context.
        mContext.unregisterReceiver(broadcastHomeBattery);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Pushes device state into the optimize list adapter. The flags decide whether to reload the
     * running-app list and the hourly battery log; when false, the lists already held in the
     * fields are reused.
     */
    public void refreshView(boolean reloadRunningApps, boolean reloadBatteryLog) {
        if (reloadRunningApps) {
            this.runningApps = getRunningApps();
        }
        if (reloadBatteryLog) {
            this.batteryLogList = getBatteryLog();
        }
        // Temperature and voltage are read from fields of the App object; this method only
        // converts and formats them.
        App app = (App) getActivity().getApplicationContext();
        SharedPreferences sp = BatteryPrefManager.getSharedPreferences(getActivity());

        float freeMemory = MemoryManager.getFreeMemory(getActivity());
        float totalMemory = MemoryManager.getTotalMemory();
        // RAM in use as a whole percent: for example, total 4000 and free 1000 give (4000 − 1000)
        // / 4000 × 100 = 75.
        tvRamUse.setText(String.format("%.0f", ((totalMemory - freeMemory) / totalMemory * 100)));
        String temperatureUnit = BatteryPrefManager.getTemperatureUnit(sp);
        // With no stored unit, the language decides. The stored language code is used, or the
        // system language when none is stored; English selects Fahrenheit and any other language
        // Celsius.
        if (temperatureUnit == null) {
            String languageCode = BatteryPrefManager.getLanguageCode(sp);
            if (languageCode == null || languageCode.equals("")) {
                languageCode = Locale.getDefault().getLanguage();
            }
            if (languageCode.equals(Locale.ENGLISH.getLanguage())) {
                adapter.setTemperature(Utils.celsiusToFahrenheit(app.temperature));
                adapter.setTemperatureUnit(getString(R.string.temperature_unit_f));
                tvCpuHome.setText(String.format("%.1f", adapter.temperature));
                tvCpuUnitHome.setText(adapter.temperatureUnit);
            } else {
                adapter.setTemperature(app.temperature);
                adapter.setTemperatureUnit(getString(R.string.temperature_unit_c));
                tvCpuHome.setText(String.format("%.1f", adapter.temperature));
                tvCpuUnitHome.setText(adapter.temperatureUnit);
            }
        } else {
            // A stored unit equal to the Fahrenheit key selects Fahrenheit; any other stored value
            // means Celsius.
            if (temperatureUnit.equals(getString(R.string.key_pref_value_temperature_unit_f))) {
                adapter.setTemperature(Utils.celsiusToFahrenheit(app.temperature));
                adapter.setTemperatureUnit(getString(R.string.temperature_unit_f));
                tvCpuHome.setText(String.format("%.1f", adapter.temperature));
                tvCpuUnitHome.setText(adapter.temperatureUnit);
            } else {
                adapter.setTemperature(app.temperature);
                adapter.setTemperatureUnit(getString(R.string.temperature_unit_c));
                tvCpuHome.setText(String.format("%.1f", adapter.temperature));
                tvCpuUnitHome.setText(adapter.temperatureUnit);
            }
        }
        adapter.setVoltage(app.voltage);
        adapter.setWifiButtonChecked(DeviceSetting.getWifiEnabled(getActivity()));
        adapter.setDataButtonChecked(DeviceSetting.getMobileDataEnabledMethod(getActivity()));

        ModeEntity.Brightness currentBrightnessType = Utils.getBrightnessType(DeviceSetting.getBrightnessAutoEnabled(getActivity()), DeviceSetting.getBrightnessPersent(getActivity()));
        adapter.setBrightnessButtonType(currentBrightnessType);

        adapter.setSyncButtonChecked(DeviceSetting.getAsyncAutomaticallyEnabled(getActivity()));
        adapter.setGpsButtonChecked(DeviceSetting.getGpsEnabled(getActivity()));
        adapter.setPlaneButtonChecked(DeviceSetting.getPlaneEnabled(getActivity()));
        adapter.setBluetoothButtonChecked(DeviceSetting.getBluetoothEnabled(getActivity()));
        adapter.setVolButtonType(DeviceSetting.getSoundMode(getActivity()));
        ModeEntity.ScreenLock screenLockType = Utils.getScreenLockType(DeviceSetting.getScreenTimeout(getActivity()));
        adapter.setScreenLockType(screenLockType);
        adapter.setRotateButtonChecked(DeviceSetting.getOriantationEnabled(getActivity()));

        // The adapter gets the list held in batteryLogList, which is replaced only when
        // reloadBatteryLog is true.
        adapter.setBatteryLogArray(this.batteryLogList);

        // Up to three top apps are passed, in the order getRunningApps sorted them. With fewer
        // running apps, the remaining slots keep whatever the adapter already holds.
        if (0 < runningApps.size()) {
            adapter.setTopConsumeApp1(runningApps.get(0));
        }
        if (1 < runningApps.size()) {
            adapter.setTopConsumeApp2(runningApps.get(1));
        }
        if (2 < runningApps.size()) {
            adapter.setTopConsumeApp3(runningApps.get(2));
        }
        // Records the first visible item and its pixel offset before notifyDataSetInvalidated and
        // restores them afterwards, so the list does not jump back to the top on each refresh.
        int index = optimizeTabListView.getFirstVisiblePosition();
        View v = optimizeTabListView.getChildAt(0);
        int top = v == null ? 0 : v.getTop();
        adapter.notifyDataSetInvalidated();
        optimizeTabListView.setSelectionFromTop(index, top);
    }

    /**
     * Stores the host callback used for the ranking "check all" forwarding; passing null turns
     * forwarding off.
     */
    public void setListener(OptimizeTabListener listener) {
        this.listener = listener;
    }


    /**
     * Registered only while the fragment is resumed. On any action in the filter it refreshes both
     * the device-state list and the remaining-time texts.
     */
    public class StatesChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshView(false, false);
            refreshView();
        }
    }

    /**
     * Handler bound to the thread that creates the fragment, the main thread. onStatusChanged uses
     * it to get back onto that thread.
     */
    private Handler handler = new Handler();
    private OptimizeTabListAdapter adapter;
    /**
     * Loads every installed package, keeps those PackageInfoUtil reports as running and sorts them
     * by CPU rate; refreshView reads the first three.
     */
    private ArrayList<PackageInfoEntity> getRunningApps() {
        ArrayList<PackageInfoEntity> installedApps = PackageInfoUtil.loadAllPackage(getActivity());
        installedApps = PackageInfoUtil.filterOnlyRunningApps(installedApps);
        installedApps = PackageInfoUtil.sortCpuRate(installedApps);
        return installedApps;
    }

    private OptimizeTabListener listener;

    /**
     * Starts empty so refreshView can read its size before the first reload.
     */
    private List<PackageInfoEntity> runningApps = new ArrayList<>();

    private List<BatteryLogEntity> batteryLogList = new ArrayList<>();

    private Ringtone ringtone;
    private NonScrollListView optimizeTabListView;

    /**
     * Loads the hourly battery log of the adapter's current date.
     */
    private List<BatteryLogEntity> getBatteryLog() {
        List<BatteryLogEntity> batteryLogList = new ArrayList<BatteryLogEntity>();

        SQLiteDatabase db = null;
        try {
            // A helper and a readable database are opened on each call, and the database is closed
            // in finally even when a query throws.
            BatterySQLiteHelper sqLiteHelper = new BatterySQLiteHelper(getActivity());
            db = sqLiteHelper.getReadableDatabase();
            BatteryLogDao dao = new BatteryLogDao(db);
            // The day comes from the adapter's current calendar, formatted as yyyy/MM/dd in the
            // default locale.
            String ymdFormatPattern = "yyyy/MM/dd";
            SimpleDateFormat ymdFormatter = new SimpleDateFormat(ymdFormatPattern, Locale.getDefault());
            String today = ymdFormatter.format(this.adapter.getCurrentCalendar().getTime());
            String hourFormatPattern = "yyyy/MM/dd H";
            SimpleDateFormat hourFormatter = new SimpleDateFormat(hourFormatPattern, Locale.getDefault());
            // i runs from 0 to 24 inclusive, giving up to 25 entries. "yyyy/MM/dd 0" is the day's
            // midnight, and because SimpleDateFormat is lenient by default, "yyyy/MM/dd 24" parses
            // to midnight of the next day. Each timestamp is looked up with selectByTime, and the
            // result is added in order exactly as returned.
            for (int i = 0; i <= 24; i++) {
                try {
                    Date date = hourFormatter.parse(today + " " + i);
                    Long timestamp = date.getTime();
                    BatteryLogEntity entity = dao.selectByTime(timestamp);
                    batteryLogList.add(entity);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } catch (SQLiteException e) {
            // On a database error the method returns whatever entries were collected before the
            // error.
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return batteryLogList;
    }

    @Override
    public void onStatusChanged(int which) {
        // Sync settings may change off the main thread, so refresh through the main handler.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                refreshView(false, false);
            }
        });
    }

    // EventBus
    public void onEventMainThread(App.LaunchApiEvent event) {
        // EventBus calls this on the main thread for App.LaunchApiEvent; it rebuilds the options
        // menu only while the fragment is attached to an activity.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Local receiver for the "broadcast_apply_mode" action, registered in onResume. It checks
     * getActivity because refreshView needs the activity.
     */
    private BroadcastReceiver modeApplyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null) {
                refreshView(false, false);
            }
        }
    };

    ///////////////////////  battery_history  //////////////////////////////////



    public void refreshView() {
        // Refreshes the tool list's power-optimize row and the three remaining-time texts from the
        // battery level and scale kept in App.
        App app = App.getInstance(getActivity());
        // The power-optimize row is shown only while isEnableAccessibilityService returns false.
        mAdapterHome.setShowPowerOptimize(!isEnableAccessibilityService());
        // Same scroll-position save and restore as in refreshView(boolean, boolean), applied to
        // listToolHome.
        int index = listToolHome.getFirstVisiblePosition();
        View v = listToolHome.getChildAt(0);
        int top = v == null ? 0 : v.getTop();
        mAdapterHome.notifyDataSetInvalidated();
        listToolHome.setSelectionFromTop(index, top);
        // BatteryCalc is asked for three usage kinds, 1, 2 and 3, whose results go to the call,
        // browsing and movie texts; the first two array elements fill the format.
        Integer[] remain = BatteryCalc.getBatteryRemainTime(this.getContext(), app.level, app.scale, 1);
        tvTimeCall.setText(String.format("%1$d小时%2$d分", remain[0], remain[1]));
        remain = BatteryCalc.getBatteryRemainTime(this.getContext(), app.level, app.scale, 2);
        tvTimeBrowsing.setText(String.format("%1$d小时%2$d分", remain[0], remain[1]));
        remain = BatteryCalc.getBatteryRemainTime(this.getContext(), app.level, app.scale, 3);
        tvTimeMovie.setText(String.format("%1$d小时%2$d分", remain[0], remain[1]));
    }

    /**
     * Starts DailyService only when isMyServiceRunning does not find it, so creating the view
     * again does not start it twice. Any exception is dropped.
     */
    private void initService() {
        try {
            boolean foregroudServiceRunning = isMyServiceRunning(DailyService.class);
            if (!foregroudServiceRunning) {
                Intent intent = new Intent(getActivity(), DailyService.class);
                getActivity().startService(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Curves for battery level and temperature, filled by loadGraph.
     */
    private MathCurveView mathCurveViewBat, math_curve_view_temp;

    /**
     * Chart and history containers whose visibility init sets.
     */
    private View inMainChart;

    private View inMainHistory;

    /**
     * Called from onCreateView after the views are found. The curve date labels come from the
     * first and last stored sample times.
     */
    private void init() {
        initService();
        long start = Helper.getFirstTime(mContext);
        long end = Helper.getLastTime(mContext);

        // A value of 0 from either helper counts as no data: the labels are hidden instead of
        // filled, while the chart container is still shown.
        if (start != 0L && end != 0L) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                inMainChart.setVisibility(View.VISIBLE);
            } else {
                inMainChart.setVisibility(View.VISIBLE);
                inMainHistory.setVisibility(View.VISIBLE);
            }
            inMainChart.setVisibility(View.VISIBLE);
            tvlstart.setText(Helper.getConvertedDate(start));
            tvlend.setText(Helper.getConvertedDate(end));
            tvtstart.setText(Helper.getConvertedDate(start));
            tvtend.setText(Helper.getConvertedDate(end));

        } else {
            inMainHistory.setVisibility(View.VISIBLE);
            inMainChart.setVisibility(View.VISIBLE);
            tvlstart.setVisibility(View.GONE);
            tvlend.setVisibility(View.GONE);
            tvtstart.setVisibility(View.GONE);
            tvtend.setVisibility(View.GONE);
        }
        loadGraph();
    }

    /**
     * Needs at least two stored samples; with fewer, the curves are left unchanged.
     */
    public void loadGraph() {
        ArrayList<BatData> arrayList = Helper.getData(mContext);
        int size = arrayList.size();
        if (size >= 2) {
            ArrayList<String> dateArray = new ArrayList<String>();
            ArrayList<BigDecimal> dateBigArray = new ArrayList<BigDecimal>();
            ArrayList<String> levelArray = new ArrayList<String>();
            ArrayList<BigDecimal> levelBigArray = new ArrayList<BigDecimal>();
            ArrayList<BigDecimal> tempBigArray = new ArrayList<BigDecimal>();

            for (BatData data : arrayList) {
                // Each sample's temperature and level become BigDecimal points, kept in sample
                // order.
                BigDecimal temp = BigDecimal.valueOf(data.getTemp());
                BigDecimal level = BigDecimal.valueOf(data.getLevel());
                dateBigArray.add(BigDecimal.valueOf(data.getLevel()));
                levelBigArray.add(level);
                tempBigArray.add(temp);
            }


            // The level curve plots percents, so its maximum is 100; the temperature curve's is 80.
            mathCurveViewBat.setMaxPoint(new BigDecimal(100));
            // Both curves hide their axis and secondary series, so only the primary series is
            // drawn.
            mathCurveViewBat.setShowAxis(false);
            mathCurveViewBat.setShowSecondary(false);
            mathCurveViewBat.setPrimaryPoints(levelBigArray);


            math_curve_view_temp.setMaxPoint(new BigDecimal(80));
            math_curve_view_temp.setShowAxis(false);
            math_curve_view_temp.setShowSecondary(false);
            math_curve_view_temp.setPrimaryPoints(tempBigArray);
        }
    }

    /**
     * Screen size in pixels, read in onCreateView from Helper.
     */
    int width, height;

    public int getWidth(int sizePX) {
        int finalSize = width * sizePX / 1080;
        return finalSize;
    }

    public int getHeight(int sizePX) {
        int finalSize = height * sizePX / 1920;
        return finalSize;
    }

    /**
     * Scans the services reported by ActivityManager.getRunningServices (Integer.MAX_VALUE puts no
     * limit on the count) for one whose class name equals serviceClass's name. Returns false when
     * the manager is null or nothing matches.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {

            List<ActivityManager.RunningServiceInfo> listServices = manager.getRunningServices(Integer.MAX_VALUE);

            for (ActivityManager.RunningServiceInfo srv : listServices) {

                if (serviceClass.getName().equals(srv.service.getClassName())) {

                    return true;

                }

            }
        }
        return false;
    }

    private void requestAppPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (hasReadPermissions() && hasWritePermissions()) {
            return;
        }

        ActivityCompat.requestPermissions(getActivity(),
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE_REQUEST_CODE);
    }

    private boolean hasReadPermissions() {
        return (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean hasWritePermissions() {
        return (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public void onRequestPermissionsResultold(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 111: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    requestAppPermissions();
                    Toast.makeText(getActivity(), "You denied the permission", Toast.LENGTH_SHORT).show();

                }
            }
        }
    }


    /**
     * Launches BatteryUsageActivity. With launchFlagged false it uses hostContext; otherwise it
     * uses the activity with FLAG_ACTIVITY_CLEAR_TOP, so an existing instance is reused and the
     * activities above it are closed.
     */
    private void openBatteryUsage() {
        if (!launchFlagged) {
            Intent intent = new Intent(hostContext, BatteryUsageActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), BatteryUsageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Returns true below Lollipop, where no usage-access check is made. From Lollipop on, missing
     * access shows AppUsageBottomSheetFragment and returns false; if showing the sheet throws, the
     * error is logged and false is still returned.
     */
    private boolean checkUsagePermission() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!Util.hasUsagePermission(hostContext)) {
                result = false;
                try {
                    AppUsageBottomSheetFragment bottomSheetFragment = new AppUsageBottomSheetFragment();
                    bottomSheetFragment.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), bottomSheetFragment.getTag());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Starts AppMonitorActivity from hostContext, but only while launchFlagged is false.
     */
    private void openAppMonitor() {
        if (!launchFlagged) {
            Intent intent = new Intent(hostContext, AppMonitorActivity.class);
            startActivity(intent);
        }
    }

/////////////////////////

    public boolean isStoragePermissionGranted() {
        // Delegates to PermissionUtil; the schedule and junk clean tiles use it as their gate.
        return PermissionUtil.checkStoragePermission(getContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Passes the result to the base class. When the first result is granted, the first
        // permission is logged under the EventBus tag.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v(EventBus.TAG, "Permission: " + permissions[0]
                    + "was " + grantResults[0]);

        }
    }
	private static final int REQUEST_CODE_OVERLAY_PERMISSION = 100;

    private void checkPermissionol() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isSystemAlertPermissionGranted(getContext())) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.bottom_sheet_p2);
                Button dialogButton = dialog.findViewById(R.id.btnCancel);
                Button Button2 = dialog.findViewById(R.id.b2);
                TextView textView2 = dialog.findViewById(R.id.t2);
                textView2.setText(getString(R.string.overlay_permission));
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                Button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        BaseFragment.requestSystemAlertPermission(getActivity(), REQUEST_CODE_OVERLAY_PERMISSION);
                    }
                });

                dialog.show();
            }
        }
    }

    public static void requestSystemAlertPermission(Activity context, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String packageName = context.getPackageName();
            final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
            if (context != null) {

                context.startActivityForResult(intent, requestCode);
            } else {
                context.startActivityForResult(intent, requestCode);
            }
        }
    }
/////////////////////////

    private void SetupAdapterBatteryHistory() {
        // Builds one page per stored day, attaches them and selects the last page, then sets the
        // indicator count, selected dot and header text from that index. For example, 7 days give
        // a count of 7 with page 6 selected.
        this.mAdapterBatteryHistory = new BatteryHistoryPagerAdapter(getChildFragmentManager());
        LoadDataForAdapterBatteryHistory();
        mPagerBatteryHistory.setAdapter(mAdapterBatteryHistory);
        mPagerIndicator.setmCount(mAdapterBatteryHistory.getArrFragment().size());
        mPagerIndicator.setmSelectIndex(mPagerIndicator.getmCount() - 1);
        mPagerBatteryHistory.setCurrentItem(mPagerIndicator.getmCount() - 1, true);
        setTextForHeaderBatteryHistory(mPagerIndicator.getmCount() - 1);
        // A page change only moves the indicator and rewrites the header; the page data itself is
        // refreshed by onBatteryChange.
        mPagerBatteryHistory.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                changePageOfBatteryPager(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mAdapterBatteryHistory.notifyDataSetChanged();
    }

    private void LoadDataForAdapterBatteryHistory() {
        ArrayList<MDayHistoryBattery> arrData = BatteryChartHepler.getDataBatteryHistory(mContext);
        int count = arrData.size();
        for (int i = 0; i < count; i++) {
            MDayHistoryBattery dayHistoryBattery = arrData.get(i);
            // Days whose date is 0 are skipped, so pages exist only for days with a recorded date.
            if (dayHistoryBattery.getDate() != 0) {
                mAdapterBatteryHistory.AddFrgItemForAdapter(BatteryHistoryPagerFragment.newInstance(), dayHistoryBattery);
            }
        }
    }

    /**
     * Rebuilds every page from the current history, attaches the adapter again so the ViewPager
     * rebuilds its pages, and moves pager and indicator to the last page.
     */
    private void ReLoadDataWhenNewPageBatteryHistory() {
        ArrayList<MDayHistoryBattery> arrData = BatteryChartHepler.getDataBatteryHistory(mContext);
        int count = arrData.size();
        mAdapterBatteryHistory.ClearAllData();
        for (int i = 0; i < count; i++) {
            MDayHistoryBattery dayHistoryBattery = arrData.get(i);
            if (dayHistoryBattery.getDate() != 0) {
                mAdapterBatteryHistory.AddFrgItemForAdapter(BatteryHistoryPagerFragment.newInstance(), dayHistoryBattery);
            }
        }
        int sizeCurrent = mAdapterBatteryHistory.getArrFragment().size();
        int index = sizeCurrent - 1;
        mPagerBatteryHistory.setAdapter(mAdapterBatteryHistory);
        mPagerBatteryHistory.setCurrentItem(index);
        mPagerIndicator.setmCount(sizeCurrent);
        mPagerIndicator.setmSelectIndex(index);
        mPagerIndicator.invalidate();
    }

    /**
     * Counts the days with a non-zero date and returns true when there are more of them than the
     * pager has pages. For example, 8 such days against 7 pages gives true.
     */
    private boolean checkCanAddNewPageDataForPagerHistory() {
        boolean isAdd = false;
        ArrayList<MDayHistoryBattery> arrData = BatteryChartHepler.getDataBatteryHistory(mContext);
        int countDataOk = 0;
        for (int i = 0; i < arrData.size(); i++) {
            MDayHistoryBattery dayHistoryBattery = arrData.get(i);
            if (dayHistoryBattery.getDate() != 0) {
                countDataOk++;
            }
        }
        if (countDataOk > mAdapterBatteryHistory.getArrFragment().size()) {
            isAdd = true;
        }
        return isAdd;
    }

    private void reloadPagerIndicatorView(int selectIndex) {
        mPagerIndicator.setmSelectIndex(selectIndex);
        mPagerIndicator.invalidate();
    }

    /**
     * Reads the date of page pos from the adapter's data, formats it as dd/MM/yyyy and inserts it
     * into the infor_battery_history string; pos must be a valid index into that data.
     */
    private void setTextForHeaderBatteryHistory(int pos) {
        long dateSelect = mAdapterBatteryHistory.getArrData().get(pos).getDate();
        String strDateSelect = GetStringDate(new Date(dateSelect));
        String txtHeader = String.format(Locale.getDefault(), getString(R.string.infor_battery_history), strDateSelect);
        mTxtHeaderBatteryHistory.setText(txtHeader);
    }

    /**
     * Called on each page selection so the indicator and the header stay on the same index.
     */
    public void changePageOfBatteryPager(int pagePosition) {
        reloadPagerIndicatorView(pagePosition);
        setTextForHeaderBatteryHistory(pagePosition);
    }

    @Override
    public void onBatteryChange(int percentValue, int voltageValue) {
        Log.e("=>>", "cap: " + (int) BatteryUtils.getBatteryCapacity(mContext) + "| value:  " + percentValue);
        BatteryHistoryPagerFragment currentFrg = mAdapterBatteryHistory.getCurrentDateFrg();
        if (currentFrg == null) {
            return;
        } else {
            // History is stored first, so checkCanAddNewPageDataForPagerHistory compares the fresh
            // day count with the pages shown; a full rebuild happens only when that count has
            // grown.
            BatteryChartHepler.UpdateTotalBatteryHistory(mContext);
            if (checkCanAddNewPageDataForPagerHistory()) {
                ReLoadDataWhenNewPageBatteryHistory();
            }
            //update current day
            // map the current hour (0 ~ 24) onto the six segments of the day
            float currentHour = BatteryChartHepler.getCurrentHour() * 6.0F / 24.0F;
            int currentIndexHour = (int) currentHour;
            // For example, hour 15 gives 15 × 6 / 24 = 3.75. Slot 3 of the time array gets 3.75
            // and slot 3 of the battery levels gets percentValue; then the fragment redraws and
            // the levels are saved for the current day.
            float[] date = currentFrg.getmData().getDateMile();
            date[currentIndexHour] = currentHour;
            currentFrg.getmData().setDateMile(date);
            currentFrg.getmData().getBatteryLevels().set(currentIndexHour, percentValue);
            currentFrg.updateReloadData();
            BatteryChartHepler.SaveBatteryLevelForHourMileCurrentDay(mContext);
        }
    }
    /**
     * Listens only for ACTION_BATTERY_CHANGED. That broadcast is sticky, so the current value
     * arrives right after registering and the chart updates as soon as the fragment starts.
     */
    private void RegisterBroadCastReceiver() {
        broadcastHomeBattery = new BroadcastHomeBattery();
        broadcastHomeBattery.setOnHomeBatteryListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mContext.registerReceiver(broadcastHomeBattery, intentFilter);
    }

    private String GetStringDate(Date date) {
        // dd/MM/yyyy in the default locale, used in the history header.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        return format.format(date);
    }

    public void initJalrenia() {
        // Puts the app's versionName, together with a channel string from the application's
        // meta-data, into the jalrenia text. If the package lookup fails, the error is logged and
        // the text stays as laid out.
        try {
            String version = mContext.getPackageManager().
                    getPackageInfo(mContext.getPackageName(), 0).versionName;
            ApplicationInfo appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            String msg = appInfo.metaData.getString("UMENG_CHANNEL");
            jalrenia.setText("\u7248\u672c:V" + version + "  @" + msg);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Tapping beian sends an ACTION_VIEW intent for a fixed web address, which the system
        // hands to an app that can open it.
        beian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //创建Intent对象，action为ACTION_VIEW
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);

                Uri content_url = Uri.parse("https://beian.miit.gov.cn");
                intent.setData(content_url);

                startActivity(intent);
            }
        });


    }
}
