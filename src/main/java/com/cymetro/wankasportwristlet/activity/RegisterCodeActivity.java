/*
 * Shows the number a code was sent to, lets the user submit a six-character code for server
 * verification, and allows a new code only after a 60-second countdown. startCountdown schedules a
 * Timer that lowers remainingSeconds on the timer thread and posts each value to countdownHandler.
 * When the value reaches 0, the handler re-enables the resend link through stopCountdown.
 * onMessage handles replies to both resend and verify. A successful verify opens
 * RegisterSetPassworkActivity, and its result 3 is passed back to RegisterActivity.
 */
package com.cymetro.wankasportwristlet.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.bluetooth.MessageListener;
import com.cymetro.wankasportwristlet.httphessian.HTTP_USERUtils;
import com.cymetro.wankasportwristlet.httphessian.Http_FileUtils;
import com.cymetro.wankasportwristlet.util.HtmlFormatter;
import com.cymetro.wankasportwristlet.util.ToastHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 注册验证码界面
 * */
@SuppressLint("ResourceAsColor")
public class RegisterCodeActivity extends BaseActivity implements
		View.OnClickListener, MessageListener {
	private Http_FileUtils fileUtils;
	private HTTP_USERUtils userUtils;
	private TextView phoneNumberTv;
	private TextView secondsTv;
	private TextView getCodeTv;
	private EditText codeEdt;
	private String userPhone;
	private LinearLayout verifyLayout;
	private Timer timer;
	private TimerTask countdownTask;
	private int remainingSeconds = 0;
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there;
	 * msg.what carries the seconds left.
	 */
	private Handler countdownHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The first tick, one second after start, shows 59.
			secondsTv.setText("" + msg.what);
			if (msg.what == 0) {

				getCodeTv.setTextColor(getResources().getColor(R.color.brack));
				stopCountdown();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_code);

		userPhone = getIntent().getStringExtra("userPhone");
		fileUtils = new Http_FileUtils(this);
		userUtils = new HTTP_USERUtils(this);
		initView();
		// Starts the countdown at once, so the resend link stays disabled for the first 60
		// seconds.
		startCountdown();

	}

	/**
	 * 初始化标题和控件
	 * */
	private void initView() {

		setTitleBg(R.drawable.top_bg);
		setLiftImageBtnBg(R.drawable.back);
		setTitle(getResources()
				.getString(R.string.register_check_phone_number_code));
		phoneNumberTv = (TextView) findViewById(R.id.user_phone_number_tv);
		secondsTv = (TextView) findViewById(R.id.register_miao_tv);
		getCodeTv = (TextView) findViewById(R.id.register_get_code_tv);
		codeEdt = (EditText) findViewById(R.id.code_edt);
		verifyLayout = (LinearLayout) findViewById(R.id.yanzhen_layout);
		getCodeTv.setOnClickListener(this);
		verifyLayout.setOnClickListener(this);
		phoneNumberTv.setText(HtmlFormatter.formatHtml(
				R.string.register_have_send_code, userPhone));
	}

	@Override
	public void onMessage(Message msg) {
		Log.d("reg", msg.toString());

		switch (msg.what) {
		case 131093:// 获取验证码 重新发送验证码
			//返回请求
			if ("1".equals(msg.obj)||"2".equals(msg.obj)) {
				ToastHelper.showToast(R.string.register_get_code_succeed);
				startCountdown();
			}else if ("0".equals(msg.obj)) {
				ToastHelper.showToast(R.string.register_get_code_failed);
				remainingSeconds=0;
			}else
				ToastHelper.showToast(R.string.time_out);
			break;
			
		case 131112:// 验证验证码
			
			//返回请求
			if ("1".equals(msg.obj)) {
				Intent intent = new Intent(RegisterCodeActivity.this,
						RegisterSetPassworkActivity.class);
				intent.putExtra("userPhone", userPhone);
				startActivityForResult(intent, 1);
				
			}else if ("2".equals(msg.obj)) {
				ToastHelper.showToast(R.string.register_yanzhen_failed);
			}else if ("0".equals(msg.obj)) {
				ToastHelper.showToast(R.string.register_yanzhen_out_of_date);
			}else
				ToastHelper.showToast(R.string.time_out);				
				
			
			
			break;

		default:
			break;
		}

	}

	/**
	 * 
	 * 注册获得验证码后，进行倒计时。
	 * */
	private void startCountdown() {

		// Cancels any earlier timer first, so two tasks never lower the same counter.
		stopCountdown();
		remainingSeconds = 60;
		timer = new Timer();

		// Taps on the resend link are ignored while counting; stopCountdown restores the listener.
		getCodeTv.setOnClickListener(null);
		getCodeTv.setTextColor(getResources().getColor(R.color.main_textcolor));
		countdownTask = new TimerTask() {

			@Override
			public void run() {
				// Runs on the Timer thread and only posts the value, because views may be touched
				// only on the main thread; from 60 the value reaches 0 after 60 seconds.
				remainingSeconds = remainingSeconds - 1;
				countdownHandler.sendEmptyMessage(remainingSeconds);

			}
		};
		timer.schedule(countdownTask, 1000, 1000);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.yanzhen_layout:
			verifyCode();
			break;
		case R.id.register_get_code_tv:
			requestCode();
			break;

		default:
			break;
		}
	}

	/**
	 * 
	 * 取消在timer，
	 * */
	private void stopCountdown() {
		// Re-arms the resend link; onDestroy also calls this to stop the timer.
		getCodeTv.setOnClickListener(this);
		if (timer != null) {
			timer.cancel();
		}
		if (countdownTask != null) {
			countdownTask.cancel();
		}
	}

	private void verifyCode() {
		// 检查验证码
		if (codeEdt.getText().toString().trim().length() != 6) {
			ToastHelper.showToast(R.string.register_must_six);
			return;
		} else {
			userUtils.checkPhoneCode(userPhone, codeEdt.getText().toString().trim());
		}

	}

	/**
	 * 
	 * 请求获取新的验证码
	 * */
	private void requestCode() {
		fileUtils.BoundPhoneGetCode(userPhone);
	}
	
	@Override
	protected void onDestroy() {
		stopCountdown();
		// Drops any tick already posted, so the handler does not update views after destroy.
		countdownHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("reg","resultCode  sex="+resultCode);
		// Passes result 3 on so RegisterActivity also finishes.
		if (resultCode==3) {
			setResult(3);
			finish();
		}
		
	}
}
