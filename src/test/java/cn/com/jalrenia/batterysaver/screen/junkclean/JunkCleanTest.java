/*
 * Drives the junk-clean screen end to end on Robolectric's emulated external storage. Each test
 * plants files, a running process and system-cache stats, opens the activity, waits for the scan,
 * then inspects rows, checkbox drawables, totals, dialogs and files left on disk. Scanning and
 * deleting finish off the main thread, so waitFor polls a condition while advancing the main
 * looper. Rows are looked up by title among the RecyclerView's laid-out children, group headers
 * and child rows alike, which is why the configured screen is tall enough to lay out the whole
 * list. Each tap idles the looper so rows rebind before the next assertion.
 */
package cn.com.jalrenia.batterysaver.screen.junkclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Debug;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.screen.junkclean.bean.StorageSize;
import cn.com.jalrenia.batterysaver.screen.junkclean.ui.JunkCleanActivity;
import cn.com.jalrenia.batterysaver.screen.junkclean.util.FormatUtil;
import cn.com.jalrenia.batterysaver.screen.phoneboost.ui.PhoneBoostActivity;

/**
 * Fixture: app "com.example.game" running (2 MB) with 4000 bytes of cache folders, 200 + 300
 * bytes of .tmp/.log files, an APK, and 5000 bytes of system cache for this app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp", shadows = JunkCleanTest.MemoryShadow.class)
public class JunkCleanTest {
    static final String GAME = "com.example.game";

    /** The platform's per-process memory (Robolectric has none): 2048 kB each. */
    @Implements(ActivityManager.class)
    public static class MemoryShadow extends ShadowActivityManager {
        /**
         * Robolectric reports no per-process memory, so each pid is given otherPss 2048 kB; the
         * screen shows this as 2.0MB, and total() counts it as 2097152 bytes.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                infos[i].otherPss = 2048;
            }
            return infos;
        }
    }

    Context app = RuntimeEnvironment.getApplication();
    /**
     * The emulated external storage root, under which all junk files are planted.
     */
    File ext = Environment.getExternalStorageDirectory();
    File apk = new File(ext, "old.apk");
    JunkCleanActivity activity;

    /**
     * Creates missing parent folders, writes the given number of zero bytes and returns the file
     * so callers can keep a reference.
     */
    static File write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Before
    public void setUp() throws IOException {
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        // Every test starts with GAME as a launchable app with one running process, pid 4242;
        // tests that need other processes replace this list.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // The double-brace initializer adds the launcher category to the MAIN filter.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, new IntentFilter(Intent.ACTION_MAIN) {{
            addCategory(Intent.CATEGORY_LAUNCHER);
        }});
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(GAME, 4242, new String[]{GAME});
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    void fillStorage() throws IOException {
        // GAME gets 4000 bytes of folders: 3000 in cache and 1000 in files/Logs, both listed in
        // its details dialog.
        write(new File(ext, "Android/data/" + GAME + "/cache/a.bin"), 3000);
        write(new File(ext, "Android/data/" + GAME + "/files/Logs/b.bin"), 1000);
        // These 200 + 300 bytes make up the Ad junk group.
        write(new File(ext, "junk.tmp"), 200);
        write(new File(ext, "app.log"), 300);
        // A real archive from the build output is copied in, so the APK scan can read it; the
        // 50-byte fake.apk in the last test counts as 0.
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
        // The 5000 bytes of system cache are registered for this app's own package on the default
        // volume.
        StorageStats stats = new StorageStats();
        stats.cacheBytes = 5000;
        shadowOf((StorageStatsManager) app.getSystemService(Context.STORAGE_STATS_SERVICE))
                .addStorageStats(StorageManager.UUID_DEFAULT, app.getPackageName(), Process.myUserHandle(), stats);
    }

    /**
     * Each of up to 200 rounds advances the main looper 50 ms and sleeps 20 ms of real time so
     * worker threads can progress. The assertion fails the test if the condition never holds, and
     * the last 100 ms idle flushes UI updates posted after it held.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(condition.call());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    JunkCleanActivity openAndScan() throws Exception {
        // setup runs create, start and resume. The scan is finished when either the result list or
        // the nothing-found star animation is visible.
        activity = Robolectric.buildActivity(JunkCleanActivity.class).setup().get();
        waitFor(() -> shown(R.id.lrMain) || shown(R.id.lrStarAnimation));
        return activity;
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The list row whose title is the given text. */
    View row(String title) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Group headers carry tvGroupName and child rows carry tvJunkTitle, so the title view
            // is chosen by whichever exists.
            TextView name = row.findViewById(row.findViewById(R.id.tvGroupName) != null ? R.id.tvGroupName : R.id.tvJunkTitle);
            if (name.getText().toString().equals(title)) {
                return row;
            }
        }
        // A row that was removed or never laid out gives null.
        return null;
    }

    String size(String title) {
        View row = row(title);
        TextView size = row.findViewById(R.id.tvGroupSize) != null ? row.findViewById(R.id.tvGroupSize) : row.findViewById(R.id.tvJunkSize);
        return size.getText().toString();
    }

    int box(String title) {
        View row = row(title);
        View box = row.findViewById(R.id.ivGroupBox) != null ? row.findViewById(R.id.ivGroupBox) : row.findViewById(R.id.ivChildBox);
        // The drawable's source resource tells which of the check, uncheck or intermediate images
        // is shown.
        return shadowOf(((android.widget.ImageView) box).getDrawable()).getCreatedFromResId();
    }

    void tap(String title, int id) {
        row(title).findViewById(id).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    static String fmt(long bytes) {
        // Uses the screen's own formatter, so value and suffix join with no space, as in the list
        // rows.
        StorageSize size = FormatUtil.convertStorageSize(bytes);
        return size.value + size.suffix;
    }

    long total() {
        // 4000 bytes of GAME folders plus 5000 of system cache give 9000, then 500 of ad junk, the
        // APK, and 2 MB of process memory.
        return 9000 + 500 + apk.length() + 2097152;
    }

    @Test
    public void scanShowsTotalThenGroupsWithCheckedChildrenAndCleanButton() throws Exception {
        fillStorage();
        openAndScan();
        assertEquals(fmt(total()), text(R.id.tvTotalMemoryScan) + text(R.id.tvTotalMemoryTypeScan));
        assertTrue(shown(R.id.lrMain));
        assertEquals(fmt(total()), text(R.id.tvTotalMemory) + text(R.id.tvTotalMemoryType));
        // Sizes are in units of 1024 with two decimals: 9000 gives 8.79KB, 5000 gives 4.88KB and
        // 4000 gives 3.91KB. Every group and child starts checked.
        String[][] rows = {{"Cache junk", "8.79KB"}, {"System cache", "4.88KB"}, {GAME, "3.91KB"},
                {"Ad junk", "500.0B"}, {"junk.tmp", "200.0B"}, {"app.log", "300.0B"},
                {"Obsolete APKs", fmt(apk.length())}, {"old.apk", fmt(apk.length())}, {"Memory", "2.0MB"}, {"Used RAM", "2.0MB"}};
        for (String[] row : rows) {
            assertEquals(row[0], row[1], size(row[0]));
            assertEquals(row[0], R.drawable.ic_checkbox_check, box(row[0]));
        }
        assertEquals("Clean " + fmt(total()), text(R.id.btnClean));
        assertEquals("Selected: " + fmt(total()), text(R.id.tvSelected));
    }

    @Test
    public void reviewUpdatesBoxesAndTotalAndDetailsDialogDeletesTheRow() throws Exception {
        fillStorage();
        openAndScan();
        // Unchecking GAME leaves System cache checked, so Cache junk turns intermediate.
        // Unchecking the Ad junk group unchecks its children, so Clean drops by 4000 and 500.
        tap(GAME, R.id.ivChildBox);
        assertEquals(R.drawable.ic_checkbox_uncheck, box(GAME));
        assertEquals(R.drawable.ic_checkbox_intermediate, box("Cache junk"));
        tap("Ad junk", R.id.ivGroupBox);
        assertEquals(R.drawable.ic_checkbox_uncheck, box("Ad junk"));
        assertEquals(R.drawable.ic_checkbox_uncheck, box("app.log"));
        assertEquals("Clean " + fmt(total() - 4000 - 500), text(R.id.btnClean));
        // Tapping an intermediate group checks all of it again, GAME included.
        tap("Cache junk", R.id.ivGroupBox);
        assertEquals(R.drawable.ic_checkbox_check, box(GAME));
        // Used RAM is Memory's only child, so unchecking it unchecks the group too.
        tap("Used RAM", R.id.ivChildBox);
        assertEquals(R.drawable.ic_checkbox_uncheck, box("Memory"));
        assertEquals("Selected: " + fmt(total() - 500 - 2097152), text(R.id.tvSelected));

        // The details dialog lists each folder on its own line, as a path from the storage root.
        tap(GAME, R.id.llDetails);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Size: 3.91KB", ((TextView) dialog.findViewById(R.id.tvFileSize)).getText().toString());
        assertEquals("Path:\n/Android/data/" + GAME + "/cache\n/Android/data/" + GAME + "/files/Logs",
                ((TextView) dialog.findViewById(R.id.tvFilePath)).getText().toString());
        // Confirming empties the folders but keeps them. The row then disappears, Cache junk
        // shrinks to the system cache alone, and the total drops by 4000.
        dialog.findViewById(R.id.tvConfirm).performClick();
        File cache = new File(ext, "Android/data/" + GAME + "/cache");
        waitFor(() -> cache.list().length == 0 && !new File(ext, "Android/data/" + GAME + "/files/Logs/b.bin").exists());
        assertFalse(dialog.isShowing());
        assertNull(row(GAME));
        assertEquals("4.88KB", size("Cache junk"));
        assertEquals(fmt(total() - 4000), text(R.id.tvTotalMemory) + text(R.id.tvTotalMemoryType));
    }

    @Test
    public void cleanDeletesCheckedItemsPlaysAnimationAndShowsCleanedSize() throws Exception {
        fillStorage();
        // A 100-byte file in this app's cache folder is deleted too, yet the expected cleaned
        // figure is the total minus only the unchecked 300-byte app.log.
        File ownCache = write(new File(app.getCacheDir(), "c.bin"), 100);
        long cleaned = total() - 300;
        openAndScan();
        tap("app.log", R.id.ivChildBox);
        activity.findViewById(R.id.btnClean).performClick();
        // The animation shows at once, and 3500 ms of looper time lets it play out.
        assertTrue(shown(R.id.lrAnimation));
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The last package handed to killBackgroundProcesses must be GAME.
        waitFor(() -> !apk.exists() && !new File(ext, "junk.tmp").exists() && !ownCache.exists()
                && !new File(ext, "Android/data/" + GAME + "/cache/a.bin").exists()
                && GAME.equals(shadowOf(am).getBackgroundPackage()));
        assertTrue(new File(ext, "app.log").exists());
        // Cleaning removes folder contents but leaves the folder itself.
        assertTrue(new File(ext, "Android/data/" + GAME + "/cache").isDirectory());
        assertTrue(shown(R.id.lrResultClean));
        StorageSize size = FormatUtil.convertStorageSize(cleaned);
        // The cleaned size puts a space between value and suffix, unlike the list rows.
        assertEquals(size.value + " " + size.suffix, text(R.id.tvCleaned));
        assertEquals(app.getString(R.string.result_clean_first_desc), text(R.id.tvResult));
    }

    @Test
    public void nothingFoundShowsEmptyResultAndBoostOpensBoostScreen() throws Exception {
        // With no process and no planted files the scan finds nothing, so the star animation
        // shows, and after 3100 ms the result shows the other message.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        openAndScan();
        assertTrue(shown(R.id.lrStarAnimation));
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertTrue(shown(R.id.lrResultClean));
        assertEquals(app.getString(R.string.result_clean_3min_first_desc), text(R.id.tvResult));
        activity.findViewById(R.id.btnBoost).performClick();
        // Boost opens the phone-boost screen and finishes this one.
        assertEquals(PhoneBoostActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backBeforeCleanAsksToConfirm() throws Exception {
        openAndScan();
        // Back before cleaning only opens a confirm dialog; the activity finishes only once the
        // dialog is confirmed.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alert_dialog_on_back_junk), ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        assertFalse(activity.isFinishing());
        dialog.findViewById(R.id.tvConfirm).performClick();
        assertTrue(activity.isFinishing());
    }

    /** White-listed, excluded, unmatched or refused items are not counted; an empty group is unchecked. */
    @Test
    public void scansSkipWhatIsNotJunk() throws Exception {
        // Files are planted in another package's cache folder, in GAME's files root and its images
        // folder, and under Music; the expected sizes below show that none of them is counted.
        write(new File(ext, "Android/data/com.whatsapp/cache/x.bin"), 500);
        write(new File(ext, "Android/data/" + GAME + "/files/loose.bin"), 700);
        write(new File(ext, "Android/data/" + GAME + "/files/images/p.bin"), 700);
        write(new File(ext, "Music/song.tmp"), 400);
        write(new File(ext, "fake.apk"), 50);
        // The two thumbnails total 60 + 40 = 100 bytes, shown as a .thumbnails row whose size
        // matches Ad junk.
        write(new File(ext, "DCIM/.thumbnails/t1.jpg"), 60);
        write(new File(ext, "DCIM/.thumbnails/t2.jpg"), 40);
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 7, new String[]{app.getPackageName()});
        // Only this app itself is running, so Memory comes out at 0.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(own));
        openAndScan();
        assertEquals("0.0B", size("Cache junk"));
        // A group with nothing found shows unchecked.
        assertEquals(R.drawable.ic_checkbox_uncheck, box("Cache junk"));
        assertEquals("100.0B", size(".thumbnails"));
        assertEquals("100.0B", size("Ad junk"));
        assertEquals("0.0B", size("Obsolete APKs"));
        assertEquals("0.0B", size("Memory"));
        // Five items are the four group headers plus the .thumbnails child.
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        tap("Ad junk", R.id.ivGroupBox);
        assertEquals("Clean 0.0B", text(R.id.btnClean));
        // With nothing selected, the Clean button reads 0.0B and is disabled.
        assertFalse(activity.findViewById(R.id.btnClean).isEnabled());
    }
}
