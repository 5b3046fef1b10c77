/*
 * Drives an expandable ranking list with pinned headers, built from the members list and
 * rankingType. When rankingType is 0, or is 1 with exactly one member, there is one section
 * holding every member. Otherwise section 0 holds a single row for the current user's own rank and
 * section 1 holds all members. getGroupCount, getChildrenCount, getGroupView and getChildView all
 * branch on this same test, so they must change together. Member rows carry an action button whose
 * clicks update the member's relation status and are reported to the listener.
 */
package com.cymetro.wankasportwristlet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;
import com.cymetro.wankasportwristlet.util.PointsIconUtils;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.pinnedheader.PinnedHeaderAdapter;

import java.util.ArrayList;

public class RankingAdapter extends PinnedHeaderAdapter {

    /**
     * 0 means there is no own-rank section. A nonzero value is shown as the rank number and also
     * passed, less one, to getRankIcon.
     */
    private int rankingType = 0;
    /**
     * Starts as an empty UserInfo and is replaced from App.getInstance().getUserInfo() on every
     * setMembers call, so the own-rank row shows the user as of the last refresh.
     */
    private UserInfo currentUser = new UserInfo();
    private ArrayList<UserInfo> members = new ArrayList<UserInfo>();
    private LayoutInflater inflater;
    Context context;
    private String activityId;

    /**
     * Clears, then copies the given list, which must not be null. The constructor also goes
     * through here, so currentUser is fetched at creation.
     */
    public void setMembers(ArrayList<UserInfo> members) {
        this.members.clear();
        currentUser = App.getInstance().getUserInfo();
        this.members.addAll(members);
        notifyDataSetChanged();
    }

    /**
     * Does not notify the list, so a change shows only once the list redraws, for example after
     * setMembers.
     */
    public void setRankingType(int rankingType) {
        this.rankingType = rankingType;
    }

    public int getRankingType() {
        return rankingType;
    }

    public int getMemberCount() {
        return members.size();
    }

    private ActionCallback listener;

    public void setListener(ActionCallback listener) {
        this.listener = listener;
    }

    public RankingAdapter(Context context, String activityId, ArrayList<UserInfo> members) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.activityId = activityId;
        setMembers(members);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public int getGroupCount() {
        // For example, rankingType 3 with 10 members gives 2 sections, rankingType 1 with 1 member
        // gives 1 section, and rankingType 0 always gives 1.
        return rankingType == 0 || (rankingType == 1 && members.size() == 1) ? 1 : 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;

        if (rankingType == 0)
            count = members.size();
        else if (rankingType == 1 && members.size() == 1)
            count = 1;
        else {
            // In two-section mode, section 0 has exactly one row for the own rank and section 1
            // has one row per member, so 10 members give 1 and 10.
            switch (groupPosition) {
                case 0:
                    count = 1;
                    break;
                case 1:
                    count = members.size();
                    break;
            }
        }
        return count;
    }

    @Override
    public View getGroupView(int groupPosition, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_ranking_list, null);
        String text = "";
        // Single-section mode always uses the wanka_321 header; two sections use wanka_322 and
        // then wanka_323.
        if (rankingType == 0)
            text = parent.getContext().getString(R.string.wanka_321);
        else if (rankingType == 1 && members.size() == 1)
            text = parent.getContext().getString(R.string.wanka_321);
        else {
            switch (groupPosition) {
                case 0:
                    text = parent.getContext().getString(R.string.wanka_322);
                    break;
                case 1:
                    text = parent.getContext().getString(R.string.wanka_323);
                    break;
            }
        }
        ((TextView) ViewUtils.findView(convertView, R.id.tv)).setText(text);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_activity_member, null);
            holder = new ViewHolder();
            holder.rankIcon = (ImageView) convertView.findViewById(R.id.iv_rank_activityMember);
            holder.userIcon = (ImageView) convertView.findViewById(R.id.iv_userIcon_activityMember);
            holder.sexIcon = (ImageView) convertView.findViewById(R.id.iv_userSex_activityMember);
            holder.medalIcon = (ImageView) convertView.findViewById(R.id.iv_medal_activityMember);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_userName_activityMember);
            holder.signatureText = (TextView) convertView.findViewById(R.id.tv_signature_activityMember);
            holder.actionButton = (Button) convertView.findViewById(R.id.btn_activityMember);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();


        // The own-rank row is filled only in two-section mode.
        if (groupPosition == 0 && getGroupCount() == 2) {
            // The icon index is rankingType minus 1, so rankingType 2 gives ranking_2_icon and 4
            // or more gives the dark icon.
            holder.rankIcon.setImageResource(getRankIcon(rankingType - 1));
            holder.nameText.setText(currentUser.getNick());
            holder.sexIcon.setSelected(false);

            if (currentUser.getGender() == 1)
                holder.sexIcon.setSelected(true);

            holder.medalIcon.setBackgroundResource(PointsIconUtils.getPointsIcon(currentUser.getPoints()));
            // Ranks 1 to 3 use the wanka_324 text and other ranks use wanka_325, both formatted
            // with the rank number as a string.
            if (rankingType == 1 || rankingType == 2 || rankingType == 3)
                holder.signatureText.setText(context.getString(R.string.wanka_324, rankingType + ""));
            else
                holder.signatureText.setText(context.getString(R.string.wanka_325, rankingType + ""));
            ImageLoaderHelper.displayAvatar(currentUser.getHeadpath(), holder.userIcon);
            holder.actionButton.setVisibility(View.GONE);
        }
        // Exactly one of the two fill blocks runs per row. This condition is false in the own-rank
        // row and true in every member row, in single-section mode or in section 1. The child
        // position indexes members directly, so the first member gets ranking_1_icon.
        if (rankingType == 0 || groupPosition == 1 || (rankingType == 1 && members.size() == 1)) {
            final UserInfo member = members.get(childPosition);

            holder.rankIcon.setImageResource(getRankIcon(childPosition));
            holder.nameText.setText(member.getNick());

            // Reset before testing gender, because the row may be recycled from a member whose
            // gender was 1.
            holder.sexIcon.setSelected(false);
            if (member.getGender() == 1)
                holder.sexIcon.setSelected(true);

            holder.medalIcon.setBackgroundResource(PointsIconUtils.getPointsIcon(member.getPoints()));
            holder.signatureText.setText(member.getSignature());
            ImageLoaderHelper.displayAvatar(member.getHeadpath(), holder.userIcon);

            // The button is hidden on the logged-in user's own row, found by comparing user ids
            // with equals.
            holder.actionButton.setVisibility(App.getLoginUserId().equals(member.getUserId()) ? View.GONE : View.VISIBLE);
            // Status 0 shows a selected button with wanka_326, and status 2 a selected one with
            // wanka_327. Any other status shows wanka_231 unselected, and only that state reacts
            // to a click.
            if (member.getRelationStatus() == 0) {
                holder.actionButton.setText(context.getString(R.string.wanka_326));
                holder.actionButton.setSelected(true);
            } else if (member.getRelationStatus() == 2) {
                holder.actionButton.setText(context.getString(R.string.wanka_327));
                holder.actionButton.setSelected(true);
            } else {
                holder.actionButton.setText(context.getString(R.string.wanka_231));
                holder.actionButton.setSelected(false);
            }

            // The holder variable is assigned in two branches above, so a final copy is needed for
            // the anonymous listener to capture it.
            final ViewHolder holderRef = holder;
            // A new listener is set on each bind, so a click acts on the member now shown and not
            // on the one the recycled row first held.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (member.getRelationStatus() == 0 || member.getRelationStatus() == 2)
                        return;
                    // Without a listener the click changes nothing. With one, the button switches
                    // to wanka_327 and the member's status becomes 2 before onAction runs, so a
                    // redraw keeps that look and a second click returns early.
                    if (listener != null) {
                        holderRef.actionButton.setText(R.string.wanka_327);
                        holderRef.actionButton.setSelected(true);
                        member.setRelationStatus(2);
                        listener.onAction(member);
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Maps indexes 0, 1 and 2 to the three ranking icons. Any other index, including a negative
     * one, gets ranking_dark_icon.
     */
    private int getRankIcon(int index) {
        int id = 0;
        switch (index) {
            case 0:
                id = R.drawable.ranking_1_icon;
                break;
            case 1:
                id = R.drawable.ranking_2_icon;
                break;
            case 2:
                id = R.drawable.ranking_3_icon;
                break;
            default:
                id = R.drawable.ranking_dark_icon;
                break;
        }
        return id;
    }

    static class ViewHolder {
        ImageView rankIcon;
        ImageView userIcon;
        ImageView sexIcon;
        ImageView medalIcon;
        TextView nameText;
        TextView signatureText;
        Button actionButton;
    }
}
