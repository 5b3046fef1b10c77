/*
 * Lets the user choose a password for the account named by the userPhone or userEmail extra, then
 * submits the registration. onClick validates the two fields, buildRegisterJson builds the payload
 * and userUtils.regist sends it. onMessage handles the reply, and on success it sets result 3 and
 * finishes, which closes the earlier registration screens too.
 */
package com.cymetro.wankasportwristlet.activity;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.bluetooth.MessageListener;
import com.cymetro.wankasportwristlet.httphessian.HTTP_USERUtils;
import com.cymetro.wankasportwristlet.util.DensityUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 注册 设置密码界面
 * */

public class RegisterSetPassworkActivity extends BaseActivity implements
		View.OnClickListener,MessageListener {
	private EditText passwordEdt;
	private EditText confirmPasswordEdt;
	private HTTP_USERUtils userUtils;
	private String userPhone;
	private String userEmail;
	private LinearLayout finishLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_set_password);
		// The phone flow passes only userPhone and the email flow only userEmail, so one of these
		// is null.
		userPhone=getIntent().getStringExtra("userPhone");
		userEmail=getIntent().getStringExtra("userEmail");
		initView();
	
		// Created after initView; it is only used later, on a click.
		userUtils=new HTTP_USERUtils(this);
	}

	private void initView() {

		setTitle(getResources().getString(
				R.string.register_set_password));

		passwordEdt = (EditText) findViewById(R.id.password1_edt);
		confirmPasswordEdt = (EditText) findViewById(R.id.password2_edt);
		finishLayout=(LinearLayout)findViewById(R.id.finish_layout);
		finishLayout.setOnClickListener(this);
		passwordEdt.setHint(DensityUtil.formatHint(getString(R.string.resetPwd_input_pwd_hint)));
		confirmPasswordEdt.setHint(DensityUtil.formatHint(getString(R.string.resetPwd_input_pwdAgain_hint)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finish_layout:
			// Checked in order: empty, length from 6 to 16 characters inclusive, then equal to the
			// confirmation. "abc123" passes the length check and "abc12" fails it.
			if ((passwordEdt.getText().toString().trim()).equals("")) {
				Toast.makeText(this, R.string.register_password_is_null, Toast.LENGTH_SHORT).show();
				return;
			} else if (passwordEdt.getText().toString().length() < 6
					|| passwordEdt.getText().toString().length() > 16) {
				Toast.makeText(this,R.string.register_password_mast_4_to_10, Toast.LENGTH_SHORT).show();
				return;
			} else if (!passwordEdt.getText().toString().trim()
					.equals(confirmPasswordEdt.getText().toString().trim())) {
				Toast.makeText(this, R.string.register_password_is_not_common, Toast.LENGTH_SHORT).show();
				return;
			} else {
				userUtils.regist(buildRegisterJson(), null);
			}
		default:
			break;
		}
	}

	/**
	 * Adds phoneNumber and password, or email and password, depending on which extra is non-empty;
	 * phone "13812345678" with password "secret1" gives
	 * {"phoneNumber":"13812345678","password":"secret1"}. If neither extra is set, the result is
	 * "{}".
	 */
	public String buildRegisterJson() {
		JSONObject jsonObj = new JSONObject();
		if (userPhone != null&&!userPhone.equals("")) {
			try {
				jsonObj.accumulate("phoneNumber", userPhone);
				jsonObj.accumulate("password", passwordEdt.getText().toString().trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (userEmail != null&&!userEmail.equals("")) {
			try {
				jsonObj.accumulate("email", userEmail);
				jsonObj.accumulate("password", passwordEdt.getText().toString().trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jsonObj.toString();
	}

	@Override
	public void onMessage(Message msg) {
		Log.d("reg","注册"+msg.toString());
		switch (msg.what) {
		// "1" means registered: a toast, result 3, then finish. "0" or "500" are server errors;
		// anything else is shown as a timeout.
		case 131078:
			if ("1".equals(msg.obj)) {
				Toast.makeText(this, getString( R.string.wanka_148), Toast.LENGTH_SHORT).show();
				setResult(3);
				finish();
			}else if("0".equals(msg.obj)||"500".equals(msg.obj)){
				Toast.makeText(this, R.string.register_server_errer, Toast.LENGTH_SHORT).show();
			}else
				Toast.makeText(this, R.string.time_out, Toast.LENGTH_SHORT).show();
				
			break;

		default:
			break;
		}
		
	}
	
}
