package cn.com.jalrenia.batterysaver.screen.junkclean.bean;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

/**
 * A group of the junk list (0 cache, 1 ad spam, 2 obsolete APKs, 3 used RAM) with its size and
 * tri-state box: 1 all children checked, 0 none, -1 some. Groups start checked.
 */
public class JunkGroup extends ExpandableGroup<JunkChild> {
    private long groupSize;
    private final int groupIndex;
    private int checked = 1;

    public JunkGroup(String title, List<JunkChild> items, long groupSize, int groupIndex) {
        super(title, items);
        this.groupSize = groupSize;
        this.groupIndex = groupIndex;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public long getGroupSize() {
        return groupSize;
    }

    public void setGroupSize(long groupSize) {
        this.groupSize = groupSize;
    }

    public int isChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }
}
