/*
 * Shows social notices sorted by SocialMessage's natural ordering, with a type label, content text
 * and a time on each row, plus either an action button or the recorded process result. The
 * constructor and replaceNotices sort the given list and copy it into the adapter's own list.
 * Pressing the action button passes the row's SocialMessage to the ActionCallback set with
 * setCallback.
 */
package com.cymetro.wankasportwristlet.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.SocialMessage;
import com.cymetro.wankasportwristlet.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

public class NoticeAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<SocialMessage> notices = new ArrayList<SocialMessage>();
    ActionCallback callback;

    public NoticeAdapter(Context context, ArrayList<SocialMessage> notices) {
        inflater = LayoutInflater.from(context);

        // Collections.sort reorders the caller's list in place before it is copied.
        Collections.sort(notices);
        this.notices.addAll(notices);
    }

    public void replaceNotices(ArrayList<SocialMessage> notices) {
        this.notices.clear();
        // Clearing first makes the adapter hold exactly the new, sorted notices.
        Collections.sort(notices);
        this.notices.addAll(notices);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return notices.size();
    }

    @Override
    public Object getItem(int position) {
        return notices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoticeViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_circle_notice_msg,
                    null);
            holder = new NoticeViewHolder();
            holder.avatarView = (ImageView) convertView
                    .findViewById(R.id.circle_touxiang_imageView);
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.circle_name_tv);
            holder.timeView = (TextView) convertView
                    .findViewById(R.id.notice_time);

            holder.contentView = (TextView) convertView
                    .findViewById(R.id.circle_kouhao_text);
            holder.actionView = (TextView) convertView.findViewById(R.id.btn);
            holder.operationView = (TextView)convertView.findViewById(R.id.tv_operation_type);
            convertView.setTag(holder);
        } else {
            holder = (NoticeViewHolder) convertView.getTag();
        }

        final SocialMessage notice = notices.get(position);
        holder.nameView.setText(notice.getTypeLabel());
        // This first visibility is overridden by the branches below, which choose between the
        // action button and the result text.
        holder.actionView.setVisibility(notice.isActionable() ? View.VISIBLE
                : View.GONE);
        if (notice.isActionable()) {
            // A null or empty process result shows the action button; a non-empty one hides the
            // button and shows the result text instead.
            if (notice.getProcessResult() == null || "".equals(notice.getProcessResult())) {
                holder.actionView.setVisibility(View.VISIBLE);
                holder.operationView.setVisibility(View.GONE);

            } else {
                holder.actionView.setVisibility(View.GONE);
                holder.operationView.setVisibility(View.VISIBLE);
                holder.operationView.setText(notice.getProcessResult());
            }
        }else{
            holder.actionView.setVisibility(View.GONE);
            holder.operationView.setVisibility(View.GONE);
        }

        // Text containing the the_match_string resource is rewritten as the kicked_ouf_of string,
        // a space, and the trimmed text with its first eight and last two characters dropped;
        // trimmed text shorter than ten characters makes substring throw.
        if (notice.getDisplayText().contains(App.getInstance().getString(R.string.the_match_string))){
            String str = notice.getDisplayText().trim();
            int len = str.length();
            String message = App.getInstance().getString(R.string.kicked_ouf_of) + " "+ notice.getDisplayText().trim().substring(8, len - 2);
            Log.d("devB", "message = " + message);
            holder.contentView.setText(message);
        }else {
            holder.contentView.setText(notice.getDisplayText());
            Log.d("devB", "notice.getContentDisplay() = " + notice.getDisplayText());
        }
        String time =notice.getCreateTime();

        // When the setting is on and the time is non-empty, the device zone's raw offset is added
        // before reformatting, and getRawOffset leaves out daylight saving; for a zone at UTC+8
        // the offset is 28,800,000 ms, so a parsed 10:00 becomes 18:00.
        if (App.useLocalTimeOffset() && !TextUtils.isEmpty(time)) {
            //时区计算
            long rawtime;
            TimeZone timeZone = TimeZone.getDefault();
            long rawoffset = timeZone.getRawOffset();
            rawtime = DateUtils.parseMillis(time);
            long tt = rawtime + rawoffset;
            time = DateUtils.formatDateTime(tt);
        }
        // The possibly shifted string is parsed back to millis for the relative display.
        holder.timeView.setText(DateUtils.formatRelativeYear(DateUtils.parseMillis(time)));

        // The listener is set even when the button is hidden; the callback is read at click time
        // and may be null.
        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onAction(notice);
                }
            }
        });
        return convertView;
    }

    public void setCallback(ActionCallback callback) {
        this.callback = callback;
    }

    static class NoticeViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView contentView;
        TextView timeView;
        TextView actionView;
        TextView operationView;
    }
}
