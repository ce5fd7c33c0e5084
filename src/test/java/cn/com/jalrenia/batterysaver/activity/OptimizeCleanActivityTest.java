/*
 * Checks three things. The clean screen stops running apps that are not on its white list and
 * shows how many it stopped. The CPU cooler screen does the same and also shows the battery
 * temperature. Home starts BatteryCheckService when it is created.
 */
package cn.com.jalrenia.batterysaver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.screen.cooler.activity.CpuCoolActivity;
import cn.com.jalrenia.batterysaver.service.BatteryCheckService;
import cn.com.jalrenia.batterysaver.service.BatteryCheckServiceTest;

@RunWith(RobolectricTestRunner.class)
public class OptimizeCleanActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void stopsRunningAppsNotOnWhiteListAndShowsCount() {
        // Three running apps with the process ids checked below, this app's own package last.
        BatteryCheckServiceTest.runningApps(app, new String[]{"com.example.game", "com.example.chat", app.getPackageName()},
                new int[]{5000001, 5000002, 5000003});
        OptimizeCleanActivity activity = Robolectric.buildActivity(OptimizeCleanActivity.class,
                OptimizeCleanActivity.newInstance(app, BatteryCheckService.MEMORY_NOTIFICATION_KEY)).setup().get();

        // Stopped apps are seen through Robolectric's record of killed process ids.
        assertTrue(ShadowProcess.wasKilled(5000001));
        assertTrue(ShadowProcess.wasKilled(5000002));
        assertFalse(ShadowProcess.wasKilled(5000003)); // this app is white-listed
        // Two apps were stopped, which is the first argument of the result text.
        assertEquals(activity.getString(R.string.apps_stop, 2, 4), text(activity, R.id.text_result));
    }

    @Test
    public void cpuCoolerIsTheSameScreenWithTheTemperature() {
        // Only the temperature is set: 385 tenths of a degree is 38.5, the value the cooler screen
        // formats.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 385));
        ShadowLooper.idleMainLooper();
        BatteryCheckServiceTest.runningApps(app, new String[]{"com.example.game"}, new int[]{5000001});
        CpuCoolActivity activity = Robolectric.buildActivity(CpuCoolActivity.class).setup().get();

        assertEquals(activity.getString(R.string.cpu_temperature, 38.5f), text(activity, R.id.text_temperature));
        assertEquals(activity.getString(R.string.apps_stop, 1, 2), text(activity, R.id.text_result));
    }

    @Test
    public void homeStartsTheBatteryCheckOnCreate() {
        Robolectric.buildActivity(Home.class).setup();
        // The next service recorded after Home launched is the battery check.
        assertEquals(BatteryCheckService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
