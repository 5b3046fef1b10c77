/*
 * Shows a grid of selectable entries for creating an activity. Each entry is either a GroupInfo or
 * a UserInfo, and its name, avatar and a checked or unchecked background come from that object.
 * getCount caps the grid at three entries when showAll is true. Two of the constructors keep the
 * caller's list itself while the first copies it, so with those two the caller's changes reach the
 * grid on the next redraw.
 */
package com.cymetro.wankasportwristlet.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;
import com.cymetro.wankasportwristlet.view.CircleImageView;

import java.util.ArrayList;

public class CreateMovementAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Declared with CircleActivity elements, but the raw-typed constructors and setItems let it
     * hold any objects. getView binds only GroupInfo and UserInfo entries.
     */
    private ArrayList<CircleActivity> items = new ArrayList<>();
    /**
     * When true and there are three or more entries, getCount returns 3; otherwise every entry is
     * counted.
     */
    private boolean showAll = false;

    public CreateMovementAdapter(Context context, ArrayList items) {
        inflater = LayoutInflater.from(context);
        this.items.addAll(items);
    }

    /**
     * Keeps the given list itself, not a copy, so adding to or removing from it outside changes
     * the grid after the next redraw.
     */
    public CreateMovementAdapter(Context context, ArrayList items, boolean showAll) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.showAll = showAll;
    }

    /**
     * Also keeps the caller's list itself. showAll stays false here, so every entry is counted.
     */
    public CreateMovementAdapter(LayoutInflater inflater, ArrayList items) {
        this.inflater = inflater;
        this.items = items;
    }

    /**
     * Copies the input first, so passing the adapter's own list, which the two sharing
     * constructors allow, survives the clear that follows.
     */
    public void setItems(ArrayList items) {
        Log.d("alex", "datas=" + items.size());
        ArrayList copy = new ArrayList(items);
        this.items.clear();
        this.items.addAll(copy);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Examples: a size of 2 gives 2, and a size of 5 gives 3 with showAll true and 5 with it
        // false.
        int position = 3;
        int size = items.size();
        if (size < 3)
            position = size;
        else {
            if (!showAll) {
                position = size;
            }
        }
        return position;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MovementViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_create_movement_gridview, null);
            vh = new MovementViewHolder();
            vh.checkImage = (ImageView) convertView.findViewById(R.id.add_circle_check_imageView);
            vh.headImage = (CircleImageView) convertView.findViewById(R.id.add_circle_head_imageView);
            vh.nameText = (TextView) convertView.findViewById(R.id.add_circle_name_textView);
            convertView.setTag(vh);
        } else {
            vh = (MovementViewHolder) convertView.getTag();
        }
        Object obj = items.get(position);
        // Selection state comes from isSelected for groups and from isHaveCheck for users, and
        // both choose between the same two check backgrounds.
        if (obj instanceof GroupInfo) {
            GroupInfo item = (GroupInfo) obj;
            vh.nameText.setText(item.getGroupName());
            if (item.isSelected()) {
                vh.checkImage.setBackgroundResource(R.drawable.create_circle_type2);
            } else {
                vh.checkImage.setBackgroundResource(R.drawable.create_circle_type1);
            }
            ImageLoaderHelper.displayGroupAvatar(item.getGroupIcon(), vh.headImage);
        } else if (obj instanceof UserInfo) {
            UserInfo user = (UserInfo) obj;
            vh.nameText.setText(user.getNick());
            if (user.isHaveCheck())
                vh.checkImage.setBackgroundResource(R.drawable.create_circle_type2);
            else
                vh.checkImage.setBackgroundResource(R.drawable.create_circle_type1);
            ImageLoaderHelper.displayAvatar(user.getHeadpath(), vh.headImage);
        }
        return convertView;
    }

    static class MovementViewHolder {
        ImageView checkImage;
        CircleImageView headImage;
        TextView nameText;
    }
}
