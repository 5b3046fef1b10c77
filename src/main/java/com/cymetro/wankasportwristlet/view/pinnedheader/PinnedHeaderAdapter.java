/*
 * Flattens groups into list positions and converts positions back to groups. Each group takes one
 * header row followed by its child rows. Subclasses supply the group and child data and views.
 * getCount, getItem, getItemId, getView and the view type are built from these conversions, which
 * walk the groups from the start on every call, so their cost grows with the number of groups.
 */
package com.cymetro.wankasportwristlet.view.pinnedheader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 分组列表的适配器：按组排列，每组先是一行组头（getGroupView），再是该组的各行（getChildView）。
 * 列表位置与（组，组内位置）之间的换算由本类完成，供 {@link PinnedHeaderListView} 固定组头与分发点击。
 */
public abstract class PinnedHeaderAdapter extends BaseAdapter {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_CHILD = 1;

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    public abstract Object getChild(int groupPosition, int childPosition);

    public abstract long getChildId(int groupPosition, int childPosition);

    public abstract View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent);

    public abstract View getGroupView(int groupPosition, View convertView, ViewGroup parent);

    @Override
    public final int getCount() {
        int count = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            // Example: child counts 2 and 0 give (1+2) + (1+0) = 4 rows.
            count += 1 + getChildrenCount(i);
        }
        return count;
    }

    /**
     * 列表位置所在的组。例如两组各 2 行时，位置 0-2 为组 0，3-5 为组 1。
     */
    public final int getSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            int size = 1 + getChildrenCount(i);
            if (position < start + size) {
                return i;
            }
            start += size;
        }
        return -1;
    }

    /**
     * 列表位置在组内的行号，组头为 -1。
     */
    public final int getPositionInSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            int size = 1 + getChildrenCount(i);
            if (position < start + size) {
                // Example with two groups of 2: position 4 has start 3, giving 4-3-1 = 0, the
                // first child of group 1, while the header at 3 gives -1. Positions past the end
                // also give -1.
                return position - start - 1;
            }
            start += size;
        }
        return -1;
    }

    public final boolean isSectionHeader(int position) {
        // Also true for out-of-range positions, since those yield -1 as well.
        return getPositionInSectionForPosition(position) == -1;
    }

    @Override
    public Object getItem(int position) {
        int section = getSectionForPosition(position);
        int child = getPositionInSectionForPosition(position);
        return child < 0 ? null : getChild(section, child);
    }

    @Override
    public long getItemId(int position) {
        int section = getSectionForPosition(position);
        int child = getPositionInSectionForPosition(position);
        // A header's id is its group number.
        return child < 0 ? section : getChildId(section, child);
    }

    @Override
    public int getViewTypeCount() {
        // Two types keep header views and child views in separate recycle pools, so getGroupView
        // and getChildView only get back their own kind of convertView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_CHILD;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        int child = getPositionInSectionForPosition(position);
        if (child < 0) {
            return getGroupView(section, convertView, parent);
        }
        return getChildView(section, child, convertView, parent);
    }
}
