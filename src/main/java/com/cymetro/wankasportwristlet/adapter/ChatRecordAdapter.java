/*
 * Renders a chat history as a list. Each ChatMessage becomes one row that holds both a left and a
 * right bubble, and only one of them is made visible according to the message's fromType. Rows are
 * recycled through a ChatViewHolder stored as the view's tag, so getView must reset every bound
 * field on each call. A timestamp header appears above a row only when its send time is at least a
 * minute away from the previous row's. Taps on the failure icon go to the ActionCallback set
 * through setListener.
 */
package com.cymetro.wankasportwristlet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.ChatMessage;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;
import com.cymetro.wankasportwristlet.view.CircleImageView;

import java.util.ArrayList;

/**
 * Chat history list. Rows with fromType 0 use the right-hand bubble for the current user, and rows
 * with fromType 1 use the left-hand bubble for the other side.
 */
public class ChatRecordAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The adapter's own copy of the messages. Both the constructor and setItems copy into it, so
     * later changes to the caller's list are not seen until setItems is called again.
     */
    private ArrayList<ChatMessage> items = new ArrayList<>();
    ActionCallback listener;

    public ChatRecordAdapter(Context context, ArrayList<ChatMessage> items) {
        inflater = LayoutInflater.from(context);
        this.items.addAll(items);
    }

    /**
     * Replaces all rows with the given messages and asks the list to redraw. Passing an empty list
     * clears the chat.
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
        // Binds one message in three steps: it picks the bubble side, fills the text and avatar,
        // then compares with the row above to decide whether the time header shows.
        ChatViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chat_recode_item, null);
            vh = new ChatViewHolder(convertView);
        } else {
            vh = (ChatViewHolder) convertView.getTag();
        }
        final ChatMessage item = items.get(position);
        if (item.getFromType() == 0) {
            vh.rightBubble.setVisibility(View.VISIBLE);
            vh.leftBubble.setVisibility(View.GONE);
            vh.rightMessageText.setText(item.getContent());
            // A send state of 0 shows the failure icon. Tapping it reports "iv_send_failure" with this
            // message to the listener, which is read at click time.
            if (item.getSendState() == 0)
                vh.failureIcon.setVisibility(View.VISIBLE);
            else
                vh.failureIcon.setVisibility(View.GONE);
            vh.failureIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onAction("iv_send_failure", item);
                }
            });
            // The right bubble always shows the logged-in user's avatar, taken from the app-wide
            // user info rather than from the message.
            ImageLoaderHelper.displayAvatar(App.getInstance().getUserInfo().getHeadpath(), vh.myHeadImage);
        } else if (item.getFromType() == 1) {
            vh.rightBubble.setVisibility(View.GONE);
            vh.leftBubble.setVisibility(View.VISIBLE);
            vh.leftMessageText.setText(item.getContent());
            // The user id field is split on a comma and the second part is shown as the sender's
            // name, so "u1,Bob" gives "Bob". Any other number of parts leaves the name text
            // unchanged.
            String[] m = item.getUserId().split(",");
            if (m.length == 2) {
                vh.otherNameText.setText(m[1]);
            }
            ImageLoaderHelper.displayAvatar(item.getIcon(), vh.otherHeadImage);
        }
        // The first row has no row above and compares against 0, so its header shows unless its
        // own send time is under 60000 ms.
        long lastTime = 0;
        if (position > 0) {
            lastTime = items.get(position - 1).getSendTimeMillis();
        }
        long time = item.getSendTimeMillis();
        // A message sent within one minute of the previous one shares its header. With sends at
        // 10:00:00 and 10:00:45 the gap is 45000 ms, so the second header is hidden. abs keeps the
        // rule symmetric if the list is not in time order.
        if (Math.abs(time - lastTime) < 60000) {
            vh.messageTimeText.setVisibility(View.GONE);
        } else {
            vh.messageTimeText.setVisibility(View.VISIBLE);
            vh.messageTimeText.setText(DateUtils.formatRelative(time));
        }

        return convertView;
    }

    /**
     * Looks up every child view once per inflated row and stores itself as the row's tag, which
     * getView reads back when the list hands in a recycled view.
     */
    class ChatViewHolder {
        LinearLayout leftBubble;
        CircleImageView otherHeadImage;
        TextView leftMessageText;
        LinearLayout rightBubble;
        CircleImageView myHeadImage;
        TextView rightMessageText;
        ImageView failureIcon;
        TextView otherNameText;
        TextView messageTimeText;

        public ChatViewHolder(View convertView) {
            leftBubble = (LinearLayout) convertView.findViewById(R.id.formclient_chat_in);
            otherHeadImage = (CircleImageView) convertView.findViewById(R.id.ib_others_head);
            leftMessageText = (TextView) convertView.findViewById(R.id.formclient_row_msg_in);
            rightBubble = (LinearLayout) convertView.findViewById(R.id.formclient_chat_out);
            myHeadImage = (CircleImageView) convertView.findViewById(R.id.ib_my_head);
            rightMessageText = (TextView) convertView.findViewById(R.id.formclient_row_msg_out);
            failureIcon = (ImageView) convertView.findViewById(R.id.iv_send_failure);
            otherNameText = (TextView) convertView.findViewById(R.id.tv_othername);
            messageTimeText = (TextView) convertView.findViewById(R.id.tv_messeage_time);
            convertView.setTag(this);
        }
    }

    /**
     * The callback receives the "iv_send_failure" action together with the message whose failure
     * icon was tapped.
     */
    public void setListener(ActionCallback listener) {
        this.listener = listener;
    }
}
