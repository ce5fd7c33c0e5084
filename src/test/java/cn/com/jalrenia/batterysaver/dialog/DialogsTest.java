/*
 * Checks two callback dialogs shown from the Home activity: the time picker opening at a time
 * taken from milliseconds, and the multi-choice list keeping its checked items when the activity
 * is recreated. show adds a dialog through the fragment manager under the tag "pick" and idles the
 * main looper so the fragment has built its Dialog before the test reads it.
 */
package cn.com.jalrenia.batterysaver.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTimePickerDialog;

import cn.com.jalrenia.batterysaver.activity.Home;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Kept so a test can recreate the activity and find restored fragments through the new
     * instance.
     */
    private ActivityController<Home> controller;
    private FragmentActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Home.class).setup();
        activity = controller.get();
    }

    private Dialog show(BaseCallbackDialog<?> dialog) {
        dialog.show(activity.getSupportFragmentManager(), "pick");
        ShadowLooper.idleMainLooper();
        // getDialog is only non-null once the fragment has created its dialog, so the idle must
        // come first.
        return dialog.getDialog();
    }

    @Test
    public void timePickerOpensOnTheHourAndMinuteOfItsMilliseconds() {
        // 30600000 ms is 8.5 hours, so the picker opens at 8:30.
        TimePickupDialog dialog = TimePickupDialog.newInstance(30600000L);
        Dialog shown = show(dialog);
        assertNotNull(shown);
        ShadowTimePickerDialog shadow = org.robolectric.Shadows.shadowOf((TimePickerDialog) shown);
        assertEquals(8, shadow.getHourOfDay());
        assertEquals(30, shadow.getMinute());
    }

    @Test
    public void multiChoiceKeepsItsCheckedPositionsWhenRecreated() {
        // Only position 1 starts checked.
        show(MultiListAlertDialog.newInstance("Days", new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new int[]{1}));
        // Recreation rebuilds the fragment from saved state, so the checked positions must survive
        // it.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        Dialog restored = ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("pick")).getDialog();
        // The ListView is reached as the first child of the first child of the content view, so it
        // depends on the dialog's view layout.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) restored.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(list.isItemChecked(1));
        assertFalse(list.isItemChecked(0));
    }
}
