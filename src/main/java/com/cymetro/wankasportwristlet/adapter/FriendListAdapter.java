/*
 * Shows friends with avatar, sex, rank, name, birth date, signature and a selection mark. A
 * UserInfo with a null user id is drawn as a fixed entry instead of a person, with a built-in icon
 * and label. getView resets the shared views first and then fills one of the two cases, so
 * recycled rows carry no state across.
 */
package com.cymetro.wankasportwristlet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends BaseAdapter {

    private List<UserInfo> friends = new ArrayList<UserInfo>();
    private LayoutInflater inflater;
    Context context;

    /**
     * Stores the caller's list itself, not a copy as the constructor does. It must not be null,
     * and later edits to it show on the next redraw.
     */
    public void setFriends(List<UserInfo> friends) {
        this.friends = friends;
        notifyDataSetChanged();
    }

    public FriendListAdapter(Context context, List<UserInfo> friends) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        if(friends!=null)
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_friend_list, null);
            holder = new ViewHolder();

            holder.avatar = (ImageView) convertView.findViewById(R.id.user_touxiang_imageView);
            holder.sexIcon = (ImageView) convertView.findViewById(R.id.sex_imageView);
            holder.rankIcon = (ImageView) convertView.findViewById(R.id.rank_imageView);
            holder.nameText = (TextView) convertView.findViewById(R.id.user_name_tv);
            holder.timeText = (TextView) convertView.findViewById(R.id.time_textView);
            holder.signatureText = (TextView) convertView.findViewById(R.id.signature_textView);
            holder.circleSelect = (ImageView)convertView.findViewById(R.id.iv_circle_select);
            holder.redDot = (ImageView)convertView.findViewById(R.id.iv_red_to);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        UserInfo friend = friends.get(position);
        // These defaults are set on every bind because a recycled row may come from the other
        // case. The red dot is hidden in both cases.
        holder.circleSelect.setVisibility(View.VISIBLE);
        holder.redDot.setVisibility(View.GONE);
        // The null-id entry clears the texts and hides sex, rank and selection, so nothing from a
        // previously shown person remains.
        if(friend.getUserId()==null){
            holder.nameText.setText(context.getString(R.string.wanka_103));
            holder.signatureText.setText("");
            holder.avatar.setImageResource(R.drawable.circle_new_friends_icon);
            holder.sexIcon.setVisibility(View.GONE);
            holder.rankIcon.setVisibility(View.GONE);
            holder.circleSelect.setVisibility(View.GONE);
            holder.timeText.setText("");
        }else {
            holder.nameText.setText(friend.getNick());
            holder.timeText.setText(friend.getBirthDate());
            holder.sexIcon.setVisibility(View.VISIBLE);
            // Gender 1 selects the sex icon; any other value leaves it unselected.
            holder.sexIcon.setSelected(friend.getGender() == 1);
            holder.rankIcon.setVisibility(View.VISIBLE);
            holder.signatureText.setText(friend.getSignature());
            ImageLoaderHelper.displayAvatar(friend.getHeadpath(), holder.avatar);
            // The selection mark follows the item's isHaveCheck flag.
            holder.circleSelect.setSelected(friend.isHaveCheck());
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView circleSelect;
        ImageView avatar;
        ImageView rankIcon;
        ImageView sexIcon;
        ImageView redDot;
        TextView nameText;
        TextView timeText;
        TextView signatureText;
    }
}
