/*
 * Collects a phone number or email for a new account, checks its format locally, asks the server
 * whether it is already registered, and then opens the next registration step. initView picks the
 * starting mode from the App flags and builds the terms link. A tap on the register layout runs
 * register, which calls userUtils.checkPhone or fileUtils.checkEmail. The reply is handled in
 * onMessage, which opens RegisterCodeActivity for a phone or RegisterSetPassworkActivity for an
 * email. A result code of 3 from either child closes this screen as well.
 */
package com.cymetro.wankasportwristlet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.bluetooth.MessageListener;
import com.cymetro.wankasportwristlet.httphessian.HTTP_USERUtils;
import com.cymetro.wankasportwristlet.httphessian.Http_FileUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity implements
		View.OnClickListener ,MessageListener{
	/**
	 * Sends the phone-existence check; its reply is handled in onMessage under what 131111.
	 */
	HTTP_USERUtils userUtils;
	private EditText phoneEdt,emailEdt;
	private TextView agreementTv, switchModeTv,agreementPreTv;
	private CheckBox agreeChb;
	private Http_FileUtils fileUtils;
	/**
	 * Set in register before the request is sent, so onMessage can forward it to
	 * RegisterCodeActivity.
	 */
	private String userPhone;
	/**
	 * Set in register before checkEmail, so onMessage can pass it to RegisterSetPassworkActivity.
	 */
	private String userEmail;
	private LinearLayout switchModeLayout,registerLayout;
	private boolean byPhone = true;// 确定用手机注册还是邮箱注册
	// 确定 是否选中协议
	private boolean agreementChecked = true;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
		fileUtils=new Http_FileUtils(this);
		userUtils = new HTTP_USERUtils(this);
		
		
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	private void initView() {
		
		setTitle(getResources().getString(R.string.register));
		setTitleBg(R.drawable.top_bg);
		setLiftImageBtnBg(R.drawable.back);

		phoneEdt = (EditText) findViewById(R.id.user_name_edt_phone);
		emailEdt = (EditText) findViewById(R.id.user_name_edt_email);
		registerLayout = (LinearLayout) findViewById(R.id.user_register_layout);
		switchModeLayout = (LinearLayout) findViewById(R.id.user_check_phone_or_email_layout);
		agreeChb = (CheckBox) findViewById(R.id.agree_agerrment_chb);
		agreementTv = (TextView) findViewById(R.id.agree_agreement_tv);
		agreementPreTv = (TextView) findViewById(R.id.agree_agreement_pretv);
		switchModeTv = (TextView) findViewById(R.id.user_check_phone_or_email_tv);

		registerLayout.setOnClickListener(this);
		switchModeLayout.setOnClickListener(this);
		// Keeps agreementChecked in step with the box, because register reads the field and not
		// the box.
		agreeChb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					agreementChecked = true;
				} else {
					agreementChecked = false;
				}
			}
		});
		// The box starts checked because agreementChecked starts as true.
		agreeChb.setChecked(agreementChecked);
		// In email-only mode the toggle layout is hidden, so byPhone stays false for the life of
		// the screen.
		if (!App.isEmailRegisterOnly()) {
			switchMode(true);
		}
		else 
		{
			switchMode(false);
			switchModeLayout.setVisibility(View.GONE);
		}
		// With terms of use shown, the plain agreement link is hidden and the prefix TextView gets
		// an underlined clickable span that opens UserAgreementActivity.
		if (App.showTermsOfUse()) {
			agreementTv.setVisibility(View.GONE);
			String termText=getResources().getString(R.string.id_term_use);
			SpannableString termSpan = new SpannableString(termText);
			UnderlineSpan underline=new UnderlineSpan();
			termSpan.setSpan(underline, 0, termText.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			ClickableSpan clickSpan=new ClickableSpan() {
				
				// The empty body drops ClickableSpan's default link colour and underline, so the
				// text keeps its normal colour and is underlined only by the UnderlineSpan.
				@Override
				public void updateDrawState(TextPaint ds) {
				}
				
				@Override
				public void onClick(View widget) {
					startActivity(new Intent(RegisterActivity.this,UserAgreementActivity.class));
					
				}
			};
			termSpan.setSpan(clickSpan, 0, termText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			// Without LinkMovementMethod, taps on the text never reach the ClickableSpan.
			agreementPreTv.setMovementMethod(LinkMovementMethod.getInstance());
			agreementPreTv.setText(termSpan);
		}
		else 
		{
			agreementTv.setOnClickListener(this);
			agreementTv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.agree_agreement_tv:
			startActivity(new Intent(this, UserAgreementActivity.class));
			break;
		case R.id.user_register_layout:
			register();
			break;
		case R.id.user_check_phone_or_email_layout:
			switchMode(!byPhone);
			break;

		default:
			break;
		}
	}

	/**
	 * 
	 * @return 获取 注册界面中 用户输入的电话或者邮箱
	 */
	private String getInputAccount() {
		if (emailEdt.getVisibility()==View.VISIBLE) {
			String account = emailEdt.getText().toString().trim();
			return account.toLowerCase(Locale.ROOT);
		} else {
			String account = phoneEdt.getText().toString().trim();
			return account.toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * 
	 * 注册 发送邮件或者手机验证码
	 * */
	private void register() {
		// Nothing is sent until the agreement is accepted; the toast wording depends on which
		// agreement UI is shown.
		if (!agreementChecked) {
			if (App.showTermsOfUse()) {
				Toast.makeText(this,R.string.id_agree_term,Toast.LENGTH_SHORT).show();
			} else 
			{
				Toast.makeText(this, R.string.register_agree_agreement, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		if (byPhone) {
			userPhone = getInputAccount();
			// Requires exactly 11 digits starting with 1: "13812345678" passes, while
			// "+8613812345678" and "2381234567" fail.
			if (Pattern.matches("^1\\d{10}$", userPhone)) {
				userUtils.checkPhone(getInputAccount());
			} else {
				Toast.makeText(this, R.string.register_phone_ereer, Toast.LENGTH_SHORT).show();
				return;
			}

		} else {
			// The same trimmed, lowercased value is checked, stored in userEmail and sent.
			if (isEmail(getInputAccount())) {
				// 下个界面 设置密码
				userEmail=getInputAccount();
				fileUtils.checkEmail(getInputAccount());
			} else 
			{
				Toast.makeText(this,R.string.wanka_136, Toast.LENGTH_SHORT).show();
				return;
			}

		}

	}

	/**
	 * 邮箱注册 还是 电话注册 UI变化
	 * */
	private void switchMode(boolean usePhone) {
		if (!usePhone) {
			byPhone = false;
			switchModeTv.setText(R.string.register_by_phone);
			phoneEdt.setVisibility(View.GONE);
			emailEdt.setVisibility(View.VISIBLE);
		} else {
			byPhone = true;
			switchModeTv.setText(R.string.register_by_email);
			phoneEdt.setVisibility(View.VISIBLE);
			emailEdt.setVisibility(View.GONE);
		}

	}

	/**
	 * 校验邮箱格式
	 */

	public static boolean isEmail(String strEmail) {
		 String strPattern = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"; 
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}

	@Override
	public void onMessage(final Message msg) {
		Log.d("reg", msg.toString());
		switch (msg.what) {
		// Email check reply: "false" means not yet registered, so the password screen opens with
		// the email. "true" means already taken. Any other value, including null, is shown as a
		// timeout.
		case 131105:
			//服务器响应请求
			Log.d("reg",msg.toString()+"哈哈哈哈");
			if ("false".equals(msg.obj)) {
				Intent intent = new Intent(this,RegisterSetPassworkActivity.class);
				intent.putExtra("userEmail", userEmail);
				startActivityForResult(intent, 1);
			}else if ("true".equals(msg.obj)) {
				Toast.makeText(this, R.string.register_your_email_have_register, Toast.LENGTH_SHORT).show();
			}else
			{
				Toast.makeText(this, R.string.time_out, Toast.LENGTH_SHORT).show();
			}
				
				
			
			break;
		// Phone check reply: "1" or "2" continue to the code screen, "true" means the number is
		// taken, and "0" means the number is rejected. Anything else is shown as a timeout.
		case 131111:
			Log.d("reg", msg.toString()+"哈哈哈哈phone");
				if ("1".equals(msg.obj)||"2".equals(msg.obj)) {
					Intent intent = new Intent(RegisterActivity.this,RegisterCodeActivity.class);
					intent.putExtra("userPhone", userPhone);
					startActivityForResult(intent, 1);
				}else if ("true".equals(msg.obj)) {
					Toast.makeText(this, R.string.register_your_phone_have_register, Toast.LENGTH_SHORT).show();
				}else if ("0".equals(msg.obj)) {
					Toast.makeText(this, R.string.register_phone_ereer, Toast.LENGTH_SHORT).show();
				}else
				{
					Toast.makeText(this, R.string.time_out, Toast.LENGTH_SHORT).show();
				}
				break;
		default:
			break;
		}

	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("reg","resultCode  sex="+resultCode);
		//成功注册后 在相应的界面 finish()
		if (resultCode==3) {
			finish();
		}
		
	}
}
