/*
 * Stand-in for com.thoughtbot.expandablerecyclerview.models.ExpandableGroup (not served), written
 * from the junk-clean adapter's calls: a titled group of items.
 */
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

public class ExpandableGroup<T> {
    private final String title;
    private final List<T> items;

    public ExpandableGroup(String title, List<T> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public List<T> getItems() {
        return items;
    }
}
