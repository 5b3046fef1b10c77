/*
 * Lists the user's upgradable devices and drives a firmware upgrade for the one picked.
 * loadDevices rebuilds the shared items list from the App's UpgradeInfo, and onResume and a
 * device-info broadcast then hand that list to a fresh adapter. Tapping a row, or launching with
 * UPGRADE_TYPE 43681 and exactly one device entity, sets selectedItem and calls startUpgrade.
 * After its checks, startUpgrade opens AboutDeviceUpgrade directly for SCALE, or after a
 * confirmation dialog for K1 and K1MINI. selectedItem must be set before findFirmware or
 * openAboutDeviceUpgrade run, because both pick firmware by its model; onActivityResult then
 * resets the device list and OTA mode.
 */
package com.cymetro.wankasportwristlet.activity.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.adapter.DevUpgradeListAdapter;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.DeviceInfo;
import com.cymetro.wankasportwristlet.model.UpdateEntity;
import com.cymetro.wankasportwristlet.model.UpgradeInfo;
import com.cymetro.wankasportwristlet.sql.dao.SportInfoDao;
import com.cymetro.wankasportwristlet.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

/** 固件升级
 */

public class DevListUpgradeActivity extends BaseActivity {
    /**
     * Made visible in onCreate only when UpgradeInfo holds more than one device entity.
     */
    LinearLayout alarmLayout;
    ListView deviceListView;
    DevUpgradeListAdapter adapter;
    /**
     * Rows backing the list view; loadDevices clears and refills this same list object, so
     * adapters and findItem always see the current rows.
     */
    List<UpgradeItem> items = new ArrayList<UpgradeItem>();

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private ActionBroadcastReceiver receiver;

    @Override
    protected void onResume() {
        super.onResume();
        //刷新列表
        loadDevices();
        Log.e("DevListUpgradeActivity", "list.size:" + items.size());
        // A new adapter is built on every resume, so rows reflect bindings and device info that
        // changed while away. onResume runs after onCreate, which is why the adapter is first
        // attached here.
        adapter = new DevUpgradeListAdapter(this, items);
        deviceListView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_list_upgrade);
        setTitle(getString(R.string.wanka_297));
        // Rows are built before the views are looked up because findItem, further down, needs them
        // to exist.
        loadDevices();
        alarmLayout = (LinearLayout) findViewById(R.id.ll_alarm);
        deviceListView = (ListView) findViewById(R.id.lv_content);

        upgradeType = getIntent().getIntExtra("UPGRADE_TYPE", 0);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UpgradeItem item = items.get(position);
                selectedItem = item;
                if (item.getDeviceInfo() != null) {
                    startUpgrade(item.getDeviceInfo());
                } else {
                    Toast.makeText(DevListUpgradeActivity.this, R.string.wanka_21, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // When UPGRADE_TYPE is 43681 and there is exactly one device entity, the upgrade starts at
        // once, but only if that entity equals some row's DeviceInfo. For example, a SCALE entity
        // in a non-overseas build has no row, so nothing happens.
        if (upgradeType == 43681) {

            if (App.getInstance().getUpgradeInfo().getDevEntities().size() == 1) {
                UpgradeItem item = findItem(App.getInstance().getUpgradeInfo().getDevEntities().get(0));
                if(item != null){
                    //弹出更新提示
                    selectedItem = item;
                    startUpgrade(App.getInstance().getUpgradeInfo().getDevEntities().get(0));
                }

            }

        }

        if (App.getInstance().getUpgradeInfo().getDevEntities().size() > 1) {
            alarmLayout.setVisibility(View.VISIBLE);
        }

        Log.d("rd62", "oncreate");
        // Registered last, after the list view exists, because the handler rebuilds the adapter on
        // it.
        registerDevReceiver();

    }

    private void registerDevReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_OBTAIN_DEVINFO_SUCCESS");
        receiver = new ActionBroadcastReceiver(handler);
        registerReceiver(receiver, intentFilter);
    }

    private android.os.Handler handler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The receiver is built with this handler; a message id equal to the hashCode of
            // "ACTION_OBTAIN_DEVINFO_SUCCESS" marks the same action the filter listens for.
            if (msg.what == "ACTION_OBTAIN_DEVINFO_SUCCESS".hashCode()) {
                //获取完设备信息更新设备信息
                Log.e("xyz", "DevListUpgradeActivity收到一条设备信息广播");

                if (deviceInfoStore != null) {
                    Log.e("DevListUpgradeActivity", "upgradeInfoEntity:" + deviceInfoStore.toString());
                }

                // The list is rebuilt only when a K1MINI entity is present; other device-info
                // updates are just logged.
                DeviceInfo devK1mini = deviceInfoStore.findDevEntity("K1MINI");

                if (devK1mini != null) {
                    Log.e("DevListUpgradeActivity", "devK1mini:" + devK1mini.toString());
                    Log.e("DevListUpgradeActivity", "devK1mini.getVersionLog:" + devK1mini.getRegion());
                    Log.e("DevListUpgradeActivity", "devK1mini.getSoftwareVersion:" + devK1mini.getSwVersion());
                    //刷新列表
                    loadDevices();
                    Log.e("DevListUpgradeActivity", "list.size:" + items.size());
                    adapter = new DevUpgradeListAdapter(DevListUpgradeActivity.this, items);
                    deviceListView.setAdapter(adapter);
                }

            }
        }
    };

    /**
     * One list row holds a display name, a model code, whether a bluetooth address is stored for
     * it, and the DeviceInfo to upgrade. The DeviceInfo stays null when the row cannot be upgraded
     * from here.
     */
    public class UpgradeItem {
        String name;
        String model;
        boolean enabled;
        DeviceInfo deviceInfo;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public DeviceInfo getDeviceInfo() {
            return deviceInfo;
        }

        public void setDeviceInfo(DeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

    }

    /**
     * Captured once when the activity object is constructed; loadDevices and the other methods
     * read App's UpgradeInfo afresh instead.
     */
    UpgradeInfo deviceInfoStore = App.getInstance().getUpgradeInfo();
    /**
     * The row being upgraded. Its model decides the firmware lookup in findFirmware, and
     * onActivityResult reuses it when retrying.
     */
    UpgradeItem selectedItem;
    int upgradeType;

    /**
     * info must be non-null because equals is called on it; returns the first row whose DeviceInfo
     * matches, or null.
     */
    private UpgradeItem findItem(DeviceInfo info) {
        for (UpgradeItem item : items) {
            if (info.equals(item.getDeviceInfo())) {
                return item;
            }
        }
        return null;
    }

    public void loadDevices() {
        items.clear();

        UpgradeItem k1 = new UpgradeItem();
        k1.setName(getString(R.string.dev_name_k1));
        k1.setModel("K1");
        // The enabled state follows whether a bluetooth address is stored under slot 1; the scale
        // row uses slot 3.
        k1.setEnabled(!TextUtils.isEmpty(AppSettings.getInstance().getBluetoothAddress(1)));
        DeviceInfo d1 = App.getInstance().getUpgradeInfo()
                .findDevEntity(k1.getModel());
        // A watch row gets its DeviceInfo only when its model is the one getFirstSupportedModel
        // reports, so at most one of K1 and K1MINI can be upgraded. With no such entity, both stay
        // null.
        if (getFirstSupportedModel().equals("K1")) {
            k1.setDeviceInfo(d1);
        } else {
            k1.setDeviceInfo(null);
        }

        UpgradeItem k1_mini = new UpgradeItem();
        k1_mini.setName(getString(R.string.dev_name_k1_mini));
        k1_mini.setModel("K1MINI");
        k1_mini.setEnabled(!TextUtils.isEmpty(AppSettings.getInstance().getBluetoothAddress(1)));
        DeviceInfo d2 = App.getInstance().getUpgradeInfo()
                .findDevEntity(k1_mini.getModel());
        if (getFirstSupportedModel().equals("K1MINI")) {
            k1_mini.setDeviceInfo(d2);
        } else {
            k1_mini.setDeviceInfo(null);
        }

        // Only the K1MINI row is added, plus SCALE in overseas builds, so the list holds one or
        // two rows.
        items.add(k1_mini);

        if (App.isOverseasBuild()) {
            UpgradeItem scale = new UpgradeItem();
            scale.setName(getString(R.string.dev_name_scale));
            scale.setModel("SCALE");
            scale.setEnabled(!TextUtils.isEmpty(AppSettings.getInstance().getBluetoothAddress(3)));
            DeviceInfo d3 = App.getInstance().getUpgradeInfo().findDevEntity(scale.getModel());
            // Unlike the watch rows, the scale row takes whatever findDevEntity returns.
            scale.setDeviceInfo(d3);
            items.add(scale);
        }

    }

    /**
     * 获取用户已绑定设备的差异化型号
     */
    private String getFirstSupportedModel() {

        // Each K1 or K1MINI match overwrites firstDev, so the last one wins. For example, [K1,
        // SCALE, K1MINI] gives "K1MINI", and a list with neither gives "".
        String firstModel = null;

        ArrayList<DeviceInfo> devEntities = App.getInstance().getUpgradeInfo().getDevEntities();
        DeviceInfo firstDev = null;
        for (DeviceInfo info : devEntities) {
            Log.e("rd96", "------ dev_info Model::::" + info.getModelCode());
            Log.d("rd96", "------ dev_info::::" + info.toString());

            if("K1".equals(info.getModelCode()) || "K1MINI".equals(info.getModelCode()))
                firstDev = info;
        }

        if (firstDev == null) {
            firstModel = "";
        } else {
            firstModel = firstDev.getModelCode();
        }

        return firstModel;
    }

    /**
     * Checks run in a fixed order: network, scale connection on proxy 3, upgrade available, then
     * battery. Battery below 30 blocks the upgrade, but the battery check is skipped when
     * batteryInfo is null. Models other than SCALE, K1 and K1MINI do nothing.
     */
    public void startUpgrade(final DeviceInfo devInfo) {

        if (!AboutDeviceUpgrade.isNetworkAvailable(DevListUpgradeActivity.this)) {
            Toast.makeText(DevListUpgradeActivity.this, R.string.AboutDeviceUpgrade_netbreak, Toast.LENGTH_SHORT).show();
            return;
        }

        //蓝牙未连接
        if("SCALE".equals(devInfo.getModelCode()) && !BleConnectionManager.getProxy(3).isConnected()){
            Toast.makeText(this, getResources().getString(R.string.wanka_21), Toast.LENGTH_SHORT).show();
            return ;
        }
        if (devInfo.isUpgradeNeeded()) {
            // For example, a battery level of 25 shows the low-battery toast and stops, while 30
            // or more proceeds.
            if (App.batteryInfo != null && App.batteryInfo.getBatteryLevel() < 30) {
                Toast.makeText(DevListUpgradeActivity.this, getString(R.string.wanka_300), Toast.LENGTH_SHORT).show();
            } else {
                //根据设备类型弹出不同的提示框
                if ("SCALE".equals(devInfo.getModelCode())) {
                    try {
                        // Exceptions from opening the upgrade screen are only printed, leaving the
                        // user on this list.
                        openAboutDeviceUpgrade(devInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if ("K1".equals(devInfo.getModelCode()) || "K1MINI".equals(devInfo.getModelCode())) {
                    // Watches go through the confirmation dialog; SCALE skips it.
                    showUpgradeDialog(devInfo);
                }
            }
        } else {
            Toast.makeText(DevListUpgradeActivity.this, R.string.sets_about_updata_shebeiToast, Toast.LENGTH_SHORT).show();
        }
    }

    private void showUpgradeDialog(final DeviceInfo devInfo) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(App.getInstance().getResources().getString(R.string.wanka_301))
                .setPositiveButton(R.string.wanka_302,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                try {
                                    ArrayList<UpdateEntity> entities = App.getInstance().getUpgradeInfo().getUpdateEntities();
                                    // Today's sport records are deleted only when both code and
                                    // picture firmware exist for the selected model, which is the
                                    // same condition openAboutDeviceUpgrade needs to start.
                                    if (findFirmware("code", selectedItem.getModel(), entities) != null
                                            && findFirmware("picture", selectedItem.getModel(), entities) != null) {
                                        SportInfoDao.deleteToday();
                                    }
                                    openAboutDeviceUpgrade(devInfo);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                dialog.cancel();
                            }

                        }).setNegativeButton(R.string.wanka_70, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        // Touching outside does not dismiss the dialog, so a button must be chosen; the negative
        // button adds nothing to the dismissal the dialog performs by itself.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    public void openAboutDeviceUpgrade(DeviceInfo devInfo) {

        Intent i = new Intent(DevListUpgradeActivity.this, AboutDeviceUpgrade.class);
        Bundle b = new Bundle();
        UpgradeInfo args = App.getInstance().getUpgradeInfo();
        // Both lookups use selectedItem's model rather than devInfo's, so selectedItem must match
        // the device being upgraded.
        UpdateEntity codeFirmware = findFirmware("code", selectedItem.getModel(), args.getUpdateEntities());
        UpdateEntity picFirmware = findFirmware("picture", selectedItem.getModel(), args.getUpdateEntities());

        // Both firmware parts are required; if either is missing, no screen opens, a toast is
        // shown and the force-upgrade flag is cleared.
        if (codeFirmware != null && picFirmware != null) {

            b.putSerializable("code.bin", codeFirmware);
            b.putSerializable("pic.bin", picFirmware);
            b.putSerializable("devinfo", devInfo);
            b.putString("shebeiString", devInfo.getDeviceTag());
            b.putString("shebei_updateinfo_forWeb", devInfo.getUpdateInfoForWeb());
            i.putExtras(b);

            // Request code 0x1000 (4096) is the one onActivityResult checks to tell success from
            // failure.
            startActivityForResult(i, 0x1000);  //需要返回结果，以便确定下一步动作
        } else {
            Toast.makeText(DevListUpgradeActivity.this, getString(R.string.wanka_292), Toast.LENGTH_SHORT).show();
            devInfo.setForceUpgrade(false);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // A 0x1003 request answered with 0x1002 re-runs startUpgrade for the same selected row.
        if (requestCode == 0x1003 && resultCode == 0x1002) {
            startUpgrade(selectedItem.getDeviceInfo());
        }
        //升级成功
        else if (requestCode == 0x1000 && resultCode == 4097) {

            // Result 4097 (0x1001) marks success. Clearing the device entities makes
            // getFirstSupportedModel return "", so after loadDevices the K1MINI row has no
            // DeviceInfo and tapping it shows the wanka_21 toast instead of restarting.
            App.getInstance().getUpgradeInfo().getDevEntities().clear();
            loadDevices();
            adapter.setDevices(items);
            Toast.makeText(this, getString(R.string.wanka_303), Toast.LENGTH_SHORT).show();
            // OTA mode on proxy 1 is switched off on both success and failure.
            BleConnectionManager.getProxy(1).setOtaMode(false);
        }
        //升级失败
        else if (requestCode == 0x1000 && resultCode != 4097) {
            // Any other result code for request 0x1000 counts as failure: the same reset runs,
            // without the success toast.
            App.getInstance().getUpgradeInfo().getDevEntities().clear();
            loadDevices();
            adapter.setDevices(items);
            BleConnectionManager.getProxy(1).setOtaMode(false);

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public UpdateEntity findFirmware(String firmwareType, String devType, ArrayList<UpdateEntity> list) {
        try {
            int platformCode = 0;

            // The platform code comes from selectedItem's model, not from devType: K1 gives 4,
            // K1MINI 5, SCALE 7, and anything else 4.
            if (selectedItem.getModel().equals("K1")) {
                platformCode = 4;
            } else if (selectedItem.getModel().equals("K1MINI")) {
                platformCode = 5;
            } else if (selectedItem.getModel().equals("SCALE")) {
                platformCode = 7;
            } else {  //其它默认为 K1_org
                platformCode = 4;
            }

            // Returns the first entity with that platform code whose URL contains firmwareType,
            // such as "code" or "picture". Any exception during the lookup ends in null.
            for (UpdateEntity entity : list) {
                if (entity.getPlatformCode() == platformCode &&
                        entity.hasUrlContaining(firmwareType)) {
                    return entity;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
