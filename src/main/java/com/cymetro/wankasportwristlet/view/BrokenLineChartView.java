/*
 * Shows body-fat records as a horizontally scrolling bar chart. Each RecyclerView item is a bar
 * whose height is the record's weight over maxWeight, times the height left after the labels. The
 * previous and next bar heights are handed to a LineView so it can join the bars. setData stores
 * the list, finds the scale and refreshes; the adapter measures label space once from its first
 * item and reads chartHeight from the latest onMeasure.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.DensityUtil;
import com.cymetro.wankasportwristlet.util.WeightFormatter;

import java.util.ArrayList;
import java.util.List;

public class BrokenLineChartView extends RelativeLayout {

    private RecyclerView recyclerView;
    private ChartAdapter adapter;
    private int chartHeight = 0;
    /**
     * Scale top, never below 100: setData starts from 100 and raises it to the largest weight.
     */
    private double maxWeight = 100;
    /**
     * Item height with an empty bar, measured once by the first created holder; headOffset is half
     * the height of the bar-head icon.
     */
    private int labelHeight = 0;
    private int headOffset;
    private List<BodyFatRecord> records = new ArrayList<>();
    private boolean animate;

    public BrokenLineChartView(Context context) {
        super(context);
        init();
    }

    public BrokenLineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BrokenLineChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.weight_line_view, this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new ChartAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * A null list is ignored and the old data stays. The list is kept by reference, not copied,
     * and the view scrolls to its last record.
     */
    public void setData(List<BodyFatRecord> records, boolean animate) {
        if (records != null) {
            this.animate = animate;
            this.records = records;
            this.maxWeight = 100;
            for (BodyFatRecord r : this.records) {
                if (r.getWeight() > maxWeight) {
                    maxWeight = r.getWeight();

                }
            }

            adapter.notifyDataSetChanged();

            if (this.records.size() > 0) {

                recyclerView.scrollToPosition(records.size() - 1);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height available to items inside the padding.
        chartHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {

        TextView scaleTimeView;
        TextView weightView;
        TextView timeView;
        TextView pillarView;
        ImageView pillarHeadIcon;
        ImageView liftIcon;
        ViewGroup animLayout;
        private final LineView lineView;

        public ItemHolder(View itemView) {
            super(itemView);
            scaleTimeView = (TextView) itemView.findViewById(R.id.tv_scale_time);
            pillarView = (TextView) itemView.findViewById(R.id.tv_pillar);
            weightView = (TextView) itemView.findViewById(R.id.tv_weight);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            liftIcon = (ImageView) itemView.findViewById(R.id.iv_lift);
            pillarHeadIcon = (ImageView) itemView.findViewById(R.id.iv_pillar_head);
            animLayout = (ViewGroup) itemView.findViewById(R.id.layout_anim);
            lineView = (LineView) itemView.findViewById(R.id.line_view);
        }
    }

    class ChartAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemHolder) holder, position);
        }

        public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.weight_view_item, parent, false);
            ItemHolder holder = new ItemHolder(view);
            // Only the first holder is measured. Its bar height is set to 0 and the item is
            // measured with unspecified specs (0, 0), so labelHeight covers everything except the
            // bar.
            if (labelHeight == 0) {
                holder.pillarView.getLayoutParams().height = 0;
                holder.itemView.measure(0, 0);
                labelHeight = holder.itemView.getMeasuredHeight();

                headOffset = holder.pillarHeadIcon.getMeasuredHeight() / 2;
            }
            return holder;
        }

        public void bindItem(ItemHolder holder, int position) {
            BodyFatRecord item = records.get(position);

            // Example: weight 60, maxWeight 100, chartHeight 500 and labelHeight 100 give 0.6 *
            // 400 = 240 before DensityUtil.toInt.
            int curHeight = DensityUtil.toInt((item.getWeight()
                    / maxWeight)
                    * (chartHeight - labelHeight));


            BodyFatRecord lastItem;
            // -1 tells LineView there is no neighbour, at either end of the list.
            int lastHeight = -1;
            if (position > 0) {
                lastItem = records.get(position - 1);
                lastHeight = DensityUtil.toInt((lastItem.getWeight()
                        / maxWeight)
                        * (chartHeight - labelHeight));
            } else {
                lastItem = null;
            }

            int nextHeight = -1;
            if (position < records.size() - 1) {
                BodyFatRecord nextItem = records.get(position + 1);
                nextHeight = DensityUtil.toInt((nextItem.getWeight()
                        / maxWeight)
                        * (chartHeight - labelHeight));
            }

            String timeString = DateUtils.formatDate(item.getTime(), "HH:mm");
            holder.scaleTimeView.setText(timeString);
            holder.weightView.setText(WeightFormatter.formatWeight(item.getWeight()));
            holder.timeView.setText(timeString);

            int weightPic;
            // The first record and an unchanged weight show the level icon; otherwise a comparison
            // with the previous record picks down or up.
            if (lastItem == null || lastItem.getWeight() == item.getWeight()) {
                weightPic = R.drawable.level_icon;

            } else {
                if (lastItem.getWeight() > item.getWeight()) {
                    weightPic = R.drawable.down_icon;
                } else {
                    weightPic = R.drawable.up_icon;
                }
            }

            holder.liftIcon.setImageResource(weightPic);

            holder.pillarView.getLayoutParams().height = curHeight;
            holder.lineView.setPoints(lastHeight, curHeight, nextHeight, headOffset);

            // The animation is set on every bind while animate holds, so items bound again on
            // scrolling animate too.
            if (animate) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.translate_bottom_weight);
                holder.animLayout.setAnimation(animation);
            }

        }

        @Override
        public int getItemCount() {
            return records.size();
        }
    }
}
