package cn.com.jalrenia.batterysaver.screen.junkclean.rx;

import android.content.Context;

import cn.com.jalrenia.batterysaver.screen.junkclean.adapter.ExpandableAdapter;
import cn.com.jalrenia.batterysaver.screen.junkclean.bean.JunkChild;
import cn.com.jalrenia.batterysaver.screen.junkclean.bean.JunkGroup;
import cn.com.jalrenia.batterysaver.screen.junkclean.ui.JunkCleanActivity;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

/**
 * Cleans every checked row of the list the way its details dialog does: the system cache row
 * through cleanSystemMemory, the RAM row through cleanMemory, file rows through DeleteFile. The
 * context must be the JunkCleanActivity.
 */
public class DeleteFiles {
    private final ExpandableAdapter adapter;
    private final Context context;

    public DeleteFiles(ExpandableAdapter adapter, Context context) {
        this.adapter = adapter;
        this.context = context;
    }

    public void startDelete() {
        for (ExpandableGroup group : adapter.getGroups()) {
            int groupIndex = ((JunkGroup) group).getGroupIndex();
            for (Object item : group.getItems()) {
                JunkChild junkChild = (JunkChild) item;
                if (!junkChild.isChecked()) {
                    continue;
                }
                if (junkChild.isSystemCache()) {
                    ((JunkCleanActivity) context).cleanSystemMemory();
                } else if (junkChild.isMemoryCache()) {
                    ((JunkCleanActivity) context).cleanMemory();
                } else {
                    new DeleteFile(junkChild, groupIndex != 0 && groupIndex != 2).startDelete();
                }
            }
        }
    }
}
