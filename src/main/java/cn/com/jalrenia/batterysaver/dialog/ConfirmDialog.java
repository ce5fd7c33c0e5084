/*
 * Builds a two-button alert from the title and message kept in its arguments and reports the
 * user's choice to the listener held by BaseCallbackDialog. Each callback carries this fragment's
 * tag, so one listener can serve several confirm dialogs and tell them apart. The dialog must be
 * created through newInstance so that onCreateDialog finds its arguments, and each callback is
 * skipped when no listener was set.
 */
package cn.com.jalrenia.batterysaver.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import cn.com.jalrenia.batterysaver.R;

/**
 * Asks the user to confirm. The answer goes to the listener with this dialog's tag: OK, Cancel,
 * or canceled (back key or a tap outside).
 */
public class ConfirmDialog extends BaseCallbackDialog<ConfirmDialog.DialogCallbackListener> {

    private static final String TITLE = "title";
    private static final String CONTENT = "content";

    /**
     * Keeping the texts in the arguments Bundle rather than in fields lets the fragment rebuild
     * the same dialog when it is recreated from saved state.
     */
    public static ConfirmDialog newInstance(String title, String content) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(CONTENT, content);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is null unless arguments were set, as newInstance does; a dialog made
        // with the bare constructor fails here.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(TITLE))
                .setMessage(getArguments().getString(CONTENT))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getCallbackListener() != null) {
                            getCallbackListener().onPositiveButtonClicked(getTag());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getCallbackListener() != null) {
                            getCallbackListener().onNegativeButtonClicked(getTag());
                        }
                    }
                })
                .create();
    }

    /**
     * Button clicks dismiss the dialog without coming here, so Cancel and a cancel by back key or
     * outside tap reach the listener as different callbacks.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getCallbackListener() != null) {
            getCallbackListener().onCanceled(getTag());
        }
    }

    /**
     * Each method receives the tag the dialog was shown with, which is null if it was shown
     * without one.
     */
    public interface DialogCallbackListener {
        void onPositiveButtonClicked(String tag);

        void onNegativeButtonClicked(String tag);

        void onCanceled(String tag);
    }
}
