/*
 * Shows a multi-choice list dialog whose rows are the strings in items and reports the result both
 * as row positions and as the matching entries of keys. A newInstance factory stores the inputs in
 * the fragment arguments. onCreateDialog fills the fields from setters, the arguments or saved
 * state, turns the initial selection into positions, and builds a MaterialDialog. When a selection
 * is reported, the positions are mapped back to keys and passed with the fragment tag to the
 * listener. onSaveInstanceState writes the same fields so that a recreated dialog is rebuilt the
 * same way.
 */
package cn.com.jalrenia.batterysaver.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;

import cn.com.jalrenia.batterysaver.R;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * keys[i] is the key for items[i]. The selection callback indexes keys with positions taken from
 * the items list, so keys needs at least as many entries as items.
 */
public class MultiListAlertDialog extends BaseCallbackDialog<MultiListAlertDialog.ListDialogListener> {


    /**
     * Bundle key names: each constant's name() is the key used in both the arguments and the saved
     * state.
     */
    public enum Key {
        TITLE,
        KEYS,
        ITEMS,
        SELECTED_POSITIONS,
        SELECTED_KEYS
    }

    private String title;
    private String[] keys;
    private String[] items;
    private int[] selectedPositions;
    private String[] selectedKeys;

    public static MultiListAlertDialog newInstance(String title, String[] keys, String[] items) {
        // Passes an empty position array rather than null, so the dialog opens with nothing
        // checked and the key-based selection path is not taken.
        return newInstance(title, keys, items, new int[]{});
    }

    public static MultiListAlertDialog newInstance(String title, String[] keys, String[] items, int[] selectedPositions) {
        MultiListAlertDialog dialog = new MultiListAlertDialog();
        Bundle args = new Bundle();
        args.putString(Key.TITLE.name(), title);
        args.putStringArray(Key.KEYS.name(), keys);
        args.putStringArray(Key.ITEMS.name(), items);
        args.putIntArray(Key.SELECTED_POSITIONS.name(), selectedPositions);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Leaves SELECTED_POSITIONS out of the arguments so it reads back as null, which lets
     * onCreateDialog fall through to matching selectedKeys against keys.
     */
    public static MultiListAlertDialog newInstance(String title, String[] keys, String[] items, String[] selectedKeys) {
        MultiListAlertDialog dialog = new MultiListAlertDialog();
        Bundle args = new Bundle();
        args.putString(Key.TITLE.name(), title);
        args.putStringArray(Key.KEYS.name(), keys);
        args.putStringArray(Key.ITEMS.name(), items);
        args.putStringArray(Key.SELECTED_KEYS.name(), selectedKeys);
        dialog.setArguments(args);
        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On first creation, a value set through a setter before showing wins over the matching
        // argument, because only fields that are still null are filled from the arguments. After
        // recreation, every field is replaced by the saved state.
        if (savedInstanceState == null) {
            if (title == null) {
                title = getArguments().getString(Key.TITLE.name());
            }

            if (keys == null) {
                keys = getArguments().getStringArray(Key.KEYS.name());
            }

            if (items == null) {
                items = getArguments().getStringArray(Key.ITEMS.name());
            }

            if (selectedPositions == null) {
                selectedPositions = getArguments().getIntArray(Key.SELECTED_POSITIONS.name());
            }

            if (selectedKeys == null) {
                selectedKeys = getArguments().getStringArray(Key.SELECTED_KEYS.name());
            }

        } else {
            title = savedInstanceState.getString(Key.TITLE.name());
            keys = savedInstanceState.getStringArray(Key.KEYS.name());
            items = savedInstanceState.getStringArray(Key.ITEMS.name());
            selectedPositions = savedInstanceState.getIntArray(Key.SELECTED_POSITIONS.name());
            selectedKeys = savedInstanceState.getStringArray(Key.SELECTED_KEYS.name());
        }

        List<Integer> selectedPositionList = new ArrayList<>();

        // selectedPositions 比 selectedKeys 要优先
        if (selectedPositions != null) {
            for (int selectedPosition : selectedPositions) {
                selectedPositionList.add(selectedPosition);
            }
        } else if (selectedKeys != null) {
            // Walks keys in order and stops at the first matching selected key, so each position
            // is added at most once and the result follows the order of keys. For example, keys
            // {"a","b","c"} with selectedKeys {"c","a"} gives positions [0, 2]. Selected keys that
            // are not in keys are ignored.
            for (int i = 0; i < keys.length; i++) {
                for (String key : selectedKeys) {
                    if (keys[i].equals(key)) {
                        selectedPositionList.add(i);
                        break;
                    }
                }
            }
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

        builder.title(title);
        builder.items(items);
        builder.itemsCallbackMultiChoice(selectedPositionList.toArray(new Integer[selectedPositionList.size()]), new MaterialDialog.ListCallbackMultiChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, Integer[] selectedPositions, CharSequence[] text) {

                // Converts each chosen position to its key, so positions [0, 2] over keys
                // {"x","y","z"} become {"x","z"}. The two arrays handed to the listener stay
                // index-aligned.
                String[] selectedKeys = new String[selectedPositions.length];

                for (int i = 0; i < selectedPositions.length; i++) {

                    int selectedPosition = selectedPositions[i];

                    selectedKeys[i] = keys[selectedPosition];

                }

                if (getCallbackListener() != null) {
                    // The fragment tag is passed so that a listener shared by several dialogs can
                    // tell which one reported.
                    getCallbackListener().onSelection(getTag(), selectedPositions, selectedKeys);
                }
                return false;
            }
        });
        builder.positiveText(R.string.ok);
        builder.negativeText(R.string.cancel);
        builder.negativeColor(Color.WHITE);

        return builder.build();
    }

    /**
     * Saves the initial selection inputs, not the user's current checks, because the callback
     * works on its own parameter and never updates the selectedPositions or selectedKeys fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(Key.TITLE.name(), title);
        outState.putStringArray(Key.KEYS.name(), keys);
        outState.putStringArray(Key.ITEMS.name(), items);
        outState.putIntArray(Key.SELECTED_POSITIONS.name(), selectedPositions);
        outState.putStringArray(Key.SELECTED_KEYS.name(), selectedKeys);

    }


    public interface ListDialogListener {

        void onSelection(String tag, Integer[] selectedPositions, String[] selectedKeys);

    }

    /**
     * These setters only take effect when they run before the dialog is first created, since
     * onCreateDialog then consults the arguments only for fields that are still null.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    public void setItems(String[] items) {
        this.items = items;
    }

    public void setSelectedPositions(int[] selectedPositions) {
        this.selectedPositions = selectedPositions;
    }

    public void setSelectedKeys(String[] selectedKeys) {
        this.selectedKeys = selectedKeys;
    }
}
