/*
 * Login screen that checks the typed account and password, starts a login on xmppService and
 * handles the outcome in one Handler. Taps and the keyboard Done action call login, which posts
 * message 2 to show a loading dialog and keeps the credentials in fields. The same handler is
 * given to loginReceiver. For each result code it shows a toast and posts 3 to dismiss the dialog,
 * and on code 0 it also saves the credentials and opens the next screen. loginFlag, read from the
 * starting intent, marks flow 3, which changes the background color, the back result and the
 * screen shown after login. Receivers are registered in onResume and unregistered in onPause.
 */
package com.cymetro.wankasportwristlet.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.ui.LoadingDialog;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppConnectionHolder;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.PointsIQ;
import com.cymetro.wankasportwristlet.activity.firstlogin.SetSexActivity;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.common.RegisterXmppServiceActivity;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.DensityUtil;
import com.cymetro.wankasportwristlet.util.EmptyHooks;
import com.cymetro.wankasportwristlet.util.ToastUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class LoginAcitivty extends RegisterXmppServiceActivity implements View.OnClickListener {

	private EditText userNameEdit;
	private EditText passwordEdit;
	private TextView registerText;
	private LinearLayout forgetPasswordLayout;
	private LinearLayout loginLayout;

	private LoadingDialog loadingDialog;

	private ActionBroadcastReceiver loginReceiver;
	private LogoutReceiver logoutReceiver;
	/**
	 * Static, and set by each onCreate from the intent_send_data extra, which defaults to 0. Only
	 * the value 3 gets special handling.
	 */
	public static int loginFlag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		loginFlag = intent.getIntExtra("intent_send_data", 0);
		int colorId = R.color.white;
		if (loginFlag == 3) {
			colorId = R.color.white_73p;
		}
		getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(colorId)));
		setContentView(R.layout.activity_login);
		initViews();

		loadingDialog = new LoadingDialog(this);

		EmptyHooks.onStart("login_flag=" + loginFlag);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceivers();
	}

	/**
	 * 返回键
	 */
	@Override
	public void onBackPressed() {
		// In flow 3 the caller receives result code 3 and finishScaleAction is broadcast before
		// the screen closes.
		if (loginFlag == 3) {
			setResult(loginFlag);
			this.sendBroadcast(new Intent(AppConfig.finishScaleAction));
		}
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with registerReceivers in onResume, which creates new receiver objects on every
		// resume, so each pause unregisters the instances from the last resume.
		unregisterReceiver(loginReceiver);
		unregisterReceiver(logoutReceiver);

	}

	private void initViews() {
		setTitle(getResources().getString(R.string.login));
		setTitleBg(R.drawable.top_bg);
		setLiftImageBtnBg(R.drawable.back);

		userNameEdit = (EditText) findViewById(R.id.user_name_edt);
		passwordEdit = (EditText) findViewById(R.id.user_pass_word_edt);
		TextView oneAccountText = (TextView) findViewById(R.id.tv_one_account);
		registerText = (TextView) findViewById(R.id.user_register_tv);
		forgetPasswordLayout = (LinearLayout) findViewById(R.id.user_forget_password_layout);
		loginLayout = (LinearLayout) findViewById(R.id.user_login_layout);

		userNameEdit.setOnClickListener(this);
		passwordEdit.setOnClickListener(this);
		loginLayout.setOnClickListener(this);
		registerText.setOnClickListener(this);
		forgetPasswordLayout.setOnClickListener(this);
		userNameEdit.setHint(DensityUtil.formatHint(getString(R.string.user_name_hint)));
		passwordEdit.setHint(DensityUtil.formatHint(getString(R.string.user_password_hint)));

		// Done on the keyboard acts like tapping the login layout. Returning false also lets the
		// keyboard run its own default handling.
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onClick(loginLayout);
				}
				return false;
			}
		});

		if (App.isOneAccountHidden()) {
			oneAccountText.setVisibility(View.GONE);
		}
	}

	private void registerReceivers() {

		// The receiver is given this activity's handler, where the login result codes are handled.
		loginReceiver = new ActionBroadcastReceiver(handler);
		IntentFilter loginFilter = new IntentFilter();
		loginFilter.addAction("ACTION_LOGIN_MESSAGE");
		registerReceiver(loginReceiver, loginFilter);

		logoutReceiver = new LogoutReceiver();
		IntentFilter logoutFilter = new IntentFilter();
		// The high priority, together with abortBroadcast in LogoutReceiver, stops an ordered
		// LOG_OUT_CLEAR_DATA broadcast from reaching lower-priority receivers while this screen is
		// in front.
		logoutFilter.setPriority(1000);
		logoutFilter.addAction("LOG_OUT_CLEAR_DATA");
		registerReceiver(logoutReceiver, logoutFilter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	String username, password;

	public boolean isValidAccount(String acc) {
		if (App.hasDomesticFeature())
		{
			return Pattern.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}", acc);
		}

		boolean isMail = Pattern.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}", acc);
		return isMail || Pattern.matches("^1\\d{10}$", acc);
	}

	public void login(String username, String password) {
		// Empty fields and invalid accounts stop here with a toast, before the loading dialog
		// appears.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			ToastUtils.showToast(this, R.string.SportWristletLoginActivity_enterUsername, Toast.LENGTH_SHORT);
			return;
		} else if (!isValidAccount(username)) {
			ToastUtils.showToast(this, R.string.wanka_136, Toast.LENGTH_SHORT);
			return;
		}
		Log.d("liu", "username=" + username);
		// Message 2 shows the loading dialog. The fields hold the credentials so case 0 can save
		// them after success.
		handler.sendEmptyMessage(2);
		this.username = username;
		this.password = password;
		xmppService.login(username, password);
	}

	/**
	 * Codes 2 and 3 show and hide the loading dialog. Every result case posts 3 so the dialog is
	 * dismissed whatever the outcome.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Log.d("liu", "msg.what=" + msg.what);
			switch (msg.what) {
				case 0: {

					handler.sendEmptyMessage(3);

					Intent intent = new Intent();

                    ToastUtils.showToast(LoginAcitivty.this, getString(R.string.wanka_333), Toast.LENGTH_SHORT);

					AppSettings.getInstance().saveLoginCredentials(username, password);
					App.getInstance().clearCachedUser();

                    // A weight of exactly 0.0 sends the user to SetSexActivity and sends a
                    // PointsIQ "register" packet. A failure to send is only logged and does not
                    // block the move.
                    if (App.getInstance().getUserInfo().getWeight() == 0.0) {
						intent.setClass(LoginAcitivty.this, SetSexActivity.class);
                        try {
							Log.e("liu", "" + XmppConnectionHolder.getInstance().isLoggedIn());
							XmppManager.getInstance().sendPacket(new PointsIQ("register"));
							Log.e("liu", "发送成功");
                        } catch (Exception e) {

                            Log.e("liu", "异常信息:");
                            Log.e("liu", e.toString());
                        }
                    } else {
						Log.d("liu", "userId=" + App.getLoginUserId());
                        // Flow 3 opens ElectronicScaleActivity and breaks out before the shared
                        // startActivity, so the device user-info send below is skipped on this
                        // path.
                        if (loginFlag == 3) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setClass(LoginAcitivty.this, ElectronicScaleActivity.class);
                            startActivityForResult(intent, loginFlag);
                            finish();
                            break;
                        }
                        intent.setClass(LoginAcitivty.this, MainActivity.class);
                    }
                    startActivity(intent);
                    finish();
                    // When getProxy(1) is non-null and connected, sendUserInfo is called after the
                    // screen switch.
                    if (BleConnectionManager.getProxy(1) != null) {
                        if (BleConnectionManager.getProxy(1).isConnected())
                            BleManager.getInstance().getDeviceSender().sendUserInfo();
                    }

					break;
				}
				case -47: {
					ToastUtils.showToast(LoginAcitivty.this, R.string.SportWristletLoginActivity_loginFail, Toast.LENGTH_SHORT);
					handler.sendEmptyMessage(3);
					break;
				}
				case 401: {
					ToastUtils.showToast(LoginAcitivty.this,
							R.string.SportWristletLoginActivity_authenticationFailed, Toast.LENGTH_SHORT);
					handler.sendEmptyMessage(3);

					break;
				}
				case 409: {
					ToastUtils.showToast(LoginAcitivty.this, R.string.SportWristletLoginActivity_repeatLogin, Toast.LENGTH_SHORT);
					handler.sendEmptyMessage(3);

					break;
				}
				case 502: {
					ToastUtils.showToast(LoginAcitivty.this,
							R.string.SportWristletLoginActivity_networkError, Toast.LENGTH_SHORT);
					handler.sendEmptyMessage(3);
					break;
				}
				case 2:

					loadingDialog.setKeepShowing(true);
					loadingDialog.show();
					break;
				case 3:
					if (loadingDialog.isShowing()) {
						loadingDialog.setKeepShowing(false);
						loadingDialog.dismiss();
					}
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		Intent intent = null;

		switch (v.getId()) {
			case R.id.user_register_tv:
				intent = new Intent(this, RegisterActivity.class);
				startActivity(intent);
				break;
			case R.id.user_forget_password_layout:
				intent = new Intent(this, ForgetPasswordActivity.class);
				startActivity(intent);
				break;
			case R.id.user_login_layout:
				// Only the account is lowercased, with Locale.ROOT, so the result does not depend
				// on the device language. The password is sent as typed.
				login(userNameEdit.getText().toString().toLowerCase(Locale.ROOT), passwordEdit.getText().toString());
				break;
		}
	}

	class LogoutReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("rd65", "logout2");
			// Consumes the broadcast and does nothing else.
			this.abortBroadcast();
		}
	}

}
