/*
 * Shows a list of circles, each row with a name, member count, slogan text, group avatar and
 * unread marker. Both the constructor and setCircles sort the incoming list by CircleActivity's
 * natural order before copying it, so rows always appear in that order. Row views are recycled
 * through a CircleViewHolder kept as the view's tag.
 */
package com.cymetro.wankasportwristlet.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.Collections;

public class CircleListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<CircleActivity> circles = new ArrayList<>();

    /**
     * Collections.sort also reorders the caller's own list in place, so the caller sees the sorted
     * order afterwards.
     */
    public CircleListAdapter(LayoutInflater inflater, ArrayList<CircleActivity> circles) {
        this.inflater = inflater;
        Collections.sort(circles);
        this.circles.addAll(circles);
    }

    /**
     * Clears, sorts and copies the new circles, then redraws. An empty list leaves no rows.
     */
    public void setCircles(ArrayList<CircleActivity> circles) {
        this.circles.clear();
        Collections.sort(circles);
        this.circles.addAll(circles);
        notifyDataSetChanged();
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
        CircleViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_circle, null);
            vh = new CircleViewHolder();
            vh.avatarImage = (ImageView) convertView.findViewById(R.id.circle_touxiang_imageView);
            vh.nameText = (TextView) convertView.findViewById(R.id.circle_name_tv);
            vh.memberCountText = (TextView) convertView.findViewById(R.id.people_number);
            vh.kouhaoText = (TextView) convertView.findViewById(R.id.circle_kouhao_text);
            vh.unreadIcon = (ImageView) convertView.findViewById(R.id.iv_noread);
            convertView.setTag(vh);
        } else {
            vh = (CircleViewHolder) convertView.getTag();
        }
        CircleActivity item = circles.get(position);
        vh.nameText.setText(item.getTitle());
        // The member count is joined directly to a localized suffix string, so a count of 12
        // becomes "12" followed by that suffix.
        vh.memberCountText.setText(item.getUserCount() + parent.getContext().getString(R.string.wanka_201));
        vh.kouhaoText.setText(item.getContent());

        // The marker shows for any positive unread count and is hidden otherwise, so a recycled
        // row never keeps another circle's marker.
        if (item.getUnreadNum() > 0)
            vh.unreadIcon.setVisibility(View.VISIBLE);
        else
            vh.unreadIcon.setVisibility(View.GONE);
        ImageLoaderHelper.displayGroupAvatar(item.getActivityIcon(), vh.avatarImage);
        return convertView;
    }

    static class CircleViewHolder {
        ImageView avatarImage;
        ImageView unreadIcon;
        TextView nameText;
        TextView memberCountText;
        TextView kouhaoText;
    }
}
