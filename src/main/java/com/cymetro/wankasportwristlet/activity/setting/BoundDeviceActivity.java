/*
 * Lists the type-1 (wristband) device and, on some builds, a type-2 (scale) device. Clicking an
 * entry starts a device search when it has no stored address, or offers to unbind it when it has
 * one. onResume rebuilds the list from the Bluetooth addresses kept in AppSettings and gives it to
 * the adapter, so item clicks read those entries. Unbinding clears the address on the entity, in
 * the user info and in AppSettings, trims the stored upgrade and device info, and saves the user
 * through UserInfoDao. When App.isTclBrand() is true and the band is connected, onResume also
 * checks notification permissions and may prompt for listener or accessibility settings.
 */
package com.cymetro.wankasportwristlet.activity.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.bluetoothcheng.BluetoothSearchChengActivity;
import com.cymetro.wankasportwristlet.activity.devsport.BluetoothSearchActivity;
import com.cymetro.wankasportwristlet.adapter.BoundDeviceAdapter;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.common.NncMService;
import com.cymetro.wankasportwristlet.common.NotificationCollector;
import com.cymetro.wankasportwristlet.model.BleDeviceEntity;
import com.cymetro.wankasportwristlet.model.DeviceInfo;
import com.cymetro.wankasportwristlet.model.UpdateEntity;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.DialogHelper;
import com.cymetro.wankasportwristlet.util.ServiceUtils;

import java.util.ArrayList;
import java.util.List;

public class BoundDeviceActivity extends BaseActivity {

    ListView listView;
    BoundDeviceAdapter adapter;
    /**
     * The adapter is given this same list in onCreate. refreshDevices clears and refills it in
     * place, so the positions passed to onItemClick index into it.
     */
    List<BleDeviceEntity> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bound_device);
        setTitle(getString(R.string.shebeibangding));
        listView = (ListView) findViewById(R.id.listview);
        adapter = new BoundDeviceAdapter(this, devices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes devices directly, in the order refreshDevices built them.
                final BleDeviceEntity device = devices.get(i);
                // An empty address means the slot is unbound, so the click starts a search;
                // otherwise it offers to unbind.
                if (TextUtils.isEmpty(device.getAddress())) {
                    // Bluetooth state is checked on proxy 1 for both device types. When Bluetooth
                    // is off, a toast is shown and the return skips the UserInfoDao.update at the
                    // end.
                    if (BleConnectionManager.getProxy(1).isBluetoothEnabled()) {
                        // Type 1 resets proxy 1 and opens BluetoothSearchActivity; any other type
                        // resets proxy 3 and opens BluetoothSearchChengActivity.
                        if (device.getType() == 1) {
                            BleConnectionManager.getProxy(1).reset();
                            Intent intent = new Intent(BoundDeviceActivity.this, BluetoothSearchActivity.class);
                            startActivity(intent);
                        } else {
                            BleConnectionManager.getProxy(3).reset();
                            Intent intent = new Intent(BoundDeviceActivity.this, BluetoothSearchChengActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(BoundDeviceActivity.this, BoundDeviceActivity.this.getString(R.string.wanka_266), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    if (device.getType() == 1) {


                        // Unbinding happens only in the positive button's callback; the negative
                        // button does nothing.
                        new AlertDialog.Builder(BoundDeviceActivity.this)
                                .setMessage((App.getInstance().getResources()).getString(R.string.wanka_309))
                                .setPositiveButton(R.string.unpair_wanka_16, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        //首先获取本地的数据
                                        List<UpdateEntity> list = App.getInstance().getUpgradeInfo().getUpdateEntities();

                                        //把app关于手环的信息给删除了
                                        for (int b = list.size() - 1; b >= 0; b--) {
                                            Log.d("rd96", "升级信息：：：" + list.get(b).toString());
                                            UpdateEntity updateEntity = list.get(b);
                                            if (updateEntity.getPlatform() == 4 || updateEntity.getPlatform() == 5) {
                                                list.remove(updateEntity);
                                            }
                                        }
                                        Log.d("rd96", "解绑时 升级信息列表长度222：：：" + App.getInstance().getUpgradeInfo().getUpdateEntities().size());

                                        // Clears the address in three places: the user info, the
                                        // clicked entity (so the row shows unbound) and
                                        // AppSettings slot 1, which refreshDevices reads for type
                                        // 1.
                                        App.getInstance().getUserInfo().setBlueAddress("");
                                        device.setAddress("");
                                        AppSettings.getInstance().setBluetoothAddress(1, "");
                                        // Keeps only the last DeviceInfo whose model code is
                                        // "SCALE": the list is cleared and that one entry, if any,
                                        // is put back, so the other device type's info survives
                                        // this unbind.
                                        DeviceInfo devEntity = null;
                                        for (DeviceInfo info : App.getInstance().getUpgradeInfo().getDevEntities()) {
                                            if ("SCALE".equals(info.getModelCode())) {
                                                devEntity = info;
                                            }
                                        }
                                        App.getInstance().getUpgradeInfo().getDevEntities().clear();
                                        if (null != devEntity) {
                                            App.getInstance().getUpgradeInfo().putDevEntity(devEntity);
                                        }

                                        // Saves the changed user info, asks the device to unbind,
                                        // then redraws the list with the cleared address.
                                        UserInfoDao.update(App.getInstance().getUserInfo());
                                        BleManager.getInstance().getDeviceSender().requestUnbind();
                                        adapter.setDevices(devices);
                                    }


                                })
                                .setNegativeButton(R.string.wanka_70, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .create().show();


                    } else {

                        // For the other device type, clearing runs on BUTTON_NEGATIVE and
                        // BUTTON_POSITIVE only closes the dialog. DialogHelper decides which label
                        // sits on which button.
                        DialogHelper.buildDialog(BoundDeviceActivity.this,
                                BoundDeviceActivity.this.getString(R.string.MainActivity_tishi),
                                BoundDeviceActivity.this.getString(R.string.wanka_340), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                // clearScaleBinding clears the stored address and
                                                // device info. The user info is then saved and the
                                                // entity's address cleared, so the redrawn row shows
                                                // unbound.
                                                clearScaleBinding();
                                                UserInfoDao.update(App.getInstance().getUserInfo());
                                                device.setAddress("");
                                                adapter.setDevices(devices);
                                                break;
                                            case DialogInterface.BUTTON_POSITIVE:
                                                break;
                                        }
                                    }
                                },
                                new String[]{BoundDeviceActivity.this.getString(R.string.wanka_70),
                                        BoundDeviceActivity.this.getString(R.string.wanka_16)}).show();
                    }
                }
                // Runs right after the click, before any dialog button is pressed, so it saves the
                // user info as it stands then. The dialog callbacks save again after their
                // changes.
                UserInfoDao.update(App.getInstance().getUserInfo());
            }
        });

    }

    /**
     * Static, so it can be called without this screen. It clears the user's Bluetooth address and
     * AppSettings slot 3, removes the last DeviceInfo with model code "SCALE", and resets proxy 3.
     * It does not save the user info, so callers such as the dialog above call UserInfoDao.update
     * themselves.
     */
    public static void clearScaleBinding() {
        App.getInstance().getUserInfo().setBlueAddress("");
        AppSettings.getInstance().setBluetoothAddress(3, "");

        DeviceInfo devEntity = null;
        for (DeviceInfo info : App.getInstance().getUpgradeInfo().getDevEntities()) {
            if ("SCALE".equals(info.getModelCode())) {
                devEntity = info;
            }
        }
        App.getInstance().getUpgradeInfo().getDevEntities().remove(devEntity);
        BleConnectionManager.getProxy(3).reset();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list on every resume, so addresses set by the search screens appear when
        // the user returns.
        refreshDevices();
        adapter.setDevices(devices);
        // Permission prompts are considered only when App.isTclBrand() is true and proxy 1 is
        // connected.
        if (App.isTclBrand()) {
            if (BleConnectionManager.getProxy(1).isConnected()) {
                checkPermissions();
            }
        }
    }

    /**
     * Type 1 always appears, backed by AppSettings address slot 1. A type-2 entry backed by slot 3
     * is added only when App.isDefaultUser() and App.isOverseasBuild() are both true.
     */
    private void refreshDevices() {
        devices.clear();
        devices.add(new BleDeviceEntity(1
                , AppSettings.getInstance().getBluetoothAddress(1)));
        if (App.isDefaultUser() && App.isOverseasBuild()) {
            devices.add(new BleDeviceEntity(2
                    , AppSettings.getInstance().getBluetoothAddress(3)));
        }
    }

    /**
     * Records notification type -1 or 2, then offers at most one dialog. Example: on API 18+ with
     * NotificationCollector not running but the listener enabled, the type becomes -1 and the
     * accessibility dialog is offered. Below API 18 the type is 2 and neither dialog shows.
     */
    private void checkPermissions() {
        // 根据通知监听服务是否在运行记录通知权限状态
        if (App.isApi18OrAbove() && !ServiceUtils.isServiceRunning(App.getInstance(), NotificationCollector.class.getName())) {
            AppSettings.getInstance().setNotificationType(-1);
        } else {
            AppSettings.getInstance().setNotificationType(2);
        }

        // 先检测通知监听权限，再检测辅助功能权限
        if (App.isApi18OrAbove() && !ServiceUtils.isNotificationListenerEnabled()) {
            showNotificationListenerDialog();
        } else if (AppSettings.getInstance().getNotificationType() != 2) {
            showAccessibilityDialog();
        }
    }

    /**
     * Shows the prompt only while proxy 1 is still connected and the accessibility service is off.
     * BUTTON_NEGATIVE closes this screen; BUTTON_POSITIVE opens the system accessibility settings.
     */
    private synchronized void showAccessibilityDialog() {
        if (BleConnectionManager.getProxy(1).isConnected() && !NncMService.isAccessibilityServiceEnabled(this)) {
            DialogHelper.buildDialog(this, null, getString(R.string.open_accessibility)
                    , new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            finish();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                            break;
                    }
                }

            }, new String[]{getString(R.string.wanka_16), getString(R.string.wanka_70)}).show();
        }

    }

    /**
     * BUTTON_NEGATIVE closes this screen. BUTTON_POSITIVE opens the listener settings and sets the
     * notification type to 2 at once, without checking whether access was granted.
     */
    private synchronized void showNotificationListenerDialog() {
        if (BleConnectionManager.getProxy(1).isConnected()) {
            DialogHelper.buildDialog(this, null, getString(R.string.to_open_notifyListener)
                    , new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            finish();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            openNotificationListenerSettings(BoundDeviceActivity.this);
                            AppSettings.getInstance().setNotificationType(2);
                            break;
                    }
                }

            }, new String[]{getString(R.string.wanka_16), getString(R.string.wanka_70)}).show();
        }
    }

    /**
     * Starts the system notification-listener settings screen from whatever context is passed in.
     */
    public static void openNotificationListenerSettings(Context context) {
        Intent intent;
        intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        context.startActivity(intent);
    }
}
