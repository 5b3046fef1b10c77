/*
 * Shows version details of a paired device, refreshed on every resume from the device list held in
 * App's upgrade info. Its catalog picks the type text and its subclass the screen text. The MSB of
 * its device number picks a region prefix for the software version. Any exception during the
 * refresh is logged and leaves the views as they were.
 */
package com.cymetro.wankasportwristlet.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.DeviceInfo;
import com.cymetro.wankasportwristlet.util.ResourceUtils;

import java.util.ArrayList;

public class SetDeviceInformationActivity extends BaseActivity{

	TextView parentTypeView;
	TextView subDeviceTypeView;
	TextView modelView;
	TextView deviceVersionView;
	TextView softwareVersionView;
	TextView serialNumberView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sets_device_information);
		initViews();
	}

	private void initViews(){
		setTitle(getResources().getString(R.string.banBenXinXi));
		this.parentTypeView = (TextView)findViewById(R.id.sets_device_information_parentType);
		this.subDeviceTypeView = (TextView)findViewById(R.id.sets_device_information_subDeviceType);
		this.modelView = (TextView)findViewById(R.id.sets_device_information_model);
		this.deviceVersionView = (TextView)findViewById(R.id.sets_device_information_deviceVersion);
		this.softwareVersionView = (TextView)findViewById(R.id.sets_device_information_softwareVersion);
		this.serialNumberView = (TextView)findViewById(R.id.sets_device_information_serialNumber);
		// Branded builds hide the upgrade row.
		if(App.isBrandedBuild()){
			findViewById(R.id.ll_device_upgrade).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Reading in onResume lets changes to App's device list show up on return; an empty
			// list leaves the views untouched.
			if(App.getInstance().getUpgradeInfo().getDevEntities().size()>0){
				ArrayList<DeviceInfo> deviceLis = App.getInstance().getUpgradeInfo().getDevEntities();
				DeviceInfo device =null;
				// Keeps the last K1 / K1MINI device whose sync state is 0
				for (DeviceInfo deviceInfo : deviceLis) {
					if(("K1".equals(deviceInfo.getModelCode()) || "K1MINI".equals(deviceInfo.getModelCode())) && deviceInfo.getSyncState() == 0){
						device = deviceInfo;
					}
				}
				// device stays null when nothing matched, and then no view is changed.
				Log.e("device",""+device);
				if(device!=null){
					// Catalog 1 gets one type label and every other value gets the other.
					if(device.getDevCatalog() == 1){
						parentTypeView.setText(ResourceUtils.getString(SetDeviceInformationActivity.this,R.string.SetDeviceInformationActivity_fangDiuQiu));
					}else{
						parentTypeView.setText(ResourceUtils.getString(SetDeviceInformationActivity.this,R.string.SetDeviceInformationActivity_zhiNengShouHuan));
					}
					// Subclass text is set only for catalogs other than 1; subclasses other than
					// 0, 1 and 2 leave it unchanged.
					if(device.getDevCatalog() != 1){
						switch (device.getDevSubclass()) {
							case 0:
								subDeviceTypeView.setText(ResourceUtils.getString(SetDeviceInformationActivity.this,R.string.SetDeviceInformationActivity_wuPing));
								break;
							case 1:
								subDeviceTypeView.setText(ResourceUtils.getString(SetDeviceInformationActivity.this,R.string.SetDeviceInformationActivity_64x32));
								break;
							case 2:
								subDeviceTypeView.setText(ResourceUtils.getString(SetDeviceInformationActivity.this,R.string.SetDeviceInformationActivity_96x16));
								break;

							default:
								break;
						}
					}

					modelView.setText(device.getDeviceName());
					deviceVersionView.setText(device.getHwVersion());
					// EU表示欧盟，RU表示俄罗斯
					if(device.getDevNumberMsb() == 0x0e){
						softwareVersionView.setText("EU V"+device.getSwVersion());
					}else if(device.getDevNumberMsb() == 0x10){
						softwareVersionView.setText("RU V"+device.getSwVersion());
					}else{
						// Any other MSB shows the bare version with no prefix.
						softwareVersionView.setText(device.getSwVersion());
					}
					// Branded builds show the app name in place of the device's own name.
					if (App.isBrandedBuild()){
						serialNumberView.setText(getString(R.string.app_name));
					}else {
						serialNumberView.setText(new String(device.getDevName()));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void onClick(View v){
		v.getId();
	}


}
