/*
 * Adds or edits an alarm time and its weekday repeat pattern. The caller passes the existing
 * clocks, and optionally the clock being edited, as intent extras. The hour and minute pickers and
 * a weekday list fill hour, minute and selectedWeeks. Confirming the weekday panel copies the
 * selection into weeksChoosed and shows a summary. The Done button rejects an exact duplicate of
 * an existing clock and otherwise returns hour, minute, weekdays and creation time with result
 * code 1.
 */
package com.cymetro.wankasportwristlet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.PickerUtils;
import com.cymetro.wankasportwristlet.adapter.WeekdayAdapter;
import com.cymetro.wankasportwristlet.model.ClockEntity;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.ResourceUtils;
import com.cymetro.wankasportwristlet.util.ToastHelper;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.NumberPickerView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class UserAddNewClockActivity extends BaseActivity {

	TextView weekdaysText;
    ListView weekdayList;
    LinearLayout repeatLayout;
	List<ClockEntity> clocks;
	ClockEntity curClock;
	
	private NumberPickerView hourPicker;
	private NumberPickerView minutePicker;
	/**
	 * A new clock starts at 8:08.
	 */
	int hour=8;
	int minute=8;
	/**
	 * selectedWeeks holds the pending choice shown in the list and weeksChoosed the confirmed one
	 * that Done checks and returns; both have eight slots, though the summary reads only seven.
	 */
	private boolean[] selectedWeeks={false,false,false,false,false,false,false,false};
	private boolean[] weeksChoosed={false,false,false,false,false,false,false,false};
	WeekdayAdapter weekAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_my_clock);
		String language = Locale.getDefault().getLanguage();
		Log.e("闹钟界面", language);
		// Greek and Bulgarian get smaller title text; this must follow setContentView so the views
		// exist.
		if(language.equals("el")){
			titleView = (TextView) findViewById(R.id.titleView);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		}else if(language.equals("bg")){
			titleView = (TextView) findViewById(R.id.titleView);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
			rightBtn = (Button) findViewById(R.id.base_right_btn);
		    rightBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		}
		clocks = (List<ClockEntity>) getIntent().getSerializableExtra("clocks");
		curClock = (ClockEntity) getIntent().getSerializableExtra("curClocks");

        // Editing loads hour, minute and days before initViews, so the pickers open on the clock's
        // own values.
        if (curClock!=null) {
        	hour = curClock.getHour();
        	minute = curClock.getMinute();
        	selectedWeeks = curClock.getRepeatStates();
            weeksChoosed = curClock.getRepeatStates();
        }
		
		initViews();

		// The adapter is built after the edit values are loaded, so the list starts with the
		// clock's days ticked.
		weekAdapter = new WeekdayAdapter(this, selectedWeeks);
        weekdayList.setAdapter(weekAdapter);
        weekdayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// A tap toggles the slot at that row index; nothing is confirmed until the panel's
            	// confirm button runs updateWeekdaysText.
            	selectedWeeks[position] = !selectedWeeks[position];
            	weekAdapter.setChecked(selectedWeeks);
                weekAdapter.notifyDataSetChanged();
            }
        });

        // Starts with the same text updateWeekdaysText uses when no day is chosen; an edited clock
        // replaces it at once.
        weekdaysText.setText(getString(R.string.wanka_155));
        if (curClock != null) {
			updateWeekdaysText();
        }
	}

	private void initViews() {
		if (this.curClock != null) {
			setTitle(getString(R.string.wanka_156));
		}else {
			setTitle(getResources().getString(R.string.user_add_new_cloc_tianJiaNaoZhong));
		}
    	String language2 = Locale.getDefault().getLanguage();
		Log.e("闹钟界面", language2);
    	// Greek also gets a size of 15 for the Done text.
    	if(language2.equals("el")){
    		this.setRigthBtnText(getResources().getString(R.string.wancheng),15);
    	}else {
    		this.setRigthBtnText(getResources().getString(R.string.wancheng));
		}
		weekdaysText = (TextView) findViewById(R.id.tv_weekdays);
		weekdayList = (ListView) findViewById(R.id.lv_weekday);
		repeatLayout = (LinearLayout) findViewById(R.id.ll_chongfuri_choose);
		hourPicker = (NumberPickerView) ViewUtils.findView(this,R.id.picker_hour);
		minutePicker= (NumberPickerView) ViewUtils.findView(this,R.id.picker_min);
		initPickers();
	}

	private void initPickers(){
		// Each picker opens at the index given by the current hour or minute.
		hourPicker.setDataAtIndex(PickerUtils.buildHourList(),hour);
		minutePicker.setDataAtIndex(PickerUtils.buildMinuteList(), minute);
		
		hourPicker.setOnSelectListener(new NumberPickerView.SelectListener() {
			@Override
			public void onSelect(String text) {
				// The picked text is parsed as an integer, so each selection changes what Done
				// returns.
				hour = Integer.valueOf(text);
			}
		});
		minutePicker.setOnSelectListener(new NumberPickerView.SelectListener() {
			@Override
			public void onSelect(String text) {
				minute = Integer.valueOf(text);
			}
		});
	}
	
	/**
	 * A duplicate has the same hour, the same minute and an equal repeat array (same length, same
	 * value at each index); e.g. 8:08 with only slot 1 set matches an existing 8:08 with only slot
	 * 1 set, but not one with slots 1 and 2 set.
	 */
	private boolean isClockExist(int hour,int minute,boolean[] weeksChoosed){
		Log.d("alarm", "isClockExist clocks size::"+clocks.size());
		boolean re = false;
		for (int i = 0; i < clocks.size(); i++) {
			ClockEntity c = clocks.get(i);
			Log.d("alarm", "isClockExist getRepeatStates::"+c.getHour()+":"+c.getMinute()+ Arrays.toString(c.getRepeatStates()));
			if(hour == c.getHour() && minute == c.getMinute() && Arrays.equals(weeksChoosed, c.getRepeatStates())){
				re = true;
				break;
			}
		}
		return re;
	}

	@Override
	protected void onRightBtnClick() {
		super.onRightBtnClick();
		// Done does nothing while the weekday panel is open, so a pending choice can't be saved
		// before it is confirmed.
		if(repeatLayout.getVisibility()==View.GONE){
			Log.d("alarm","闹钟已存在："+hour+":"+minute+" +星期"+weeksChoosed[0]+weeksChoosed[1]+weeksChoosed[2]+weeksChoosed[3]+weeksChoosed[4]+weeksChoosed[5]+weeksChoosed[6]);
			
			if(isClockExist(hour,minute, weeksChoosed)){
				ToastHelper.showToast(ResourceUtils.getString(this,R.string.UserAddNewClockActivity_naozhongYiCunZai));
			}else{				
				Intent i = new Intent();
				i.putExtra("hour", hour);
				i.putExtra("minute", minute);
				i.putExtra("weeksChoosed", weeksChoosed);
				i.putExtra("createTime", DateUtils.now());
				// Result code 1 carries the four extras back to the caller.
				this.setResult(1, i);
				this.finish();
			}
		}
	}
	
	public void onClick(View v) {
        switch (v.getId()) {
            // Opening the panel only shows it; confirming hides it again.
            case R.id.rl_chongfuri:
                repeatLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_add_week_sure:
                updateWeekdaysText();
                break;

        }
    }
    private void updateWeekdaysText() {
        String choose = "";
        // From here on both fields refer to the same array, so later taps in the list also change
        // weeksChoosed before the next confirm.
        weeksChoosed = selectedWeeks;
        String[] weeks = getResources().getStringArray(R.array.week);
        boolean everyday=true;
        // Only the first seven slots are summarized; e.g. slots 0 and 2 give weeks[0] + " " +
        // weeks[2] + " ".
        for (int i = 0; i < 7; i++) {
            if (weeksChoosed[i] == true) {
                choose += weeks[i] + " ";
            }else{
            	everyday = false;
            }
        }
        weekdaysText.setText(choose);
        // All seven set replaces the list with the every-day text; none set brings back the text
        // shown for a new clock.
        if (everyday) {
			weekdaysText.setText(getString(R.string.wanka_157));
		}else if(!weeksChoosed[0] && !weeksChoosed[1] && !weeksChoosed[2] && !weeksChoosed[3] && !weeksChoosed[4] && !weeksChoosed[5] && !weeksChoosed[6]){
			weekdaysText.setText(getString(R.string.wanka_155));
		}
        repeatLayout.setVisibility(View.GONE);
    }

}
