package cn.com.jalrenia.batterysaver.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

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

    static <V extends View> V find(View view, Class<V> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Dialog show(BaseCallbackDialog<?> dialog) {
        dialog.show(activity.getSupportFragmentManager(), "pick");
        ShadowLooper.idleMainLooper();
        return dialog.getDialog();
    }

    @Test
    public void singleChoiceReportsTappedIndexAndCloses() {
        final Object[] picked = new Object[2];
        SingleListAlertDialog dialog = SingleListAlertDialog.newInstance("Mode", new String[]{"a", "b", "c"}, 0);
        dialog.setCallbackListener(new SingleListAlertDialog.ListDialogListener() {
            @Override
            public void onSelectItem(String tag, int selectPosition) {
                picked[0] = tag;
                picked[1] = selectPosition;
            }
        });
        Dialog shown = show(dialog);
        ListView list = find(shown.getWindow().getDecorView(), ListView.class, null);
        list.performItemClick(list.getChildAt(2), 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("pick", picked[0]);
        assertEquals(2, picked[1]);
        assertFalse(shown.isShowing());
    }

    @Test
    public void multiChoiceReportsChosenKeysOnOk() {
        final String[][] keys = new String[1][];
        MultiListAlertDialog dialog = MultiListAlertDialog.newInstance("Days",
                new String[]{"mon", "tue", "wed"}, new String[]{"Monday", "Tuesday", "Wednesday"},
                new String[]{"wed"});
        dialog.setCallbackListener(new MultiListAlertDialog.ListDialogListener() {
            @Override
            public void onSelection(String tag, Integer[] selectedPositions, String[] selectedKeys) {
                keys[0] = selectedKeys;
            }
        });
        Dialog shown = show(dialog);
        ListView list = find(shown.getWindow().getDecorView(), ListView.class, null);
        list.performItemClick(list.getChildAt(0), 0, 0);
        find(shown.getWindow().getDecorView(), Button.class, "OK").performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[]{"mon", "wed"}, keys[0]);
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
