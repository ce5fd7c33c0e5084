/*
 * Holds the child-row views of the expandable junk list, looking each one up once in the
 * constructor so binding code can reuse them when the row is recycled.
 */
package cn.com.jalrenia.batterysaver.screen.junkclean.bean;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jalrenia.batterysaver.R;

/**
 * Shares its simple name with the library base class, so the base class is named in full here.
 */
public class ChildViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder {
    public final ImageView ivJunkIcon;
    public final TextView tvJunkTitle;
    public final TextView tvJunkSize;
    public final ImageView ivChildBox;
    /**
     * Typed as a plain View, so any layout type can back this area.
     */
    public final View llDetails;

    public ChildViewHolder(View itemView) {
        super(itemView);
        ivJunkIcon = itemView.findViewById(R.id.ivJunkIcon);
        tvJunkTitle = itemView.findViewById(R.id.tvJunkTitle);
        tvJunkSize = itemView.findViewById(R.id.tvJunkSize);
        ivChildBox = itemView.findViewById(R.id.ivChildBox);
        llDetails = itemView.findViewById(R.id.llDetails);
    }
}
