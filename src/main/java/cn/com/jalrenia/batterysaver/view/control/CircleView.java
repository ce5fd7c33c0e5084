package cn.com.jalrenia.batterysaver.view.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring drawn clockwise from the top over drawAngle degrees (a full ring until it is set).
 */
public class CircleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float drawAngle = 360;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#3fb549"));
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    /** Called by ObjectAnimator for the "drawAngle" property. */
    public void setDrawAngle(float drawAngle) {
        this.drawAngle = drawAngle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(oval, -90, drawAngle, false, paint);
    }
}
