/*
 * Lets the user pick the main screen mode, stored in AppSettings as the GPS dev main mode number
 * (1, 2 or 3, as the class comment lists). initViews marks the stored mode on open. Each of the
 * three rows updates the check icons and saves its number at once, so nothing is saved on exit.
 */
package com.cymetro.wankasportwristlet.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.AppSettings;

/**
 * 选择主页面模式：1 是手机模式，2 是手环模式，3 是体脂模式
 */
public class ChooseMainModeActivity extends BaseActivity{
    
	private ImageView checkPhoneMode;
	private ImageView checkWristbandMode;
	private ImageView checkScaleMode;
	private LinearLayout wristbandModeLayout;
	private LinearLayout phoneModeLayout;
	private LinearLayout scaleModeLayout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_main_mode);
        setTitle(getString(R.string.wanka_112));
        initViews();
    }
    
    /**
     * 获取视图对象，并进行处理
     */
	private void initViews() {
		checkPhoneMode = (ImageView) findViewById(R.id.check_phone_mode);
		checkWristbandMode = (ImageView) findViewById(R.id.check_wristband_mode);
		checkScaleMode = (ImageView) findViewById(R.id.check_scale_mode);
		// Called before the row layouts are looked up; that order works because it only touches
		// the three check images found above.
		updateModeSelection(AppSettings.getInstance().getGpsDevMainModeNum());
		wristbandModeLayout = (LinearLayout) findViewById(R.id.ll_wristband_mode_setting_main_activity);
		wristbandModeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {//设置为手环模式
				updateModeSelection(2);
				// Icons are updated before saving, and nothing is read back from AppSettings
				// afterwards.
				AppSettings.getInstance().setGpsDevMainModeNum(2);
			}
		});
		phoneModeLayout = (LinearLayout) findViewById(R.id.ll_phone_mode_setting_main_activity);
		phoneModeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				updateModeSelection(1);//设置为手机模式
				AppSettings.getInstance().setGpsDevMainModeNum(1);
			}
		});
		scaleModeLayout = (LinearLayout) findViewById(R.id.ll_blescale_mode_setting_main_activity);
		scaleModeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateModeSelection(3);//设置为体脂模式
				AppSettings.getInstance().setGpsDevMainModeNum(3);
			}
		});
		// Outside overseas builds the third row is hidden, so mode 3 cannot be picked here.
		if(!App.isOverseasBuild()){
			scaleModeLayout.setVisibility(View.GONE);
		}
	}
	

    /**
     *  根据模式设置view选择图标
     * @param modeNum 模式编号
     */
	private void updateModeSelection(int modeNum) {
		// Marks exactly one icon as selected for 1, 2 or 3. Any other number, such as 0, leaves
		// the icons as the layout set them.
		if(modeNum == 1){//手机模式
			checkPhoneMode.setBackgroundResource(R.drawable.rdibtnselect);
			checkWristbandMode.setBackgroundResource(R.drawable.rdibtn_unselect);
			checkScaleMode.setBackgroundResource(R.drawable.rdibtn_unselect);
		}else if(modeNum == 2){//手环模式
			checkWristbandMode.setBackgroundResource(R.drawable.rdibtnselect);
			checkPhoneMode.setBackgroundResource(R.drawable.rdibtn_unselect);
			checkScaleMode.setBackgroundResource(R.drawable.rdibtn_unselect);
		}if(modeNum == 3){
			checkWristbandMode.setBackgroundResource(R.drawable.rdibtn_unselect);
			checkPhoneMode.setBackgroundResource(R.drawable.rdibtn_unselect);
			checkScaleMode.setBackgroundResource(R.drawable.rdibtnselect);
		}
		
	}
    
}
