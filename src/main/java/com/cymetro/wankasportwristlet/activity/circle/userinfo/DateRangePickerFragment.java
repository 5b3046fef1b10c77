/*
 * Presents a sliding sheet of up to three number wheels for choosing a date on one tab and an hour
 * and minute on the other. It hands the result to the activity through onDateRangeSelected. show()
 * stores the configs statically and in the arguments, then adds the fragment into the window's
 * root view on a named back-stack entry. onCreateView turns five configs into padded string lists
 * and binds them. Wheel listeners update the selected* fields and keep the day list matched to the
 * month. onClick toggles tabs, confirms, or pops the entry.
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

public class DateRangePickerFragment extends Fragment implements OnClickListener {

	private static int itemCount = 0;// 设置的滚轮个数

	private static int defaultDuration = 700;
	private static int visibleCount = 3;// 最多显示3个滚轮

	/**
	 * This is 1 while the wheels show the date and 2 while the first two show hour and minute. The
	 * select listeners read it to decide which field each wheel updates.
	 */
	private int currentTab = 1;// 当前所选TAB

	private static int pageCount = 2;

	private static int mode = 1;// 模式

	/**
	 * Filled by show() and read by the next onCreateView. Because it is static, the latest show()
	 * call decides what every instance displays; show() also puts it in the arguments, so a sheet
	 * that the system restores in a new process reads it back from there.
	 */
	private static ArrayList<PickerConfig> pickerConfigs = new ArrayList<PickerConfig>();

	private static String positionKey = "weizhi";// 位置

	private static String arrayKey = "shuzu";

	private static String initialPositionKey = "chushizhi";// 初始位置

	/**
	 * Three wheels serve both tabs. On tab 2, yearPicker and monthPicker are reloaded with hour
	 * and minute data.
	 */
	private NumberPickerView yearPicker;
	private NumberPickerView monthPicker;
	private NumberPickerView dayPicker;
	private TextView leftTab;
	private TextView rightTab;

	/**
	 * These are padded strings exactly as stored in the value lists, so the wheels can locate them
	 * by value.
	 */
	private String selectedYear;
	private String selectedMonth;
	private String selectedDay;
	private String selectedHour;
	private String selectedMinute;
	private String selectedSecond;

	/**
	 * Only dayValues changes after setup. The year and month listeners replace it.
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
		DateRangePickerFragment.pickerConfigs = new ArrayList<PickerConfig>();
		DateRangePickerFragment.itemCount = pickerConfigs.length;

		// For example, visible 4 becomes 3 and visible 1 stays 1.
		DateRangePickerFragment.visibleCount = visible;
		if (visibleCount > 3)
			visibleCount = 3;// 最大显示3个
		else
			visibleCount = visible;

		// For example, five configs with visible 2 give mode 2 and pageCount 3, which the next
		// check leaves at 3.
		if (DateRangePickerFragment.itemCount > DateRangePickerFragment.visibleCount) {
			mode = 2;
			pageCount = DateRangePickerFragment.itemCount
					- DateRangePickerFragment.visibleCount;
		}

		if (pageCount > 3)
			pageCount = 3;// 最大展开前3个

		for (int i = 0; i < pickerConfigs.length; i++) {
			PickerConfig config = pickerConfigs[i];
			DateRangePickerFragment.pickerConfigs.add(config);
		}
		// Giving the window's root view a fixed id lets the fragment be added directly into it,
		// overlaying the activity's whole content.
		View decorView = activity.getWindow().getDecorView();
		decorView.setId(R.id.decor_view);
		Bundle bundle = new Bundle();
		// ArrayList is stored as a Serializable, so its PickerConfig elements must also be
		// serializable once the bundle is parceled.
		bundle.putSerializable("configs", DateRangePickerFragment.pickerConfigs);
		// The back-stack name here is the one dismiss() pops. The Back key also reverses this
		// transaction with the pop animators.
		activity.getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.animator.from_the_bottom_up,
						R.animator.from_top_to_bottom,
						R.animator.from_the_bottom_up,
						R.animator.from_top_to_bottom)
				.add(R.id.decor_view,
						Fragment.instantiate(activity,
								DateRangePickerFragment.class.getName(),
								bundle)).addToBackStack("GetNunberFragment")
				.commit();
	}

	private ProgressBar progressBar;

	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

	Bundle savedInstanceState) {

		// This is an unchecked cast. Each instance reads the list stored in its own arguments, not
		// the one show() last set.
		pickerConfigs = (ArrayList<PickerConfig>) getArguments().getSerializable("configs");
		final View view = inflater.inflate(R.layout.fragment_get_number,
				container, false);

		// Taps on the outer backdrop close the sheet.
		view.findViewById(R.id.root_view).setOnClickListener(this);
		yearPicker = (NumberPickerView) view.findViewById(R.id.NumberPickerView1);
		monthPicker = (NumberPickerView) view.findViewById(R.id.NumberPickerView2);
		dayPicker = (NumberPickerView) view.findViewById(R.id.NumberPickerView3);
		// Listeners are set before data binding. Because currentTab starts at 1, any early
		// callback writes the date fields.
		setupListeners();

		cancelButton = (Button) ViewUtils.findView(view, R.id.cancel);
		okButton = (Button) view.findViewById(R.id.ok);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// A listener on the inner panel makes it consume its taps, so touches inside do not fall
		// through to root_view. onClick ignores this id.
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
		PickerConfig config = DateRangePickerFragment.pickerConfigs.get(0);
		selectedYear = formatNumber(config.getValue());
		// Entries run from min to max inclusive. For example, min 1 and max 12 give "01" to "12".
		for (int i = config.getMin(); i < config.getMax() + 1; i++)
			yearValues.add(formatNumber(i));

		Log.d("liu", "2222233333333333333333333333222");
		config = DateRangePickerFragment.pickerConfigs.get(1);
		selectedMonth = formatNumber(config.getValue());
		for (int i = config.getMin(); i < config.getMax() + 1; i++)
			monthValues.add(formatNumber(i));
		
		config = DateRangePickerFragment.pickerConfigs.get(2);
		// Config 2's min and max are not used. Days come from the chosen month, so "2023" and "04"
		// give "01" to "30".
		for (int i = 1; i <daysInMonth(Integer.parseInt(selectedYear), Integer.parseInt(selectedMonth))+1;  i++)
			dayValues.add(formatNumber(i));
	
		selectedDay=formatNumber(config.getValue());
	
		
			config = DateRangePickerFragment.pickerConfigs.get(3);
			selectedHour = formatNumber(config.getValue());
			for (int i = config.getMin(); i < config.getMax() + 1; i++)
				hourValues.add(formatNumber(i));
				
			config = DateRangePickerFragment.pickerConfigs.get(4);
			selectedMinute = formatNumber(config.getValue());
			// Stepping stops at the last value not above max. For example, min 0, max 59 and step
			// 10 give "00", "10", up to "50".
			for (int i = config.getMin(); i <= config.getMax(); i += config.getStep())
				minuteValues.add(formatNumber(i));
			
		

		Log.d("liu","fdsafdsafdsafdsafdsdsa");
		
		yearPicker.setDataAtValue(yearValues, selectedYear);
		monthPicker.setDataAtValue(monthValues, selectedMonth);
		dayPicker.setDataAtValue(dayValues, selectedDay);

		// The clamped count from show() decides how many wheels appear first. 0 hides all of them,
		// and numbers outside 0 to 3 leave visibility unchanged.
		setPickersVisible(DateRangePickerFragment.visibleCount);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);

		rootView = view.findViewById(R.id.date_linearlayout);
		// The panel takes half the display height, so 2400 px gives 1200 px.
		rootView.getLayoutParams().height = getResources().getDisplayMetrics().heightPixels / 2;

		// The panel slides up 200 px into place over 500 ms.
		ObjectAnimator.ofFloat(rootView, "translationY", 200, 0)
				.setDuration(500).start();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		ObjectAnimator.ofFloat(rootView, "translationY", 0, rootView.getHeight())
				.setDuration(500).start();
	}

	@Override
	public void onClick(View v) {
	
		if (v.getId() == R.id.textview1) {
			currentTab = 1;
			
			rightTab.setBackgroundResource(R.drawable.right_tab_normal);
			rightTab.setTextColor(getResources().getColor(R.color.white));

			leftTab.setBackgroundResource(R.drawable.left_tab_click);
			leftTab.setTextColor(getResources().getColor(R.color.red));

			// The wheels are hidden while their data changes, then shown again. Returning to the
			// date tab always shows all three.
			setPickersVisible(0);
			
			yearPicker.setDataAtValue(yearValues, selectedYear);
			monthPicker.setDataAtValue(monthValues, selectedMonth);
			dayPicker.setDataAtValue(dayValues, selectedDay);
	
			setPickersVisible(3);
			

		}else if (v.getId() == R.id.textview2) {
			
			leftTab.setBackgroundResource(R.drawable.left_tab_normal);
			leftTab.setTextColor(getResources().getColor(R.color.white));
			
			rightTab.setBackgroundResource(R.drawable.right_tab_click);
			rightTab.setTextColor(getResources().getColor(R.color.red));
			
			currentTab = 2;
			
			setPickersVisible(0);

			// Hours replace years and minutes replace months in the first two wheels. The third
			// stays hidden.
			yearPicker.setDataAtValue(hourValues, selectedHour);
			monthPicker.setDataAtValue(minuteValues, selectedMinute);
			
			setPickersVisible(2);

		} else if (v.getId() == R.id.ok) {
			
			// The callback receives year, month, day, hour, minute in that order.
			confirm(new String[]{selectedYear,selectedMonth,selectedDay,selectedHour,selectedMinute});

		} else if (v.getId() == R.id.root_view) {
			dismiss();
		} else if (v.getId() == R.id.cancel) {
			dismiss();
		}

	}

	private void confirm(String[] dates) {

		// The callback is made and the sheet closed only when the host activity implements the
		// interface. Otherwise OK has no effect.
		if (getActivity() instanceof OnDateSelectListener) {
			((OnDateSelectListener) getActivity()).onDateRangeSelected(dates);
			dismiss();
		}

	}

	private void dismiss() {
		// POP_BACK_STACK_INCLUSIVE removes the named entry along with anything above it, taking
		// the sheet off screen.
		getFragmentManager().popBackStack("GetNunberFragment",
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * The argument is the number of wheels to show, counting from the first.
	 */
	private void setPickersVisible(int number) {
		switch (number){
		case 0:
			yearPicker.setVisibility(View.GONE);//隐藏
			monthPicker.setVisibility(View.GONE);
			dayPicker.setVisibility(View.GONE);
		
			break;

		case 1:
			yearPicker.setVisibility(View.VISIBLE);//显示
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

					for (int i = 1; i < daysInMonth(Integer.parseInt(selectedYear), Integer.parseInt(selectedMonth))
							+ 1; i++)
						dayValues.add(formatNumber(i));

					// When the old day no longer exists it falls back to the month's last day. For
					// example, "29" after choosing "2023" with "02" becomes "28".
					if (dayValues.indexOf(selectedDay) == -1)
						selectedDay = dayValues.get(dayValues.size() - 1);

					// The wheel is rebound so its items match the rebuilt list.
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
				// A month change rebuilds the days the same way the year listener does. On tab 2
				// this wheel's value goes to selectedMinute.
				if (currentTab == 1) {
					selectedMonth = text;

					dayValues = new ArrayList<String>();

					for (int i = 1; i < daysInMonth(Integer.parseInt(selectedYear), Integer.parseInt(selectedMonth))
							+ 1; i++)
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

	int daysInMonth(int year, int month)
	{
	    // This is the Gregorian rule: divisible by 4 but not 100, or by 400. So 2020 gives 29,
	    // 2100 gives 28 and 2400 gives 29.
	    if (2 == month)
	        return ((year%4 == 0 && year%100 != 0) || (year%400 == 0) ? 29 : 28);
	    
	    if (4 == month || 6 == month || 9 == month || 11 == month)
	        return 30;
	    
	    // Every remaining month number, including ones outside 1 to 12, yields 31.
	    return 31;
	}
	
	String formatNumber(int number) {
		// For example, 3 becomes "03" and 45 stays "45". This matches entries when wheels look
		// values up.
		return number < 10 ? "0" + number : "" + number;
	}

	/**
	 * An activity hosting this sheet implements the interface to get the five chosen strings.
	 */
	public interface OnDateSelectListener {
		void onDateRangeSelected(String[] dates);
	}

}
