/*
 * Resets a password with an SMS code sent to the phone given in the "phone" extra. A Timer started
 * in onLeftBtnClick posts a tick every second to the handler from createHandler, which counts the
 * get-code button down while keeping it disabled, and re-enables it once remainingSeconds drops
 * below zero. requestSmsCode and resetPassword build JSON and run a FragmentRequestTask with a
 * tag. The same handler recognises the replies by comparing msg.what with that tag's hashCode.
 */
package com.cymetro.wankasportwristlet.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cymetro.common.base.BaseFragmentActivity;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.DensityUtil;
import com.cymetro.wankasportwristlet.util.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 
 * 通过手机验证码，重设密码
 * 
 * */
public class ResetPwdBySmsCodeActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	private String phone = "";// 验证码手机号码
	private EditText smsCodeEdt;
	private EditText newPasswordEdt;
	private EditText confirmPasswordEdt;
	private Button getSmsBtn;
	private LinearLayout finishLayout;
	/**
	 * The hashCode branches are tested first, so these values are reached only when no request tag
	 * hashes to the same int.
	 */
	private final int tickMessage = 0x100;// 倒计时刷新
	private final int finishMessage = 0x101;// 倒计时结束
	private final int tickPeriod = 1000;// 倒计时时间单位
	/**
	 * 600 seconds, so the button counts down from 600.
	 */
	private final int initialCountdown = 60 * 10;// 倒计时间
	private int remainingSeconds = initialCountdown;
	Timer timer = new Timer();// 定时器
	  /**
	   * Runs on the Timer thread and only posts messages; remainingSeconds is decremented in the
	   * handler. After the count ends, it keeps sending finishMessage every second.
	   */
	  TimerTask countdownTask = new TimerTask() {
			@Override
			public void run() {
				try{
					if (remainingSeconds >= 0) {
						messageHandler.sendEmptyMessage(tickMessage );
					} else {
						messageHandler.sendEmptyMessage(finishMessage );						
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password_by_sms);
		onLeftBtnClick();
	}


	private void onLeftBtnClick() {
		setTitleText(getResources().getString(R.string.resetPwd_title));
		setTitleBg(R.drawable.top_bg);
		setLeftImageBtnBg(R.drawable.back);
		// If "phone" is absent, phone stays "" and is sent as such.
		Bundle bd = getIntent().getExtras();
		if (bd.containsKey("phone")) {
			phone = bd.getString("phone");
		}
		smsCodeEdt = (EditText) findViewById(R.id.sms_code_resetPwdBySms);
		newPasswordEdt = (EditText) findViewById(R.id.pwd_resetPwdBySms);
		confirmPasswordEdt = (EditText) findViewById(R.id.second_pwd_resetPwdBySms);
		getSmsBtn = (Button) findViewById(R.id.get_smsCode_resetPwdBySms);
		finishLayout = (LinearLayout) findViewById(R.id.finish_resetPwdBySms);
		getSmsBtn.setOnClickListener(this);
		finishLayout.setOnClickListener(this);
		// The first run happens at once, so the button is disabled and shows 600 as soon as the
		// screen opens.
		timer.schedule(countdownTask, 0, 1000);//每隔1秒执行一次run方法
		
	       newPasswordEdt.setHint(DensityUtil.formatHint(getString(R.string.resetPwd_input_pwd_hint)));
	       confirmPasswordEdt.setHint(DensityUtil.formatHint(getString(R.string.resetPwd_input_pwdAgain_hint)));
	}

	@Override
	public void onClick(View v) {
		String newPwd, smsCode;
		switch (v.getId()) {
		case R.id.get_smsCode_resetPwdBySms:
			requestSmsCode(phone);
			break;
		case R.id.finish_resetPwdBySms:
			if (validateInput()) {
				newPwd = newPasswordEdt.getText().toString().trim();
				smsCode = smsCodeEdt.getText().toString().trim();
				resetPassword(phone, newPwd, smsCode);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Matches the tag that requestSmsCode passes to FragmentRequestTask.execute.
				if (msg.what == "sendSms".hashCode()) {
					if ("1".equals(msg.obj.toString())) {
						ToastUtils.showToast(ResetPwdBySmsCodeActivity.this, getString(R.string.wanka_134), Toast.LENGTH_SHORT);
						// Resets the count to 600; because the task never stops, this also
						// restarts a countdown that had already finished.
						remainingSeconds = initialCountdown;
					} else if ("2".equals(msg.obj.toString())) {
						ToastUtils.showToast(ResetPwdBySmsCodeActivity.this, getString(R.string.wanka_135), Toast.LENGTH_SHORT);
					}
				} else if (msg.what == "findpswBySms".hashCode()) {
					// "1" and "2" only show a message and keep the screen open; any other value
					// shows a message, sets result 256 and finishes.
					if ("1".equals(msg.obj.toString())) {
						ToastUtils
								.showToast(ResetPwdBySmsCodeActivity.this, getString(R.string.wanka_149),
										Toast.LENGTH_SHORT);
					} else if ("2".equals(msg.obj.toString())) {
						ToastUtils.showToast(ResetPwdBySmsCodeActivity.this, getString(R.string.wanka_150),
								Toast.LENGTH_SHORT);
					} else {
						ToastUtils.showToast(ResetPwdBySmsCodeActivity.this, getString(R.string.wanka_151),
								Toast.LENGTH_SHORT);
						ResetPwdBySmsCodeActivity.this.setResult(256);
						finish();
					}
				}
				else if(msg.what==tickMessage){
					getSmsBtn.setEnabled(false);
					// Shows the current value and then lowers it: 600, 599 … 0. The next run sees
					// -1 and sends finishMessage.
					getSmsBtn.setText(String.format("%d"+getString(R.string.wanka_152), remainingSeconds--));
				}else if(msg.what==finishMessage){
					getSmsBtn.setEnabled(true);
					getSmsBtn.setText(getResources().getString(R.string.resetPwd_get_smsCode));
				}
			}
		};
	}

	private void requestSmsCode(String phone) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("phone", phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		FragmentRequestTask FragmentRequestTask=new FragmentRequestTask();
		FragmentRequestTask.execute(jsonObj.toString(),"sendSms");
	}

	private void resetPassword(String phone, String pwd, String smsCode) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("phone", phone);
			jsonObj.put("newPassword", pwd);
			jsonObj.put("code", smsCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		FragmentRequestTask FragmentRequestTask=new FragmentRequestTask();
		FragmentRequestTask.execute(jsonObj.toString(),"findpswBySms");
	}

	/**
	 * Checks in order and stops with a toast at the first failure: code present, password present,
	 * password 6 to 18 characters after trim, confirmation present, both passwords equal.
	 */
	private boolean validateInput() {
		String pwd, pwdAgain;
		if ("".equals(smsCodeEdt.getText().toString().trim())) {
			ToastUtils.showToast(ResetPwdBySmsCodeActivity.this,
					getResources()
					.getString(R.string.resetPwd_input_smsCode_hint), Toast.LENGTH_SHORT);
			return false;
		}else {
			pwd = newPasswordEdt.getText().toString().trim();
			if ("".equals(pwd)) {
				ToastUtils.showToast(ResetPwdBySmsCodeActivity.this,
						getResources()
						.getString(R.string.resetPwd_input_pwd_hint), Toast.LENGTH_SHORT);
				return false;
			} else if (pwd.length() < 6 || pwd.length() > 18) {
				ToastUtils.showToast(ResetPwdBySmsCodeActivity.this,
						getString(R.string.wanka_153), Toast.LENGTH_SHORT);
				return false;
			}else {
				pwdAgain = confirmPasswordEdt.getText().toString().trim();
				if ("".equals(pwdAgain)) {
					ToastUtils
							.showToast(ResetPwdBySmsCodeActivity.this,
									getResources()
											.getString(
													R.string.resetPwd_input_pwdAgain_hint), Toast.LENGTH_SHORT);
					return false;
				} else {
					if (pwd.equals(pwdAgain)) {
						return true;
					} else {
						ToastUtils.showToast(ResetPwdBySmsCodeActivity.this,
								getString(R.string.wanka_154),
								Toast.LENGTH_SHORT);
						return false;
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels both the task and the timer so no more ticks are posted after destroy.
		countdownTask.cancel();
		timer.cancel(); 
		super.onDestroy();
	}

}
