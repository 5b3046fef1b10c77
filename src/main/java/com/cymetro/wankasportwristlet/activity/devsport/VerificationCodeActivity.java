/*
 * Confirms pairing with a wristband: the app sends a six-digit code to the device and the user
 * must type it back. onCreate registers the broadcast receivers and schedules sendCodeRunnable;
 * when the device reports the code sent, pwdSentReceiver starts countdownRunnable, which ticks
 * every second and cancels pairing at zero. A correct entry saves the device address and sends the
 * time, the user info and the sync commands. A wrong entry, an expired countdown, a disconnect and
 * a back press each go through cancelPairing, which resets the band proxy and finishes. handler
 * serves both runnables and both receivers and is nulled in onDestroy, so code that posts to it
 * checks for null first.
 */
package com.cymetro.wankasportwristlet.activity.devsport;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.DateTimePacket;
import com.cymetro.wankasportwristlet.model.DeviceInfo;
import com.cymetro.wankasportwristlet.model.UpgradeInfo;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.view.LoadingDialog;

import java.security.SecureRandom;
import java.util.Random;
import java.util.Timer;

public class VerificationCodeActivity extends BaseActivity {
    TextView countdownText;//验证码倒计时提示，验证码时效提示
    EditText codeInput;//验证码输入
    LinearLayout confirmButton;//确定
    Timer timer;
    Random codeRandom = new Random();
    LoadingDialog loadingDialog;
    ActionBroadcastReceiver connectReceiver;
    TextView hintText;
    /**
     * Countdown start in seconds; each tick shows the value and then decrements it.
     */
    int countdownSeconds = 30;
    BleConnectionManager bandProxy = null;

    /**
     * Code the user must type. It starts from the "pwd" intent extra and is replaced when
     * sendCodeRunnable runs.
     */
    int pairCode = 0;
    private Runnable sendCodeRunnable = new Runnable() {
        @Override
        public void run() {
            Random r = new SecureRandom();
            // nextInt(1000000) yields 0 to 999999, and draws below 100000 are redrawn so the code
            // always has exactly six digits (42, for example, is rejected). This matters because
            // the confirm check compares the typed text with "" + pairCode, which has no leading
            // zeros.
            while ((pairCode = r.nextInt(1000000)) < 100000) {
            }
            Log.d("rd65", "pwd generated");
            BleManager.getInstance().getDeviceSender().sendPairPassword(pairCode);
        }
    };
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Starting at 30, the ticks show 30 down to 1, and the 31st run, about 30 s after the
            // first, cancels pairing.
            if (countdownSeconds <= 0) {
                cancelPairing();
            } else {
                // With the brand flag and Russian or English, the number sits between two strings;
                // otherwise it is followed by a single suffix string.
                if ((App.isTclBrand() && App.getLanguage().equals("ru")) ||
                        (App.isTclBrand() && App.getLanguage().equals("en"))) {
                    countdownText.setText(getResources().getString(R.string.tcl1) + " " + countdownSeconds + " " + getResources().getString(R.string.tcl2));
                } else
                    countdownText.setText(countdownSeconds + getResources().getString(R.string.houyanzhengmawuxiao));
                countdownSeconds--;
                // Removing before posting keeps at most one tick pending; the null check stops
                // rescheduling once onDestroy has cleared handler.
                if (handler != null && countdownRunnable != null) {
                    handler.removeCallbacks(countdownRunnable);
                    handler.postDelayed(countdownRunnable, 1000);
                }
            }
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == "ACTION_DEVICE_VERSION_OLD".hashCode()) {
                // Old firmware: the upgrade list is reset to H1 and L1 entries and result 1002 is
                // returned. The listener is dropped before finishing, so a later disconnect no
                // longer calls cancelPairing.
                UpgradeInfo info = App.getInstance().getUpgradeInfo();
                info.getDevEntities().clear();
                DeviceInfo h1Info = new DeviceInfo(true, "H1");
                DeviceInfo l1Info = new DeviceInfo(true, "L1");
                info.putDevEntity(h1Info);
                info.putDevEntity(l1Info);
                Intent intent = new Intent(VerificationCodeActivity.this, BluetoothSearchActivity.class);
                setResult(1002, intent);
                bandProxy.removeListener(bandListener);
                Toast.makeText(VerificationCodeActivity.this, getString(R.string.wanka_275), Toast.LENGTH_SHORT).show();
                finish();
            } else if (msg.what == "ACTION_INTENT_BLUECONNFAILES".hashCode()) {
            } else if (msg.what == "ACTION_NEED_FORCE_UPGRADE".hashCode()) {
                // Forced upgrade gets the same reset of upgrade entries, but the screen stays
                // open.
                App.getInstance().getUpgradeInfo().getDevEntities().clear();
                DeviceInfo h1Info = new DeviceInfo(true, "H1");
                DeviceInfo l1Info = new DeviceInfo(true, "L1");
                App.getInstance().getUpgradeInfo().putDevEntity(h1Info);
                App.getInstance().getUpgradeInfo().putDevEntity(l1Info);
            }
            int what = msg.what;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Of these actions, only ACTION_DEVICE_VERSION_OLD and ACTION_NEED_FORCE_UPGRADE change
        // anything in handler.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_INTENT_BLUECONNSUCCESS");// 蓝牙连接成功广播
        filter.addAction("ACTION_INTENT_BLUECONNFAILES");// 蓝牙连接失败
        filter.addAction("ACTION_BLUEPAIRCONNECTSUCCESS");// 蓝牙配对成功
        filter.addAction("ACTION_BLUE_NEEDPAIRCONNECTSUCCESS");// 蓝牙需要配对连接成功
        filter.addAction("ACTION_NEED_FORCE_UPGRADE"); // 固件需要强制升级
        filter.addAction("ACTION_DEVICE_VERSION_OLD");//固件版本较低
        connectReceiver = new ActionBroadcastReceiver(handler);
        registerReceiver(connectReceiver, filter);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_BOUND_PAIRE_PWD_SEND_SUCCESS");
        registerReceiver(pwdSentReceiver, intentFilter);

        pairCode = getIntent().getIntExtra("pwd", 0);
        setContentView(R.layout.verificationcode_layout);
        setTitle(getString(R.string.wanka_274));
        initViews();
        // Must be assigned here, before onResume adds the listener to it.
        bandProxy = BleManager.getInstance().getBandProxy();
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        // The code is generated and sent only after BleManager's send delay. The loading dialog
        // stays up until the send-success broadcast arrives.
        handler.postDelayed(sendCodeRunnable, BleManager.getSendDelay());
    }

    @Override
    protected void onResume() {
        super.onResume();
        bandProxy.addListener(bandListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // super finishes the screen; cancelPairing then also resets the band proxy.
        super.onBackPressed();
        bandProxy.removeListener(bandListener);
        cancelPairing();
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed before handler is nulled, so no queued send or tick runs after
        // destruction. Both receivers registered in onCreate are released here.
        handler.removeCallbacks(sendCodeRunnable);
        handler.removeCallbacks(countdownRunnable);
        handler = null;
        unregisterReceiver(pwdSentReceiver);
        unregisterReceiver(connectReceiver);
        bandProxy.removeListener(bandListener);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    // 取消配对
    private void cancelPairing() {
        // The listener is removed before reset, so this activity's onDisconnected can no longer
        // re-enter this method.
        bandProxy.removeListener(bandListener);
        bandProxy.reset();
        if (timer != null) {
            timer.cancel();
        }
        finish();
    }

    /**
     * 配对密码发送成功后开始倒计时
     */
    private BroadcastReceiver pwdSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes the loading dialog and starts the countdown from the current
            // countdownSeconds, replacing any tick already pending.
            if (intent.getAction().equals("ACTION_BOUND_PAIRE_PWD_SEND_SUCCESS")) {
                loadingDialog.dismiss();
                if (handler != null) {
                    handler.removeCallbacks(countdownRunnable);
                    handler.post(countdownRunnable);
                }
            }
        }
    };

    private void initViews() {
        countdownText = (TextView) findViewById(R.id.verif_chrom);
        codeInput = (EditText) findViewById(R.id.verif_edittext);
        confirmButton = (LinearLayout) findViewById(R.id.verif_btn);
        hintText = (TextView) findViewById(R.id.verif_text);

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Exact text match: a code of 123456 matches only "123456". Spaces or any other
                // text fail and go straight to cancelPairing, with no retry.
                if (("" + pairCode).equals(codeInput.getText().toString())) {
                    if (timer != null)
                        timer.cancel();
                    Intent intent = new Intent(VerificationCodeActivity.this, BluetoothSearchActivity.class);
                    setResult(1002, intent);
                    // If the current device's address differs from the stored one, RESET is
                    // broadcast before the stored address is overwritten. The new address is then
                    // saved in AppSettings slot 1 and persisted through UserInfoDao.
                    BluetoothDevice device = BleConnectionManager.getProxy(1).getCurrentDevice();
                    if (device != null) {
                        if (!device.getAddress().equals(App.getInstance().getUserInfo().getBlueAddress())) {
                            Log.d("ble", "--蓝牙连接地址已改变--");
                            Log.d("ble", "--**********--");
                            Log.d("ble", "--上次地址:" + App.getInstance().getUserInfo().getBlueAddress() + "--");
                            Log.d("ble", "--本次连接地址:" + device.getAddress() + "--");
                            Log.d("ble", "--**********--");
                            sendResetBroadcast();
                        }
                        AppSettings.getInstance().setBluetoothAddress(1, device.getAddress());
                        App.getInstance().getUserInfo().setBlueAddress(device.getAddress());
                        UserInfoDao.save(App.getInstance().getUserInfo());
                    }
                    //配对成功后发送日期时间
                    BleManager.getInstance().getDeviceSender().sendTimeSync(new DateTimePacket());
                    //配对成功后开始同步
                    BleManager.getInstance().getDeviceSender().requestDataEnd();
                    BleManager.getInstance().getDeviceSender().sendUserInfo();
                    // Order matters: the date-time is sent, then sync starts and the user is named,
                    // then real-time sync is switched on.
                    BleManager.getInstance().getDeviceSender().setGsEnabled(true);
                    finish();
                } else {
                    cancelPairing();
                }
            }
        });
    }

    private void sendResetBroadcast() {
        Intent intent = new Intent();
        intent.setAction("RESET");
        sendBroadcast(intent);
    }

    //设备连接监听
    private BleConnectionManager.ProxyListener bandListener = new BleConnectionManager.ProxyListener() {
        @Override
        public void onTimeout(final BleConnectionManager deviceProxy) {
        }

        @Override
        public void onWriteDone(final BleConnectionManager deviceProxy, boolean success) {
        }

        @Override
        public void onDataReceived(final BleConnectionManager deviceProxy, final byte[] data) {
        }

        // Only a disconnect triggers an action, so losing the link at any point before
        // confirmation ends pairing.
        @Override
        public void onDisconnected(final BleConnectionManager deviceProxy) {
            cancelPairing();
        }

        @Override
        public void onConnecting(final BleConnectionManager deviceProxy) {
        }

        @Override
        public void onConnected(final BleConnectionManager deviceProxy) {
        }

        @Override
        public void onDeviceFound(final BleConnectionManager deviceProxy, final BluetoothDevice device) {
        }
    };
}
