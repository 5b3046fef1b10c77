/*
 * Shows a row of member avatars, one CircleImageView per UserInfo. Each avatar is loaded from the
 * user's head path into a recycled view held by MemberViewHolder.
 */
package com.cymetro.wankasportwristlet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;
import com.cymetro.wankasportwristlet.view.CircleImageView;

import java.util.ArrayList;

public class HorizontalMemberAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The adapter's own copy of the members. The constructor and setMembers both copy into it, so
     * the caller's list can change without affecting the rows until setMembers is called.
     */
    private ArrayList<UserInfo> members = new ArrayList<>();

    public HorizontalMemberAdapter(Context context, ArrayList<UserInfo> members) {
        inflater = LayoutInflater.from(context);
        this.members.addAll(members);
    }

    /**
     * Replaces all members with a copy of the given list and redraws; an empty list removes every
     * avatar.
     */
    public void setMembers(ArrayList<UserInfo> members) {
        this.members.clear();
        this.members.addAll(members);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_horizen_member, null);
            vh = new MemberViewHolder();
            vh.avatarImage = (CircleImageView) convertView.findViewById(R.id.image);
            convertView.setTag(vh);
        } else {
            vh = (MemberViewHolder) convertView.getTag();
        }
        // Only the avatar is bound; no name or other member field is shown.
        ImageLoaderHelper.displayAvatar(members.get(position).getHeadpath(), vh.avatarImage);
        return convertView;
    }

    static class MemberViewHolder {
        CircleImageView avatarImage;
    }
}
