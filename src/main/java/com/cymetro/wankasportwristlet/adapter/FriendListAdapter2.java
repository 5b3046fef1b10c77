/*
 * Shows the friend list sorted by UserInfo's natural order, using two row types. An entry whose
 * userId is null becomes the new-friend row with an unread marker, and every other entry becomes a
 * friend row. A friend row shows the nick, gender marker, last login date as month/day, points
 * rank icon, signature and avatar. Both the constructor and setFriends sort the caller's list in
 * place before copying it.
 */
package com.cymetro.wankasportwristlet.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.analysis.DateHelper;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.PointsIconUtils;
import com.cymetro.wankasportwristlet.util.ViewUtils;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

/**
 * 好友列表，userId 为空的条目显示为新朋友入口
 */
public class FriendListAdapter2 extends BaseAdapter {

    private List<UserInfo> friends = new ArrayList<>();
    private LayoutInflater inflater;
    private boolean withNewFriendEntry;

    public FriendListAdapter2(LayoutInflater inflater, List<UserInfo> friends, boolean withNewFriendEntry) {
        this.inflater = inflater;
        this.withNewFriendEntry = withNewFriendEntry;
        Collections.sort(friends);
        this.friends.addAll(friends);
    }

    /**
     * Sorts the given list in place, replaces the rows with it and redraws.
     */
    public void setFriends(List<UserInfo> friends) {
        this.friends.clear();
        Collections.sort(friends);
        this.friends.addAll(friends);
        notifyDataSetChanged();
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

    /**
     * Two view types let the list recycle new-friend rows and friend rows separately, so each
     * binder only receives views of its own layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A null userId marks the new-friend entry (type 0). Any non-null id, even an empty one,
        // gives a friend row (type 1).
        return friends.get(position).getUserId() == null ? 0:1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 0)
            return getNewFriendView(convertView, parent);
        return getFriendView(position, convertView);
    }

    private View getFriendView(int position, View convertView) {
        UserViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_friend_list, null);
            vh = new UserViewHolder(convertView);
        } else {
            vh = (UserViewHolder) convertView.getTag();
        }
        UserInfo item = friends.get(position);
        String dateText = "";
        // The login time is parsed as "yyyy-MM-dd HH:mm:ss.SSS" and shown as MM/dd. An empty
        // value, or one that fails to parse, leaves the date blank, and a parse failure is logged.
        if (!TextUtils.isEmpty(item.getLoginTime())) {
            try {
                dateText = DateHelper.formatDate(DateUtils.parseDate(item.getLoginTime(),
                        "yyyy-MM-dd HH:mm:ss.SSS"), "MM/dd", false);
            } catch (Exception e) {
                LogHelper.wBug("获取登录好友的登录时间时异常", item.getLoginTime(), e.getMessage());
            }
        }
        vh.nameView.setText(item.getNick());
        vh.sexView.setVisibility(View.VISIBLE);
        // The selection is reset first so a recycled row is not left marked; only gender 1 sets
        // it.
        vh.sexView.setSelected(false);
        vh.timeView.setText(dateText);
        if (item.getGender() == 1)
            vh.sexView.setSelected(true);
        vh.rankView.setVisibility(View.GONE);
        vh.rankView.setVisibility(View.VISIBLE);
        // The rank icon is chosen from the user's points by PointsIconUtils.
        vh.rankView.setImageResource(PointsIconUtils.getPointsIcon(item.getPoints()));
        vh.signatureView.setText(item.getSignature());
        ImageLoaderHelper.displayAvatar(item.getHeadpath(), vh.avatarView);
        return convertView;
    }

    /**
     * The new-friend row has no holder. Its unread marker is recomputed from UserRelationStore on
     * each bind, so it reflects the current count whenever the list redraws.
     */
    private View getNewFriendView(View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend_list_new_friend, null);
        }
        ViewUtils.findView(view, R.id.iv_noread).setVisibility(UserRelationStore.countUnreadMessages() > 0?View.VISIBLE:View.GONE);
        return view;
    }
}
