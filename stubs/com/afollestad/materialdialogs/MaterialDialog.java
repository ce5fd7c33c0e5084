/*
 * Stand-in for com.afollestad.materialdialogs.MaterialDialog (0.9.x): only the Builder calls that
 * SingleListAlertDialog and MultiListAlertDialog make, written from those callers. The served
 * library needs the Android Support Library, which is not served.
 */
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the list dialog from plain framework views, with a ListView and up to two Buttons, so the
 * library's own layout, styling and options are not reproduced; the Builder only stores what the
 * dialog's constructor reads.
 */
public class MaterialDialog extends Dialog {

    public interface ListCallbackSingleChoice {
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public interface ListCallbackMultiChoice {
        boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text);
    }

    private final ListView listView;

    private MaterialDialog(final Builder builder) {
        // A dark dialog theme, so that the white negative text the callers ask for stays readable.
        super(builder.context, android.R.style.Theme_Material_Dialog);
        Context context = getContext();
        setTitle(builder.title);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(context);
        final CharSequence[] items = builder.items != null ? builder.items : new CharSequence[0];
        boolean multi = builder.multiCallback != null;
        listView.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(context, multi
                ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, items));
        if (multi) {
            for (Integer position : builder.selectedIndices) {
                listView.setItemChecked(position, true);
            }
        } else if (builder.selectedIndex >= 0) {
            listView.setItemChecked(builder.selectedIndex, true);
        }
        // A single-choice list has no positive button: a tap reports the item and closes.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap here calls the single-choice callback at once, ignores its boolean result
                // and dismisses, while the library by default calls it only when the positive
                // button is pressed, unless alwaysCallSingleChoiceCallback() is set, and uses the
                // result to decide whether the selection is accepted.
                if (builder.singleCallback != null) {
                    builder.singleCallback.onSelection(MaterialDialog.this, view, position, items[position]);
                    dismiss();
                }
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(android.view.Gravity.END);
        if (builder.negativeText != 0) {
            Button negative = new Button(context);
            negative.setText(builder.negativeText);
            negative.setTextColor(builder.negativeColor);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            buttons.addView(negative);
        }
        if (builder.positiveText != 0) {
            Button positive = new Button(context);
            positive.setText(builder.positiveText);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (builder.multiCallback != null) {
                        List<Integer> which = new ArrayList<>();
                        List<CharSequence> text = new ArrayList<>();
                        SparseBooleanArray checked = listView.getCheckedItemPositions();
                        for (int i = 0; i < items.length; i++) {
                            if (checked.get(i)) {
                                which.add(i);
                                text.add(items[i]);
                            }
                        }
                        // The callback's boolean result is ignored here, whereas the library uses
                        // it to decide whether a change to the checked items is allowed.
                        builder.multiCallback.onSelection(MaterialDialog.this,
                                which.toArray(new Integer[0]), text.toArray(new CharSequence[0]));
                    }
                    dismiss();
                }
            });
            buttons.addView(positive);
        }
        root.addView(buttons);
        setContentView(root);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence[] items;
        private int selectedIndex = -1;
        private Integer[] selectedIndices = new Integer[0];
        private ListCallbackSingleChoice singleCallback;
        private ListCallbackMultiChoice multiCallback;
        private int positiveText;
        private int negativeText;
        private int negativeColor = 0xff000000;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            this.singleCallback = callback;
            return this;
        }

        public Builder itemsCallbackMultiChoice(Integer[] selectedIndices, ListCallbackMultiChoice callback) {
            this.selectedIndices = selectedIndices != null ? selectedIndices : new Integer[0];
            this.multiCallback = callback;
            return this;
        }

        public Builder positiveText(int positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder negativeText(int negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder negativeColor(int negativeColor) {
            this.negativeColor = negativeColor;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
