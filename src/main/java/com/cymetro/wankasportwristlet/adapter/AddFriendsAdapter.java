/*
 * Lists users by nickname, one text row each. The adapter keeps its own list, filled by copying
 * the constructor argument and replaced wholesale by replaceFriends. Later changes to the caller's
 * list therefore do not show until replaceFriends is called again.
 */
package com.cymetro.wankasportwristlet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加好友 选择好友adapter
 */
public class AddFriendsAdapter extends BaseAdapter {

    private List<UserInfo> friends = new ArrayList<UserInfo>();
    private LayoutInflater inflater;

    /**
     * Clears before copying, so the new list replaces the old one rather than adding to it. The
     * argument must not be null, because addAll would throw.
     */
    public void replaceFriends(List<UserInfo> friends) {
        this.friends.clear();
        this.friends.addAll(friends);
        notifyDataSetChanged();
    }

    public AddFriendsAdapter(Context context, List<UserInfo> friends) {
        inflater = LayoutInflater.from(context);
        // No null check here, so the constructor also needs a non-null list.
        this.friends.addAll(friends);
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids do not stay with a user across
        // replaceFriends.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Only new rows inflate the layout and look up the text view. Recycled rows reuse the
        // holder kept in their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_add_friends_choose_layout, null);
            holder = new ViewHolder();

            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        UserInfo userInfo = friends.get(position);
        holder.nameText.setText(userInfo.getNick());

        return convertView;
    }

    static class ViewHolder {
        TextView nameText;
    }
}
