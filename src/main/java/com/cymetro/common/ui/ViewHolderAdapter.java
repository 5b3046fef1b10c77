/*
 * List adapter that reuses holders: getView creates a holder only when no recycled view is passed,
 * otherwise reads it from the view's tag, and then binds the position.
 */
package com.cymetro.common.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class ViewHolderAdapter<VH extends ViewHolder> extends BaseAdapter {
    public abstract VH createViewHolder(ViewGroup parent, int viewType);

    public abstract void bindViewHolder(VH holder, int position);

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = createViewHolder(parent, getItemViewType(position));
        } else {
            // Relies on the ViewHolder constructor storing itself as the tag; a recycled view
            // tagged with something else fails this cast.
            holder = (ViewHolder) convertView.getTag();
        }
        bindViewHolder((VH) holder, position);
        return holder.itemView;
    }
}
