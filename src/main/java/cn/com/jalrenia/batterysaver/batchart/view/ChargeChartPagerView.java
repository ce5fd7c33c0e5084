package cn.com.jalrenia.batterysaver.batchart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Page dots: mCount dots in a centred row, the one at mSelectIndex highlighted. */
public class ChargeChartPagerView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCount;
    private int mSelectIndex;

    public ChargeChartPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getmCount() {
        return mCount;
    }

    public void setmCount(int count) {
        mCount = count;
    }

    public int getmSelectIndex() {
        return mSelectIndex;
    }

    public void setmSelectIndex(int selectIndex) {
        mSelectIndex = selectIndex;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = 3 * getResources().getDisplayMetrics().density;
        float step = 4 * radius;
        float x = (getWidth() - step * (mCount - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < mCount; i++) {
            paint.setColor(i == mSelectIndex ? Color.parseColor("#65a1fb") : Color.parseColor("#c8cbcd"));
            canvas.drawCircle(x + i * step, y, radius, paint);
        }
    }
}
