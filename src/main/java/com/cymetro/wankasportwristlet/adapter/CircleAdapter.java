/*
 * Shows GroupInfo entries as rows with avatar, name, member count, slogan and an unread dot. Both
 * the constructor and setCircles sort the incoming list by GroupInfo's natural order and copy it
 * into the adapter's own list, so rows appear in that order.
 */
package com.cymetro.wankasportwristlet.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.Collections;

public class CircleAdapter extends BaseAdapter {

    private ArrayList<GroupInfo> circles = new ArrayList<GroupInfo>();
    private LayoutInflater inflater;

    public void setCircles(ArrayList<GroupInfo> circles) {
        this.circles.clear();
        // The sort runs on the caller's list in place, so the caller sees it reordered too.
        // Clearing first makes this a full replace.
        Collections.sort(circles);
        this.circles.addAll(circles);
        notifyDataSetChanged();
    }

    public CircleAdapter(LayoutInflater inflater, ArrayList<GroupInfo> circles) {
        this.inflater = inflater;
        this.circles.clear();
        Collections.sort(circles);
        this.circles.addAll(circles);
    }

    @Override
    public int getCount() {
        return circles.size();
    }

    @Override
    public Object getItem(int position) {
        return circles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_circle, null);
            holder = new ViewHolder();

            holder.avatar = (ImageView) convertView.findViewById(R.id.circle_touxiang_imageView);
            holder.nameText = (TextView) convertView.findViewById(R.id.circle_name_tv);
            holder.memberCountText = (TextView) convertView.findViewById(R.id.people_number);
            holder.signatureText = (TextView) convertView.findViewById(R.id.circle_kouhao_text);
            holder.unreadDot = (ImageView) convertView.findViewById(R.id.iv_noread);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        GroupInfo circle = circles.get(position);
        holder.nameText.setText(circle.getGroupName());
        // The text is the count followed directly by the wanka_201 string. For example, userCount
        // 5 gives 5 and then that string, with nothing between.
        holder.memberCountText.setText(circle.getUserCount() + parent.getContext().getString(R.string.wanka_201));
        holder.signatureText.setText(circle.getSlogan());
        ImageLoaderHelper.displayGroupAvatar(circle.getGroupIcon(), holder.avatar);
        // A status above 0 shows the dot, and 0 or below hides it. Both branches are needed
        // because a recycled row keeps the visibility of its previous item.
        if (circle.getStatus() > 0)
            holder.unreadDot.setVisibility(View.VISIBLE);
        else
            holder.unreadDot.setVisibility(View.GONE);
        return convertView;
    }

    static class ViewHolder {
        ImageView avatar;
        TextView nameText;
        TextView memberCountText;
        TextView signatureText;
        ImageView unreadDot;
    }
}
