/*
 * Lets the user set a daily step goal and a sleep goal with two sliders, storing both in
 * AppSettings through SettingsAccessor. Each slider sends a Message to onMessage with its position
 * in obj and what set to 1 for steps or 2 for sleep. The handlers add the slider's offset, snap
 * the value with roundHalf and save it. They then move the slider and label to the stored value.
 * refreshViews shows the saved settings the same way when the screen opens.
 */
package com.cymetro.wankasportwristlet.activity.devsport;

import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.bluetooth.MessageListener;
import com.cymetro.wankasportwristlet.model.Goals;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.view.UserMyAimSlider;

public class DevGoalSettingActivity extends BaseActivity implements MessageListener{

	/**
	 * Reads and writes AppSettings on every call, so nothing is cached in this activity.
	 */
	SettingsAccessor settings;
	
	private UserMyAimSlider stepSlider;
	private UserMyAimSlider sleepSlider;
	private TextView stepTag;
	private TextView sleepTag;

	private Goals goalData = new Goals();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dev_goal_setting);
		setTitle(getString(R.string.wanka_267));

		settings = new SettingsAccessor();
		initViews();
		refreshViews(settings);
	}

	@Override
	protected void onRightBtnClick() {
		super.onRightBtnClick();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void initViews() {
		stepSlider = (UserMyAimSlider) findViewById(R.id.user_my_aim_stepSlider);
		stepSlider.setMessageSender(this, 1);
		stepSlider.setValue(18000.0);

		sleepSlider = (UserMyAimSlider) findViewById(R.id.user_my_aim_sleepSlider);
		sleepSlider.setValue(18000.0);
		sleepSlider.setIv_item(R.drawable.sleep_long_thumb_bkg);
		sleepSlider.setIv_progress(R.drawable.sleep_long_full_bkg);
		sleepSlider.setIv_background(R.drawable.sleep_long_bkg);
		sleepSlider.setMessageSender(this, 2);

		stepTag = (TextView) findViewById(R.id.user_my_aim_stepTag);
		sleepTag = (TextView) findViewById(R.id.user_my_aim_sleepTag);
	}

	/**
	 * Slider position 0 stands for 2000 steps. Example: position 5300 gives 7.3, roundHalf makes
	 * it 7, so the goal is 7000 and the slider moves to 5000; position 5500 keeps 7.5 and gives
	 * 7500, so goals land on multiples of 500.
	 */
	private void onStepChanged(int pos) {
		// 取整到千步
		settings.setStepGoal((int) (roundHalf((pos + 2000) / 1000.0) * 1000.0));


		stepSlider.setProgress(settings.getStepGoal() - 2000);
		stepTag.setText(settings.getStepGoal()+getString(R.string.wanka_80));
	}

	/**
	 * Position 0 stands for 18000 seconds. Example: position 4500 gives 22500 / 1800 = 12.5, which
	 * roundHalf keeps, so the goal is 22500 seconds and the label reads 6 hours 15 minutes.
	 */
	private void onSleepChanged(int pos) {
		// 取整到30分钟
		settings.setSleepGoal((int) (roundHalf((pos + 18000) / 1800.0) * 1800.0));

		sleepSlider.setProgress(settings.getSleepGoal() - 18000);
		String format = formatDuration(settings.getSleepGoal());
		sleepTag.setText(format);
	}

	private void refreshViews(SettingsAccessor settings) {
		// The 2000 and 18000 offsets must match the ones added in onStepChanged and
		// onSleepChanged, or the sliders would show a different value than the one stored.
		stepSlider.setProgress(settings.getStepGoal() - 2000);
		sleepSlider.setProgress(settings.getSleepGoal() - 18000);
		stepTag.setText(settings.getStepGoal()+getResources().getString(R.string.bu));
		String format = formatDuration(settings.getSleepGoal());
		sleepTag.setText(format);
	}

	public String formatDuration(int value) {// value为秒数
        // Minutes of 5 or less show as 0, and 55 or more carry into the next hour; e.g. 26100
        // seconds shows 7 h 15 min, while 25500 seconds (7 h 5 min) shows 7 h 0 min.
        int hours = value/60/60;
		int min = value / 60 % 60;
		if(min<=5) min = 0;
        if (min >= 55){
            min = 0;
            hours++;
        }
        return hours+getString(R.string.wanka_38)+min+getString(R.string.wanka_39);
	}

	/**
	 * 四舍五入，以0.5为界
	 */
	private double roundHalf(double ret) {
		// floor holds Math.ceil(ret) and ceil holds Math.floor(ret); the branches below use them
		// that way.
		double floor = Math.ceil(ret);
		double ceil = Math.floor(ret);
		// Fractions below .4 drop to the whole number, .4 up to below .7 become .5, and .7 or more
		// rise to the next whole: 3.2 gives 3, 3.5 gives 3.5, 3.8 gives 4. Whole numbers reach the
		// last branch unchanged.
		if (ret > ceil && ret < ceil + 0.4) {
			ret = ceil;
		} else if (ret > floor || ret < floor - 0.3) {
			ret = ceil + 0.5;
		} else {

			ret = floor;
		}
		return ret;
	}

	class SettingsAccessor {

        public void setStepGoal(int stepGoal) {
            AppSettings.getInstance().setSportGoal(stepGoal);
        }

        public int getStepGoal() {
            return AppSettings.getInstance().getSportGoal();
        }

        public int getSleepGoal() {
            return AppSettings.getInstance().getSleepGoal();
        }

        public void setSleepGoal(int sleepGoal) {
            AppSettings.getInstance().setSleepGoal(sleepGoal);
        }
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// obj is cast to Integer, so the sender must put an Integer position there.
			onStepChanged((Integer) (msg.obj));
			break;

		case 2:
			onSleepChanged((Integer) (msg.obj));
			break;

		default:
			break;
		}
	}
}
