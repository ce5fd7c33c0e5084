package cn.com.jalrenia.batterysaver.batchart.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.batchart.model.MDayHistoryBattery;

/** One page of the battery history pager: draws its day's levels over the six 4-hour slots. */
public class BatteryHistoryPagerFragment extends Fragment {

    private MDayHistoryBattery mData;
    private ChartView chartView;

    public static BatteryHistoryPagerFragment newInstance() {
        return new BatteryHistoryPagerFragment();
    }

    /** The page's day; changes to it show after updateReloadData(). */
    public MDayHistoryBattery getmData() {
        return mData;
    }

    public void setmData(MDayHistoryBattery data) {
        mData = data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_battery_history_page, container, false);
        chartView = rootView.findViewById(R.id.chart_battery_day);
        chartView.setDay(mData);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        chartView = null;
    }

    /** Redraws the page from its day. */
    public void updateReloadData() {
        if (chartView != null) {
            chartView.setDay(mData);
        }
    }

    /** Levels 0–100 against the day's six slots; each point sits at its hour mile. */
    public static class ChartView extends View {

        private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private MDayHistoryBattery day;

        public ChartView(Context context, AttributeSet attrs) {
            super(context, attrs);
            float density = getResources().getDisplayMetrics().density;
            gridPaint.setColor(Color.parseColor("#d0d4d8"));
            gridPaint.setStrokeWidth(density);
            linePaint.setColor(Color.parseColor("#65a1fb"));
            linePaint.setStrokeWidth(2 * density);
        }

        public void setDay(MDayHistoryBattery day) {
            this.day = day;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float pad = 8 * getResources().getDisplayMetrics().density;
            float width = getWidth() - 2 * pad;
            float height = getHeight() - 2 * pad;
            for (int i = 0; i <= 4; i++) {
                float y = pad + height * i / 4;
                canvas.drawLine(pad, y, pad + width, y, gridPaint);
            }
            for (int slot = 0; slot <= MDayHistoryBattery.SLOTS; slot++) {
                float x = pad + width * slot / MDayHistoryBattery.SLOTS;
                canvas.drawLine(x, pad, x, pad + height, gridPaint);
            }
            if (day == null) {
                return;
            }
            float lastX = -1, lastY = -1;
            for (int slot = 0; slot < MDayHistoryBattery.SLOTS; slot++) {
                int level = day.getBatteryLevels().get(slot);
                if (level < 0) {
                    continue;
                }
                float x = pad + width * day.getDateMile()[slot] / MDayHistoryBattery.SLOTS;
                float y = pad + height * (100 - level) / 100f;
                if (lastX >= 0) {
                    canvas.drawLine(lastX, lastY, x, y, linePaint);
                }
                canvas.drawCircle(x, y, linePaint.getStrokeWidth() * 2, linePaint);
                lastX = x;
                lastY = y;
            }
        }
    }
}
