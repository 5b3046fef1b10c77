/*
 * Shows a bottom sheet of number wheels over the host activity and reports a picked date and time
 * back to it. show() copies the configs into a static list and the fragment arguments, then adds
 * the fragment to the back stack. onCreateView builds value lists from five configs and binds them
 * to three wheels. The select listeners keep the selected* fields current and rebuild the day list
 * when year or month changes. onClick switches tabs, sends the five values through
 * OnDateSelectListener, or pops the sheet off the back stack.
 */
package com.cymetro.wankasportwristlet.activity.circle.userinfo;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.PickerConfig;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.NumberPickerView;

import java.util.ArrayList;

public class DatePickerFragment2 extends Fragment implements OnClickListener {
	private static int itemCount = 0;// 设置的滚轮个数

	private static int defaultDuration = 700;
	private static int visibleCount = 3;// 最多显示3个滚轮

	/**
	 * 1 means the wheels show year, month and day; 2 means the first two show hour and minute.
	 * Every select listener branches on this value to decide which field a wheel writes.
	 */
	private int currentTab = 1;// 当前所选TAB

	private static int pageCount = 2;

	private static int mode = 1;// 模式

	/**
	 * Set by show() and consumed by the following onCreateView. Being static, it holds whatever
	 * the most recent show() call passed; show() also puts it in the arguments, so a sheet that the
	 * system restores in a new process reads it back from there.
	 */
	private static ArrayList<PickerConfig> pickerConfigs = new ArrayList<PickerConfig>();

	private static String positionKey = "weizhi";// 位置

	private static String arrayKey = "shuzu";

	private static String initialPositionKey = "chushizhi";// 初始位置

	/**
	 * The wheels are reused across tabs: on tab 2, yearPicker holds hourValues and monthPicker
	 * holds minuteValues.
	 */
	private NumberPickerView yearPicker;
	private NumberPickerView monthPicker;
	private NumberPickerView dayPicker;
	private TextView leftTab;
	private TextView rightTab;

	/**
	 * These hold zero-padded strings from formatNumber, so they match entries in the value lists
	 * exactly.
	 */
	private String selectedYear;
	private String selectedMonth;
	private String selectedDay;
	private String selectedHour;
	private String selectedMinute;
	private String selectedSecond;

	/**
	 * dayValues is replaced each time year or month changes. The other lists are built once in
	 * onCreateView.
	 */
	private ArrayList<String> yearValues;
	private ArrayList<String> monthValues;
	private ArrayList<String> dayValues;
	private ArrayList<String> hourValues;
	private ArrayList<String> minuteValues;

	private Button cancelButton;
	private Button okButton;

	/**
	 * 建立 GetNumberFragment
	 * 
	 * @param activity
	 * @param visible 显示的滚轮个数
	 * @param pickerConfigs 各滚轮的配置
	 */
	public static void show(Activity activity, int visible,
			PickerConfig... pickerConfigs) {

		DatePickerFragment2.pickerConfigs = new ArrayList<PickerConfig>();
		DatePickerFragment2.itemCount = pickerConfigs.length;

		// Clamps the count to at most 3. For example, visible 5 becomes 3 and visible 2 stays 2.
		DatePickerFragment2.visibleCount = visible;
		if (visibleCount > 3)
			visibleCount = 3;// 最大显示3个
		else
			visibleCount = visible;

		// For example, five configs with visible 3 give mode 2 and pageCount 5 - 3 = 2.
		if (DatePickerFragment2.itemCount > DatePickerFragment2.visibleCount) {
			mode = 2;
			pageCount = DatePickerFragment2.itemCount
					- DatePickerFragment2.visibleCount;
		}

		if (pageCount > 3)
			pageCount = 3;// 最大展开前3个

		for (int i = 0; i < pickerConfigs.length; i++) {
			PickerConfig config = pickerConfigs[i];
			DatePickerFragment2.pickerConfigs.add(config);
		}
		// Giving the window's root view a known id lets the transaction add the sheet directly
		// into it, so the sheet covers the whole activity.
		View decorView = activity.getWindow().getDecorView();
		decorView.setId(R.id.decor_view);
		Bundle bundle = new Bundle();
		// The list travels as a Serializable, so PickerConfig must be serializable for the
		// arguments to survive being parceled.
		bundle.putSerializable("configs", DatePickerFragment2.pickerConfigs);
		// dismiss() pops the back-stack name given here, and the Back key also removes the sheet.
		// The pop animators reuse the enter and exit pair.
		activity.getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.animator.from_the_bottom_up,
						R.animator.from_top_to_bottom,
						R.animator.from_the_bottom_up,
						R.animator.from_top_to_bottom)
				.add(R.id.decor_view,
						Fragment.instantiate(activity,
								DatePickerFragment2.class.getName(), bundle))
				.addToBackStack("GetNunberFragment").commit();
	}

	private ProgressBar progressBar;

	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

	Bundle savedInstanceState) {

		// The cast is unchecked. It replaces the static list with the copy stored in this
		// instance's arguments.
		pickerConfigs = (ArrayList<PickerConfig>) getArguments().getSerializable("configs");
		final View view = inflater.inflate(R.layout.fragment_get_number,
				container, false);

		// root_view is the backdrop around the panel, and tapping it dismisses the sheet.
		view.findViewById(R.id.root_view).setOnClickListener(this);
		yearPicker = (NumberPickerView) view
				.findViewById(R.id.NumberPickerView1);
		monthPicker = (NumberPickerView) view
				.findViewById(R.id.NumberPickerView2);
		dayPicker = (NumberPickerView) view
				.findViewById(R.id.NumberPickerView3);
		// The listeners are installed before any data is bound. currentTab starts at 1, so early
		// callbacks update the date fields.
		setupListeners();

		cancelButton = (Button) ViewUtils.findView(view, R.id.cancel);
		okButton = (Button) view.findViewById(R.id.ok);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// This listener makes the panel consume its own taps so they do not reach root_view and
		// dismiss the sheet. onClick has no branch for it, so these taps do nothing.
		view.findViewById(R.id.LnL_about).setOnClickListener(this);
		leftTab = (TextView) view.findViewById(R.id.textview1);
		rightTab = (TextView) view.findViewById(R.id.textview2);

		leftTab.setOnClickListener(this);
		rightTab.setOnClickListener(this);

		// 设置初始预置
		yearValues = new ArrayList<String>();
		monthValues = new ArrayList<String>();
		dayValues = new ArrayList<String>();
		hourValues = new ArrayList<String>();
		minuteValues = new ArrayList<String>();
		Log.d("liu", "222222222222222222");
		// 第一个滚轮
		PickerConfig config = DatePickerFragment2.pickerConfigs.get(0);
		selectedYear = formatNumber(config.getValue());
		// The range includes max. For example, min 2000 and max 2030 give 31 entries, "2000" to
		// "2030".
		for (int i = config.getMin(); i < config.getMax() + 1; i++)
			yearValues.add(formatNumber(i));

		Log.d("liu", "2222233333333333333333333333222");
		config = DatePickerFragment2.pickerConfigs.get(1);
		selectedMonth = formatNumber(config.getValue());
		for (int i = config.getMin(); i < config.getMax() + 1; i++)
			monthValues.add(formatNumber(i));

		config = DatePickerFragment2.pickerConfigs.get(2);
		// The day list ignores config 2's range and is sized from the chosen year and month. For
		// example, "2024" and "02" give "01" to "29".
		for (int i = 1; i < daysInMonth(Integer.parseInt(selectedYear),
				Integer.parseInt(selectedMonth)) + 1; i++)
			dayValues.add(formatNumber(i));

		selectedDay = formatNumber(config.getValue());

		config = DatePickerFragment2.pickerConfigs.get(3);
		selectedHour = formatNumber(config.getValue());
		for (int i = config.getMin(); i < config.getMax() + 1; i++)
			hourValues.add(formatNumber(i));

		config = DatePickerFragment2.pickerConfigs.get(4);
		selectedMinute = formatNumber(config.getValue());
		// The stepped range includes max when it is reached. For example, min 0, max 59 and step 5
		// give "00", "05", up to "55".
		for (int i = config.getMin(); i <= config.getMax(); i += config.getStep())
			minuteValues.add(formatNumber(i));

		Log.d("liu", "fdsafdsafdsafdsafdsdsa");

		yearPicker.setDataAtValue(yearValues, selectedYear);
		monthPicker.setDataAtValue(monthValues, selectedMonth);
		dayPicker.setDataAtValue(dayValues, selectedDay);

		// An argument of 0 hides every wheel. Any value outside 0 to 3 falls to the default and
		// leaves the layout's visibility as it is.
		setPickersVisible(DatePickerFragment2.visibleCount);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);

		rootView = view.findViewById(R.id.date_linearlayout);
		// The panel is half the screen height, so a 1920 px display gives 960 px.
		rootView.getLayoutParams().height = getResources()
				.getDisplayMetrics().heightPixels / 2;

		// The panel slides up 200 px to its resting place over 500 ms.
		ObjectAnimator.ofFloat(rootView, "translationY", 200, 0)
				.setDuration(500).start();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		ObjectAnimator.ofFloat(rootView, "translationY", 0,
				rootView.getHeight()).setDuration(500).start();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.textview1) {
			currentTab = 1;

			rightTab.setBackgroundResource(R.drawable.right_tab_normal);
			rightTab.setTextColor(getResources().getColor(R.color.white));

			leftTab.setBackgroundResource(R.drawable.left_tab_click);
			leftTab.setTextColor(getResources().getColor(R.color.red));

			// All wheels are hidden while their data is swapped, then the needed count is shown.
			// The date tab always shows three wheels, whatever visibleCount was.
			setPickersVisible(0);

			yearPicker.setDataAtValue(yearValues, selectedYear);
			monthPicker.setDataAtValue(monthValues, selectedMonth);
			dayPicker.setDataAtValue(dayValues, selectedDay);

			setPickersVisible(3);

		} else if (v.getId() == R.id.textview2) {

			leftTab.setBackgroundResource(R.drawable.left_tab_normal);
			leftTab.setTextColor(getResources().getColor(R.color.white));

			rightTab.setBackgroundResource(R.drawable.right_tab_click);
			rightTab.setTextColor(getResources().getColor(R.color.red));

			currentTab = 2;

			setPickersVisible(0);

			// Only the first two wheels carry time data, and dayPicker stays hidden on this tab.
			yearPicker.setDataAtValue(hourValues, selectedHour);
			monthPicker.setDataAtValue(minuteValues, selectedMinute);

			setPickersVisible(2);

		} else if (v.getId() == R.id.ok) {

			// The order is year, month, day, hour, minute, each a padded string.
			confirm(new String[] { selectedYear, selectedMonth, selectedDay,
					selectedHour, selectedMinute });

		} else if (v.getId() == R.id.root_view) {
			dismiss();
		} else if (v.getId() == R.id.cancel) {
			dismiss();
		}

	}

	private void confirm(String[] dates) {
		// The callback fires and the sheet closes only if the host activity implements the
		// listener. Otherwise OK leaves the sheet open.
		if (getActivity() instanceof OnDateSelectListener) {
			((OnDateSelectListener) getActivity()).onDatesSelected(dates);
			dismiss();
		}

	}

	private void dismiss() {
		// POP_BACK_STACK_INCLUSIVE also removes the named entry itself, so the transaction added
		// by show() is reversed.
		getFragmentManager().popBackStack("GetNunberFragment",
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * number is how many leading wheels to show, from 0 to 3.
	 */
	private void setPickersVisible(int number) {
		switch (number) {
		case 0:
			yearPicker.setVisibility(View.GONE);// 隐藏
			monthPicker.setVisibility(View.GONE);
			dayPicker.setVisibility(View.GONE);

			break;

		case 1:
			yearPicker.setVisibility(View.VISIBLE);// 显示
			monthPicker.setVisibility(View.GONE);
			dayPicker.setVisibility(View.GONE);

			break;

		case 2:
			yearPicker.setVisibility(View.VISIBLE);
			monthPicker.setVisibility(View.VISIBLE);
			dayPicker.setVisibility(View.GONE);

			break;

		case 3:
			yearPicker.setVisibility(View.VISIBLE);
			monthPicker.setVisibility(View.VISIBLE);
			dayPicker.setVisibility(View.VISIBLE);

			break;

		default:
			break;
		}

	}

	private void setupListeners() {
		yearPicker.setOnSelectListener(new NumberPickerView.SelectListener() {

			@Override
			public void onSelect(String text) {

				if (currentTab == 1) {
					selectedYear = text;

					dayValues = new ArrayList<String>();

					for (int i = 1; i < daysInMonth(
							Integer.parseInt(selectedYear),
							Integer.parseInt(selectedMonth)) + 1; i++)
						dayValues.add(formatNumber(i));

					// This keeps the day valid for a shorter month. For example, "31" with 2023
					// and "02" is missing from "01" to "28", so selectedDay becomes "28".
					if (dayValues.indexOf(selectedDay) == -1)
						selectedDay = dayValues.get(dayValues.size() - 1);

					// The wheel is rebound so its entries match the new month length.
					dayPicker.setDataAtValue(dayValues, selectedDay);

				} else {
					Log.d("liu", "text=" + text);
					selectedHour = text;
				}

			}
		});

		monthPicker.setOnSelectListener(new NumberPickerView.SelectListener() {

			@Override
			public void onSelect(String text) {
				// This repeats the year listener's day rebuild. On tab 2 this wheel carries
				// minutes instead.
				if (currentTab == 1) {
					selectedMonth = text;

					dayValues = new ArrayList<String>();

					for (int i = 1; i < daysInMonth(
							Integer.parseInt(selectedYear),
							Integer.parseInt(selectedMonth)) + 1; i++)
						dayValues.add(formatNumber(i));

					if (dayValues.indexOf(selectedDay) == -1)
						selectedDay = dayValues.get(dayValues.size() - 1);

					dayPicker.setDataAtValue(dayValues, selectedDay);
				} else {
					Log.d("liu", "text=" + text);
					selectedMinute = text;
				}

			}
		});

		dayPicker.setOnSelectListener(new NumberPickerView.SelectListener() {

			@Override
			public void onSelect(String text) {

				if (currentTab == 1) {
					selectedDay = text;
				} else {
					selectedSecond = text;
				}
			}
		});
	}

	int daysInMonth(int year, int month) {
		// The Gregorian leap rule is applied: 2024 gives 29, 1900 gives 28 and 2000 gives 29.
		if (2 == month)
			return ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0) ? 29
					: 28);

		if (4 == month || 6 == month || 9 == month || 11 == month)
			return 30;

		// Any other month number, including 0 or 13, gives 31.
		return 31;
	}

	String formatNumber(int number) {
		// For example, 7 becomes "07" and 12 stays "12". Padding keeps indexOf and setDataAtValue
		// lookups matching the list entries.
		return number < 10 ? "0" + number : "" + number;
	}

	/**
	 * The host activity implements this interface to receive the five padded strings on OK.
	 */
	public interface OnDateSelectListener {
		void onDatesSelected(String[] dates);
	}

}
