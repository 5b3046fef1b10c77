/*
 * Feeds a pinned-header expandable list of activity sections grouped by day. Each group is a date
 * from the dates list, and its children are the SportSection list mapped to that date. A child row
 * shows start and end time, a type icon, and either sleep duration with a quality rating or
 * distance and calories in the user's unit. Views are reused: child views keep an ItemViewHolder
 * as their tag, and each row resets the texts and side icons it shows.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import android.content.Context;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.SportSection;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.DensityUtil;
import com.cymetro.wankasportwristlet.util.HtmlFormatter;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.pinnedheader.PinnedHeaderAdapter;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class HistoryGpsAdapter extends PinnedHeaderAdapter {
    /**
     * The list and map are kept as given; every date in dates needs an entry in records, or
     * getChildrenCount and getChildView get a null list.
     */
    public HistoryGpsAdapter(List<Date> dates, Map<Date, List<SportSection>> records) {
        this.dates = dates;
        this.recordsByDate = records;
    }

    private List<Date> dates;
    private Map<Date, List<SportSection>> recordsByDate;

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    static class ItemViewHolder {
        TextView startTimeView;
        TextView endTimeView;
        TextView distanceView;
        TextView calorieView;
        ImageView typeIcon;

        /**
         * The holder stores itself as the view's tag, and getChildView reads that tag back when a
         * recycled view is passed in.
         */
        ItemViewHolder(View v) {
            startTimeView = (TextView) ViewUtils.findView(v, R.id.tv_start_time);
            endTimeView = (TextView) ViewUtils.findView(v, R.id.tv_end_time);
            distanceView = (TextView) ViewUtils.findView(v, R.id.tv_distance);
            calorieView = (TextView) ViewUtils.findView(v, R.id.tv_calorie);
            typeIcon = (ImageView) ViewUtils.findView(v, R.id.iv_type);
            v.setTag(this);
        }
    }

    /**
     * Codes 1 to 5 map to icons as listed in the comment below; 0 and any other code give 0.
     */
    private int getActivityIcon(int type) {
        int activityIconId = 0;
        //[0 未知/1 跑步/2 步行/3 骑行/4 其他/5 睡眠]
        switch (type) {
            case 1:
                activityIconId = R.drawable.analysis_run_ico;
                break;
            case 2:
                activityIconId = R.drawable.analysis_walk_ico;
                break;
            case 3:
                activityIconId = R.drawable.analysis_cycle_ico;
                break;
            case 4:
                activityIconId = R.drawable.analysis_dev_ico;
                break;
            case 5:
                activityIconId = R.drawable.analysis_deep_sleep_ico;
                break;
        }
        return activityIconId;
    }

    @Override
    public int getGroupCount() {
        return dates.size();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return recordsByDate.get(dates.get(groupPosition)).size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_gps, null);
            new ItemViewHolder(convertView);
        }

        ItemViewHolder h = (ItemViewHolder) convertView.getTag();
        SportSection dto = recordsByDate.get(dates.get(groupPosition)).get(childPosition);

        // The stored start and end strings are parsed and reformatted as hours and minutes.
        String startTimeText = DateUtils.formatDate(DateUtils.parseDateTime(dto.getStartTime()), "HH:mm");
        String endTimeText = DateUtils.formatDate(DateUtils.parseDateTime(dto.getEndTime()), "HH:mm");
        h.startTimeView.setText(startTimeText);
        h.endTimeView.setText(endTimeText);
        h.typeIcon.setImageResource(getActivityIcon(dto.getType()));

        // Type 5 is sleep, and data1 is treated as a sleep duration. The side icons are cleared
        // because a recycled view may still carry the distance and calorie icons.
        if (dto.getType() == 5) {
            int sleepTime = dto.getData1();
            h.distanceView.setText(HtmlFormatter.formatHtml(R.string.analysis_detail_sleep_time,
                    HtmlFormatter.formatBigSmallText(sleepTime, 0, "black", -2, null)));
            h.calorieView.setText(HtmlFormatter.formatHtml(R.string.analysis_detail_sleep_quality,
                    getSleepQualityText(parent.getContext(), sleepTime)));
            h.distanceView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            h.calorieView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            // Here data1 is in metres. Metric shows kilometres, e.g. 2500 gives 2.5, while
            // imperial goes through DistanceFormatter with sport mode off.
            int distance = dto.getData1(); // 必须为米
            double calorie = (double) dto.getCalorie() / 1000; // 必须为千卡
            //对里程进行单位切换
            if (App.isImperialUnit()) {
                h.distanceView.setText(HtmlFormatter.formatHtml(R.string.history_gps_distance_mile,
                        DistanceFormatter.getInstance().formatDistance(distance, false)));
            } else {
                h.distanceView.setText(HtmlFormatter.formatHtml(R.string.history_gps_distance,
                        distance / 1000.0));
            }
            h.calorieView.setText(HtmlFormatter.formatHtml(R.string.history_gps_calorie, calorie));
            h.distanceView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.history_distance, 0, 0, 0);
            h.calorieView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.history_calorie, 0, 0, 0);
        }
        return convertView;
    }

    private String getSleepQualityText(Context context, int sleepTime) {
        //按睡眠时长占8小时的比例
        float sleepRate = sleepTime / 28800.0F;
        if (sleepRate >= 0.8) {
            return context.getString(R.string.wanka_189);
        } else if (sleepRate >= 0.6) {
            return context.getString(R.string.wanka_190);
        } else {
            return context.getString(R.string.wanka_191);
        }
    }

    @Override
    public View getGroupView(int groupPosition, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_gps_list_header, null);
        }

        TextView timeView = (TextView) ViewUtils.findView(convertView, R.id.tv_time);
        // The header uses the same date template resource as AnalysisPage.DATE_TEMPLATE, formatted
        // through DateHelper.formatDate.
        timeView.setText(DateHelper.formatDate(dates.get(groupPosition), App.getInstance().getResources().getString(R.string.list_head_date_temlate), false));

        // The cast assumes the TextView keeps its text as a Spannable.
        Spannable text = (Spannable) timeView.getText();
        // Text of the same length as the pattern and containing 月 is enlarged only at positions
        // 0–1 and 3–4, the two digit pairs of that pattern; any other text is enlarged in full.
        if (text.toString().contains("月") && text.length() == "00月00日".length()) {
            // 混合大小字体
            text.setSpan(new AbsoluteSizeSpan(DensityUtil.spToPx(20)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new AbsoluteSizeSpan(DensityUtil.spToPx(20)), 3, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            text.setSpan(new AbsoluteSizeSpan(DensityUtil.spToPx(20)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return convertView;
    }
}
