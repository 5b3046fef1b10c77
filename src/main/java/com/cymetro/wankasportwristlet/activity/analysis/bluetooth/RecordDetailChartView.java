/*
 * Draws one vertical bar per ChartData label in a horizontally scrolling Gallery, plus a band
 * marking the normal range for the current record type and a text stating that range. setN picks
 * the type and its bounds, and setDataAndBarWidth or refreshChart redraws the bars and selects the
 * last one. Bar and band heights scale against the data's maximum for that type and the
 * chartHeight computed in onMeasure. Selecting or tapping a bar records its position and, after a
 * one-second debounce, reports it through SelectionCallback.onIndexChanged.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.analysis.ChartData;
import com.cymetro.wankasportwristlet.util.DensityUtil;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.WeightFormatter;

public class RecordDetailChartView extends RelativeLayout implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {
    
    public interface SelectionCallback {
        public void onIndexChanged(int index);
    }

    private RecordDetailChartView.SelectionCallback dataCallback;

    private Gallery gallery;
    private ChartData data;
    /**
     * Normal-range bounds for the current type, in display units. They are multiplied by 1000 to
     * compare with stored values.
     */
    private double lowerBound;
    private double upperBound;
    private ChartAdapter barAdapter;
    /**
     * Pixel height available to the bars, computed in onMeasure. It stays 0 until the first
     * measure pass.
     */
    private int chartHeight;
    private int recordType;

    private TextView normValueText;
    private View normBar;
    private View whiteBar;
    private int barWidth = 50;
    private int selectedPosition;
    private ColorStateList labelColors;

    /**
     * Posted with a delay by scheduleNotify, so the callback fires only after the selection has
     * settled.
     */
    private Runnable notifyRunnable = new Runnable() {

         public void run() {
             notifyCallback();
         }
     };

    public void setDataCallback(RecordDetailChartView.SelectionCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    public RecordDetailChartView(Context context) {
        super(context);
        // An empty ChartData lets the adapter report zero bars until setData or setDataAndBarWidth
        // supplies real data.
        recordType = 0;
        data = new ChartData();
        initView();
    }

    public RecordDetailChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recordType = 0;
        data = new ChartData();
        initView();
    }

    public RecordDetailChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        recordType = 0;
        data = new ChartData();
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.recordbarchartview_layout, this);

        gallery = (Gallery) findViewById(R.id.record_gallery);
        whiteBar = findViewById(R.id.record_white_bar);
        barAdapter = new ChartAdapter();
        gallery.setAdapter(barAdapter);
        // The Gallery reports no selection while flinging, only at the position where it comes to
        // rest.
        gallery.setCallbackDuringFling(false);
        gallery.setOnItemSelectedListener(this);
        gallery.setOnItemClickListener(this);

        normValueText = (TextView) findViewById(R.id.record_norm_value);
        normBar = findViewById(R.id.record_norm);

        // The band and its text stay hidden until updateNormLabel runs with at least one label.
        normValueText.setVisibility(INVISIBLE);
        normBar.setVisibility(INVISIBLE);

    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        LogHelper.life(arg2);
        Log.i("myhehe", "onItemSelected");
        selectedPosition = arg2;
        scheduleNotify();
    }

    private void notifyCallback() {
        if (null != dataCallback) {
            dataCallback.onIndexChanged(selectedPosition);
        }
    }

    private void scheduleNotify() {
        // Each new selection cancels any pending report and restarts the 1000 ms delay. A quick
        // run of selections therefore yields one callback carrying the last position.
        removeCallbacks(notifyRunnable);
        postDelayed(notifyRunnable, 1000);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The bar area is the measured height minus the white bar, the vertical padding and 35 dp.
        chartHeight = getMeasuredHeight() - whiteBar.getMeasuredHeight() - getPaddingTop() - getPaddingBottom()
                - DensityUtil.dpToPx(35);

    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }

    public void setData(ChartData datas) {
        data = datas;
    }

    /**
     * Call this before changing the data, so that updateNormLabel and later bar layouts use the
     * new type's bounds.
     */
    public void setN(int recordType) {
        this.recordType = recordType;
        setBounds(RangeClassifier.getRangeByFlag(recordType));
        updateNormLabel();
    }

    private void setBounds(double[] boundary) {
        lowerBound = boundary[0];
        upperBound = boundary[1];
    }

    public void setDataAndBarWidth(ChartData data, int barWidth) {
        this.data = data;
        this.barWidth = barWidth;

        updateNormLabel();
        barAdapter.notifyDataSetChanged();
        // Selecting the last label shows the latest reading. Through onItemSelected, it also
        // reports that index after the delay.
        gallery.setSelection(data.getLabelCount() - 1);
    }

    public void refreshChart() {
        barAdapter.notifyDataSetChanged();
        gallery.setSelection(data.getLabelCount() - 1);
    }

    public void updateNormLabel() {
        if (data.getLabelCount() > 0) {

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) normBar.getLayoutParams();
            // Bounds are scaled by 1000 and placed in proportion to the type's maximum. For
            // example, a lower bound of 18.5 with a maximum of 37000 and a chartHeight of 400
            // gives a bottomMargin of 200.
            layoutParams.bottomMargin = (int) (lowerBound * 1000 / data.getMaxValue(recordType) * chartHeight);
            layoutParams.height = (int) (upperBound * 1000 / data.getMaxValue(recordType) * chartHeight)
                    - (int) (lowerBound * 1000 / data.getMaxValue(recordType) * chartHeight);
            // Trims the band so its top never goes past the bar area.
            if (layoutParams.bottomMargin + layoutParams.height >= chartHeight) {
                layoutParams.height = chartHeight - layoutParams.bottomMargin;
            }
            normBar.setLayoutParams(layoutParams);
            Resources res = getResources();
            StringBuffer norm = new StringBuffer(res.getString(R.string.standard));
            // Types 0 and 2 are converted with WeightFormatter and carry its unit label. Type 7
            // has no unit, type 1 uses kcal, and types 3 to 6 use percent. Any other type leaves
            // only the standard prefix.
            String start = ChartUtils.formatValue((recordType == 0 || recordType == 2) ? WeightFormatter
                    .convertWeight(lowerBound) : lowerBound, 1, "");
            String end = ChartUtils.formatValue((recordType == 0 || recordType == 2) ? WeightFormatter
                    .convertWeight(upperBound) : upperBound, 1, "");
            if (recordType == 0) {
                norm.append(res.getString(R.string.weight) + "  ");
                norm.append(start + WeightFormatter.getUnitLabel() + "-" + end + WeightFormatter.getUnitLabel());
            } else if (recordType == 2) {
                norm.append(res.getString(R.string.skeleton) + "  ");
                norm.append(start + WeightFormatter.getUnitLabel() + "-" + end + WeightFormatter.getUnitLabel());
            } else if (recordType == 7) {
                norm.append(res.getString(R.string.bmi) + "  ");
                norm.append(start + "-" + end);
            } else if (recordType == 1) {
                norm.append(res.getString(R.string.kcal) + "  ");
                norm.append(start + "kcal-" + end + "kcal");
            } else if (recordType == 6) {
                norm.append(res.getString(R.string.entrails_fat) + "  ");
                norm.append(start + "%-" + end + "%");
            } else if (recordType == 3) {
                norm.append(res.getString(R.string.fat) + "  ");
                norm.append(start + "%-" + end + "%");
            } else if (recordType == 4) {
                norm.append(res.getString(R.string.wet) + "  ");
                norm.append(start + "%-" + end + "%");
            } else if (recordType == 5) {
                norm.append(res.getString(R.string.muscle) + "  ");
                norm.append(start + "%-" + end + "%");
            }

            normValueText.setText(norm.toString());

            normValueText.setVisibility(VISIBLE);
            normBar.setVisibility(VISIBLE);
        }
    }

    class ChartAdapter extends BaseAdapter {

        public ChartAdapter() {

        }

        @Override
        public int getCount() {
            return data.getLabelCount();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            // A new item view is inflated on every call. labelColors applies only to bars created
            // after setxLabelColorStateList has been called.
            View view = LayoutInflater.from(arg2.getContext()).inflate(R.layout.item_gallery_chart_view, null);

            final View chartBar = view.findViewById(R.id.y_bar);
            final TextView xLabel = (TextView) view.findViewById(R.id.x_label);
            if (null != labelColors) {
                xLabel.setTextColor(labelColors);
            }

            final String label = data.getLabel(arg0);
            final int value = data.getValue(arg0, recordType);

            ViewGroup.LayoutParams lp = chartBar.getLayoutParams();
            // Bar height is the value's share of the type's maximum times chartHeight. The width
            // comes from setDataAndBarWidth or setBarWidth.
            lp.height = (int) (value / data.getMaxValue(recordType) * chartHeight);
            lp.width = barWidth;

            xLabel.setText(label);
            return view;
        }
    }

    public void setxLabelColorStateList(ColorStateList colorStateList) {
        this.labelColors = colorStateList;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        Log.i("myhehe", "onItemClick");
        // A tap is handled like a selection and goes through the same delayed report.
        selectedPosition = arg2;
        scheduleNotify();
    }
}
