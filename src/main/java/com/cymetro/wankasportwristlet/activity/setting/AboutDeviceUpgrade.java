/*
 * Downloads two OTA images over HTTP, the code image and then the picture image, and submits both
 * to the Bluetooth send queue to upgrade the connected device. onCreate reads both update entries
 * and the device info from the intent, registers a receiver that feeds the shared handler, and
 * calls checkConnection. checkConnection needs a Bluetooth connection and a network before
 * startDownload starts the download thread. downloadFile chains the second download and posts
 * message 3, which the handler turns into startOtaUpgrade; progress message 2 then counts
 * pendingFrames down until message 0 reports success. upgradeState, upgradeFinished and
 * exitRequested are read by both threads and gate each step.
 */
package com.cymetro.wankasportwristlet.activity.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.DeviceInfo;
import com.cymetro.wankasportwristlet.model.UpdateEntity;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.protocol2.BluetoothSendQueue;
import com.cymetro.wankasportwristlet.bluetooth.protocol2.OtaPacket;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.util.ResourceUtils;
import com.cymetro.wankasportwristlet.util.ToastUtils;
import com.cymetro.wankasportwristlet.view.LoadingDialog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.IllegalFormatConversionException;

/**
 * 下载OTA升级文件（代码文件和图片文件），并发送到手环进行升级
 */

public class AboutDeviceUpgrade extends BaseActivity {
    /**
     * Device info passed in as the "devinfo" extra; its version fields are updated in place after
     * a successful upgrade, and its force-upgrade flag is cleared when an update entry is missing.
     */
    DeviceInfo devInfo;

    /**
     * 下载文件时显示的加载框
     */
    LoadingDialog loadingDialog;

    /**
     * APP自己下载到的OTA文件内容
     */
    byte[] codeData;
    /**
     * Picture image bytes, set by the second downloadFile call (mode 2); both it and codeData must
     * be non-empty before startOtaUpgrade submits the packet.
     */
    byte[] picData;
    /**
     * Version tag of the new firmware, shown on screen and, when exactly three bytes long, written
     * back into devInfo on success.
     */
    String deviceString;
    /**
     * 程序后面的更新内容信息
     */
    String updateInfo;
    /**
     * code.bin 和 pic.bin 的升级信息
     */
    UpdateEntity codeBin,picBin;
    /**
     * 0 is the initial or completed state, 1 downloading, 2 sending to the device, 3 failed or
     * cancelled; startDownload begins a new download only from 0 or 3.
     */
    private int upgradeState = 0;
    /**
     * Created and acquired in each onResume and released in the matching onPause, so the screen
     * stays bright while this screen is in front.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * 1 表示正在下载代码文件，2 表示正在下载图片文件（下载完成后开始升级）
     */
    int downloadMode = 1;
    /**
     * Frame offset carried between progress reports: a report whose second field reaches its first
     * stores the second field here, and later reports add it to their own second field before
     * dividing by the total.
     */
    int oldFramePos;

    /**
     * Set by the exit confirmation; the download loop checks it before copying each chunk and
     * stops reading.
     */
    private boolean exitRequested = false;
    /**
     * True once the transfer has ended, by success or by a connection failure; it stops the
     * download loop and makes message 3 a no-op, and a connection success broadcast clears it.
     */
    private boolean upgradeFinished = false;
    /**
     * Completion reports (message 2 with second field not below the first) still expected;
     * reaching zero schedules success, while a connection failure with any still pending counts as
     * a failed upgrade. checkConnection resets it to 2.
     */
    private int pendingFrames = 2;
    /**
     * Lets only the first connection failure show the failure toast and close the screen;
     * checkConnection re-arms it.
     */
    private boolean canRetry = true;

    // 1 -- K1  3 -- Scale
    int deviceType=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_device_promotion);

        // Created before the early return below because onDestroy calls isShowing on it without a
        // null check.
        progressDialog = new ProgressDialog(this);

        codeBin = (UpdateEntity) getIntent().getSerializableExtra("code.bin");

        picBin = (UpdateEntity) getIntent().getSerializableExtra("pic.bin");

        devInfo = (DeviceInfo) getIntent().getSerializableExtra("devinfo");

        // Both update entries are required; without either, the screen closes before any receiver
        // is registered or OTA mode is set.
        if (codeBin == null || picBin == null) {
            Toast.makeText(this, getString(R.string.wanka_292), Toast.LENGTH_SHORT).show();
            devInfo.setForceUpgrade(false);
            finish();

            return;
        }

        Log.e("ota","dev:" + devInfo);

        deviceString = devInfo.getDeviceTag();

        Log.e("ota", "shebeiString:"+deviceString);


        updateInfo =devInfo.getUpdateInfoForWeb();

        Log.e("ota", "shebei_updateinfo_forWeb:"+updateInfo);

        loadingDialog = new LoadingDialog(this);

        showDeviceInfo();

        // From here on, connection broadcasts reach the handler; onDestroy unregisters the
        // receiver.
        initReceiver();

        // Puts the send queue into OTA mode; onDestroy turns it off again, as does confirming exit
        // while sending.
        BluetoothSendQueue.getInstance().setOtaFlag(true);

        // K1 and K1MINI select proxy type 1 and SCALE selects 3; any other model keeps type 1 and
        // leaves the queue's proxy type untouched.
        if ("K1".equals(devInfo.getModelCode()) || "K1MINI".equals(devInfo.getModelCode())) {
           deviceType=1;
            BluetoothSendQueue.getInstance().setProxyType(deviceType);
       } else if ("SCALE".equals(devInfo.getModelCode())) {
           deviceType=3;
           BluetoothSendQueue.getInstance().setProxyType(deviceType);
       }

        checkConnection();

    }

    @Override
    protected void onResume() {
        super.onResume();

        //升级过程中保持屏幕常亮
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MyTag");

        wakeLock.acquire();

    }

    @Override
    protected void onPause() {
        super.onPause();
        //释放wakelock 锁
        wakeLock.release();
    }

    private ActionBroadcastReceiver statusReceiver;

    /**
     * The handler matches msg.what against the hashCode of these action strings, so the strings
     * here and the checks there must stay identical.
     */
    private void initReceiver() {
        //注册广播
        IntentFilter filter = new IntentFilter("ACTION_INTENT_UPDATE_APP");

        filter.addAction("ACTION_INTENT_BLUECONNFAILES");

        filter.addAction("ACTION_INTENT_BLUECONNSUCCESS");

        filter.addAction("ACTION_INTENT_CHENG_BLUECONNFAILES");

        statusReceiver = new ActionBroadcastReceiver(handler);
        registerReceiver(statusReceiver, filter);
    }

    private void showDeviceInfo() {
        setTitle(getResources().getString(R.string.shebeishengji));

        TextView updateTxtStr = (TextView) this.findViewById(R.id.tv_device_new_version);

        // Appends the new version tag to whatever text the layout already holds in that view.
        updateTxtStr.setText(updateTxtStr.getText().toString().trim() + deviceString);

        TextView publishDateTxtStr= (TextView) this.findViewById(R.id.about_device_updata_info);
        publishDateTxtStr.setText(updateInfo);

        // Same local reused for the publish time view, filled from the code image entry's publish
        // date.
        publishDateTxtStr = (TextView) this.findViewById(R.id.tv_device_publish_time);
        publishDateTxtStr.setText(getResources().getString(R.string.fabushijiandevice) + codeBin.getPublishDate());

    }

    /**
     * 系统自带的下载进度条
     */
    ProgressDialog progressDialog;

    /**
     * Created on the main thread as a field, so it runs there; it handles both the connection
     * broadcasts, keyed by action hashCode, and the numeric codes posted by the download thread
     * and by itself.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //连接成功事件
            if (msg.what == "ACTION_INTENT_BLUECONNSUCCESS".hashCode()) {
                // A reconnect clears the finished flag so a later download or send is not blocked.
                upgradeFinished = false;
            }
            //连接失败事件  || 更新失败事件
            else if (msg.what == "ACTION_INTENT_BLUECONNFAILES".hashCode() || msg.what == "ACTION_INTENT_CHENG_BLUECONNFAILES".hashCode()) {
                Log.d("rd71", "cur_upgrade_statu=" + pendingFrames);
                upgradeFinished = true;

                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e2) {
                    }
                }
                // Any disconnect or update failure marks the state failed so startDownload may
                // start over; if completion reports are still outstanding, the failure is reported
                // once and the screen closes.
                upgradeState = 3;
                if (pendingFrames != 0) {
                    if (canRetry) {
                        Toast.makeText(AboutDeviceUpgrade.this, R.string.AboutDeviceUpgrade_shebei_updata_failue, Toast.LENGTH_SHORT).show();
                        canRetry = false;
                        finish();
                    }
                }

            } else {
                switch (msg.what) {
                    case 0:
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e1) {
                        }
                        ToastUtils.showToast(AboutDeviceUpgrade.this, ResourceUtils.getString(AboutDeviceUpgrade.this, R.string.AboutDeviceUpgrade_shengjiChengGong), Toast.LENGTH_SHORT);

                        //更新完成时把更新的新版本号写入到设备信息结构体中
                        byte[] shebeiVersionBytes = deviceString.getBytes();
                        // getBytes yields character codes, so a tag like "1.2" gives bytes 49, 46,
                        // 50 and stores 49 as high and 50 as low; tags of any other length leave
                        // devInfo unchanged.
                        if (shebeiVersionBytes.length == 3) {
                            devInfo.setDevSWHighVer(shebeiVersionBytes[0]);
                            devInfo.setDevSWLowVer(shebeiVersionBytes[2]);
                        }

                        // Result code 4097 is set only on this success path.
                        setResult(4097);
                        finish();
                        break;

                    case 1:
                        // Plain progress value carried as decimal text in msg.obj.
                        int curPos_2 = Integer.parseInt(msg.obj.toString());
                        progressDialog.setProgress(curPos_2);
                        break;
                    case 2://2--升级进度
                        String count = (String) msg.obj;

                        // The report is text of the form "first-second-third", split on hyphens
                        // into three integers.
                        int first = Integer.parseInt(count.split("-")[0]);
                        int second = Integer.parseInt(count.split("-")[1]);
                        int third = Integer.parseInt(count.split("-")[2]);
                        Log.d("rd65", "rd65 = count =" + count + " oldframep=" + oldFramePos);
                        // While second is below first the bar shows (oldFramePos + second) / third
                        // of the max: with oldFramePos 0, "10-4-20" gives 0.2, so 20 of 100; after
                        // "10-10-20" stores 10, "10-5-20" gives 15/20, so 75.
                        if (second < first) {
                            double temp = (double) (oldFramePos + second) / (double) third;
                            progressDialog.setProgress((int) (temp * progressDialog.getMax()));
                        } else {
                            if (oldFramePos != second) {
                                oldFramePos = second;
                            }

                            // The second completion report ends the upgrade: it sets the state
                            // back to 0, marks it finished, keeps startOtaUpgrade from showing a
                            // dialog, and posts success two seconds later.
                            pendingFrames = pendingFrames - 1;
                            if (pendingFrames == 0) {
                                upgradeState = 0;
                                upgradeFinished = true;
                                dialogSuppressed = true;
                                //延时2秒后处理升级成功
                                handler.sendEmptyMessageDelayed(0, 2000);
                            }
                        }
                        break;

                    case 3://3--文件下载完成，开始发送到手环
                        // Message 3 starts sending only after a live download: it is dropped once
                        // the transfer has ended or the state is 0 or 3, for example after exit
                        // was confirmed during download.
                        if (upgradeFinished || upgradeState == 3 || upgradeState == 0) {
                            break;
                        }
                        Log.d("ota", "upDataingType=--" + upgradeState + "--update();");
                        // Entering the sending phase changes how startDownload and the exit
                        // confirmation react.
                        upgradeState = 2;

                        startOtaUpgrade();
                        break;

                    // 4098 and 4099 bracket the whole two-file download on the worker thread with
                    // the loading dialog.
                    case 4098:
                        loadingDialog.show();
                        break;
                    case 4099:

                        loadingDialog.dismiss();
                        break;
                    case 10000://10000 网络异常

                        // Posted by the download thread when either download throws; the bar is
                        // reset, the state marked failed and the screen closed.
                        try {
                            progressDialog.setProgress(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Toast.makeText(AboutDeviceUpgrade.this, R.string.AboutDeviceUpgrade_netbreak, Toast.LENGTH_SHORT).show();
                        upgradeState = 3;
                        finish();
                        break;

                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Resets the per-attempt counters first, so a retry starts with two expected completions and a
     * fresh failure toast; a missing connection for deviceType or a missing network closes the
     * screen with a toast.
     */
    private void checkConnection() {
        if (BleConnectionManager.getProxy(deviceType).isConnected()) {
            pendingFrames = 2;
            canRetry = true;
            upgradeFinished = false;
            exitRequested = false;
            Context context = AboutDeviceUpgrade.this;
            if (isNetworkAvailable(context)) {
                startDownload();
            } else {
                Toast.makeText(this, R.string.AboutDeviceUpgrade_netbreak, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Toast.makeText(this, ResourceUtils.getString(this, R.string.AboutDeviceUpgrade_lanyaweilianjie), Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    /**
     * Only the download button is handled; it reruns checkConnection, and startDownload then just
     * re-shows progress if a download or send is already running.
     */
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {

            case R.id.btn_download_new_device:
                checkConnection();
                break;

        }
    }

    private void startDownload() {
        try {
            // State 0 or 3 starts a new download; states 1 and 2 only re-show the progress dialog
            // with a toast instead of starting a second thread.
            if (upgradeState == 0 || upgradeState == 3) {
                progressDialog.setMax(100);

                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                progressDialog.setMessage(ResourceUtils.getString(this, R.string.AboutAppUpgrade_zhengZaiXiaZai));

                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                progressDialog.setProgress(0);
                upgradeState = 1;

                // One downloadFile call covers both images, since mode 1 downloads the picture
                // itself; downloadMode stays 1 here.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        //先下载代码文件，再下载图片文件
                        try {
                            handler.sendEmptyMessage(4098);
                            Log.d("ota", "开始下载OTA升级文件");
                            downloadFile(codeBin.getUrl(), progressDialog, downloadMode);
                            Log.d("ota", "OTA升级文件下载完成");
                            handler.sendEmptyMessage(4099);
                        } catch (Exception e) {
                            // Any exception in either download marks failure, posts 10000 to
                            // report it on the main thread, resets the Bluetooth proxy and closes
                            // the screen.
                            upgradeState = 3;
                            e.printStackTrace();
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e1) {

                            }
                            handler.sendEmptyMessage(10000);
                            if (BleConnectionManager.getProxy(deviceType) != null) {
                                BleConnectionManager.getProxy(deviceType).reset();
                            }
                            finish();
                        }
                    }
                }.start();
            } else if (upgradeState == 1) {
                if (!progressDialog.isShowing()) {
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                }
                Toast.makeText(this, R.string.AboutDeviceUpgrade_shebei_xiazaiing, Toast.LENGTH_SHORT).show();
            } else if (upgradeState == 2) {
                if (!progressDialog.isShowing()) {
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                }
                Toast.makeText(this, R.string.AboutDeviceUpgrade_shebei_updataing, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Failures while setting up also reset the proxy and close the screen.
            if (BleConnectionManager.getProxy(deviceType) != null) {
                BleConnectionManager.getProxy(deviceType).reset();
            }
            finish();
            e.printStackTrace();
        }
    }

    private void startOtaUpgrade() {

        // Replaces the download dialog with a fresh one scaled 0 to 100 for the send phase, so the
        // percentages from message 2 fit it; it stays hidden once dialogSuppressed is set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("ota", "----开始ota升级----");
                progressDialog = new ProgressDialog(AboutDeviceUpgrade.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(100);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgress(0);

                progressDialog.setMessage(ResourceUtils.getString(AboutDeviceUpgrade.this, R.string.AboutAppUpgrade_shebeishengjizhong));
                if (!dialogSuppressed) {
                    progressDialog.show();
                }

                // The packet carries code and picture data together; an empty or absent image
                // fails the upgrade, resets the proxy and closes the screen.
                if (codeData != null && codeData.length > 0 && picData!=null && picData.length>0) {
                    Log.d("ota","----开始发送OTA文件到手环----");
                    BluetoothSendQueue.getInstance().submit(new OtaPacket(null, codeData, picData));
                } else {
                    Toast.makeText(AboutDeviceUpgrade.this, R.string.AboutDeviceUpgrade_shebei_updata_failue, Toast.LENGTH_SHORT).show();
                    if (BleConnectionManager.getProxy(deviceType) != null) {
                        BleConnectionManager.getProxy(deviceType).reset();
                    }
                    finish();
                }
            }
        });
    }

    /**
     * 下载文件并设置进度
     *
     * @param urlStr
     * @param pd
     * @throws IOException
     */
    public void downloadFile(String urlStr, ProgressDialog pd, int mode) throws IOException {
        Log.d("ota","OTA文件URL："+urlStr);
        URL url = new URL(urlStr);

        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

        urlConn.setConnectTimeout(5 * 1000);

        // The whole file is held in one array sized by the declared content length, and the bar's
        // maximum becomes that byte count.
        int size = urlConn.getContentLength();
        Log.d("ota","OTA文件大小："+size);
        byte[] data = new byte[size];
        pd.setMax(size);

        InputStream inStream = null;
        BufferedInputStream bis = null;
        try {
        inStream = urlConn.getInputStream();

        bis = new BufferedInputStream(inStream);

        byte[] bufStr = new byte[1024];
        int count = 0;

        int curSize = 0;

        // Reads up to 1 KB per pass and copies it at the running offset; a finished upgrade or an
        // exit request is checked between chunks.
        while ((count = bis.read(bufStr)) != -1) {
            //升级已结束，停止下载
            if (upgradeFinished) {
                break;
            }

            //用户已退出，停止下载
            if (exitRequested) {
                break;
            }
            System.arraycopy(bufStr, 0, data, curSize, count);

            curSize += count;
            pd.setProgress(curSize);

            // 更新下载进度显示
            String str1 = "";

            // Sizes in MiB with two decimals: 2,097,152 bytes total and 524,288 read give
            // "0.50M/2.00M".
            float num1 = size * 1.0f / 1024 / 1024;
            float num2 = curSize * 1.0f / 1024 / 1024;

            try {
                str1 = String.format("%.2fM/%.2fM", num2, num1);

                Log.d("ota","OTA文件下载进度："+str1);

                pd.setProgressNumberFormat(str1);

            } catch (IllegalFormatConversionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        } finally {
            // Closes the streams and disconnects even when reading throws; the exception then
            // reaches the worker thread's catch.
            if (bis != null) {
                bis.close();
            }
            if (inStream != null) {
                inStream.close();
            }
            urlConn.disconnect();
        }
        Log.d("ota", "OTA下载文件完成");
        // Mode 2 is the picture download: picData is stored before message 3 is posted, so
        // startOtaUpgrade finds both images.
        if (mode == 2) {

            try {
                progressDialog.dismiss();
            } catch (Exception e) {

            }
            Message msg = new Message();
            msg.what = 3;

            Log.d("ota", "开始发送升级信息");

            picData = data;

            handler.sendMessage(msg);
        } else {
            // Mode 1 stores the code image and recurses for the picture on the same thread, so
            // codeData is set before picData and message 3 follows both downloads.
            codeData = data;

            progressDialog.setProgress(0);

            downloadFile(picBin.getUrl(), progressDialog, 2);

            Log.d("ota", "picEntity.getUrl()=" + picBin.getUrl());
        }
    }

    @Override
    protected void onDestroy() {
        // Runs even when onCreate returned early, in which case no receiver was registered; OTA
        // mode is switched off in every case.
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
            }
        }

        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        progressDialog = null;
        loadingDialog = null;

        //退出时置成非升级模式
        BluetoothSendQueue.getInstance().setOtaFlag(false);

    }

    /**
     * The first back key press opens the exit confirmation and is consumed, so onBackPressed is
     * not reached from it; repeats of a held key fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否触发按键为back键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitConfirm();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Confirming during download marks it failed and sets exitRequested to stop the loop;
     * confirming while sending turns OTA mode off. Cancel re-shows the progress dialog during
     * download or sending. Opening this dialog at all sets dialogSuppressed, so a later send phase
     * keeps its progress hidden.
     */
    private void showExitConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(ResourceUtils.getString(this, R.string.MainActivity_tishi));
        builder.setMessage(ResourceUtils.getString(this, R.string.AboutDeviceUpgrade_shebei_shiFouTuiChuChengXu));
        builder.setPositiveButton(ResourceUtils.getString(this, R.string.MainActivity_queDing), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (upgradeState == 1) {
                    upgradeState = 3;
                }
                else if (upgradeState == 2) {
                    BluetoothSendQueue.getInstance().setOtaFlag(false);
                    Log.d("rd71", "掉用了BlueToothSendQueue.getInstance().clearQueue();");
                }
                Log.d("rd71", "upDataingType11=" + upgradeState);
                if (upgradeState != 0) {
                    Log.d("rd71", "upDataingType22=" + upgradeState);
                }
                exitRequested = true;
                finish();
            }
        });
        builder.setNegativeButton(ResourceUtils.getString(this, R.string.MainActivity_quXiao), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (upgradeState == 1 || upgradeState == 2) {
                    progressDialog.show();
                }
                dialogSuppressed = true;
            }
        });
        builder.show();
        dialogSuppressed = true;
    }

    /**
     * Once true, startOtaUpgrade creates its progress dialog without showing it; nothing sets it
     * back to false.
     */
    private boolean dialogSuppressed = false;

    /**
     * True only when an active network exists and reports CONNECTED; a missing service, no active
     * network or any exception gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mgr != null) {
                NetworkInfo info = mgr.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.v("error", e.toString());
        }
        return false;
    }
}
