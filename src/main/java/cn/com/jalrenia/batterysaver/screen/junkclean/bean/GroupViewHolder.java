/*
 * Holds the header-row views of a junk group, found by id once per inflated row; an id missing
 * from the layout leaves its field null.
 */
package cn.com.jalrenia.batterysaver.screen.junkclean.bean;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jalrenia.batterysaver.R;

/**
 * Like the child holder, it names the library base class in full because the simple names are the
 * same.
 */
public class GroupViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {
    public final View lrHeadLayout;
    public final TextView tvGroupName;
    public final TextView tvGroupSize;
    public final ImageView ivGroupBox;

    public GroupViewHolder(View itemView) {
        super(itemView);
        lrHeadLayout = itemView.findViewById(R.id.lrHeadLayout);
        tvGroupName = itemView.findViewById(R.id.tvGroupName);
        tvGroupSize = itemView.findViewById(R.id.tvGroupSize);
        ivGroupBox = itemView.findViewById(R.id.ivGroupBox);
    }
}
