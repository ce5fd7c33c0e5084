/*
 * Scales the layout to 90% over 100 ms and back over 100 ms through its own click listener, and
 * only after that calls the animation listener.
 */
package cn.com.jalrenia.batterysaver.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A tile: a tap shrinks it briefly (press animation); when it is back to size, the
 * OnAnimationClickListener is called.
 */
public class AnimationLinearLayout extends LinearLayout {

    public interface OnAnimationClickListener {
        void onClick();
    }

    private static final long DURATION = 100;

    private OnAnimationClickListener onAnimationClickListener;

    public AnimationLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Installed in the constructor, so a later outside call to setOnClickListener would
        // replace it and the animation listener would no longer be called.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // withEndAction chains the two steps, so the listener runs about 200 ms after the
                // tap; whichever listener is set when the second step ends is the one called.
                animate().scaleX(0.9f).scaleY(0.9f).setDuration(DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        animate().scaleX(1f).scaleY(1f).setDuration(DURATION).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                if (onAnimationClickListener != null) {
                                    onAnimationClickListener.onClick();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    public void setOnAnimationClickListener(OnAnimationClickListener listener) {
        this.onAnimationClickListener = listener;
    }
}
