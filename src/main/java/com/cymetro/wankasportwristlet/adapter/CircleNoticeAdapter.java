/*
 * Lists circle notice messages, each row showing a fixed title, the message content and an action
 * button. Whether the button shows depends on the logged-in user id and the message's send state.
 * A tap on the button passes the row's message to the ActionCallback set through setListener. Rows
 * are recycled through a NoticeViewHolder stored as the view tag.
 */
package com.cymetro.wankasportwristlet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.ChatMessage;

import java.util.ArrayList;

public class CircleNoticeAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<ChatMessage> items = new ArrayList<>();
    /**
     * Used to look up the localized title and button strings while binding rows.
     */
    Context context;
    ActionCallback listener;

    public CircleNoticeAdapter(Context context, ArrayList<ChatMessage> items) {
        inflater = LayoutInflater.from(context);
        this.items.addAll(items);
        this.context = context;
    }

    /**
     * Replaces all notices with a copy of the given list and redraws.
     */
    public void setItems(ArrayList<ChatMessage> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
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
        NoticeViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_circle_notice_msg, null);
            vh = new NoticeViewHolder();
            vh.avatarImage = (ImageView) convertView.findViewById(R.id.circle_touxiang_imageView);
            vh.nameText = (TextView) convertView.findViewById(R.id.circle_name_tv);
            vh.timeText = (TextView) convertView.findViewById(R.id.notice_time);
            vh.kouhaoText = (TextView) convertView.findViewById(R.id.circle_kouhao_text);
            vh.operationTypeText = (TextView) convertView.findViewById(R.id.tv_operation_type);
            vh.button = (TextView) convertView.findViewById(R.id.btn);
            convertView.setTag(vh);
        } else {
            vh = (NoticeViewHolder) convertView.getTag();
        }
        final ChatMessage item = items.get(position);
        // Every row gets the same title string and button label; only the content text comes from
        // the message.
        vh.nameText.setText(context.getString(R.string.wanka_329));
        vh.kouhaoText.setText(item.getContent());
        vh.button.setText(context.getString(R.string.wanka_25));
        // The operation type line is always hidden for every row.
        vh.operationTypeText.setVisibility(View.GONE);
        // The button shows only for notices from another user whose send state is not 2. Both branches
        // set visibility, so a recycled row never keeps the previous row's state.
        if (!App.getLoginUserId().equals(item.getUserId()) && item.getSendState() != 2) {
            vh.button.setVisibility(View.VISIBLE);
        } else {
            vh.button.setVisibility(View.GONE);
        }
        // A new click handler is attached on each bind, so the button acts on this row's message
        // rather than on whatever a recycled view last showed. The handler is attached even when
        // the button is hidden.
        vh.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onAction(item);
            }
        });
        return convertView;
    }

    static class NoticeViewHolder {
        ImageView avatarImage;
        TextView nameText;
        TextView timeText;
        TextView kouhaoText;
        TextView operationTypeText;
        TextView button;
    }

    /**
     * The callback is read only when the button is tapped, so it may be set after rows are drawn.
     * With none set, taps do nothing.
     */
    public void setListener(ActionCallback listener) {
        this.listener = listener;
    }
}
