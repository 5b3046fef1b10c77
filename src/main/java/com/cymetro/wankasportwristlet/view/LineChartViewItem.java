/*
 * Compound row view that inflates the weight_view_item layout into itself and keeps its text,
 * image and container children in fields for callers to fill. Only the two-argument constructor
 * inflates and binds; with the context-only one every child field stays null.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;

public class LineChartViewItem extends LinearLayout {

    TextView weightText;
    TextView timeText;
    TextView pillarText;
    TextView scaleTimeText;
    ImageView liftImage;
    ImageView pillarHeadImage;
    Context context;
    LinearLayout animLayout;

    public LineChartViewItem(Context context) {
        super(context);
        this.context = context;
    }

    public LineChartViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // With this as root and attach set to true, inflate returns this layout, so the lookups
        // below search its new children.
        View view = LayoutInflater.from(this.context).inflate(R.layout.weight_view_item, this, true);
        initView(view);
    }

    private void initView(View view) {
        scaleTimeText = (TextView) view.findViewById(R.id.tv_scale_time);
        pillarText = (TextView) view.findViewById(R.id.tv_pillar);
        weightText = (TextView) view.findViewById(R.id.tv_weight);
        timeText = (TextView) view.findViewById(R.id.tv_time);
        liftImage = (ImageView) view.findViewById(R.id.iv_lift);
        pillarHeadImage = (ImageView) view.findViewById(R.id.iv_pillar_head);
        animLayout = (LinearLayout) view.findViewById(R.id.layout_anim);
        // Raw pixels, 3 wide and 10 high, replace whatever size the layout XML gave the pillar
        // text.
        LinearLayout.LayoutParams pillarParams = new LayoutParams(3, 10);
        pillarText.setLayoutParams(pillarParams);
    }

}
