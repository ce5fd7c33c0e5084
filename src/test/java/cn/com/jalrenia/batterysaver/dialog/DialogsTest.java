package cn.com.jalrenia.batterysaver.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.app.TimePickerDialog;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTimePickerDialog;

import cn.com.jalrenia.batterysaver.activity.Home;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private FragmentActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Home.class).setup().get();
    }

    private Dialog show(BaseCallbackDialog<?> dialog) {
        dialog.show(activity.getSupportFragmentManager(), "pick");
        ShadowLooper.idleMainLooper();
        return dialog.getDialog();
    }

    @Test
    public void timePickerOpensOnTheHourAndMinuteOfItsMilliseconds() {
        TimePickupDialog dialog = TimePickupDialog.newInstance(30600000L);
        Dialog shown = show(dialog);
        assertNotNull(shown);
        ShadowTimePickerDialog shadow = org.robolectric.Shadows.shadowOf((TimePickerDialog) shown);
        assertEquals(8, shadow.getHourOfDay());
        assertEquals(30, shadow.getMinute());
    }
}
