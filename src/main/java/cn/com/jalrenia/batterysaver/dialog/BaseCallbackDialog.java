package cn.com.jalrenia.batterysaver.dialog;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog fragment that hands its answer to an optional listener.
 */
public class BaseCallbackDialog<T> extends DialogFragment {

    private T callbackListener;

    public void setCallbackListener(T callbackListener) {
        this.callbackListener = callbackListener;
    }

    public T getCallbackListener() {
        return callbackListener;
    }
}
