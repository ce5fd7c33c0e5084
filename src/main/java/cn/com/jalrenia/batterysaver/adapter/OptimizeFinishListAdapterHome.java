/*
 * Backs a list that holds either one power-optimize row or none, as showPowerOptimize says. The
 * flag is read only in getCount, so after setShowPowerOptimize the caller has to notify the
 * adapter before the list changes. The row's button forwards its click to the listener set through
 * setOptimizeListenerHome.
 */
package cn.com.jalrenia.batterysaver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.com.jalrenia.batterysaver.R;

/**
 * The home screen's tool list: the power-optimize row, while it is to be shown.
 */
public class OptimizeFinishListAdapterHome extends BaseAdapter {

    public interface OptimizeListenerHome {
        void onClickPowerOptimize();
    }

    private final Context context;
    private OptimizeListenerHome optimizeListenerHome;
    private boolean showPowerOptimize;

    public OptimizeFinishListAdapterHome(Context context) {
        this.context = context;
    }

    public void setOptimizeListenerHome(OptimizeListenerHome optimizeListenerHome) {
        this.optimizeListenerHome = optimizeListenerHome;
    }

    public void setShowPowerOptimize(boolean showPowerOptimize) {
        this.showPowerOptimize = showPowerOptimize;
    }

    @Override
    public int getCount() {
        return showPowerOptimize ? 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        // There is no data item; the single row is fixed.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is used as it is; the click listener is set again on each call and
        // replaces the earlier one.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.row_optimize_finish_home, parent, false);
        view.findViewById(R.id.button_power_optimize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before a listener is set are dropped.
                if (optimizeListenerHome != null) {
                    optimizeListenerHome.onClickPowerOptimize();
                }
            }
        });
        return view;
    }
}
