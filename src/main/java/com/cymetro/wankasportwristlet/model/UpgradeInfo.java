/*
 * Gathers upgrade state: the current app version and update details, whether the app needs an
 * upgrade and whether to remind about it, a list of UpdateEntity records, and a list of DeviceInfo
 * entries keyed by model code. putDevEntity keeps one entry per model code when adding,
 * findDevEntity looks one up, and hasUpgradeAvailable asks every device whether it needs an
 * upgrade. checkAppNeedUpgrade compares two version strings and stores the result in
 * appNeedUpgrade, which isAppNeedUpgrade later returns.
 */
package com.cymetro.wankasportwristlet.model;

import java.io.Serializable;
import java.util.ArrayList;

public class UpgradeInfo implements Serializable {

	
	/**
	 * These string fields start as empty strings, so their getters return "" rather than null
	 * until they are set.
	 */
	private String nowAppVersion = "";          //程序当前版本
	private String appUpdateInfo = "";          //上次更新的内容
	private String appUpdateTime  = "";         //上次更新时间
	private String appFileSize = "";            //文件的大小

	private boolean appNeedUpgrade = false; // 程序是否有更新的版本
    private boolean remindUpgrade =true; // 是否提醒更新


	private ArrayList<UpdateEntity> updateEntities = new ArrayList<UpdateEntity>(); //升级信息
    private ArrayList<DeviceInfo> devEntities = new ArrayList<DeviceInfo>();    //设备升级的信息

	
	@Override
	public String toString() {
		return "UpgradeInfoEntity{" +
				"nowAppVersion='" + nowAppVersion + '\'' +
				", app_updateinfo_forWeb='" + appUpdateInfo + '\'' +
				", app_updatatime_forWeb='" + appUpdateTime + '\'' +
				", app_fileSize='" + appFileSize + '\'' +
				", isAppNeedUpgrade=" + appNeedUpgrade +
				", isNeedToRemindUpgrade=" + remindUpgrade+
				", upDateEntities=" + updateEntities +
				", devEntities=" + devEntities +
				'}';
	}

	/**
	 * Returns the first device whose model code equals modelCode; a null modelCode or no match
	 * gives null.
	 */
	public DeviceInfo findDevEntity(String modelCode) {
	    if(modelCode != null){
            for (DeviceInfo devEntity : devEntities) {
                if(modelCode.equals(devEntity.getModelCode())){
                    return devEntity;
                }
            }
        }
		return null;
	}

	public String getNowAppVersion() {
		return nowAppVersion;
	}

	public void setNowAppVersion(String nowAppVersion) {
		this.nowAppVersion = nowAppVersion;
	}

	public String getAppUpdateInfo() {
		return appUpdateInfo;
	}

	public void setAppUpdateInfo(String appUpdateInfo) {
		this.appUpdateInfo = appUpdateInfo;
	}

	public String getAppUpdateTime() {
		return appUpdateTime;
	}
	
	public void setAppUpdateTime(String appUpdateTime) {
		this.appUpdateTime = appUpdateTime;
	}

	public String getAppFileSize() {
		return appFileSize;
	}

	public void setAppFileSize(String appFileSize) {
		this.appFileSize = appFileSize;
	}





	/**
	 * Returns the live list, so changes made by callers show up in this object.
	 */
	public ArrayList<UpdateEntity> getUpdateEntities() {
		return updateEntities;
	}

	public ArrayList<DeviceInfo> getDevEntities() {
        return devEntities;
    }

    /**
     * Removes every entry with the same model code, then appends devEtinty at the end, so that
     * model appears once. Matches are gathered first because removing inside the for-each loop
     * would throw ConcurrentModificationException. Each stored entry needs a non-null model code,
     * since equals is called on it.
     */
    public void putDevEntity(DeviceInfo devEtinty){
        ArrayList<DeviceInfo> remover = new ArrayList<>();
        for (DeviceInfo devInfo : devEntities){
            if (devInfo.getModelCode().equals(devEtinty.getModelCode())){
                remover.add(devInfo);
            }
        }
        for(DeviceInfo devInfo : remover){
            devEntities.remove(devInfo);
        }

        devEntities.add(devEtinty);
    }

    public boolean hasUpgradeAvailable() {
        boolean has = false;
        for (DeviceInfo deviceInfo : devEntities) {
            // Once has is true, the || skips any further isUpgradeNeeded calls; an empty list
            // gives false.
            has = (has) ||  deviceInfo.isUpgradeNeeded();
        }
        return has;
    }

    public boolean isAppNeedUpgrade() {
        return appNeedUpgrade;
    }

    public void setAppNeedUpgrade(boolean appNeedUpgrade) {
        this.appNeedUpgrade = appNeedUpgrade;
    }

    public boolean isRemindUpgrade() {
        return remindUpgrade;
    }

    public void setRemindUpgrade(boolean remindUpgrade) {
        this.remindUpgrade = remindUpgrade;
    }

    /**
	 * 比较两个 x.y.z 形式的版本号, 第一个版本号更高时返回true, 并设置相应的字段
	 */
	public boolean checkAppNeedUpgrade(String version_nowInPhone, String version_latest) {

		String[] current_versionSplit = version_nowInPhone.split("\\.");
		String[]latest_versionSplit = version_latest.split("\\.");

		// Each call overwrites appNeedUpgrade; equal versions, such as "2.0.1" and "2.0.1", leave
		// it false.
		appNeedUpgrade =
		   Integer.parseInt(current_versionSplit[0]) > Integer.parseInt(latest_versionSplit[0]);

		if(!appNeedUpgrade){

			if(Integer.parseInt(current_versionSplit[0]) == Integer.parseInt(latest_versionSplit[0])){

				appNeedUpgrade =
				Integer.parseInt(current_versionSplit[1]) > Integer.parseInt(latest_versionSplit[1]);

				if(!appNeedUpgrade){

                    if(Integer.parseInt(current_versionSplit[1]) == Integer.parseInt(latest_versionSplit[1])){
                        if(Integer.parseInt(current_versionSplit[2]) > Integer.parseInt(latest_versionSplit[2])) appNeedUpgrade = true;
                    }
				}
			}	
		}
		return  appNeedUpgrade;	
	}

}
