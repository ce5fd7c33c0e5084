/*
 * Scans for junk and then cleans it. On create it starts parallel scans for app cache, ad-spam and
 * obsolete APK files, used RAM and system cache, and it skips the RAM and system cache scans when
 * their last clean is recent. Each scan callback adds its reported sizes to a per-category field
 * and to a running total, which is formatted and posted to the main-thread handler for display. A
 * timer polls the four finished flags and, once all are set, either plays an empty-state animation
 * or builds four junk groups for an expandable list. The clean button deletes through the adapter,
 * plays the clean animation and then shows a result card; below Android 8.0, system cache scanning
 * and cleaning go through a bound CleanService.
 */
package cn.com.jalrenia.batterysaver.screen.junkclean.ui;

import android.animation.Animator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.jalrenia.batterysaver.App;
import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.activity.BaseActivity;
import cn.com.jalrenia.batterysaver.screen.junkclean.adapter.ExpandableAdapter;
import cn.com.jalrenia.batterysaver.screen.junkclean.bean.JunkChild;
import cn.com.jalrenia.batterysaver.screen.junkclean.bean.JunkGroup;
import cn.com.jalrenia.batterysaver.screen.junkclean.bean.StorageSize;
import cn.com.jalrenia.batterysaver.screen.junkclean.bean.SysCacheItem;
import cn.com.jalrenia.batterysaver.screen.junkclean.callback.IAdvScanCallBack;
import cn.com.jalrenia.batterysaver.screen.junkclean.callback.IBackgroundScanCallBack;
import cn.com.jalrenia.batterysaver.screen.junkclean.callback.IScanCallBack;
import cn.com.jalrenia.batterysaver.screen.junkclean.preference.JunkPreference;
import cn.com.jalrenia.batterysaver.screen.junkclean.rx.DeleteCacheOreo;
import cn.com.jalrenia.batterysaver.screen.junkclean.rx.DeleteFiles;
import cn.com.jalrenia.batterysaver.screen.junkclean.rx.DisposableManager;
import cn.com.jalrenia.batterysaver.screen.junkclean.rx.RxAdSpamAPK;
import cn.com.jalrenia.batterysaver.screen.junkclean.rx.RxAppCache;
import cn.com.jalrenia.batterysaver.screen.junkclean.rx.RxFreeMemory;
import cn.com.jalrenia.batterysaver.screen.junkclean.rx.RxSystemCacheOreo;
import cn.com.jalrenia.batterysaver.screen.junkclean.rx.RxUsedRAMMemory;
import cn.com.jalrenia.batterysaver.screen.junkclean.util.FormatUtil;
import cn.com.jalrenia.batterysaver.screen.junkclean.util.Util;
import cn.com.jalrenia.batterysaver.screen.junkclean.view.CleanView;
import cn.com.jalrenia.batterysaver.screen.phoneboost.ui.PhoneBoostActivity;
import cn.com.jalrenia.batterysaver.service.CleanService;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as CleanService's action listener for the system cache path below Android 8.0, and as the
 * single click handler for the clean, scanning and boost buttons.
 */
public class JunkCleanActivity extends BaseActivity implements CleanService.OnActionListener, View.OnClickListener {
    private static final String KEY_FROM = "key_from";

    /**
     * The same connection instance goes to both bindService and unbindService, so it must remain
     * one object for the activity's whole life.
     */
    private final ServiceConnection serviceConnection = new CleanServiceConnection();
    Toolbar toolbar;
    MaterialButton btnBoost;
    private LinearLayout mainLayout;
    private LinearLayout scanningLayout;
    private LinearLayout animationLayout;
    private LinearLayout starAnimationLayout;
    private LinearLayout resultCleanLayout;
    private RecyclerView recyclerView;
    private TextView progressText;
    private TextView tvResult;
    private TextView totalMemoryText, totalMemoryTypeText, selectedText;
    private TextView totalMemoryScanText, totalMemoryTypeScanText, cleanedText;
    private ExpandableAdapter adapter;
    private Button cleanButton;
    /**
     * Created on the main thread in bindViews; scan callbacks post their view updates through it,
     * so views are touched on that thread whatever thread reports progress.
     */
    private Handler handler;
    private ImageView loadingImage1, loadingImage2, loadingImage3, loadingImage4;
    private LottieAnimationView loadingAnimation1, loadingAnimation2, loadingAnimation3, loadingAnimation4;
    private CleanService cleanService;
    /**
     * Replaced each time a delayed step is scheduled, both in startClean and in the empty-state
     * path.
     */
    private Handler mHandler;
    private SmoothProgressBar mSp;
    private CleanView cleanView;
    private RelativeLayout rlResultCard;
    private ArrayList<Object> pendingItems = null;
    private boolean serviceBound = false;
    private List<JunkGroup> junkGroups = new ArrayList<>();
    private List<JunkChild> usedRamItems = new ArrayList<>();
    private List<JunkChild> systemCacheItems = new ArrayList<>();
    private List<JunkChild> adSpamItems = new ArrayList<>();
    private List<JunkChild> obsoleteApkItems = new ArrayList<>();
    /**
     * Each flag is set when its scan finishes or is cancelled, or at once in onCreate when a
     * recent clean makes the scan unneeded; CleanProgressTask waits for all four.
     */
    private boolean systemScanFinished;
    private boolean appCacheFinished;
    private boolean ramScanFinished;
    private boolean advScanFinished;
    /**
     * Sum of every size reported by all scans; when the list appears it becomes the initial
     * selectedSize.
     */
    private long totalScanSize;
    /**
     * Set by updateCleanButtonText; startClean passes it to the clean animation and
     * showCleanResult prints it.
     */
    private long selectedSize;
    /**
     * Per-category sizes; when groups are built, appCacheSize also takes in systemCacheSize, so
     * group 0's total covers both.
     */
    private long systemCacheSize;
    private long appCacheSize;
    private long usedRamSize;
    private long adSpamSize;
    private long obsoleteApkSize;
    /**
     * True once cleaning starts or the scan found nothing; while it is false, back and the
     * scanning button ask for confirmation before leaving.
     */
    private boolean cleanStarted;
    private Timer scanTimer;
    private TimerTask scanTask;
    /**
     * Holds the most recent runnable handed to a handler or thread; each new task overwrites it.
     */
    private Runnable runnable;
    private final Set<Animator> activeAnimators = new HashSet<>();
    private boolean adsAvailable = false;
    private boolean isPurchased = false;

    public static Intent newInstance(Context context) {
        return newInstance(context, null);
    }

    /**
     * The KEY_FROM extra is put even when from is null, so readers of it must allow a null value.
     */
    public static Intent newInstance(Context context, String from) {
        Intent intent = new Intent(context, JunkCleanActivity.class);
        intent.putExtra(KEY_FROM, from);
        return intent;
    }

    public void saveAdCounts(int adCounts) {
        JunkPreference.getInstance(this).setAdCounts(adCounts);
    }

    public void hideCleaningView() {
        findViewById(R.id.tvCleaningJunk).setVisibility(View.GONE);
        findViewById(R.id.lottieClean).setVisibility(View.GONE);
    }

    /**
     * Receives used RAM from RxUsedRAMMemory; each progress value is added to both usedRamSize and
     * the running total.
     */
    public class UsedRamScanCallback implements IBackgroundScanCallBack {
        UsedRamScanCallback() {
        }

        @Override
        public void onBegin() {
        }

        @Override
        public void onProgress(long size) {
            JunkCleanActivity.this.totalScanSize += size;
            JunkCleanActivity.this.usedRamSize += size;
            JunkCleanActivity.this.updateTotalMemoryScanView(JunkCleanActivity.this.totalScanSize);
        }

        @Override
        public void onFinish(boolean finished) {
            JunkCleanActivity.this.onRamScanFinished();
        }

        /**
         * A cancelled scan counts as finished so the polling task can still complete; only the
         * flag is set, and the loading indicator is left as it was.
         */
        @Override
        public void onCancel() {
            JunkCleanActivity.this.ramScanFinished = true;
        }
    }

    public class SystemCacheScanCallback implements IScanCallBack {
        SystemCacheScanCallback() {
        }

        @Override
        public void onBegin() {
        }

        @Override
        public void onProgress(long size) {
            JunkCleanActivity.this.systemCacheSize += size;
            JunkCleanActivity.this.totalScanSize += size;
            JunkCleanActivity.this.updateTotalMemoryScanView(JunkCleanActivity.this.totalScanSize);
        }

        /**
         * The children list is not kept here; only the summed systemCacheSize later becomes a
         * single row.
         */
        @Override
        public void onFinish(List<JunkChild> children) {
            JunkCleanActivity.this.onSystemScanFinished();
        }

        @Override
        public void onCancel() {
            JunkCleanActivity.this.systemScanFinished = true;
        }
    }

    public class AppCacheScanCallback implements IScanCallBack {
        AppCacheScanCallback() {
        }

        @Override
        public void onBegin() {
        }

        @Override
        public void onProgress(long size) {
            JunkCleanActivity.this.appCacheSize += size;
            JunkCleanActivity.this.totalScanSize += size;
            JunkCleanActivity.this.updateTotalMemoryScanView(JunkCleanActivity.this.totalScanSize);
        }

        /**
         * App cache children become systemCacheItems, which is group 0's list; the summed system
         * cache row is inserted ahead of them once every scan has ended.
         */
        @Override
        public void onFinish(List<JunkChild> children) {
            JunkCleanActivity.this.systemCacheItems = children;
            JunkCleanActivity.this.onAppCacheScanFinished();
        }

        @Override
        public void onCancel() {
            JunkCleanActivity.this.appCacheFinished = true;
        }
    }

    /**
     * Runs on the Timer's own thread, so its view work is handed to runOnUiThread through
     * ScanEmptyStateRunnable and JunkListRunnable.
     */
    public class CleanProgressTask extends TimerTask {
        CleanProgressTask() {
        }

        /**
         * Shows the total, selects all of it for cleaning through updateCleanButtonText, swaps the
         * scanning layout for the list and expands the groups.
         */
        public void setupJunkList() {
            JunkCleanActivity.this.updateTotalMemoryView(JunkCleanActivity.this.totalScanSize);
            JunkCleanActivity.this.updateCleanButtonText(JunkCleanActivity.this.totalScanSize);
            JunkCleanActivity.this.scanningLayout.setVisibility(View.GONE);
            JunkCleanActivity.this.mainLayout.setVisibility(View.VISIBLE);
            JunkCleanActivity.this.recyclerView.setHasFixedSize(true);
            JunkCleanActivity.this.recyclerView.setLayoutManager(new LinearLayoutManager(JunkCleanActivity.this.getActivityContext()));
            JunkCleanActivity.this.recyclerView.setAdapter(JunkCleanActivity.this.adapter);
            // The loop bound is re-read on every pass, so it follows the adapter's item count as
            // groups expand.
            for (int i = 0; i < JunkCleanActivity.this.adapter.getItemCount(); i++) {
                if (!JunkCleanActivity.this.adapter.isGroupExpanded(i)) {
                    JunkCleanActivity.this.adapter.toggleGroup(i);
                }
            }
        }

        /**
         * The finished view for a scan that found nothing: no cleaned size is filled in, only the
         * found-nothing description.
         */
        public void showCleanFinishedView() {
            JunkCleanActivity.this.starAnimationLayout.setVisibility(View.GONE);
            JunkCleanActivity.this.mainLayout.setVisibility(View.GONE);
            JunkCleanActivity.this.animationLayout.setVisibility(View.GONE);
            JunkCleanActivity.this.resultCleanLayout.setVisibility(View.VISIBLE);
            JunkCleanActivity.this.toolbar.setVisibility(View.VISIBLE);
            JunkCleanActivity.this.rlResultCard.setVisibility(View.VISIBLE);
            JunkCleanActivity.this.tvResult.setText(JunkCleanActivity.this.getString(R.string.result_clean_3min_first_desc));
            JunkCleanActivity.this.saveAdCountAndShowResult();
        }

        /**
         * Shows the star animation, then after 3000 ms the finished view; the progress bar stops
         * at once.
         */
        public void showScanEmptyState() {
            JunkCleanActivity.this.scanningLayout.setVisibility(View.GONE);
            JunkCleanActivity.this.mainLayout.setVisibility(View.GONE);
            JunkCleanActivity.this.animationLayout.setVisibility(View.GONE);
            JunkCleanActivity.this.toolbar.setVisibility(View.VISIBLE);
            JunkCleanActivity.this.starAnimationLayout.setVisibility(View.VISIBLE);
            JunkCleanActivity.this.mHandler = new Handler();
            JunkCleanActivity.this.runnable = () -> showCleanFinishedView();
            JunkCleanActivity.this.mHandler.postDelayed(JunkCleanActivity.this.runnable, 3000);
            JunkCleanActivity.this.mSp.progressiveStop();
        }

        // Waits until all four scans have reported, then builds the result list
        @Override
        public void run() {
            if (JunkCleanActivity.this.ramScanFinished && JunkCleanActivity.this.systemScanFinished && JunkCleanActivity.this.appCacheFinished && JunkCleanActivity.this.advScanFinished) {
                // Cancelling the timer stops later ticks, so the list is built only once; the
                // current run still completes.
                JunkCleanActivity.this.stopScanTimer();
                // Nothing was found in any category. cleanStarted is set so that leaving no longer
                // prompts.
                if (JunkCleanActivity.this.systemCacheSize == 0 && JunkCleanActivity.this.usedRamSize == 0 && JunkCleanActivity.this.appCacheSize == 0 && JunkCleanActivity.this.adSpamSize == 0 && JunkCleanActivity.this.obsoleteApkSize == 0) {
                    JunkCleanActivity.this.cleanStarted = true;
                    JunkCleanActivity.this.runOnUiThread(new ScanEmptyStateRunnable(this));
                    return;
                }
                // System cache appears as one summed row at the top of group 0, and its size joins
                // the group total. For example, 40 MB of app cache and 10 MB of system cache give
                // a 10 MB first row and a group total of 50 MB.
                if (JunkCleanActivity.this.systemCacheSize > 0) {
                    Drawable icon = ContextCompat.getDrawable(JunkCleanActivity.this.getActivityContext(), R.drawable.ic_system_cache);
                    String title = JunkCleanActivity.this.getString(R.string.clean_guide_junk3);
                    JunkCleanActivity.this.systemCacheItems.add(0, new JunkChild(icon, title, JunkCleanActivity.this.systemCacheSize, true, false));
                    JunkCleanActivity.this.appCacheSize += JunkCleanActivity.this.systemCacheSize;
                }
                // RAM appears as one row in the last group, and only when a RAM scan ran and
                // reported a size.
                if (JunkCleanActivity.this.usedRamSize > 0) {
                    JunkCleanActivity.this.usedRamItems.add(new JunkChild(ContextCompat.getDrawable(JunkCleanActivity.this.getActivityContext(), R.drawable.clean_memory), JunkCleanActivity.this.getString(R.string.ram_used), JunkCleanActivity.this.usedRamSize, false, true));
                }
                // Groups are created in a fixed order with indexes 0 to 3: caches, ad spam,
                // obsolete APKs and RAM. Groups with no children are kept.
                JunkCleanActivity.this.junkGroups = Arrays.asList(new JunkGroup(JunkCleanActivity.this.getActivityContext().getString(R.string.clean_guide_junk1), JunkCleanActivity.this.systemCacheItems, JunkCleanActivity.this.appCacheSize, 0), new JunkGroup(JunkCleanActivity.this.getActivityContext().getString(R.string.clean_guide_junk2), JunkCleanActivity.this.adSpamItems, JunkCleanActivity.this.adSpamSize, 1), new JunkGroup(JunkCleanActivity.this.getActivityContext().getString(R.string.clean_guide_junk4), JunkCleanActivity.this.obsoleteApkItems, JunkCleanActivity.this.obsoleteApkSize, 2), new JunkGroup(JunkCleanActivity.this.getActivityContext().getString(R.string.clean_guide_junk5), JunkCleanActivity.this.usedRamItems, JunkCleanActivity.this.usedRamSize, 3));
                if (JunkCleanActivity.this.junkGroups.size() > 0) {
                    // The adapter is built here on the timer thread; only attaching it to the
                    // RecyclerView happens on the UI thread.
                    JunkCleanActivity.this.adapter = new ExpandableAdapter(JunkCleanActivity.this.junkGroups, JunkCleanActivity.this.getActivityContext());
                    JunkCleanActivity.this.runOnUiThread(new JunkListRunnable(this));
                }
            }
        }
    }

    /**
     * One scan reports two categories, ad-spam and obsolete APK sizes, as well as the path being
     * scanned.
     */
    public class AdvScanCallback implements IAdvScanCallBack {
        AdvScanCallback() {
        }

        @Override
        public void onBegin() {
            // Posted through the handler because progressText is a view and the callback thread is
            // not known to be the main thread.
            JunkCleanActivity.this.handler.post(new ScanningStartRunnable(this));
        }

        @Override
        public void onCancel() {
            JunkCleanActivity.this.advScanFinished = true;
        }

        @Override
        public void onFinish(List<JunkChild> adSpam, List<JunkChild> obsoleteApk) {
            // These lists replace the empty defaults and become groups 1 and 2.
            JunkCleanActivity.this.adSpamItems = adSpam;
            JunkCleanActivity.this.obsoleteApkItems = obsoleteApk;
            JunkCleanActivity.this.onAdvScanFinished();
        }

        @Override
        public void onProgressShowPath(String path) {
            JunkCleanActivity.this.handler.post(new ScanPathRunnable(this, path));
        }

        @Override
        public void onProgressAdSpam(long size) {
            JunkCleanActivity.this.adSpamSize += size;
            JunkCleanActivity.this.totalScanSize += size;
            JunkCleanActivity.this.updateTotalMemoryScanView(JunkCleanActivity.this.totalScanSize);
        }

        @Override
        public void onProgressObsoleteAPK(long size) {
            JunkCleanActivity.this.obsoleteApkSize += size;
            JunkCleanActivity.this.totalScanSize += size;
            JunkCleanActivity.this.updateTotalMemoryScanView(JunkCleanActivity.this.totalScanSize);
        }

        public void showScanPath(String path) {
            JunkCleanActivity.this.progressText.setText(JunkCleanActivity.this.getString(R.string.scanning_value, path));
        }

        public void showScanningStart() {
            JunkCleanActivity.this.progressText.setVisibility(View.VISIBLE);
            JunkCleanActivity.this.progressText.setText(JunkCleanActivity.this.getString(R.string.scanning_value, ""));
        }
    }

    /**
     * Called when the clean animation ends. It shows selectedSize, the amount chosen before
     * cleaning, as the formatted value, a space and the suffix.
     */
    public void showCleanResult() {
        this.animationLayout.setVisibility(View.GONE);
        this.toolbar.setVisibility(View.VISIBLE);
        this.resultCleanLayout.setVisibility(View.VISIBLE);
        this.rlResultCard.setVisibility(View.VISIBLE);
        StorageSize storageSize = FormatUtil.convertStorageSize(this.selectedSize);
        this.cleanedText.setText(storageSize.value + " " + storageSize.suffix);
        this.tvResult.setText(R.string.result_clean_first_desc);
        saveAdCountAndShowResult();
    }

    public void showTotalMemoryScan(StorageSize storageSize) {
        this.totalMemoryScanText.setText(String.valueOf(storageSize.value));
        this.totalMemoryTypeScanText.setText(storageSize.suffix);
    }

    public void showTotalMemory(StorageSize storageSize) {
        this.totalMemoryText.setText(String.valueOf(storageSize.value));
        this.totalMemoryTypeText.setText(storageSize.suffix);
    }

    /**
     * rlResultCard is looked up only here and not in bindViews, so this must run before any result
     * view is shown.
     */
    private void initResultViews() {
        this.rlResultCard = findViewById(R.id.rlResultCard);
        this.pendingItems = new ArrayList<>();
    }

    /**
     * Each start method creates a fresh callback and scanner; results come back only through the
     * callback.
     */
    private void startAdSpamScan() {
        AdvScanCallback advScanCallback = new AdvScanCallback();
        RxAdSpamAPK rxAdSpamAPK = new RxAdSpamAPK(advScanCallback, getActivityContext());
        rxAdSpamAPK.scanAdSpamAPK();
    }

    private void startAppCacheScan() {
        AppCacheScanCallback appCacheScanCallback = new AppCacheScanCallback();
        RxAppCache rxAppCache = new RxAppCache(appCacheScanCallback, getActivityContext());
        rxAppCache.scanAppCache();
    }

    private void startSystemCacheScan() {
        SystemCacheScanCallback systemCacheScanCallback = new SystemCacheScanCallback();
        RxSystemCacheOreo rxSystemCacheOreo = new RxSystemCacheOreo(systemCacheScanCallback, getActivityContext());
        rxSystemCacheOreo.scanSystemCache();
    }

    private void startUsedRamScan() {
        UsedRamScanCallback usedRamScanCallback = new UsedRamScanCallback();
        RxUsedRAMMemory rxUsedRAMMemory = new RxUsedRAMMemory(usedRamScanCallback, getActivityContext());
        rxUsedRAMMemory.scanUsedRAM();
    }

    /**
     * Builds the leave-confirmation dialog from dialog_on_exit on a transparent window, so the
     * layout's own background shows. Confirm finishes the activity; cancel only dismisses the
     * dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = View.inflate(this, R.layout.dialog_on_exit, null);
        ((TextView) dialogView.findViewById(R.id.tvMessage)).setText(getString(R.string.alert_dialog_on_back_junk));
        TextView tvConfirm = dialogView.findViewById(R.id.tvConfirm);
        TextView tvCancel = dialogView.findViewById(R.id.tvCancel);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The feature has to be requested before show() installs the content.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JunkCleanActivity.this.onExitConfirmed(dialog, view);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Purchasers, or users with no ads available, get the result animation at once. Otherwise the
     * stored ad count is raised by one and saved on a new thread. The count and network test then
     * picks a branch, and each branch plays the result animation. For example, a stored count of 2
     * gives 3, and 3 % 3 == 0 selects the second branch when a network is present.
     */
    private void saveAdCountAndShowResult() {
        if (this.isPurchased || !this.adsAvailable) {
            playResultAnimation();
            return;
        }
        // The count is read on the calling thread, and only the write runs on a separate thread.
        int adCounts = JunkPreference.getInstance(this).getAdCounts() + 1;
        this.runnable = new Runnable() {
            @Override
            public void run() {
                JunkCleanActivity.this.saveAdCounts(adCounts);
            }
        };
        new Thread(this.runnable).start();
        if (adCounts != 1 && adCounts % 3 != 0 || !Util.isNetworkAvailable(this)) {
            playResultAnimation();
        } else {
            playResultAnimation();
        }
    }

    /**
     * Hands the adapter to DeleteFiles, then swaps the list for the animation layout and hides the
     * toolbar. cleanStarted is set so back no longer prompts.
     */
    private void startClean() {
        new DeleteFiles(this.adapter, this).startDelete();
        this.cleanStarted = true;
        this.mainLayout.setVisibility(View.GONE);
        this.animationLayout.setVisibility(View.VISIBLE);
        this.toolbar.setVisibility(View.GONE);
        this.mHandler = new Handler();
        this.runnable = new Runnable() {
            @Override
            public void run() {
                JunkCleanActivity.this.hideCleaningView();
            }
        };
        // After 2500 ms the cleaning label and Lottie view are hidden, whether or not the clean
        // view animation has ended.
        this.mHandler.postDelayed(this.runnable, 2500);
        this.cleanView.setJunkSize(this.selectedSize);
        this.cleanView.setBubbleNum(30);
        this.cleanView.setRate(1.0f);
        try {
            // An exception while starting the animation is printed and ignored. The listener is
            // attached afterwards, and its onFinish shows the result.
            this.cleanView.startAnimation(3000, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.cleanView.setOnCleanAnimationListener(new CleanFinishedListener(this));
    }

    /**
     * The first check runs after 500 ms and the next ones every 1000 ms. If all scans end at 2.2
     * s, the list appears at the 2.5 s tick.
     */
    private void startScanTimer() {
        this.scanTimer = new Timer();
        createScanTask();
        this.scanTimer.schedule(this.scanTask, 500, 1000);
    }

    /**
     * The timer is nulled after cancelling, so the task and onDestroy can both call this safely
     * more than once.
     */
    private void stopScanTimer() {
        Timer timer = this.scanTimer;
        if (timer != null) {
            timer.cancel();
            this.scanTimer = null;
        }
    }

    /**
     * App cache and system cache share the first indicator, so it switches to the done image only
     * when the second of the two to finish sees the other's flag.
     */
    private void onSystemScanFinished() {
        this.systemScanFinished = true;
        if (this.appCacheFinished) {
            this.loadingAnimation1.setVisibility(View.GONE);
            this.loadingImage1.setVisibility(View.VISIBLE);
        }
    }

    private void playResultAnimation() {
        this.rlResultCard.startAnimation(AnimationUtils.loadAnimation(this, R.anim.result_anim));
    }

    /**
     * Also called directly from onCreate when the RAM scan is skipped, so indicator 4 shows done
     * at once.
     */
    private void onRamScanFinished() {
        this.ramScanFinished = true;
        this.loadingAnimation4.setVisibility(View.GONE);
        this.loadingImage4.setVisibility(View.VISIBLE);
    }

    /**
     * Indicators 2 and 3 both belong to the ad-spam and APK scan, so they switch together.
     */
    private void onAdvScanFinished() {
        this.advScanFinished = true;
        this.loadingAnimation2.setVisibility(View.GONE);
        this.loadingImage2.setVisibility(View.VISIBLE);
        this.loadingAnimation3.setVisibility(View.GONE);
        this.loadingImage3.setVisibility(View.VISIBLE);
    }

    private void onAppCacheScanFinished() {
        this.appCacheFinished = true;
        if (this.systemScanFinished) {
            this.loadingAnimation1.setVisibility(View.GONE);
            this.loadingImage1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays only for non-purchasers with ads available; any exception is printed and ignored.
     */
    private void tryPlayResultAnimation() {
        if (!this.isPurchased && this.adsAvailable) {
            try {
                playResultAnimation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run before any scan starts, because the callbacks and the finish handlers use handler
     * and the loading views. It also starts the progress bar, which the empty-state path later
     * stops.
     */
    private void bindViews() {
        this.handler = new Handler();
        this.loadingImage1 = findViewById(R.id.ivLoading1);
        this.loadingImage2 = findViewById(R.id.ivLoading2);
        this.loadingImage3 = findViewById(R.id.ivLoading3);
        this.loadingImage4 = findViewById(R.id.ivLoading4);

        this.loadingAnimation1 = findViewById(R.id.pbLoading1);
        this.loadingAnimation2 = findViewById(R.id.pbLoading2);
        this.loadingAnimation3 = findViewById(R.id.pbLoading3);
        this.loadingAnimation4 = findViewById(R.id.pbLoading4);
        findViewById(R.id.btnScanning).setOnClickListener(this);
        this.cleanView = findViewById(R.id.clean_view);
        this.scanningLayout = findViewById(R.id.lrScanning);
        this.mainLayout = findViewById(R.id.lrMain);
        this.animationLayout = findViewById(R.id.lrAnimation);
        this.starAnimationLayout = findViewById(R.id.lrStarAnimation);
        this.resultCleanLayout = findViewById(R.id.lrResultClean);
        this.totalMemoryScanText = findViewById(R.id.tvTotalMemoryScan);
        this.totalMemoryTypeScanText = findViewById(R.id.tvTotalMemoryTypeScan);
        this.progressText = findViewById(R.id.tvProgress);
        this.cleanedText = findViewById(R.id.tvCleaned);
        this.totalMemoryText = findViewById(R.id.tvTotalMemory);
        this.totalMemoryTypeText = findViewById(R.id.tvTotalMemoryType);
        this.selectedText = findViewById(R.id.tvSelected);
        this.btnBoost = findViewById(R.id.btnBoost);
        this.btnBoost.setOnClickListener(this);
        this.tvResult = findViewById(R.id.tvResult);
        this.cleanButton = findViewById(R.id.btnClean);
        this.cleanButton.setOnClickListener(this);
        this.recyclerView = findViewById(R.id.recyclerView);
        this.recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));
        this.mSp = findViewById(R.id.progressbar);
        this.mSp.setSmoothProgressDrawableColors(getResources().getIntArray(R.array.gplus_colors));
        this.mSp.setSmoothProgressDrawableMirrorMode(false);
        this.mSp.progressiveStart();
    }

    private void createScanTask() {
        this.scanTask = new CleanProgressTask();
    }

    /**
     * onCreate reads these timestamps; a value within 900000 ms of now lets the next launch skip
     * that scan.
     */
    public void saveMemoryCacheTime() {
        JunkPreference.getInstance(this).setMemoryCacheTime(new Date().getTime());
    }

    public void saveSystemCacheTime() {
        JunkPreference.getInstance(this).setSystemCacheTime(new Date().getTime());
    }

    public void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Finishes the activity first, then dismisses the dialog that triggered it.
     */
    public void onExitConfirmed(AlertDialog alertDialog, View view) {
        finish();
        alertDialog.dismiss();
    }

    /**
     * Carries the task so that its view work runs on the UI thread rather than the timer thread.
     */
    public final class ScanEmptyStateRunnable implements Runnable {
        public final CleanProgressTask task;

        public ScanEmptyStateRunnable(CleanProgressTask cleanProgressTask) {
            this.task = cleanProgressTask;
        }

        @Override
        public final void run() {
            this.task.showScanEmptyState();
        }
    }

    /**
     * Carries the callback so that showing the progress text runs on the handler's thread.
     */
    class ScanningStartRunnable implements Runnable {
        public final AdvScanCallback callback;

        public ScanningStartRunnable(AdvScanCallback advScanCallback) {
            this.callback = advScanCallback;
        }

        @Override
        public final void run() {
            this.callback.showScanningStart();
        }
    }

    /**
     * Bridges the clean view's animation end to showCleanResult.
     */
    class CleanFinishedListener implements CleanView.OnCleanAnimationListener {
        public final JunkCleanActivity activity;

        public CleanFinishedListener(JunkCleanActivity junkCleanActivity) {
            this.activity = junkCleanActivity;
        }

        @Override
        public final void onFinish() {
            this.activity.showCleanResult();
        }
    }

    /**
     * Carries a size that was already formatted on the caller's thread; only the display runs on
     * the handler's thread.
     */
    class TotalMemoryRunnable implements Runnable {
        public final JunkCleanActivity activity;
        public final StorageSize size;

        public TotalMemoryRunnable(JunkCleanActivity junkCleanActivity, StorageSize storageSize) {
            this.activity = junkCleanActivity;
            this.size = storageSize;
        }

        @Override
        public final void run() {
            this.activity.showTotalMemory(this.size);
        }
    }

    class TotalMemoryScanRunnable implements Runnable {
        public final JunkCleanActivity activity;
        public final StorageSize size;

        public TotalMemoryScanRunnable(JunkCleanActivity junkCleanActivity, StorageSize storageSize) {
            this.activity = junkCleanActivity;
            this.size = storageSize;
        }

        @Override
        public final void run() {
            this.activity.showTotalMemoryScan(this.size);
        }
    }

    /**
     * Carries the reported path so that the progress text is updated on the handler's thread.
     */
    class ScanPathRunnable implements Runnable {
        public final AdvScanCallback callback;
        public final String path;

        public ScanPathRunnable(AdvScanCallback advScanCallback, String path) {
            this.callback = advScanCallback;
            this.path = path;
        }

        @Override
        public final void run() {
            this.callback.showScanPath(this.path);
        }
    }

    /**
     * Frees memory through RxFreeMemory and records the time on a new thread. An opening within
     * fifteen minutes then skips the RAM scan and shows that category as done with no size.
     */
    public void cleanMemory() {
        RxFreeMemory rxFreeMemory = new RxFreeMemory();
        rxFreeMemory.startFreeMemory(this);
        this.runnable = new Runnable() {
            @Override
            public void run() {
                JunkCleanActivity.this.saveMemoryCacheTime();
            }
        };
        new Thread(this.runnable).start();
    }

    /**
     * Collects the package names of system cache children whose isChecked() is false. It then
     * clears them through DeleteCacheOreo on Android 8.0 and later, or through the bound service
     * before that. Without a connected service, nothing is cleared before 8.0, but the time is
     * still saved.
     */
    public void cleanSystemMemory() {
        ArrayList<String> packageNames = new ArrayList<>();
        if (this.systemCacheItems.size() > 0) {
            for (JunkChild junkChild : this.systemCacheItems) {
                if (!junkChild.isChecked()) {
                    packageNames.add(junkChild.getPackageName());
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new DeleteCacheOreo().startDelete(packageNames);
        } else {
            if (this.cleanService != null) {
                this.cleanService.cleanCache(packageNames);
            }
        }
        this.runnable = () -> saveSystemCacheTime();
        new Thread(this.runnable).start();
    }

    /**
     * Exceptions from the dialog or from the default back handling are printed and swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            if (!this.cleanStarted) {
                showExitDialog();
                return;
            }
            super.onBackPressed();
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used only below Android 8.0, where onCreate binds CleanService for the system cache scan.
     */
    class CleanServiceConnection implements ServiceConnection {
        CleanServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            JunkCleanActivity.this.cleanService = ((CleanService.CleanServiceBinder) iBinder).getService();
            JunkCleanActivity.this.cleanService.setOnActionListener(JunkCleanActivity.this);
            // A new scan starts only if the service is neither cleaning nor scanning already.
            if (!JunkCleanActivity.this.cleanService.isCleaning() && !JunkCleanActivity.this.cleanService.isScanning()) {
                JunkCleanActivity.this.cleanService.scanCache();
            }
            // serviceBound is also set by a successful bindService, so onDestroy unbinds even
            // before the connection arrives.
            JunkCleanActivity.this.serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The listener is cleared first so the service no longer calls back into this
            // activity.
            JunkCleanActivity.this.cleanService.setOnActionListener(null);
            JunkCleanActivity.this.cleanService = null;
        }
    }

    @Override
    public void onCleanerScanStarted(Context context) {
    }

    /**
     * The service-based counterpart of SystemCacheScanCallback.onFinish. The list is ignored
     * because the sizes already arrived through progress updates.
     */
    @Override
    public void onCleanerScanCompleted(Context context, List<SysCacheItem> list) {
        onSystemScanFinished();
    }

    /**
     * Each item adds its cache size to both the system cache total and the running total, as the
     * callback on 8.0 and later does.
     */
    @Override
    public void onCleanerScanProgressUpdated(Context context, SysCacheItem sysCacheItem) {
        this.systemCacheSize += sysCacheItem.getCacheSize();
        this.totalScanSize += sysCacheItem.getCacheSize();
        updateTotalMemoryScanView(this.totalScanSize);
    }

    @Override
    public void onCleanerCleanStarted(Context context) {
    }

    /**
     * The scanning button prompts only before cleaning starts. Boost opens PhoneBoostActivity and
     * closes this screen.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnClean) {
            startClean();
        } else if (id == R.id.btnScanning && !this.cleanStarted) {
            showExitDialog();
        } else if (id == R.id.btnBoost) {
            startActivity(new Intent(this, PhoneBoostActivity.class));
            finish();
        }
    }

    @Override
    public void onCleanerCleanCompleted(Context context, boolean cleared) {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_junk_cleaner);

        JunkPreference.getInstance(getActivityContext());
        // isPurchased is assigned inside the condition, so it is set whether or not the network
        // check runs; purchasers skip that check.
        if (!(isPurchased = App.getIsPurchased()) && Util.isNetworkAvailable(this)) {
            tryPlayResultAnimation();
        }
        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_left);
        }
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JunkCleanActivity.this.onBackClicked(view);
            }
        });
        // The result views must be looked up before bindViews and before any scan, since later
        // callbacks depend on both.
        initResultViews();
        bindViews();
        long time = new Date().getTime();
        long systemCacheTime = JunkPreference.getInstance(this).getSystemCacheTime();
        // Results older than 15 minutes are scanned again
        boolean memoryCacheExpired = time - JunkPreference.getInstance(this).getMemoryCacheTime() > 900000;
        boolean systemCacheExpired = time - systemCacheTime > 900000;
        // The app cache and ad-spam scans always run; the RAM and system cache scans depend on how
        // recent the last clean was.
        startAppCacheScan();
        startAdSpamScan();
        if (memoryCacheExpired) {
            startUsedRamScan();
        } else {
            onRamScanFinished();
        }
        // The system cache has three paths. A recent clean marks it done with zero size. Below 8.0
        // the service is bound. Otherwise the RxSystemCacheOreo scan runs.
        if (!systemCacheExpired) {
            onSystemScanFinished();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The scan itself starts in onServiceConnected.
            this.serviceBound = bindService(new Intent(this, CleanService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            startSystemCacheScan();
        }
        // The timer starts last, after every scan has been started or marked done.
        startScanTimer();
    }

    @Override
    public void onDestroy() {
        // Unbinding a connection that is not registered throws IllegalArgumentException, which is
        // caught and printed.
        if (this.serviceBound) {
            try {
                unbindService(this.serviceConnection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (this.cleanService != null) {
            this.cleanService = null;
        }
        // The clean animation is cancelled, the timer stopped and the shared DisposableManager
        // disposed before the activity goes away.
        if (this.cleanView != null) {
            this.cleanView.cancelAnimation();
        }
        stopScanTimer();
        DisposableManager.dispose();
        super.onDestroy();
    }

    /**
     * The text joins value and suffix with no space, unlike the result text. A formatted value of
     * zero or less disables the button, so a zero total cannot start a clean.
     */
    public void updateCleanButtonText(long size) {
        this.selectedSize = size;
        StorageSize storageSize = FormatUtil.convertStorageSize(size);
        this.selectedText.setText(getString(R.string.result_size_junk_selected, storageSize.value + storageSize.suffix));
        this.cleanButton.setText(getString(R.string.cleaner_n, storageSize.value + storageSize.suffix));
        if (storageSize.value <= 0.0f) {
            this.cleanButton.setEnabled(false);
        } else {
            this.cleanButton.setEnabled(true);
        }
    }

    /**
     * The size is formatted on the caller's thread; only the display is posted to the handler.
     */
    public void updateTotalMemoryScanView(long size) {
        this.handler.post(new TotalMemoryScanRunnable(this, FormatUtil.convertStorageSize(size)));
    }

    public void updateTotalMemoryView(long size) {
        this.handler.post(new TotalMemoryRunnable(this, FormatUtil.convertStorageSize(size)));
    }

    private Context getActivityContext() {
        return this;
    }

    /**
     * Carries the task so that the list is attached and shown on the UI thread.
     */
    class JunkListRunnable implements Runnable {
        public final CleanProgressTask task;

        public JunkListRunnable(CleanProgressTask cleanProgressTask) {
            this.task = cleanProgressTask;
        }

        @Override
        public final void run() {
            this.task.setupJunkList();
        }
    }

    public void allCleanFinished(boolean finished) {
    }
}
