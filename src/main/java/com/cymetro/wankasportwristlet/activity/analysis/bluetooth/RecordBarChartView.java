/*
 * A horizontally scrolling bar chart built on a Gallery: each label in the ChartData becomes one
 * bar whose height is its value scaled against the maximum for the current mode, and a band with a
 * caption marks the lower and upper bounds for that mode. Touch events go through a
 * GestureDetector first. A fling or a Gallery selection change arms a 500 ms timer. When the timer
 * fires, or a plain drag is released, onSettled reports the selected position. Clicks are reported
 * the same way, through their own 500 ms timer. Call setN before updateNorm has any bounds to
 * draw.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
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
import com.cymetro.wankasportwristlet.activity.analysis.ChartData;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.MathUtils;
import com.cymetro.wankasportwristlet.util.WeightFormatter;

public class RecordBarChartView extends RelativeLayout implements AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener {

	private ChartData data;
	private Gallery gallery;
	private int chartHeight;
	private double lowerValue, upperValue;
	private BaseAdapter adapter;
	private TextView normValue;

	private View norm, whiteBar;
	private int mode;
	/**
	 * Width in pixels given to every bar by getView; updateChart or setBarWidth replace it.
	 */
	private int barWidth = 50;
	/**
	 * With 0, only the last three bars get the highlight colour; any other value highlights all
	 * bars.
	 */
	private int highlightMode = 0;
	/**
	 * Set when a fling ends or updateChart changes the selection; while it is set, each
	 * onItemSelected pushes the settle callback another 500 ms back.
	 */
	private boolean scrolling = false;
	private int selectedPosition = -1;

	/**
	 * Copied out at click time so the delayed clickNotifier reports the position that was tapped.
	 */
	private int clickedPosition;
	private Runnable clickNotifier = new Runnable() {

		@Override
		public void run() {
			fireItemClick();
		}
	};

	public RecordBarChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView();
	}

	public RecordBarChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();
	}

	public RecordBarChartView(Context context) {
		super(context);

		initView();
	}

	private void initView() {
		data = new ChartData();

		LayoutInflater.from(getContext()).inflate(R.layout.recordbarchartview_layout, this);

		gallery = (Gallery) findViewById(R.id.record_gallery);
		normValue = (TextView) findViewById(R.id.record_norm_value);
		norm = findViewById(R.id.record_norm);
		whiteBar = findViewById(R.id.record_white_bar);

		adapter = new ChartAdapter();
		gallery.setAdapter(adapter);
		gallery.setCallbackDuringFling(true);
		gallery.setOnItemSelectedListener(this);
		gallery.setOnItemClickListener(this);

		// The detector only watches the touch stream; dispatchTouchEvent feeds it before the
		// Gallery sees each event.
		scrollTracker = new ScrollTracker();
		gestureDetector = new GestureDetector(getContext(), scrollTracker);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Space left for bars: measured height minus the white bar, the vertical padding and 35 dp
		// for the labels; e.g. 400 px with a 40 px bar, no padding and density 2 gives 400-40-70 =
		// 290 px.
		chartHeight = getMeasuredHeight() - whiteBar.getMeasuredHeight() - getPaddingTop() - getPaddingBottom()
				- dpToPx(35);
	}

	private int dpToPx(float dp) {
		return MathUtils.roundToInt(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
				.getDisplayMetrics()));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	public interface DataCallback {
		void onSettled(int position);

		void onClicked(int position);
	}

	private DataCallback dataCallback;

	public void setDataCallback(DataCallback dataCallback) {
		this.dataCallback = dataCallback;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The Gallery item is treated as selected straight away, but the callback waits; another
		// click within 500 ms cancels this one, so only the last tap is reported.
		selectedPosition = position;
		clickedPosition = position;
		scheduleClick();
	}

	private void fireItemClick() {
		if (dataCallback != null)
			dataCallback.onClicked(clickedPosition);
	}

	class ChartAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return data.getLabelCount();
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
			// A fresh row is inflated for every position and convertView is ignored, so bar sizes
			// always follow the current data, mode and chartHeight.
			View child = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_chart_view,
					null);

			View yBar = child.findViewById(R.id.y_bar);
			TextView xLabel = (TextView) child.findViewById(R.id.x_label);
			if (xLabelColor != null)
				xLabel.setTextColor(xLabelColor);
			if (highlightMode == 0) {// 显示最后三个条目
				if (position >= data.getLabelCount() - 3) {
					yBar.setBackgroundColor(getResources().getColor(R.color.white_80percent));
				}
			} else
				yBar.setBackgroundColor(getResources().getColor(R.color.white_80percent));

			String d2String = data.getLabel(position);
			int value = data.getValue(position, mode);

			ViewGroup.LayoutParams yBarLayoutParams = yBar.getLayoutParams();
			// The bar height is the value's share of the mode's maximum, times chartHeight, so the
			// largest value fills the chart area.
			yBarLayoutParams.height = (int) (value / data.getMaxValue(mode) * chartHeight);
			yBarLayoutParams.width = barWidth;

			xLabel.setText(d2String);
			return child;
		}

	}

	/**
	 * 设置条形图的宽度
	 * 
	 * @param barWidth
	 */
	public void setBarWidth(int barWidth) {
		this.barWidth = barWidth;
	}

	/**
	 * 设置图表数据
	 * 
	 * @param data
	 */
	public void setData(ChartData data) {
		this.data = data;
	}

	/**
	 * 设置上下限类别
	 * 
	 * @param mode
	 */
	public void setN(int mode) {
		this.mode = mode;
		// The bounds come from RangeClassifier for this mode; setRange reads the first two entries
		// as lower and upper.
		setRange(RangeClassifier.getRangeByFlag(mode));
		updateNorm();
	}

	/**
	 * 设置上下限值
	 * 
	 * @param range
	 */
	private void setRange(double[] range) {
		lowerValue = range[0];
		upperValue = range[1];
	}

	/**
	 * 更新视图
	 */
	public void updateChart(ChartData data, int barWidth, int selectedPosition, int highlightMode) {
		this.highlightMode = highlightMode;
		this.data = data;
		this.barWidth = barWidth;
		// The adapter re-reads the data here, which then fixes the bar heights; updateNorm then
		// resizes the band to the new maximum.
		adapter.notifyDataSetChanged();
		updateNorm();
		gallery.setSelection(selectedPosition);
		// An unchanged position is reported at once. For a new one, scrolling is set, so the
		// onItemSelected caused by setSelection schedules the settle report.
		if (dataCallback != null && selectedPosition == this.selectedPosition) {
			dataCallback.onSettled(selectedPosition);
		} else {
			scrolling = true;
		}
		this.selectedPosition = selectedPosition;
	}

	public void refresh() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * 更新参考线
	 */
	public void updateNorm() {
		// With no labels the band and caption keep whatever size, text and visibility they already
		// had.
		if (data.getLabelCount() > 0) {

			// 设置参考线高度
			LayoutParams layoutParams = (LayoutParams) norm.getLayoutParams();
			int upperMargin = (int) (upperValue * 1000d / data.getMaxValue(mode) * chartHeight);
			int bottomMargin = (int) (lowerValue * 1000d / data.getMaxValue(mode) * chartHeight);

			// Both edges are clamped into 0..chartHeight so the band never leaves the chart area;
			// e.g. clamped edges of 200 and 100 px on a 290 px chart give a band 100 px tall that
			// starts 100 px above the bottom.
			upperMargin = Math.min(Math.max(0, upperMargin),chartHeight);
			
			bottomMargin = Math.min(Math.max(0, bottomMargin),chartHeight);
			
			int temp = upperMargin-bottomMargin;
			
			layoutParams.height = temp;
			layoutParams.bottomMargin = bottomMargin;
			norm.setLayoutParams(layoutParams);

			Resources res = getResources();

			// 设置参考值文本
			StringBuffer sb = new StringBuffer(res.getString(R.string.standard));

			// Modes 0 and 2 hold weights, so both bounds go through WeightFormatter and carry its
			// unit label; other modes show the raw values.
			double minValue = mode == 0 || mode == 2 ? WeightFormatter
					.convertWeight(lowerValue) : lowerValue;
			double maxValue = mode == 0 || mode == 2 ? WeightFormatter
					.convertWeight(upperValue) : upperValue;

			String min = ChartUtils.formatValue(minValue, 1, "");
			String max = ChartUtils.formatValue(maxValue, 1, "");
			// Each known mode adds its own caption and unit; any other mode leaves just the
			// standard prefix.
			if (mode == 0) {
				sb.append(res.getString(R.string.weight) + "  ");
				sb.append(min + WeightFormatter.getUnitLabel());
				sb.append("-");
				sb.append(max + WeightFormatter.getUnitLabel());

			} else if (mode == 2)
			{
				sb.append(res.getString(R.string.skeleton) + "  ");
				sb.append(min + WeightFormatter.getUnitLabel());
				sb.append("-");
				sb.append(max + WeightFormatter.getUnitLabel());

			} else if (mode == 7) {
				sb.append(res.getString(R.string.bmi) + "  ");
				sb.append(min);
				sb.append("-");
				sb.append(max);

			} else if (mode == 1) {
				sb.append(res.getString(R.string.kcal) + "  ");
				sb.append(min + "kcal");
				sb.append("-");
				sb.append(max + "kcal");

			} else if (mode == 6) {
				sb.append(res.getString(R.string.entrails_fat) + "  ");
				sb.append(min + "%");
				sb.append("-");
				sb.append(max + "%");

			} else if (mode == 3) {
				sb.append(res.getString(R.string.fat) + "  ");
				sb.append(min + "%");
				sb.append("-");
				sb.append(max + "%");

			} else if (mode == 4) {
				sb.append(res.getString(R.string.wet) + "  ");
				sb.append(min + "%");
				sb.append("-");
				sb.append(max + "%");

			} else if (mode == 5) {
				sb.append(res.getString(R.string.muscle) + "  ");
				sb.append(min + "%");
				sb.append("-");
				sb.append(max + "%");

			}

			normValue.setText(sb.toString());
			normValue.setVisibility(VISIBLE);
			norm.setVisibility(VISIBLE);
		}
	}

	private ColorStateList xLabelColor;

	public void setxLabelColorStateList(ColorStateList xLabelColor) {
		this.xLabelColor = xLabelColor;
	}

	/**
	 * 当分页选中时
	 * 
	 * @param position
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		selectedPosition = position;
		LogHelper.pp(">>" + position);

		// Selection changes that come from a fling or from updateChart postpone the settle report
		// until the Gallery has been still for 500 ms.
		if (scrolling) {
			scheduleScrollEnd();
		}
	}

	private GestureDetector gestureDetector;
	private ScrollTracker scrollTracker;

	private static class ScrollTracker extends GestureDetector.SimpleOnGestureListener {

		private boolean scrolled;

		/**
		 * Each new gesture starts with scrolled cleared, so the check in dispatchTouchEvent covers
		 * only the current touch.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			scrolled = false;
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// This is the only callback that returns true, so onTouchEvent returns true only on
			// the event that ends in a fling.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			scrolled = true;
			return false;
		}

		public boolean isScrolled() {
			return scrolled;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// The parent is told not to intercept on each new touch, so horizontal drags stay with
			// this chart.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		scrolling = gestureDetector.onTouchEvent(event);

		// Only a gesture that scrolled counts. After a fling, settling waits for the Gallery to
		// stop; after a slow drag, the position is reported straight away.
		if (scrollTracker.isScrolled()
				&& (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
			if (scrolling) {
				scheduleScrollEnd();
			} else {
				fireSettle();
			}
		}

		return super.dispatchTouchEvent(event);
	}

	private Runnable scrollNotifier = new Runnable() {

		@Override
		public void run() {
			fireSettle();
		}
	};

	private void fireSettle() {
		// Clearing the flag stops later selection changes from scheduling more settle reports
		// until the next fling or updateChart.
		scrolling = false;
		if (dataCallback != null)
			dataCallback.onSettled(selectedPosition);
	}

	private void scheduleScrollEnd() {
		// Removing the pending runnable first turns repeated calls into a debounce: the callback
		// runs once, 500 ms after the last call.
		removeCallbacks(scrollNotifier);
		postDelayed(scrollNotifier, 500l);
	}

	private void scheduleClick() {
		removeCallbacks(clickNotifier);
		postDelayed(clickNotifier, 500l);
	}

}
