/*
 * Shows a list of family members as RecyclerView rows, each with an avatar loaded from the
 * member's icon and a nickname. onCreateViewHolder and onBindViewHolder only hand off to
 * createMemberHolder and bindMemberHolder, which inflate a row and fill it from the list at the
 * given position. Each row's holder passes taps and long presses to listeners set from outside,
 * along with the adapter position. Long presses are passed on only for members who are neither
 * visitors nor the current user.
 */
package com.cymetro.wankasportwristlet.activity.scale.family;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.FamilyMember;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

public class MemberListAdapter extends RecyclerView.Adapter {

    /**
     * Both listeners may be null; the holder checks them when the event happens, so they can be
     * set or replaced after rows already exist.
     */
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View v, int position);
    }

    /**
     * Starts as an empty list so that a null list given to the constructor still yields a count of
     * zero.
     */
    private List<FamilyMember> members = new ArrayList<>();

    public MemberViewHolder createMemberHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View root = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_member_list, viewGroup, false);

        return new MemberViewHolder(root);
    }

    public void bindMemberHolder(MemberViewHolder t, int i) {
        FamilyMember member = members.get(i);
        ImageLoaderHelper.displayImageAllowingFile(member.getIcon(), t.avatar);
        t.nickname.setText(member.getNick());
    }

    public MemberListAdapter(List<FamilyMember> members) {
        // The given list is kept by reference, so the caller's changes to it are seen by this
        // adapter; a null list leaves the empty default in place.
        if (members != null)
            this.members = members;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int i) {
        return createMemberHolder(group, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMemberHolder((MemberViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /**
     * Not static, so its listeners can read clickListener, longClickListener and members from the
     * enclosing adapter.
     */
    class MemberViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView nickname;

        public MemberViewHolder(View itemView) {
            super(itemView);

            avatar = (ImageView) itemView.findViewById(R.id.iv_head);
            nickname = (TextView) itemView.findViewById(R.id.tv_nickname);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (clickListener != null) {
                        // getAdapterPosition is read at click time, so it reflects the row's
                        // current place in the adapter rather than the place it was bound at.
                        clickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (longClickListener != null) {
                        FamilyMember member = members.get(getAdapterPosition());
                        // 访客和本人不能被长按操作
                        if (!member.isVisitor() && !member.isCurrentUser()) {
                            longClickListener.onItemLongClick(view, getAdapterPosition());
                        }
                    }

                    // Returning true consumes the long press in every case, even when it is not
                    // passed on, so no ordinary click follows it.
                    return true;
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.clickListener = l;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener l) {
        this.longClickListener = l;
    }

}
