/*
 * Binds junk-clean groups and their child rows into an expandable list, with a three-state
 * checkbox per group (1 checked, 0 unchecked, -1 partial). Tapping a child's box toggles that
 * child and recomputes its group's state. Tapping a group's box sets every child in the group at
 * once. Both paths push the checked byte total to the hosting JunkCleanActivity and redraw the
 * list. Tapping a child's details area opens a confirm dialog; confirming deletes the junk by
 * kind, removes the row, shrinks the group size and refreshes the overall total.
 */
package cn.com.jalrenia.batterysaver.screen.junkclean.adapter;

import android.content.Context;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.screen.junkclean.bean.ChildViewHolder;
import cn.com.jalrenia.batterysaver.screen.junkclean.bean.CommonPathSize;
import cn.com.jalrenia.batterysaver.screen.junkclean.bean.GroupViewHolder;
import cn.com.jalrenia.batterysaver.screen.junkclean.bean.JunkChild;
import cn.com.jalrenia.batterysaver.screen.junkclean.bean.JunkGroup;
import cn.com.jalrenia.batterysaver.screen.junkclean.bean.StorageSize;
import cn.com.jalrenia.batterysaver.screen.junkclean.rx.DeleteFile;
import cn.com.jalrenia.batterysaver.screen.junkclean.ui.JunkCleanActivity;
import cn.com.jalrenia.batterysaver.screen.junkclean.util.FormatUtil;

import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.io.File;
import java.util.List;

public class ExpandableAdapter extends ExpandableRecyclerViewAdapter<GroupViewHolder, ChildViewHolder> {

    /**
     * Used as the dialog context and also cast to JunkCleanActivity for total updates, so it must
     * be that activity or the click handlers throw ClassCastException.
     */
    private final Context context;

    public ExpandableAdapter(List<? extends ExpandableGroup> groups, Context context) {
        super(groups);
        this.context = context;
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_junk_clean_group, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_junk_clean_child, parent, false);
        return new ChildViewHolder(view);
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder holder, final int flatPosition, ExpandableGroup expandableGroup, int childIndex) {
        // Children are read from the group's own list by childIndex; that index only stays valid
        // until deleteChild removes an item, and the notifyDataSetChanged after each change
        // rebinds the rows and captures fresh indexes.
        final JunkChild junkChild = ((JunkGroup) expandableGroup).getItems().get(childIndex);
        holder.ivJunkIcon.setImageDrawable(junkChild.getJunkIcon());
        holder.tvJunkTitle.setText(junkChild.getJunkTitle());
        StorageSize size = FormatUtil.convertStorageSize(junkChild.getJunkMemory());
        holder.tvJunkSize.setText(size.value + size.suffix);
        if (junkChild.isChecked()) {
            holder.ivChildBox.setImageResource(R.drawable.ic_checkbox_check);
        } else {
            holder.ivChildBox.setImageResource(R.drawable.ic_checkbox_uncheck);
        }
        holder.ivChildBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChildCheckClick(junkChild, expandableGroup, childIndex, v);
            }
        });
        holder.llDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChildDetailsClick(junkChild, expandableGroup, childIndex, v);
            }
        });
    }

    public void onChildCheckClick(JunkChild junkChild, ExpandableGroup expandableGroup, int childIndex, View view) {
        // The decision reads the captured child but writes to the list entry at childIndex; both
        // are the same object while the list is unchanged since binding.
        if (junkChild.isChecked()) {
            ((JunkChild) expandableGroup.getItems().get(childIndex)).setChecked(false);
        } else {
            ((JunkChild) expandableGroup.getItems().get(childIndex)).setChecked(true);
        }
        // Recomputing the group state also refreshes the clean button total and redraws the list.
        updateGroupChecked(expandableGroup);

    }

    public void onChildDetailsClick(JunkChild junkChild, ExpandableGroup expandableGroup, int childIndex, View view) {
        showDeleteDialog(junkChild, expandableGroup, childIndex);
    }

    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, int flatPosition, final ExpandableGroup expandableGroup) {
        final JunkGroup junkGroup = (JunkGroup) expandableGroup;
        // The first group sits flush at the top; every later group gets an 8-pixel top margin as
        // spacing.
        if (junkGroup.getGroupIndex() == 0) {
            ((LinearLayout.LayoutParams) holder.lrHeadLayout.getLayoutParams()).setMargins(0, 0, 0, 0);
        } else {
            ((LinearLayout.LayoutParams) holder.lrHeadLayout.getLayoutParams()).setMargins(0, 8, 0, 0);
        }
        holder.tvGroupName.setText(expandableGroup.getTitle());

        StorageSize size = FormatUtil.convertStorageSize(junkGroup.getGroupSize());
        holder.tvGroupSize.setText(size.value + size.suffix);
        // A group whose byte total is zero is forced to unchecked, which overrides the checked
        // state updateGroupChecked gives a group left with no children.
        if (junkGroup.getGroupSize() == 0) {
            junkGroup.setChecked(0);
        }
        // Any state other than 1 or 0 (set as -1) shows the partial icon.
        if (junkGroup.isChecked() == 1) {
            holder.ivGroupBox.setImageResource(R.drawable.ic_checkbox_check);
        } else if (junkGroup.isChecked() == 0) {
            holder.ivGroupBox.setImageResource(R.drawable.ic_checkbox_uncheck);
        } else {
            holder.ivGroupBox.setImageResource(R.drawable.ic_checkbox_intermediate);
        }
        holder.ivGroupBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGroupCheckClick(expandableGroup, v);
            }
        });
    }

    public void onGroupCheckClick(ExpandableGroup expandableGroup, View view) {
        JunkGroup junkGroup = (JunkGroup) expandableGroup;
        // A fully checked group clears every child, while an unchecked or partial group checks
        // every child, so clicking a partial box selects all of them.
        if (junkGroup.isChecked() == 1) {
            junkGroup.setChecked(0);
            for (int i = 0; i < expandableGroup.getItems().size(); i++) {
                ((JunkChild) expandableGroup.getItems().get(i)).setChecked(false);
            }
        } else if (junkGroup.isChecked() == 0 || junkGroup.isChecked() == -1) {
            junkGroup.setChecked(1);
            for (int i = 0; i < expandableGroup.getItems().size(); i++) {
                ((JunkChild) expandableGroup.getItems().get(i)).setChecked(true);
            }
        }
        ((JunkCleanActivity) this.context).updateCleanButtonText(getTotalCheckableMemory());
        notifyDataSetChanged();
    }

    /**
     * Counts checked children and derives the group state from the count: with 3 children, 3
     * checked gives 1, 0 gives 0 and 2 gives -1. An empty list matches the first test and yields
     * 1.
     */
    private void updateGroupChecked(ExpandableGroup expandableGroup) {
        int totalCount = 0;
        for (int i = 0; i < expandableGroup.getItems().size(); i++) {
            if (((JunkChild) expandableGroup.getItems().get(i)).isChecked()) {
                totalCount++;
            }
        }
        if (totalCount == expandableGroup.getItems().size()) {
            ((JunkGroup) expandableGroup).setChecked(1);
        } else if (totalCount == 0) {
            ((JunkGroup) expandableGroup).setChecked(0);
        } else if (totalCount < expandableGroup.getItems().size()) {
            ((JunkGroup) expandableGroup).setChecked(-1);
        }
        ((JunkCleanActivity) this.context).updateCleanButtonText(getTotalCheckableMemory());
        notifyDataSetChanged();
    }

    private String getExternalStoragePath() {
        File sdCardDir = Environment.getExternalStorageDirectory();
        return sdCardDir.getAbsolutePath();
    }

    /**
     * Builds a confirm dialog for one child showing its name, formatted size and, for file-based
     * junk, its paths. Confirming runs deleteChild; cancelling only dismisses.
     */
    private void showDeleteDialog(final JunkChild junkChild, final ExpandableGroup expandableGroup, final int childIndex) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        View dialogView = View.inflate(this.context, R.layout.dialog_junk_cleaner, null);

        TextView tvFileName = dialogView.findViewById(R.id.tvFileName);
        TextView tvFileSize = dialogView.findViewById(R.id.tvFileSize);
        TextView tvFilePath = dialogView.findViewById(R.id.tvFilePath);
        TextView tvConfirm = dialogView.findViewById(R.id.tvConfirm);
        TextView tvCancel = dialogView.findViewById(R.id.tvCancel);

        builder.setView(dialogView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        // requestFeature is only accepted before the window's content is set, so the window is
        // configured here, ahead of show().
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        }

        tvFileName.setText(junkChild.getJunkTitle());
        StorageSize size = FormatUtil.convertStorageSize(junkChild.getJunkMemory());
        tvFileSize.setText(this.context.getString(R.string.file_size, size.value + size.suffix));

        tvFilePath.setMovementMethod(new ScrollingMovementMethod());

        // System-cache and memory-cache rows have no file paths to list, so the path view is
        // hidden for them.
        if (!junkChild.isSystemCache() && !junkChild.isMemoryCache()) {
            List<CommonPathSize> filePathList = junkChild.getAppCachePath();
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < filePathList.size(); i++) {
                String tempPath = filePathList.get(i).getFilePath();
                // Each path is shown relative to the external storage root by cutting that root's
                // length off the front, e.g. /storage/emulated/0/a/b.log becomes /a/b.log. This
                // assumes every path starts with the root.
                stringBuilder.append(tempPath.substring(getExternalStoragePath().length()));
                // A separator is added only between entries, so two paths give one line break and
                // a single path gives none.
                if (filePathList.size() > 1 && i < filePathList.size() - 1) {
                    stringBuilder.append(System.getProperty("line.separator"));
                }
            }
            tvFilePath.setText(this.context.getString(R.string.file_path, stringBuilder));
        } else {
            tvFilePath.setVisibility(View.GONE);
        }

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteChild(junkChild, expandableGroup, childIndex, dialog, v);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissDialog(dialog, v);
            }
        });
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public static void dismissDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    public void deleteChild(JunkChild junkChild, ExpandableGroup expandableGroup, int childIndex, AlertDialog dialog, View view) {
        // The delete route depends on the child's kind. The two cache kinds go to the activity.
        // File rows go to DeleteFile with false for groups 0 and 2, and true for every other
        // group.
        if (junkChild.isSystemCache()) {
            ((JunkCleanActivity) this.context).cleanSystemMemory();
        } else if (junkChild.isMemoryCache()) {
            ((JunkCleanActivity) this.context).cleanMemory();
        } else if (((JunkGroup) expandableGroup).getGroupIndex() == 0 || ((JunkGroup) expandableGroup).getGroupIndex() == 2) {
            new DeleteFile(junkChild, false).startDelete();
        } else {
            new DeleteFile(junkChild, true).startDelete();
        }
        // If childIndex is stale and outside the list, the removal only prints a stack trace and
        // the remaining updates still run.
        try {
            expandableGroup.getItems().remove(childIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The group state is recomputed on the shortened list before the group size drops by the
        // removed child's bytes. The overall total then comes from getTotalMemory, which reads
        // those group sizes.
        updateGroupChecked(expandableGroup);
        ((JunkGroup) expandableGroup).setGroupSize(((JunkGroup) expandableGroup).getGroupSize() - junkChild.getJunkMemory());
        ((JunkCleanActivity) this.context).updateTotalMemoryView(getTotalMemory());
        notifyDataSetChanged();
        dialog.dismiss();
    }

    /**
     * Sums the bytes of checked children across all groups, e.g. checked children of 100 and 250
     * bytes give 350; this value is what updateCleanButtonText receives.
     */
    public long getTotalCheckableMemory() {
        long totalCheckableSize = 0;
        for (int i = 0; i < getGroups().size(); i++) {
            ExpandableGroup junkGroup = getGroups().get(i);
            for (int j = 0; j < junkGroup.getItems().size(); j++) {
                if (((JunkChild) junkGroup.getItems().get(j)).isChecked()) {
                    totalCheckableSize += ((JunkChild) junkGroup.getItems().get(j)).getJunkMemory();
                }
            }
        }
        return totalCheckableSize;
    }

    /**
     * Sums each group's stored size rather than its children, so the result reflects only what
     * deleteChild has subtracted from those sizes.
     */
    public long getTotalMemory() {
        long totalSize = 0;
        for (int i = 0; i < getGroups().size(); i++) {
            ExpandableGroup junkGroup = getGroups().get(i);
            totalSize += ((JunkGroup) junkGroup).getGroupSize();
        }
        return totalSize;
    }
}
