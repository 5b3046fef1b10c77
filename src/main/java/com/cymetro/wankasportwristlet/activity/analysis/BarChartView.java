/*
 * Draws a horizontally scrolling bar chart from ChartData, with one Gallery item per label; each
 * bar's height is scaled from the chosen series' value against that series' maximum. Selection is
 * reported to a DataCallback. Touch events pass through a GestureDetector: when a gesture ends as
 * a fling or tap, the report waits 100 ms and is pushed back by each further selection change,
 * otherwise it fires at once. updateData swaps in new data, refreshes the gallery, then reports
 * and applies a given selection. A registered parent view group is told to stop intercepting
 * touches when a press lands on the chart.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.LogHelper;

public class BarChartView extends RelativeLayout implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    private Gallery gallery;
    private ChartAdapter adapter;
    private ChartData chartData;
    private View whiteBar;
    private int barMaxHeight;
    /**
     * Bar width in pixels, applied to each bar's layout params.
     */
    private int barWidth = 80;

    /**
     * Last position from the gallery's selection events or from updateData; it is -1 until either
     * happens, and -1 is what the callback receives in that case.
     */
    private int selectedIndex = -1;
    private DataCallback callback;
    private GestureDetector gestureDetector;
    /**
     * Holds what the gesture detector returned for the latest touch event; on release that is true
     * for a fling or a single tap.
     */
    private boolean flinging;
    private ViewGroup interceptViewGroup;
    /**
     * Series index passed to getValue and getMaxValue; set by setN.
     */
    private int dataType = 0;
    private ColorStateList xLabelColor;

    public BarChartView(Context context) {
        super(context);

        initView();
    }

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public BarChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    public void setDataCallback(DataCallback dataCallback) {
        this.callback = dataCallback;
    }

    public static interface DataCallback {
        public void onSelected(int position);
        public void onClicked(int position);

    }

    private void initView() {
        chartData = new ChartData();
        LayoutInflater.from(getContext()).inflate(R.layout.barchartview_layout, this);

        gallery = (Gallery) findViewById(R.id.gallery);
        whiteBar = findViewById(R.id.white_bar);
        adapter = new ChartAdapter();
        gallery.setAdapter(adapter);

        // With this on, onItemSelected also fires while the gallery is still flinging, and each
        // such call pushes back the delayed report.
        gallery.setCallbackDuringFling(true);
        gallery.setOnItemSelectedListener(this);
        gallery.setOnItemClickListener(this);

        // Only fling and single-tap-up return true, so onTouchEvent returns true on release only
        // for those gestures; scrolling returns false.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        LogHelper.life(position);
        selectedIndex = position;
        if (flinging) {
            scheduleNotify();
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // On press, the registered parent is told not to intercept, so its own scrolling does not
        // take the gesture away from the gallery.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && interceptViewGroup != null) {
            interceptViewGroup.requestDisallowInterceptTouchEvent(true);
        }
        // Every event updates the flag, not just the release, so its value on ACTION_UP or
        // ACTION_CANCEL decides between the delayed report and the immediate one.
        this.flinging = gestureDetector.onTouchEvent(ev);

        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (flinging) {
                scheduleNotify();
            } else {
                notifySelected();
            }
        }

        // The event still reaches the gallery whatever the detector returned.
        return super.dispatchTouchEvent(ev);
    }

    private void notifySelected() {
        if (callback != null) {

            callback.onSelected(selectedIndex);
        }
    }

    private Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            notifySelected();
        }
    };

    /**
     * Removing before posting debounces the report: each selection change during a fling restarts
     * the 100 ms delay, so the callback fires once selections have stopped changing for 100 ms.
     */
    private void scheduleNotify() {
        removeCallbacks(notifyRunnable);
        postDelayed(notifyRunnable, 100);
    }

    public void setInterceptViewGroup(ViewGroup interceptViewGroup) {
        this.interceptViewGroup = interceptViewGroup;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Space left for bars after the white bar and vertical padding; for example, 500 px tall
        // with a 40 px white bar and 10 px padding on each side gives 440.
        barMaxHeight = getMeasuredHeight() - whiteBar.getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogHelper.pp("点击", position);
        callback.onClicked(position);
    }

    class ChartAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count is zero when chartData is null, which setData or updateData can set.
            return chartData == null ? 0 : chartData.getLabelCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new bar view is inflated for every position, and its size is set through the
            // layout params before it is returned.
            View barView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_chart_view, parent, false);

            View yBar = barView.findViewById(R.id.y_bar);
            TextView xLabel = (TextView) barView.findViewById(R.id.x_label);

            if (xLabelColor != null) xLabel.setTextColor(xLabelColor);

            String labelText = chartData.getLabel(position);
            int value = chartData.getValue(position, dataType);

            ViewGroup.LayoutParams lp = yBar.getLayoutParams();
            // The value is scaled by the series maximum, so a value equal to the maximum fills
            // barMaxHeight and zero gives no bar.
            lp.height = (int) (value / chartData.getMaxValue(dataType) * barMaxHeight);
            lp.width = barWidth;
            xLabel.setText(labelText);

            return barView;
        }
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }

    /**
     * Does not refresh the gallery; notifyDataChanged or updateData does that.
     */
    public void setData(ChartData chartData) {
        this.chartData = chartData;
    }

    public void setN(int n) {
        this.dataType = n;
    }

    /**
     * The adapter is refreshed before the selection is applied, so the index refers to the new
     * data.
     */
    public void updateData(ChartData data, int barWidth, int selectedIndex) {
        this.chartData = data;
        this.barWidth = barWidth;
        adapter.notifyDataSetChanged();

        // Reported here directly, changed or not: the gallery's own selection event reports only
        // while flinging.
        if (callback != null)
            callback.onSelected(selectedIndex);
        this.selectedIndex = selectedIndex;

        gallery.setSelection(this.selectedIndex ,false);
    }

    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();

    }

    public void setxLabelColorStateList(ColorStateList colorStateList) {
        this.xLabelColor = colorStateList;
    }
}
