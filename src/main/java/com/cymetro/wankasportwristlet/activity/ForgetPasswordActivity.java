/*
 * Lets a user request a password reset by entering either an email address or a phone number.
 * onClick validates the trimmed, lower-cased input and sends it through the base class's
 * FragmentRequestTask: by email when the input contains an @, and by SMS otherwise. The reply
 * reaches the handler, keyed by the hashCode of the request name. On SMS success the phone saved
 * in smsPhone is passed to ResetPwdBySmsCodeActivity, and this screen closes when that activity
 * returns 256.
 */
package com.cymetro.wankasportwristlet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cymetro.common.base.BaseFragmentActivity;
import com.cymetro.common.ui.LoadingDialog;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.DensityUtil;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.ToastUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Forget password Activity
 *
 */
public class ForgetPasswordActivity extends BaseFragmentActivity implements View.OnClickListener {
	private LinearLayout sendCodeLayout;
	private EditText userNameInput;
	/**
	 * Set by sendSmsCode and read when the sendSms reply arrives, so the reset screen gets the
	 * number the code was sent to.
	 */
	private String smsPhone;
	
	LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate, so the flag already holds false while the base class
		// creates itself.
		showTimeoutToast = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		onLeftBtnClick();
		loadingDialog = new LoadingDialog(this);
	}

	/**
	 * Sets up the title bar, the input with its formatted hint and the send button's listener;
	 * called once from onCreate.
	 */
	private void onLeftBtnClick() {
		setTitleText(getResources().getString(R.string.forgrtPwd_title));
		setTitleBg(R.drawable.top_bg);
		setLeftImageBtnBg(R.drawable.back);

		userNameInput = (EditText) findViewById(R.id.user_name_edt_forgetPwd);
		userNameInput.setHint(DensityUtil.formatHint(getString(R.string.forgrtPwd_user_name_hint)));

		sendCodeLayout = (LinearLayout) findViewById(R.id.sent_code_layout_forgetPwd);
		sendCodeLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sent_code_layout_forgetPwd:
			if (validateInput()) {// 发送验证码验证的
				
				String name = getInput();
				// 邮箱和手机号调用不同接口
				if (name.contains("@")) {
					sendEmailReset(name);
				} else {
					sendSmsCode(name);
				}
			}
			break;
		}
	}

	private String getInput() {
		// Locale.ROOT keeps the lower-casing independent of the device language, so the same input
		// always gives the same string.
		return userNameInput.getText().toString().trim().toLowerCase(Locale.ROOT);
	}

	@Override
	protected Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Email reply codes: "1" means success and closes the screen, "0" and "2" show
				// their own messages, and any other value is shown as a timeout.
				if (msg.what == "findpswByEmail".hashCode()) {
					Log.e("reg", "邮箱注册");
					Log.e("liu", "msg.obj.toString()=" + msg.obj.toString());
					if ("0".equals(msg.obj.toString())) {
						ToastUtils.showToast(ForgetPasswordActivity.this,
								getString(R.string.wanka_132),
								Toast.LENGTH_SHORT);
					} else if ("1".equals(msg.obj.toString())) {// 成功
						ToastUtils
								.showToast(
										ForgetPasswordActivity.this,
										getString(R.string.wanka_133),
										Toast.LENGTH_SHORT);
						finish();
					} else if ("2".equals(msg.obj.toString())) {// 邮箱不存在
						ToastUtils.showToast(ForgetPasswordActivity.this,
								getString(R.string.email_cot_register),
								Toast.LENGTH_SHORT);
					} else {
						ToastUtils
								.showToast(ForgetPasswordActivity.this,
										getString(R.string.time_out),
										Toast.LENGTH_SHORT);
					}

				}else if(msg.what=="sendSms".hashCode()){
					// For sendSms only "1" and "2" are handled; any other reply shows nothing.
					if("1".equals(msg.obj.toString())){
						// 成功
						ToastUtils
						.showToast(
								ForgetPasswordActivity.this,
								getString(R.string.wanka_134),
								Toast.LENGTH_SHORT);
						// The phone passed on is the one the code was sent to.
						String phone = smsPhone;
						Intent intent=new Intent(ForgetPasswordActivity.this,ResetPwdBySmsCodeActivity.class);
						Bundle bundle=new Bundle();
						bundle.putString("phone", phone);
						intent.putExtras(bundle);
						if(loadingDialog != null && !loadingDialog.isShowing()){
	    					loadingDialog.show();
	    				}
						startActivityForResult(intent, 256);
						if(loadingDialog != null && loadingDialog.isShowing()){
	    					loadingDialog.cancel();
	    				}
					}else if("2".equals(msg.obj.toString())){//手机号码不存在
						ToastUtils.showToast(ForgetPasswordActivity.this, getString(R.string.wanka_135),Toast.LENGTH_SHORT);
					}
				}

			};
		};
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closes only when the reset screen was started with 256 and also returned 256; any other
		// result leaves this screen open.
		if(requestCode == resultCode && resultCode == 256){
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void sendEmailReset(String email) {
		LogHelper.pp(" -- 发送邮件找回密码 -- ");
		JSONObject json=new JSONObject();
		try {
			json.put("email",email);
			json.put("language", App.getLanguage());
			// versionLog is added only when one of the two App brand checks is true; otherwise the
			// field is left out.
			if (App.isTclDevice()) {
				json.put("versionLog", "TCL");
			} else if (App.isAlcatelBrand()) {
				json.put("versionLog", "ALCATEL");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        // If building the JSON throws, the request is still sent with the fields put so far.
        new BaseFragmentActivity.FragmentRequestTask().execute(json.toString(),"findpswByEmail");
	}
	private void sendSmsCode(String phone) {
		smsPhone = phone;
		JSONObject json= new JSONObject();
		try {
			json.put("phone", phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		new BaseFragmentActivity.FragmentRequestTask().execute(json.toString(),"sendSms");
	}
	
	private boolean validateInput() {
		boolean isValidate = false;

		String name = getInput();
		// Empty input shows the hint as a message. With the domestic feature on, only email
		// addresses pass; otherwise either a phone number or an email passes.
		if ("".equals(name)) {
			ToastUtils.showToast(this, getResources().getString(R.string.forgrtPwd_user_name_hint), Toast.LENGTH_SHORT);
		} else if(App.hasDomesticFeature() ){
			if(isEmail(name)){
				isValidate = true;
			}else{
				ToastUtils.showToast(this, getString(R.string.wanka_136), Toast.LENGTH_SHORT);
			}
		} else if (isPhoneNumber(name) || isEmail(name)) {
			isValidate = true;
		} else {
			ToastUtils.showToast(this, getString(R.string.wanka_136), Toast.LENGTH_SHORT);
		}
		return isValidate;
	}
	
	private boolean isPhoneNumber(String name) {
		boolean isPhoneNumber = false;
		// A phone number is exactly 11 characters, starts with 1 and holds only digits:
		// 12345678901 passes, while 1234567890a fails at its last character.
		if (!"".equals(name) && name.length() == 11 && name.startsWith("1")) {
			char[] chars = name.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] < '0' || chars[i] > '9') {
					return isPhoneNumber;
				}
			}
			isPhoneNumber = true;
		}

		return isPhoneNumber;
	}

	private boolean isEmail(String name) {
		boolean isEmail = false;

		if (!"".equals(name)) {
			Pattern emailPattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
			Matcher matcher = emailPattern.matcher(name);
			// The whole input must match, not only part of it.
			isEmail = matcher.matches();
		}
		return isEmail;
	}
	
	@Override
	public void finish() {
		// Closes the loading dialog on every finish path, including email success and the 256
		// result.
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.cancel();
		}
		super.finish();
	}
}
