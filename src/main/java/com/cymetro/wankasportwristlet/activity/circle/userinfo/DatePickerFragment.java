/*
 * Shows a bottom-sheet date picker with year, month and day wheels over the whole activity window
 * and hands the chosen date back to the host activity. show stores the year-range mode in a static
 * field and adds the fragment to the decor view under the back-stack name "DateFragment".
 * onCreateView then reads that mode and an optional dash-separated initial date to fill and
 * position the three wheels. Each wheel's listener updates the shared year, month and day strings,
 * rebuilds the day list when year or month changes, and recomputes resultValue, which OK passes to
 * the activity through OnDateSelectedListener.
 */
package com.cymetro.wankasportwristlet.activity.circle.userinfo;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.view.NumberPickerView;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("NewApi")
public class DatePickerFragment extends Fragment implements View.OnClickListener{
	private Button okButton, cancelButton;
	private ProgressBar progressBar;
	private NumberPickerView yearPicker,monthPicker,dayPicker;
	/**
	 * The current selection as strings; resultValue is rebuilt from them after every change, so OK
	 * never reads the wheels.
	 */
	String year, month, day,resultValue;
	Calendar calendar;
	private View dateLayout;
	/**
	 * Static, so all instances share it and show sets it before the fragment exists; 0 lists years
	 * around the current one, any other value lists past years from 1920.
	 */
	private static int yearRangeMode=1;//0后1之前
	private int defaultLimit=600;

	/**
	 * The year argument is stored as the range mode, not as a year. The decor view gets a fixed id
	 * so the fragment can be added over the entire window, and the back-stack name must match the
	 * one dismiss pops.
	 */
	public static void show(final Activity activity,String initalValue,int year) {
		yearRangeMode=year;
		activity.getWindow().getDecorView().setId(R.id.decor_view);
		Bundle b=new Bundle();
		b.putString("initialDatedaet", initalValue);
		
		activity.getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.animator.add_from_the_bottom_up,
						R.animator.add_from_top_to_bottom,
						R.animator.add_from_the_bottom_up,
						R.animator.add_from_top_to_bottom)
				.add(R.id.decor_view, Fragment.instantiate(activity, DatePickerFragment.class.getName(),b))
				.addToBackStack("DateFragment").commit();
	}
	private ArrayList<String> yearItems = new ArrayList<String>();
	private ArrayList<String> monthItems = new ArrayList<String>();
	private ArrayList<String> dayItems = new ArrayList<String>();
@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stays empty when no initial value was passed, which leads to the plain setData branch
		// below.
		String [] str=new String[0];
		if (getArguments()!=null&&getArguments().getString("initialDatedaet")!=null) {
			str=getArguments().getString("initialDatedaet").split("-");
		}
		calendar=Calendar.getInstance();
		// Mode 0 builds twelve entries, from last year through ten years ahead; with current year
		// Y that is Y-1 to Y+10.
		if(yearRangeMode==0){
		for (int i = calendar.get(Calendar.YEAR)-1; i < calendar.get(Calendar.YEAR)+11; i++) {
			yearItems.add(formatTwoDigits(i));
		}} else {
			// Every other mode lists 1920 up to last year; the current year is excluded.
			for (int i = 1920; i < calendar.get(Calendar.YEAR); i++) {
				yearItems.add(formatTwoDigits(i));
			}
		}
		Log.d("liu", "calendar.YEAR="+Calendar.YEAR);
		// Month starts as "6", so the default day list has 30 days.
		month="6";
		for (int i = 1; i < 13; i++) {
			monthItems.add(formatTwoDigits(i));
		}
		// The default year and day are the middle entries; 30 days gives index 15, so day starts
		// as "16".
		year=yearItems.get(yearItems.size()/2);
		for(int i=1;i<getDaysInMonth(Integer.parseInt(year),Integer.parseInt(month))+1;i++){
			dayItems.add(formatTwoDigits(i));
		}
		day=dayItems.get(dayItems.size()/2);
		View v = inflater.inflate(R.layout.fragment_date, container, false);
		cancelButton = (Button) v.findViewById(R.id.canel);
		cancelButton.setOnClickListener(this);
		okButton = (Button) v.findViewById(R.id.ok);
		okButton.setOnClickListener(this);
		yearPicker=(NumberPickerView) v.findViewById(R.id.NumberPickerView1);
		dayPicker=(NumberPickerView) v.findViewById(R.id.NumberPickerView3);
		monthPicker=(NumberPickerView) v.findViewById(R.id.NumberPickerView2);
		// Only a value with exactly three dash-separated parts is applied; each part is parsed
		// before use, so a non-numeric part goes to the catch.
		if (str.length==3) {
			try{
				Integer.parseInt(str[1]);
				Integer.parseInt(str[0]);
				Integer.parseInt(str[2]);
				dayItems=new ArrayList<String>();
				// The day list is rebuilt for the given year and month, e.g. "2000-02-10" yields
				// 29 days because 2000 is a leap year.
				for(int j=1;j<getDaysInMonth(Integer.parseInt(str[0]),Integer.parseInt(str[1]))+1;j++){
					dayItems.add(formatTwoDigits(j));
				}
				// Wheels are positioned by string match against the two-digit items, so parts must
				// be zero-padded, e.g. "05" rather than "5".
				yearPicker.setDataAtIndex(yearItems, yearItems.indexOf(str[0]));			
				monthPicker.setDataAtIndex(monthItems, monthItems.indexOf(str[1]));
				dayPicker.setDataAtIndex(dayItems, dayItems.indexOf(str[2]));
				year=str[0];
				month=str[1];
				day=str[2];	
			}catch(Exception e){
				
			}
						
		}else{
			yearPicker.setData(yearItems);
			monthPicker.setData(monthItems);
			dayPicker.setData(dayItems);
		}
		// The result is year-month-day, a fixed marker string, then the current year minus the
		// chosen year; picking 1990 in year Y appends Y-1990.
		resultValue=year+"-"+month+"-"+day+"dafecdf"+(calendar.get(Calendar.YEAR)-Integer.parseInt(year));
		v.findViewById(R.id.root_view).setOnClickListener(this);
		progressBar=(ProgressBar) v.findViewById(R.id.progress);
		dateLayout=v.findViewById(R.id.date_linearlayout);
		ObjectAnimator.ofFloat(dateLayout, "translationY", 200.0f,0.0f).setDuration(500).start();
		// The sheet takes half the screen height and slides up 200 px over 500 ms.
		dateLayout.getLayoutParams().height=getResources().getDisplayMetrics().heightPixels/2;
		setupPickerListeners();
		return v;
	}
@Override
		public void onDestroyView() {
			super.onDestroyView();
			
			// Slides the sheet down by its own height over 500 ms.
			ObjectAnimator.ofFloat(dateLayout, "translationY", 0.0f,dateLayout.getHeight()).setDuration(500).start();
			
		}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("Fragment:" + requestCode + ";" + resultCode + ";" + data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			default:
				break;
			}
		}
	}

	public interface OnDateSelectedListener {
		public void onDateSelected(String value);
	}
	/**
	 * Reports only when the host activity implements OnDateSelectedListener and the value is
	 * non-null; otherwise OK just closes.
	 */
	private void notifyResult(String value) {
		if (getActivity() instanceof OnDateSelectedListener && value != null) {
			((OnDateSelectedListener) getActivity()).onDateSelected(value);
			dismiss();
		}
	}
	/**
	 * Pops the back stack through the entry named "DateFragment", removing this fragment.
	 */
	private void dismiss() {
		getFragmentManager().popBackStack("DateFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the root view closes without reporting, the same as cancel.
		case R.id.root_view:
			dismiss();
			break;
		case R.id.canel:
			dismiss();
			break;
		case R.id.ok:
			notifyResult(resultValue); 
			dismiss();
			break;

		default:
			break;
		}
	}
	 private void setupPickerListeners(){
		 // On a year change the day list is rebuilt, since February's length depends on the year.
		 yearPicker. setOnSelectListener(new NumberPickerView.SelectListener() {

			@Override
			public void onSelect(String value) {
				year=value;
				dayItems=new ArrayList<String>();
				 for(int i=1;i<getDaysInMonth(Integer.parseInt(year),Integer.parseInt(month))+1;i++){
						dayItems.add(formatTwoDigits(i));
					}
			Log.d("liu","nianday="+day);
			// A day missing from the new list is clamped to the month's last day; with February
			// selected, "29" in 2000 becomes "28" after switching to 2001.
			if(dayItems.indexOf(day)==-1)
			day=dayItems.get(dayItems.size()-1);
			dayPicker.setDataAtIndex(dayItems, dayItems.indexOf(day));
			resultValue=year+"-"+month+"-"+day+"dafecdf"+(calendar.get(Calendar.YEAR)-Integer.parseInt(year));
			}
		});
		 monthPicker. setOnSelectListener(new NumberPickerView.SelectListener() {
				
				@Override
				public void onSelect(String value) {
					// Same rebuild and clamp as the year listener; moving from month "01" on day
					// "31" to "04" sets day to "30".
					month=value;
					
				 dayItems=new ArrayList<String>();
				 for(int i=1;i<getDaysInMonth(Integer.parseInt(year),Integer.parseInt(month))+1;i++){
						dayItems.add(formatTwoDigits(i));
					}
				 Log.d("liu","yueday="+day);
				 if(dayItems.indexOf(day)==-1)
				 day=dayItems.get(dayItems.size()-1);
				 dayPicker.setDataAtIndex(dayItems, dayItems.indexOf(day));
				 resultValue=year+"-"+month+"-"+day+"dafecdf"+(calendar.get(Calendar.YEAR)-Integer.parseInt(year));
					
				}
			});
		 dayPicker. setOnSelectListener(new NumberPickerView.SelectListener() {
			
			@Override
			public void onSelect(String value) {
					Log.d("liu","day="+day);
				day=value;
				resultValue=year+"-"+month+"-"+day+"dafecdf"+(calendar.get(Calendar.YEAR)-Integer.parseInt(year));
					
			}
		});
	 }
	
	 /**
	  * Uses the Gregorian leap rule: divisible by 4 but not by 100, or divisible by 400; 1900
	  * gives 28, 2000 gives 29. Every month other than 2, 4, 6, 9 and 11 gets 31, including
	  * out-of-range values.
	  */
	 int getDaysInMonth(int year, int month) { // 获取 month月指定年份 的天数
		 
         switch (month) {

         case 2:

             return (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) ? 29 : 28;

         case 4:

         case 6:

         case 9:

         case 11:

             return 30;

         default:

             return 31;

         }

     }
	 /**
	  * Zero-pads values below 10, so 7 becomes "07"; years and 10 to 31 are unchanged.
	  */
	 String formatTwoDigits (int num){
			return num<10?"0"+num:""+num;
		}
}
