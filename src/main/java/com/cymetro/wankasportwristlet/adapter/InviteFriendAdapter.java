/*
 * Lists people to invite. Each entry is either a contact without a user id or a registered user.
 * Action buttons stay hidden until the first setInvitees call; after that every row shows one, and
 * a tap passes that row's user to the InviteClickListener. Rows are recycled through an
 * InviteViewHolder kept as the view tag.
 */
package com.cymetro.wankasportwristlet.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.UserInfo;

import java.util.ArrayList;

public class InviteFriendAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<UserInfo> invitees = new ArrayList<>();
    /**
     * Starts true, so rows built from the constructor's list show no button. setInvitees sets it
     * to false and nothing sets it back.
     */
    private boolean buttonHidden = true;
    private InviteClickListener listener;

    public InviteFriendAdapter(Context context, ArrayList<UserInfo> invitees) {
        inflater = LayoutInflater.from(context);
        this.invitees.addAll(invitees);
    }

    public void setInvitees(ArrayList<UserInfo> invitees) {
        this.buttonHidden = false;//让button可以显示出来
        this.invitees.clear();
        this.invitees.addAll(invitees);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return invitees.size();
    }

    @Override
    public Object getItem(int position) {
        return invitees.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InviteViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_invite_frends, null);
            vh = new InviteViewHolder();
            vh.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            vh.actionButton = (Button) convertView.findViewById(R.id.btn);
            convertView.setTag(vh);
        } else {
            vh = (InviteViewHolder) convertView.getTag();
        }
        final UserInfo item = invitees.get(position);
        // An empty or null user id selects the contact name and one button label; otherwise the
        // nick and the other label are used.
        if (TextUtils.isEmpty(item.getUserId())) {
            vh.nameText.setText(item.getContactsName());
            vh.actionButton.setText(parent.getContext().getString(R.string.wanka_330));
        } else {
            vh.nameText.setText(item.getNick());
            vh.actionButton.setText(parent.getContext().getString(R.string.wanka_231));
        }
        if (buttonHidden) {
            vh.actionButton.setVisibility(View.GONE);
        } else {
            vh.actionButton.setVisibility(View.VISIBLE);
            // The click handler is attached only when buttons are visible. It is replaced on every
            // bind, so a recycled row acts on its current user.
            vh.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onInvite(item);
                }
            });
        }
        return convertView;
    }

    static class InviteViewHolder {
        TextView nameText;
        Button actionButton;
    }

    public interface InviteClickListener {
        void onInvite(UserInfo user);
    }

    /**
     * The listener is read at tap time; with none set, taps are ignored.
     */
    public void setListener(InviteClickListener listener) {
        this.listener = listener;
    }
}
