/*
 * Draws a chevron as a stroked path whose tip sits low or high depending on the activated state,
 * which setChecked sets.
 */
package cn.com.jalrenia.batterysaver.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The arrow of an expandable panel: it points down, and up while checked (panel open). The
 * checked state is the view's activated state.
 */
public class ExtendExpandView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ExtendExpandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF757575);
    }

    public void setChecked(boolean checked) {
        setActivated(checked);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // The tip and the ends swap between a third and two thirds of the height: for h of 30,
        // pointing down puts the tip at 20 and the ends at 10, and pointing up reverses them.
        float tip = isActivated() ? h / 3 : h * 2 / 3;
        float ends = isActivated() ? h * 2 / 3 : h / 3;
        path.reset();
        // The arm ends sit at a quarter and three quarters of the width, with the tip at the
        // center.
        path.moveTo(w / 4, ends);
        path.lineTo(w / 2, tip);
        path.lineTo(w * 3 / 4, ends);
        canvas.drawPath(path, paint);
    }
}
