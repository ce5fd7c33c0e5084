/*
 * Stand-in for com.github.aakira.expandablelayout.ExpandableRelativeLayout (not served), written
 * from HomeFragment's calls: toggle() shows or hides the layout, and the callbacks run on the next
 * turn of the main loop, so a listener set right after toggle() still hears them.
 */
package com.github.aakira.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ExpandableRelativeLayout extends RelativeLayout {

    private ExpandableLayoutListener listener;

    public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(ExpandableLayoutListener listener) {
        this.listener = listener;
    }

    public void toggle() {
        final boolean open = getVisibility() != VISIBLE;
        setVisibility(open ? VISIBLE : GONE);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onAnimationStart();
                if (open) {
                    listener.onPreOpen();
                    listener.onOpened();
                } else {
                    listener.onPreClose();
                    listener.onClosed();
                }
                listener.onAnimationEnd();
            }
        });
    }
}
