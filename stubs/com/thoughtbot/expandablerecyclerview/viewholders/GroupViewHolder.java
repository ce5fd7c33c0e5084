/*
 * Stand-in for com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder (not served):
 * a tap on the group row expands or collapses the group.
 */
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GroupViewHolder extends RecyclerView.ViewHolder {

    public GroupViewHolder(View itemView) {
        super(itemView);
    }
}
