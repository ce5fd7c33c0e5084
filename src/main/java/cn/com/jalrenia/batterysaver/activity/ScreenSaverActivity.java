/*
 * Shows a full-screen charging screen over the lock screen while the device is plugged in. It
 * displays a clock, the battery level, a charge-stage indicator and a native ad list, all inside a
 * one-row swipeable list that closes the screen when swiped aside. A broadcast receiver drives the
 * flow: time and battery broadcasts redraw the clock and battery; screen-off runs one pass that
 * kills running apps not on the white list and is rate-limited through a stored timestamp; the
 * next screen-on plays a chain of fade, shrink and circle animations reporting the result.
 * Unplugging the charger or turning the feature off in the menu closes the activity.
 */
package cn.com.jalrenia.batterysaver.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.adapter.ScreenSaverAdAdapter;
import cn.com.jalrenia.batterysaver.model.constants.DefBattery;
import cn.com.jalrenia.batterysaver.model.database.WhiteListDao;
import cn.com.jalrenia.batterysaver.model.entity.PackageInfoEntity;
import cn.com.jalrenia.batterysaver.model.entity.WhiteListEntity;
import cn.com.jalrenia.batterysaver.model.manager.BatteryPrefManager;
import cn.com.jalrenia.batterysaver.model.manager.BatterySQLiteHelper;
import cn.com.jalrenia.batterysaver.model.utils.BatteryCalc;
import cn.com.jalrenia.batterysaver.model.utils.PackageInfoUtil;
import cn.com.jalrenia.batterysaver.service.ScreenSaverService;
import jp.wasabeef.blurry.Blurry;
import cn.com.jalrenia.batterysaver.view.control.CircleView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ScreenSaverActivity extends AppCompatActivity {

    /**
     * Builds the launch intent, storing the flag under the enum constant's name so onCreate reads
     * it with the same key; when true, the optimize pass runs as soon as the activity is first
     * created.
     */
    public static Intent newInstance(Context context, boolean isOptimizeOnLaunch) {
        Intent intent = new Intent(context, ScreenSaverActivity.class);
        intent.putExtra(Key.IS_OPTIMIZE_ON_LAUNCH.name(), isOptimizeOnLaunch);
        return intent;
    }

    /**
     * Content row inflated in onCreate and handed to the single-item adapter; every on-screen view
     * except the background and the list itself is looked up from it.
     */
    private View rowView;
    // Toolbar
    Toolbar toolbar;
    private View batteryView;
    private View optimizeCleanView;
    private View optimizeFinishView;
    private TextView timeHourTextView;
    private TextView timeMinTextView;
    private TextView ampmTextView;
    private TextView dateTextView;
    private AppCompatImageView backgroundImageView;
    private AppCompatImageView speedBgImageView;
    private AppCompatImageView speedImageView;
    private TextView speedTextView;
    private AppCompatImageView contdBgImageView;
    private AppCompatImageView contdImageView;
    private TextView contdTextView;
    private AppCompatImageView tricleBgImageView;
    private AppCompatImageView tricleImageView;
    private TextView tricleTextView;
    private TextView batteryTextView;
    private ContentLoadingProgressBar batteryProgressbar;
    private TextView timeleftTextView;
    private ListView nativeAdListView;
    private TextView appCountTextView;
    private TableRow tableRow1;
    private TableRow tableRow2;
    private TableRow tableRow3;
    private AppCompatImageButton moreButton;
    private CircleView completeCircleView1;
    private CircleView completeCircleView2;
    private AppCompatImageView completeImageView;
    private TextView optimizeFinishTextView;
    private View optimizeCircleLayout;
    /**
     * Endless animators created once in onCreate and cancelled in onDestroy; refreshView starts
     * and cancels the three rotations to match the battery level.
     */
    private ObjectAnimator speedBgImageViewAnim;
    private ObjectAnimator contdBgImageViewAnim;
    private ObjectAnimator tricleBgImageViewAnim;
    private ObjectAnimator batteryTextViewAnim;
    private ObjectAnimator colonTextViewAnim;
    /**
     * Stays null until startOptimize passes its interval check, so any read of it must come after
     * isStartOptimize is true.
     */
    private List<PackageInfoEntity> runningAppList;
    /**
     * One shrink animation per visible app icon, rebuilt by refreshRunningAppsView and played by
     * playAppIconReductionAnim.
     */
    private List<AnimatorSet> reductionAnimList = new ArrayList<>();
    /**
     * Set once an optimize pass has actually run; it blocks further screen-off passes and gates
     * the result animation on screen-on.
     */
    private boolean isStartOptimize;
    /**
     * Set when the result animation starts so a later screen-on does not replay it.
     */
    private boolean isStartAnim;

    /**
     * Sets up the window, background, swipe-to-close list, animators and receiver, then draws the
     * first state and optionally runs the optimize pass.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 画面表示
        getWindow().addFlags(
                // ロック画面上に表示
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        // ロック画面解除
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_saver);
        // Any exception while reading the wallpaper skips both setting the background and posting
        // the blur, leaving the image view without a wallpaper.
        try {
            // デバイスの壁紙を背景に使う
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(ScreenSaverActivity.this);
            Drawable drawable = wallpaperManager.getDrawable();
            backgroundImageView = findViewById(R.id.image_background);
            backgroundImageView.setImageDrawable(drawable);
            // The blur is deferred to a later main-thread message so it runs after onCreate has
            // returned; a failure inside it keeps the unblurred wallpaper.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (backgroundImageView != null) {
                            Blurry.with(ScreenSaverActivity.this).capture(backgroundImageView).into(backgroundImageView);
                        }
                    } catch (Exception e) {
                    }
                }
            });

        } catch (Exception e) {
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_swipe);
        recyclerView.setHasFixedSize(true);
        // Adapter with a count of exactly one whose holder reuses rowView, so the whole screen
        // content is one list row that ItemTouchHelper can swipe.
        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // rowView is assigned further down in onCreate; this only works because the list
                // creates holders during its first layout, which comes after onCreate returns.
                return new ItemViewHolder(rowView);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            class ItemViewHolder extends RecyclerView.ViewHolder {

                public ItemViewHolder(View itemView) {
                    super(itemView);
                }
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        };
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Swipe is enabled in both horizontal directions and drag is disabled (no drag flags, and
        // onMove returns false).
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.END | ItemTouchHelper.START) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // Fades the row as it slides: alpha reaches 0 at two thirds of the row width.
                    // For a 1080-pixel row and dX of 360 or -360, alpha = 1 - 360 / 720 = 0.5.
                    float alpha = 1 - Math.abs(dX) / (viewHolder.itemView.getWidth() / 1.5f);
                    viewHolder.itemView.setAlpha(alpha);
                    viewHolder.itemView.setTranslationX(dX);
                } else {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // A completed swipe in either direction closes the screen, with the fade
                // transition from finish().
                finish();
            }
        });
        helper.attachToRecyclerView(recyclerView);

        // The row is inflated with the list as parent but not attached, so its layout params come
        // from the list and the list attaches it when it builds the holder.
        rowView = LayoutInflater.from(this).inflate(R.layout.row_slide_to_unlock, recyclerView, false);
        // Toolbar設定
        toolbar = rowView.findViewById(R.id.view_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // ActionBarにタイトル表示しない
            actionBar.setDisplayShowTitleEnabled(false);
        }

        batteryView = rowView.findViewById(R.id.view_battery);
        optimizeCleanView = rowView.findViewById(R.id.view_optimize_clean);
        optimizeFinishView = rowView.findViewById(R.id.view_optimize_finish);
        timeHourTextView = rowView.findViewById(R.id.text_time_hour);
        timeMinTextView = rowView.findViewById(R.id.text_time_min);
        ampmTextView = rowView.findViewById(R.id.text_am_pm);
        dateTextView = rowView.findViewById(R.id.text_date);
        batteryTextView = rowView.findViewById(R.id.text_battery);
        speedBgImageView = rowView.findViewById(R.id.circle_speed_bg);
        speedImageView = rowView.findViewById(R.id.circle_speed);
        speedTextView = rowView.findViewById(R.id.text_speed);
        contdBgImageView = rowView.findViewById(R.id.circle_contd_bg);
        contdImageView = rowView.findViewById(R.id.circle_contd);
        contdTextView = rowView.findViewById(R.id.text_contd);
        tricleBgImageView = rowView.findViewById(R.id.circle_tricle_bg);
        tricleImageView = rowView.findViewById(R.id.circle_tricle);
        tricleTextView = rowView.findViewById(R.id.text_tricle);

        // Each charge-stage circle background spins one full turn every 3 seconds at constant
        // speed; refreshView decides which one runs.
        speedBgImageViewAnim = ObjectAnimator.ofFloat(speedBgImageView, View.ROTATION, 0, 360);
        speedBgImageViewAnim.setDuration(TimeUnit.SECONDS.toMillis(3));
        speedBgImageViewAnim.setInterpolator(new LinearInterpolator());
        speedBgImageViewAnim.setRepeatCount(ValueAnimator.INFINITE);

        contdBgImageViewAnim = ObjectAnimator.ofFloat(contdBgImageView, View.ROTATION, 0, 360);
        contdBgImageViewAnim.setDuration(TimeUnit.SECONDS.toMillis(3));
        contdBgImageViewAnim.setInterpolator(new LinearInterpolator());
        contdBgImageViewAnim.setRepeatCount(ValueAnimator.INFINITE);

        tricleBgImageViewAnim = ObjectAnimator.ofFloat(tricleBgImageView, View.ROTATION, 0, 360);
        tricleBgImageViewAnim.setDuration(TimeUnit.SECONDS.toMillis(3));
        tricleBgImageViewAnim.setInterpolator(new LinearInterpolator());
        tricleBgImageViewAnim.setRepeatCount(ValueAnimator.INFINITE);

        // Battery text pulses: 2 seconds to fade out, then reversed, forever. The clock colon
        // below does the same on a 1-second cycle.
        batteryTextViewAnim = ObjectAnimator.ofFloat(batteryTextView, View.ALPHA, 1.0f, 0.0f);
        batteryTextViewAnim.setDuration(TimeUnit.SECONDS.toMillis(2));
        batteryTextViewAnim.setRepeatMode(ObjectAnimator.REVERSE);
        batteryTextViewAnim.setRepeatCount(ValueAnimator.INFINITE);
        batteryTextViewAnim.start();

        batteryProgressbar = rowView.findViewById(R.id.progress_battery);
        timeleftTextView = rowView.findViewById(R.id.text_timeleft);
        TextView colonTextView = rowView.findViewById(R.id.text_colon);
        colonTextViewAnim = ObjectAnimator.ofFloat(colonTextView, View.ALPHA, 1.0f, 0.0f);
        colonTextViewAnim.setDuration(TimeUnit.SECONDS.toMillis(1));
        colonTextViewAnim.setRepeatMode(ObjectAnimator.REVERSE);
        colonTextViewAnim.setRepeatCount(ValueAnimator.INFINITE);
        colonTextViewAnim.start();

        // The ad list gets its adapter here; playOptimizeFinishNativeAdUpAnim later slides this
        // list upward.
        ScreenSaverAdAdapter screenSaverAdAdapter = new ScreenSaverAdAdapter(ScreenSaverActivity.this);
        nativeAdListView = rowView.findViewById(R.id.list_native_ad);
        nativeAdListView.setAdapter(screenSaverAdAdapter);

        appCountTextView = rowView.findViewById(R.id.text_app_count);
        tableRow1 = rowView.findViewById(R.id.row_1);
        tableRow2 = rowView.findViewById(R.id.row_2);
        tableRow3 = rowView.findViewById(R.id.row_3);
        moreButton = rowView.findViewById(R.id.button_more);

        completeCircleView1 = rowView.findViewById(R.id.circle);
        completeCircleView2 = rowView.findViewById(R.id.circle_complete_2);
        completeImageView = rowView.findViewById(R.id.image_complete);
        optimizeFinishTextView = rowView.findViewById(R.id.text_optimize_finish);
        optimizeCircleLayout = rowView.findViewById(R.id.layout_optimize_circle);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Registered for the activity's lifetime and unregistered in onDestroy. Because
        // ACTION_BATTERY_CHANGED is sticky, registering also delivers the current battery state at
        // once, which causes an extra refreshView.
        registerReceiver(screenOnOffReceiver, filter);

        // Draws clock and battery now instead of waiting for the first tick or battery broadcast.
        refreshView();

        // Runs only on a fresh creation, so a recreated activity with saved state does not kill
        // apps again. The animation still waits for the next screen-on broadcast.
        if (savedInstanceState == null && getIntent().getBooleanExtra(Key.IS_OPTIMIZE_ON_LAUNCH.name(), false)) {
            startOptimize();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.screen_saver, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Turning the feature off writes the preference and stops the service before closing this
        // screen.
        if (id == R.id.action_turn_off_boost_charge) {
            turnOffBoostCharge();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver in onCreate; unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(screenOnOffReceiver);
        // The endless animators would otherwise keep running and hold this screen's views.
        speedBgImageViewAnim.cancel();
        contdBgImageViewAnim.cancel();
        tricleBgImageViewAnim.cancel();
        batteryTextViewAnim.cancel();
        colonTextViewAnim.cancel();
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the fade transition on every close path: swipe, unplugging the charger, and the
        // menu action.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Redraws clock, date, battery percentage, remaining time and the charge-stage indicator;
     * called from onCreate and from every time-tick and battery-changed broadcast.
     */
    private void refreshView() {
        Date now = new Date();
        SimpleDateFormat hourFormat;
        // Follows the user's 12/24-hour setting. At 9:05 in the evening, 24-hour mode shows "21"
        // and "05"; 12-hour mode shows "9", "05" and the locale's PM marker. "H" and "h" are not
        // zero-padded, while "mm" is.
        if (DateFormat.is24HourFormat(this)) {
            // 24時間表示 0-23
            hourFormat = new SimpleDateFormat("H", Locale.getDefault());
            timeHourTextView.setText(hourFormat.format(now));
            SimpleDateFormat minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
            timeMinTextView.setText(minuteFormat.format(now));
            ampmTextView.setVisibility(View.GONE);
        } else {
            // 12時間表示 1-12
            hourFormat = new SimpleDateFormat("h", Locale.getDefault());
            timeHourTextView.setText(hourFormat.format(now));
            SimpleDateFormat minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
            timeMinTextView.setText(minuteFormat.format(now));
            ampmTextView.setVisibility(View.VISIBLE);
            SimpleDateFormat ampmFormat = new SimpleDateFormat("a", Locale.getDefault());
            ampmTextView.setText(ampmFormat.format(now));
        }
        java.text.DateFormat longDateFormat = DateFormat.getLongDateFormat(this);
        SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        // Long date followed by the weekday name, both upper-cased with the default locale.
        dateTextView.setText(longDateFormat.format(now).toUpperCase() + " " + dayOfWeekFormat.format(now).toUpperCase());
        // Passing a null receiver only reads the current sticky battery intent without registering
        // anything; a null result skips all battery views.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            // 充電中の電池状態を取得
            int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
            // 現在の電池残量（パーセンテージ）
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // Level is converted to a percentage against the reported scale, for example level 50
            // with scale 100 gives 0.5 and then 50. A scale of 0 gives a float division by zero
            // rather than an exception.
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            float f = (float) level / scale;
            level = (int) (f * 100);

            batteryTextView.setText(getString(R.string.per_unit, level));
            batteryProgressbar.setProgress(level);

            // The first two elements of the returned array fill the h_min_unit string; the plug
            // type defaults to AC when the extra is absent.
            Integer[] calcRetArray = BatteryCalc.getChargeRemainTime(plugged, level);
            timeleftTextView.setText(getString(R.string.h_min_unit, calcRetArray[0], calcRetArray[1]).toUpperCase());

            // Exactly one of the three stages is green and spinning: 0–20 percent is the speed
            // stage (20 gives speed, 21 does not), 21–80 is the continuous stage, and 81 and above
            // is the trickle stage.
            if (level < 21) {
                speedBgImageView.setImageResource(R.drawable.icon_scrsaver_charge_circle_green);
                speedImageView.setImageResource(R.drawable.icon_scrsaver__charge_speed_on);
                speedTextView.setTextColor(Color.parseColor("#3fb549"));
                speedBgImageViewAnim.start();
                contdBgImageView.setImageResource(R.drawable.icon_scrsaver_charge_circle_black);
                contdImageView.setImageResource(R.drawable.icon_scrsaver__charge_normal_off);
                contdTextView.setTextColor(Color.parseColor("#eceef1"));
                contdBgImageViewAnim.cancel();
                tricleBgImageView.setImageResource(R.drawable.icon_scrsaver_charge_circle_black);
                tricleImageView.setImageResource(R.drawable.icon_scrsaver__charge_trickle_off);
                tricleTextView.setTextColor(Color.parseColor("#eceef1"));
                tricleBgImageViewAnim.cancel();
            } else if (level < 81) {
                speedBgImageView.setImageResource(R.drawable.icon_scrsaver_charge_circle_black);
                speedImageView.setImageResource(R.drawable.icon_scrsaver__charge_speed_off);
                speedTextView.setTextColor(Color.parseColor("#eceef1"));
                speedBgImageViewAnim.cancel();
                contdBgImageView.setImageResource(R.drawable.icon_scrsaver_charge_circle_green);
                contdImageView.setImageResource(R.drawable.icon_scrsaver__charge_normal_on);
                contdTextView.setTextColor(Color.parseColor("#3fb549"));
                contdBgImageViewAnim.start();
                tricleBgImageView.setImageResource(R.drawable.icon_scrsaver_charge_circle_black);
                tricleImageView.setImageResource(R.drawable.icon_scrsaver__charge_trickle_off);
                tricleTextView.setTextColor(Color.parseColor("#eceef1"));
                tricleBgImageViewAnim.cancel();
            } else {
                speedBgImageView.setImageResource(R.drawable.icon_scrsaver_charge_circle_black);
                speedImageView.setImageResource(R.drawable.icon_scrsaver__charge_speed_off);
                speedTextView.setTextColor(Color.parseColor("#eceef1"));
                speedBgImageViewAnim.cancel();
                contdBgImageView.setImageResource(R.drawable.icon_scrsaver_charge_circle_black);
                contdImageView.setImageResource(R.drawable.icon_scrsaver__charge_normal_off);
                contdTextView.setTextColor(Color.parseColor("#eceef1"));
                contdBgImageViewAnim.cancel();
                tricleBgImageView.setImageResource(R.drawable.icon_scrsaver_charge_circle_green);
                tricleImageView.setImageResource(R.drawable.icon_scrsaver_charge_trickle_on);
                tricleTextView.setTextColor(Color.parseColor("#3fb549"));
                tricleBgImageViewAnim.start();
            }
        }
    }

    /**
     * Fills the result views from runningAppList: the count, up to 17 icons, row and "more"
     * visibility, and the finish message. It must run after runningAppList is set.
     */
    private void refreshRunningAppsView() {
        appCountTextView.setText(String.valueOf(runningAppList.size()));

        // Cleared before rebuilding so animations from an earlier pass are not played again.
        reductionAnimList.clear();
        List<ImageView> appIconImageViewList = new ArrayList<>();
        appIconImageViewList.add(rowView.findViewById(R.id.image_app_1));
        appIconImageViewList.add(rowView.findViewById(R.id.image_app_2));
        appIconImageViewList.add(rowView.findViewById(R.id.image_app_3));
        appIconImageViewList.add(rowView.findViewById(R.id.image_app_4));
        appIconImageViewList.add(rowView.findViewById(R.id.image_app_5));
        appIconImageViewList.add(rowView.findViewById(R.id.image_app_6));
        appIconImageViewList.add(rowView.findViewById(R.id.image_app_7));
        appIconImageViewList.add(rowView.findViewById(R.id.image_app_8));
        appIconImageViewList.add(rowView.findViewById(R.id.image_app_9));
        appIconImageViewList.add(rowView.findViewById(R.id.image_app_10));
        appIconImageViewList.add(rowView.findViewById(R.id.image_app_11));
        appIconImageViewList.add(rowView.findViewById(R.id.image_app_12));
        appIconImageViewList.add(rowView.findViewById(R.id.image_app_13));
        appIconImageViewList.add(rowView.findViewById(R.id.image_app_14));
        appIconImageViewList.add(rowView.findViewById(R.id.image_app_15));
        appIconImageViewList.add(rowView.findViewById(R.id.image_app_16));
        appIconImageViewList.add(rowView.findViewById(R.id.image_app_17));
        // Slot i shows app i when one exists and gets a shrink animation delayed by i * 100 ms;
        // slots beyond the list are hidden but keep their space. With 3 apps, slots 0 to 2 get
        // delays 0, 100 and 200, and slots 3 to 16 are blanked.
        for (int i = 0; i < appIconImageViewList.size(); i++) {
            ImageView imageView = appIconImageViewList.get(i);
            if (i < runningAppList.size()) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(runningAppList.get(i).getApplicationInfo().loadIcon(getPackageManager()));

                AnimatorSet reductionAnim = getReductionAnim(imageView, i * 100);
                reductionAnimList.add(reductionAnim);
            } else {
                imageView.setVisibility(View.INVISIBLE);
                imageView.setImageBitmap(null);
            }
        }

        // Rows appear by count: row 1 from 1 app, row 2 from 7 apps (more than 6), and row 3 from
        // 13 apps (more than 12). With 8 apps, rows 1 and 2 show and row 3 is gone.
        if (0 < runningAppList.size()) {
            tableRow1.setVisibility(View.VISIBLE);
        } else {
            tableRow1.setVisibility(View.GONE);
        }

        if (6 < runningAppList.size()) {
            tableRow2.setVisibility(View.VISIBLE);
        } else {
            tableRow2.setVisibility(View.GONE);
        }

        if (12 < runningAppList.size()) {
            tableRow3.setVisibility(View.VISIBLE);
        } else {
            tableRow3.setVisibility(View.GONE);
        }

        // The more button shows only when there are more apps than the 17 icon slots, for example
        // 18 or more.
        if (appIconImageViewList.size() < runningAppList.size()) {
            moreButton.setVisibility(View.VISIBLE);
        } else {
            moreButton.setVisibility(View.INVISIBLE);
        }

        // The message uses the full app count, including apps beyond the 17 shown, and the summed
        // minutes from getExtendedTimeTaskKill.
        optimizeFinishTextView.setText(getString(R.string.apps_stop, runningAppList.size(), getExtendedTimeTaskKill()));
    }

    /**
     * Routes the five registered actions to the handlers below; any other action is ignored.
     */
    private BroadcastReceiver screenOnOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                onScreenOff();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                onScreenOn();
            } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                onPowerDisconnected();
            } else if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                onTimeTick();
            } else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                onBatteryChanged();
            }
        }
    };

    public void onScreenOn() {
        // Order matters: isStartOptimize is tested first, so the size check never reads a null
        // runningAppList. Nothing plays when the pass found no apps.
        if (isStartOptimize && !isStartAnim && runningAppList.size() > 0) {
            startAnimation();
        }
    }

    /**
     * A screen-off starts a pass only if none has run yet in this activity; startOptimize may
     * still do nothing when the interval has not passed.
     */
    public void onScreenOff() {
        if (!isStartOptimize) {
            startOptimize();
        }
    }

    /**
     * This screen only stays up while the device is charging.
     */
    public void onPowerDisconnected() {
        finish();
    }

    public void onTimeTick() {
        refreshView();
    }

    public void onBatteryChanged() {
        refreshView();
    }

    /**
     * Disables the screen-saver preference and stops the service; the caller then finishes the
     * activity.
     */
    private void turnOffBoostCharge() {
        SharedPreferences preferences = BatteryPrefManager.getSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        BatteryPrefManager.putIsEnableScreenSaver(editor, false);
        editor.apply();
        // apply() writes the preference asynchronously, so the in-memory value already reads false
        // when the service stops.
        stopService(ScreenSaverService.newInstance(this));
    }

    /**
     * First step of the result animation chain; each step starts the next one from its end
     * listener.
     */
    private void startAnimation() {
        isStartAnim = true;
        batteryView.setVisibility(View.VISIBLE);
        optimizeCleanView.setVisibility(View.INVISIBLE);
        optimizeFinishView.setVisibility(View.INVISIBLE);
        playBatteryViewFadeOutAnim();
    }

    /**
     * After 1 second the battery view fades out over 500 ms, is hidden, and the clean view fades
     * in.
     */
    private void playBatteryViewFadeOutAnim() {
        ObjectAnimator alfa = ObjectAnimator.ofFloat(batteryView, View.ALPHA, 1.0f, 0.0f);
        alfa.setDuration(500);
        alfa.setStartDelay(TimeUnit.SECONDS.toMillis(1));
        alfa.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                batteryView.setVisibility(View.INVISIBLE);
                playOptimizeCleanFadeInAnim();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        alfa.start();
    }

    /**
     * Fades the clean view in over 500 ms, then starts the icon shrink.
     */
    public void playOptimizeCleanFadeInAnim() {
        optimizeCleanView.setVisibility(View.VISIBLE);
        ObjectAnimator alfa = ObjectAnimator.ofFloat(optimizeCleanView, View.ALPHA, 0.0f, 1.0f);
        alfa.setDuration(500);
        alfa.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                playAppIconReductionAnim();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        alfa.start();
    }

    /**
     * Shrinks every icon with its stored delay plus 500 ms, so icon i starts at 500 + 100 * i ms
     * and lasts 500 ms. Only the last set carries the listener that continues the chain. With 3
     * icons, the last one starts at 700 ms and ends at 1200 ms. With no icons, the chain goes
     * straight on.
     */
    public void playAppIconReductionAnim() {
        if (reductionAnimList.size() > 0) {
            for (int i = 0; i < reductionAnimList.size(); i++) {
                AnimatorSet animatorSet = reductionAnimList.get(i);
                if (i == reductionAnimList.size() - 1) {
                    animatorSet.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            playOptimizeCleanFadeOutAnim();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
                // The delay is added to the value stored in the set, so playing the same list
                // twice would stack the extra 500 ms again; isStartAnim keeps this to one run.
                animatorSet.setStartDelay(animatorSet.getStartDelay() + 500);
                animatorSet.start();
            }
        } else {
            playOptimizeCleanFadeOutAnim();
        }
    }

    /**
     * Waits 500 ms, fades the clean view out over 500 ms, hides it, then shows the finish view.
     */
    public void playOptimizeCleanFadeOutAnim() {
        ObjectAnimator alfa = ObjectAnimator.ofFloat(optimizeCleanView, View.ALPHA, 1.0f, 0.0f);
        alfa.setDuration(500);
        alfa.setStartDelay(500);
        alfa.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                optimizeCleanView.setVisibility(View.INVISIBLE);
                playOptimizeFinishFadeInAnim();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        alfa.start();
    }

    /**
     * Fades the finish view in over 500 ms, then draws the completion circles.
     */
    public void playOptimizeFinishFadeInAnim() {
        optimizeFinishView.setVisibility(View.VISIBLE);
        ObjectAnimator alfa = ObjectAnimator.ofFloat(optimizeFinishView, View.ALPHA, 0.0f, 1.0f);
        alfa.setDuration(500);
        alfa.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                playOptimizeFinishCircleAnim();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        alfa.start();
    }

    public void playOptimizeFinishCircleAnim() {
        // The "drawAngle" name makes the animator call the view's setDrawAngle setter;
        // invalidating each frame makes the circle redraw as the angle grows from 0 to 360.
        ObjectAnimator circle1DrawAnim = ObjectAnimator.ofFloat(completeCircleView1, "drawAngle", 0, 360);
        circle1DrawAnim.setInterpolator(new LinearInterpolator());
        circle1DrawAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                completeCircleView1.invalidate();
            }
        });
        circle1DrawAnim.setStartDelay(0);
        circle1DrawAnim.setDuration(300);

        ObjectAnimator circle2Fade = ObjectAnimator.ofFloat(completeCircleView2, View.ALPHA, 0, 1);
        // The sub-animations run together with their own offsets: the first circle draws from 0 to
        // 300 ms, the second circle fades in from 400 to 650 ms, and the check image pops in with
        // an overshoot from 1000 to 1500 ms. The set therefore ends at 1500 ms.
        circle2Fade.setStartDelay(400);
        circle2Fade.setDuration(250);

        ObjectAnimator imageComplateAnimX = ObjectAnimator.ofFloat(completeImageView, View.SCALE_X, 0, 1);
        imageComplateAnimX.setInterpolator(new OvershootInterpolator());
        imageComplateAnimX.setStartDelay(1000);
        imageComplateAnimX.setDuration(500);

        ObjectAnimator imageComplateAnimY = ObjectAnimator.ofFloat(completeImageView, View.SCALE_Y, 0, 1);
        imageComplateAnimY.setInterpolator(new OvershootInterpolator());
        imageComplateAnimY.setStartDelay(1000);
        imageComplateAnimY.setDuration(500);

        AnimatorSet circleAnimSet = new AnimatorSet();
        circleAnimSet.playTogether(circle1DrawAnim, circle2Fade, imageComplateAnimX, imageComplateAnimY);
        circleAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                playOptimizeFinishNativeAdUpAnim();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        circleAnimSet.start();
    }

    /**
     * After a 5-second hold, the circle layout fades out over 300 ms while the ad list slides up
     * by the circle layout's height over 500 ms.
     */
    public void playOptimizeFinishNativeAdUpAnim() {
        ObjectAnimator optimizeCircleLayoutFadeAnim = ObjectAnimator.ofFloat(optimizeCircleLayout, View.ALPHA, 1.0f, 0.0f);
        optimizeCircleLayoutFadeAnim.setInterpolator(new LinearInterpolator());
        optimizeCircleLayoutFadeAnim.setDuration(300);

        // The height is read when this method runs, after the finish view is visible; a height of
        // 0 would leave the list where it is.
        ObjectAnimator nativeAdListViewTranslateYAnim = ObjectAnimator.ofFloat(nativeAdListView, View.TRANSLATION_Y, 0, -optimizeCircleLayout.getHeight());
        nativeAdListViewTranslateYAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        nativeAdListViewTranslateYAnim.setDuration(500);

        AnimatorSet finishAnimSet = new AnimatorSet();
        finishAnimSet.setStartDelay(5000);
        finishAnimSet.playTogether(optimizeCircleLayoutFadeAnim, nativeAdListViewTranslateYAnim);
        finishAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finishAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        finishAnimSet.start();
    }

    public void finishAnimation() {
    }

    /**
     * Builds a 500 ms shrink from full size to zero on both axes; the start delay staggers the
     * icons, and playAppIconReductionAnim adds to it.
     */
    private AnimatorSet getReductionAnim(View view, int startDelay) {
        ObjectAnimator scaleXObjectAnimator = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f, 0.0f);
        ObjectAnimator scaleYObjectAnimator = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f, 0.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(500);
        animatorSet.setStartDelay(startDelay);
        animatorSet.playTogether(scaleXObjectAnimator, scaleYObjectAnimator);
        return animatorSet;
    }

    /**
     * Runs at most once per TASK_KILL_INTERVAL milliseconds across launches, measured from the
     * stored time. Inside that window nothing changes, so isStartOptimize stays false and
     * runningAppList stays as it was.
     */
    private void startOptimize() {
        SharedPreferences preferences = BatteryPrefManager.getSharedPreferences(this);
        long lastOptimizeTime = BatteryPrefManager.getOptimizeTime(preferences);
        if (DefBattery.TASK_KILL_INTERVAL < System.currentTimeMillis() - lastOptimizeTime) {
            isStartOptimize = true;
            // The list must be loaded before optimizeTaskKill, which iterates it, and before
            // refreshRunningAppsView, which displays it.
            runningAppList = getRunningAppsWithoutWhiteList();
            optimizeTaskKill();

            // The time is stored after the kill step, so the next pass is measured from this one.
            SharedPreferences.Editor editor = preferences.edit();
            BatteryPrefManager.putOptimizeTime(editor, System.currentTimeMillis());
            editor.apply();

            refreshRunningAppsView();
        }
    }

    /**
     * Intent extra keys; the constant's name() is the actual extra key string.
     */
    public enum Key {
        IS_OPTIMIZE_ON_LAUNCH
    }

    // 応用Task Killer処理
    private void optimizeTaskKill() {
        // アクティビティマネージャのオブジェクトを取得
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            activityManager.isBackgroundRestricted();
        }
        // 各アプリのプロセスをキル
        for (PackageInfoEntity packageInfoEntity : runningAppList) {
            // Both calls run for each listed app, using its process id and its package name.
            android.os.Process.killProcess(packageInfoEntity.getProcessId());
            activityManager.killBackgroundProcesses(packageInfoEntity.getPackageName());
        }
    }

    // タスクキル予想利用時間
    private int getExtendedTimeTaskKill() {
        // Sums the per-app minutes from the static overload. For apps with CPU times 50, 250 and
        // 5000, the total is 2 + 4 + 8 = 14.
        int extendedTimeTaskKill = 0;
        for (PackageInfoEntity packageInfoEntity : runningAppList) {
            extendedTimeTaskKill += getExtendedTimeTaskKill(packageInfoEntity.getCpuTime());
        }
        return extendedTimeTaskKill;
    }

    // 稼働しているアプリを取得（ホワイトリストに存在しないもの）
    private List<PackageInfoEntity> getRunningAppsWithoutWhiteList() {
        // The list arrives filtered to running apps and sorted by CPU rate; removing white-listed
        // entries keeps the order of the rest, which is the icon order.
        List<PackageInfoEntity> all = getRunningApps();
        List<PackageInfoEntity> whiteApp = new ArrayList<>();

        List<WhiteListEntity> whiteListEntityList = getWhiteList();
        for (PackageInfoEntity packageInfoEntity : all) {
            for (WhiteListEntity whiteListEntity : whiteListEntityList) {
                if (packageInfoEntity.getPackageName().equals(whiteListEntity.getPackageName())) {
                    whiteApp.add(packageInfoEntity);
                    break;
                }
            }
        }
        // Matches are collected first and removed in one call afterwards, so the list is never
        // changed while the loop is iterating it.
        all.removeAll(whiteApp);
        return all;
    }

    // 稼働しているアプリリストを取得
    private ArrayList<PackageInfoEntity> getRunningApps() {
        ArrayList<PackageInfoEntity> result = PackageInfoUtil.loadAllPackage(this);
        result = PackageInfoUtil.filterOnlyRunningApps(result);
        result = PackageInfoUtil.sortCpuRate(result);
        return result;
    }

    /**
     * Reads every white-list row; the return value is built before the finally block closes the
     * database, even when selectAll throws.
     */
    private List<WhiteListEntity> getWhiteList() {
        SQLiteDatabase db = null;
        try {
            // SQLiteOpenHelperオブジェクトを作成
            BatterySQLiteHelper helper = new BatterySQLiteHelper(this);
            // データベース取得
            db = helper.getReadableDatabase();
            WhiteListDao dao = new WhiteListDao(db);
            return dao.selectAll();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Maps one app's CPU time to extra minutes: below 100 gives 2, 100 to 300 gives 4, 301 to 2000
     * gives 6, and anything above gives 8. So 300 gives 4 and 301 gives 6, 2000 gives 6 and 2001
     * gives 8, and negative values give 2.
     */
    static long getExtendedTimeTaskKill(long cpuTime) {
        //  パターン 	            稼働時間の増加量
        // 稼働している （～100ms）	2分
        // 稼働している （100～300ms）	4分
        // 稼働している （300～2000ms）	6分
        // 稼働している （2000ms～）    	8分
        long extendedTime = 0;
        if (cpuTime < 100) {
            extendedTime = 2;
        } else if (100 <= cpuTime && cpuTime <= 300) {
            extendedTime = 4;
        } else if (301 <= cpuTime && cpuTime <= 2000) {
            extendedTime = 6;
        } else {
            extendedTime = 8;
        }
        return extendedTime;
    }
}
