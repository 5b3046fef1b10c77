/*
 * Lets the user key in a bind code on an on-screen keypad, sends it to the device along with the
 * current family uid and reacts to the answer. ActionBroadcastReceiver turns broadcasts into
 * Handler messages, and messageHandler tells them apart by the action string's hash code. Success
 * stores the device address and returns result 1002, so BluetoothSearchChengActivity closes too.
 * The third failure, a disconnect or a back press calls cancelVerification, which clears the
 * stored address, resets the shared proxy and finishes.
 */
package com.cymetro.wankasportwristlet.activity.bluetoothcheng;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.GoalPacket;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.MemberStore;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.view.LoadingDialog;

import java.util.Random;
import java.util.Timer;

public class VerificationCodeChengActivity extends BaseActivity implements View.OnClickListener {

	TextView weightDisplay;
	TextView errorCountText;

	ImageView key1Button, key2Button, key3Button;
	ImageView key4Button, key5Button, key6Button;
	ImageView key7Button, key8Button, key9Button;
	ImageView key0Button;
	ImageView clearButton, deleteButton;

	Timer timer;
	Random random = new Random();
	int countdown = 30;
	ActionBroadcastReceiver receiver;
	LoadingDialog loadingDialog;
	BleConnectionManager deviceProxy = null;
	/**
	 * Digits typed so far, at most four; they are displayed with a decimal point before the last
	 * digit.
	 */
	String inputCode = "";

	/**
	 * Failures left before giving up; onCreate sets it back to 3.
	 */
	int remainingAttempts = 3;

	/**
	 * Each branch compares msg.what with the hash code of an action string, so a message matches a
	 * branch only when its what holds that action's hashCode().
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == "ACTION_INTENT_CHENG_BLUECONNFAILES".hashCode()) {
				finish();
			} else if (msg.what == "ACTION_BOUND_CHENG_PWD_SEND_SUCCESS".hashCode()) {
				loadingDialog.dismiss();
				
				// Result 1002 tells BluetoothSearchChengActivity to finish as well; the intent
				// carries no extras.
				Intent intent = new Intent(VerificationCodeChengActivity.this,BluetoothSearchChengActivity.class);
				setResult(1002, intent);
				// With no current member, or a visitor, a GoalPacket(0, 1, "0", "0") is also sent
				// once the bind succeeds.
				if (MemberStore.getCurrentMember()==null||MemberStore.getCurrentMember().isVisitor()) {
					BleManager.getInstance().getDeviceSender()
					.sendFamilyInfo(new GoalPacket(0, 1, "0", "0"));
				}
				
				AppSettings.getInstance().setHaveChengCode(false);
				
				BluetoothDevice device = BleConnectionManager.getProxy(3).getCurrentDevice();
				if (device != null) {
					AppSettings.getInstance().setBluetoothAddress(
							3, device.getAddress());
				}
				
				finish();
			} else if (msg.what == "ACTION_BOUND_CHENG_PWD_SEND_FAIL".hashCode()) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// Starting from 3, the first failure shows 2 left, the second shows 1, and the
				// third calls cancelVerification, which closes the screen.
				if (remainingAttempts > 1) {
					--remainingAttempts;
					errorCountText.setText(getResources().getString(R.string.check_err)+remainingAttempts+
							getResources().getString(R.string.ci_num));
					errorCountText.setVisibility(View.VISIBLE);
				} else {
					cancelVerification();
				}
			} else if(msg.what == "ACTION_CHENG_INTENT_BLUECONNSUCCESS".hashCode()){
			} 
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		remainingAttempts = 3;
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_INTENT_CHENG_BLUECONNFAILES");
		filter.addAction("ACTION_BOUND_CHENG_PWD_SEND_SUCCESS");
		filter.addAction("ACTION_BOUND_CHENG_PWD_SEND_FAIL");
		filter.addAction("ACTION_CHENG_INTENT_BLUECONNSUCCESS");
		
		// Registered in onCreate and unregistered only in onDestroy, so results that arrive while
		// the screen is paused are still handled.
		receiver = new ActionBroadcastReceiver(messageHandler);
		registerReceiver(
				receiver,
				filter);
		setContentView(R.layout.verificationcode_layout_cheng);
		setTitle(getString(R.string.wanka_274));
		
		initViews();
		deviceProxy = BleManager.getInstance().getDeviceProxy();
		loadingDialog = new LoadingDialog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Subscribes for onDisconnected, which aborts the verification.
		deviceProxy.addListener(proxyCallback);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Back finishes through super and then cancels, clearing the address stored under 3 and
	 * resetting the proxy, so leaving here abandons the bind.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		deviceProxy.removeListener(proxyCallback);
		cancelVerification();
	}

	@Override
	public void onDestroy() {
		messageHandler = null;
		unregisterReceiver(receiver);
		deviceProxy.removeListener(proxyCallback);
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Shared abort path for back, disconnect and the last failed attempt: it empties the address
	 * stored under 3, detaches the listener, resets the proxy, cancels the timer if one is set and
	 * finishes.
	 */
	private void cancelVerification() {
		AppSettings.getInstance().setBluetoothAddress(3, "");
		deviceProxy.removeListener(proxyCallback);
		deviceProxy.reset();
		Log.d("jonas", "stop()");
		if (timer != null) {
			timer.cancel();
		}
		this.finish();
	}

	private BleConnectionManager.ProxyListener proxyCallback = new BleConnectionManager.ProxyListener() {

		@Override
		public void onWriteDone(BleConnectionManager proxy, boolean a_state) {

		}

		@Override
		public void onDisconnected(BleConnectionManager proxy) {
			cancelVerification();
		}

		@Override
		public void onDeviceFound(BleConnectionManager proxy, BluetoothDevice a_device) {

		}

		@Override
		public void onDataReceived(BleConnectionManager proxy, byte[] a_data) {

		}

		@Override
		public void onTimeout(BleConnectionManager proxy) {
		}

		@Override
		public void onConnecting(BleConnectionManager proxy) {
		}

		@Override
		public void onConnected(BleConnectionManager proxy) {
		}
	};

	/**
	 * Handles the confirm button: an empty code only shows a toast; otherwise it shows the loading
	 * dialog and sends the code with the family uid. The answer arrives as a success or fail
	 * broadcast, which messageHandler handles.
	 */
	protected void onRightImageBtnClick() {
		if (inputCode.trim().equals("")) {
			Toast.makeText(this,R.string.please_code_cheng,Toast.LENGTH_SHORT).show();
			return;
		} else {
			loadingDialog.show();
			
			BleManager.getInstance().getDeviceSender()
					.sendFamilyInfo(new GoalPacket(1, 0, FamilyHelper.getCurrentFamily()
					.getUid() + "", inputCode));
		}
	}

	private void initViews() {
		showRightImageButton();
		setRightImageBtnBg(R.drawable.ok_r);

		errorCountText = (TextView) findViewById(R.id.errnum_text);
		weightDisplay = (TextView) findViewById(R.id.textView1);
		key1Button = (ImageView) findViewById(R.id.imageView1);
		key2Button = (ImageView) findViewById(R.id.imageView2);
		key3Button = (ImageView) findViewById(R.id.imageView3);
		key4Button = (ImageView) findViewById(R.id.imageView4);
		key5Button = (ImageView) findViewById(R.id.imageView5);
		key6Button = (ImageView) findViewById(R.id.imageView6);
		key7Button = (ImageView) findViewById(R.id.imageView7);
		key8Button = (ImageView) findViewById(R.id.imageView8);
		key9Button = (ImageView) findViewById(R.id.imageView9);
		key0Button = (ImageView) findViewById(R.id.imageView0);
		clearButton = (ImageView) findViewById(R.id.imageViewc);
		deleteButton = (ImageView) findViewById(R.id.imageViewd);

		// 设置点击响应
		key1Button.setOnClickListener(this);
		key2Button.setOnClickListener(this);
		key3Button.setOnClickListener(this);
		key4Button.setOnClickListener(this);
		key5Button.setOnClickListener(this);
		key6Button.setOnClickListener(this);
		key7Button.setOnClickListener(this);
		key8Button.setOnClickListener(this);
		key9Button.setOnClickListener(this);
		key0Button.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
	}

	/**
	 * Clear and delete are handled first, and every click then passes the length check: a fifth
	 * digit is refused with a toast and the display is left as it is, while clear and delete go on
	 * to the display update.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageViewc:
			inputCode = "";
			break;
		case R.id.imageViewd:

			// Delete on one digit, or on none, empties the code.
			if (inputCode.trim().length() <= 1) {
				inputCode = "";
				break;
			} else {
				inputCode = inputCode
						.substring(0, inputCode.trim().length() - 1);
				break;

			}
		}
		if (inputCode.length()>3) {
			Toast.makeText(VerificationCodeChengActivity.this, R.string.zhen_que_tizhong,
					Toast.LENGTH_SHORT).show();
		}else{
			switch (v.getId()) {
		case R.id.imageView1:
			inputCode = inputCode + "1";
			break;
		case R.id.imageView2:
			inputCode = inputCode + "2";
			break;
		case R.id.imageView3:
			inputCode = inputCode + "3";
			break;
		case R.id.imageView4:
			inputCode = inputCode + "4";
			break;
		case R.id.imageView5:
			inputCode = inputCode + "5";
			break;
		case R.id.imageView6:
			inputCode = inputCode + "6";
			break;
		case R.id.imageView7:
			inputCode = inputCode + "7";
			break;
		case R.id.imageView8:
			inputCode = inputCode + "8";
			break;
		case R.id.imageView9:
			inputCode = inputCode + "9";
			break;
		case R.id.imageView0:

			// A leading zero is ignored and returns before the display update, so the code never
			// starts with 0.
			if (inputCode.trim().length() == 0) {
				return;
			} else {
				inputCode = inputCode + "0";
				break;
			}
		}
		// Shows the code as a number with one decimal place: "" gives 0.0, "5" gives 0.5, "123"
		// gives 12.3 and "1234" gives 123.4.
		if (inputCode.length() == 0) {
			weightDisplay.setText("0.0");
		} else if (inputCode.length() == 1) {
			String displayStr = "0." + inputCode;
			weightDisplay.setText(displayStr);
		} else {
			String displayStr = inputCode
					.substring(0, inputCode.length() - 1)
					+ "."
					+ inputCode
							.substring(inputCode.length() - 1,
									inputCode.length());
			weightDisplay.setText(displayStr);
		}}
		
	}
}
