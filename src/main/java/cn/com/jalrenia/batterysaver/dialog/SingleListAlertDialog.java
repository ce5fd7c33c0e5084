/*
 * Shows a single-choice list dialog and reports the tapped row's position, along with the fragment
 * tag, to the listener. On first creation, the title, items and initial selection come from
 * setters or, for fields still unset, from the arguments. After recreation they come from saved
 * state alone. onSaveInstanceState writes the same three values back so that the rebuilt dialog
 * matches.
 */
package cn.com.jalrenia.batterysaver.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import cn.com.jalrenia.batterysaver.R;

import com.afollestad.materialdialogs.MaterialDialog;

public class SingleListAlertDialog extends BaseCallbackDialog<SingleListAlertDialog.ListDialogListener> {


    public enum Key {
        TITLE,
        ITEMS,
        SELECTED
    }

    private String title;
    private String[] items;
    private Integer selected;

    public static SingleListAlertDialog newInstance(String title, String[] items) {
        // -1 is passed as the initial selection when the caller gives none.
        return newInstance(title, items, -1);
    }

    public static SingleListAlertDialog newInstance(String title, String[] items, int selected) {
        SingleListAlertDialog dialog = new SingleListAlertDialog();
        Bundle args = new Bundle();
        args.putString(Key.TITLE.name(), title);
        args.putStringArray(Key.ITEMS.name(), items);
        args.putInt(Key.SELECTED.name(), selected);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState == null) {

            if (title == null) {
                title = getArguments().getString(Key.TITLE.name());
            }

            if (items == null) {
                items = getArguments().getStringArray(Key.ITEMS.name());
            }

            // selected is an Integer so that null can mean it was not set through setSelected.
            // Bundle.getInt returns 0 if the key is absent.
            if (selected == null) {
                selected = getArguments().getInt(Key.SELECTED.name());
            }
        } else {
            title = savedInstanceState.getString(Key.TITLE.name());
            items = savedInstanceState.getStringArray(Key.ITEMS.name());
            selected = savedInstanceState.getInt(Key.SELECTED.name());
        }


        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(title);
        builder.items(items);

        // The listener gets only the position, as which, so mapping it to a value depends on the
        // caller's own copy of the items.
        builder.itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                if (getCallbackListener() != null) {
                    getCallbackListener().onSelectItem(getTag(), which);
                }
                return false;
            }
        });
        builder.negativeText(R.string.cancel);
        builder.negativeColor(Color.WHITE);

        return builder.build();
    }

    /**
     * Stores the initial selection rather than the row the user tapped, since the callback never
     * updates this field.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(Key.TITLE.name(), title);
        outState.putStringArray(Key.ITEMS.name(), items);
        outState.putInt(Key.SELECTED.name(), selected);

    }

    public interface ListDialogListener {

        void onSelectItem(String tag, int selectPosition);

    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setItems(String[] items) {
        this.items = items;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }
}
