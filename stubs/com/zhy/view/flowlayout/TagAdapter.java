/*
 * Stand-in for com.zhy.view.flowlayout.TagAdapter (hongyangAndroid's FlowLayout library, not
 * served by any registry here). Holds the tags, makes one view per tag for TagFlowLayout, and
 * keeps the positions to select, which the layout showing it applies.
 */
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This stub has no notifyDataChanged, onSelected or unSelected and no array constructor, unlike
 * the library's TagAdapter, which has all of them.
 */
public abstract class TagAdapter<T> {

    private final List<T> data;
    private final Set<Integer> selected = new HashSet<>();
    private TagFlowLayout layout;

    public TagAdapter(List<T> data) {
        this.data = data;
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    public T getItem(int position) {
        return data.get(position);
    }

    public int getCount() {
        return data == null ? 0 : data.size();
    }

    public void setSelectedList(int... positions) {
        selected.clear();
        for (int position : positions) {
            selected.add(position);
        }
        if (layout != null) layout.applySelection(selected);
    }

    Set<Integer> getPreselected() {
        return selected;
    }

    void attach(TagFlowLayout layout) {
        this.layout = layout;
    }
}
