/*
 * Persists app and device settings in two SharedPreferences files through one lazily created
 * shared instance. loginPrefs ("LOGINUSER") holds account-bound values such as credentials, goals,
 * device addresses, family selection and upload flags, and clearLoginPrefs wipes all of them at
 * once. globalPrefs holds switches, units, language and notification settings, which survive that
 * wipe. Every getter supplies a fixed default when its key is absent, and several setters skip
 * invalid input yet still commit. Most writes use commit, which blocks until the write is done,
 * while a few use apply, which returns before the write reaches disk.
 */
package com.cymetro.wankasportwristlet.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.model.BytePacket;
import com.cymetro.wankasportwristlet.model.LongBytePacket;
import com.cymetro.wankasportwristlet.model.UserInfo;

import java.util.TimeZone;

public class AppSettings {

	/**
	 * Created on the first getInstance call. The constructor reads App.getInstance(), so the
	 * application object must exist before any setting is touched.
	 */
	private static AppSettings instance;

	SharedPreferences loginPrefs;
	private SharedPreferences globalPrefs;
	//	属于globalPrefs的
	public final String globalParamSettingName = "SYSTEM_GLOBAL_PARAM_SETTING";
	public final String ringSwitchKey = "SYSTEM_RING_SWITCH";
	public final String vibratorSwitchKey = "SYSTEM_VIBRATOR_SWITCH";
	/**
	 * Key for the epoch-millisecond time of the last markGpsGoalFinished call, which
	 * isGpsGoalNotFinishedToday reads back.
	 */
	public final String lastGpsGoalFinishKey = "LAST_TIME_GPS_SPORTS_GOAL_FINISH";

	private AppSettings() {
		loginPrefs = App.getInstance().getSharedPreferences("LOGINUSER", Context.MODE_APPEND);
		globalPrefs = App.getInstance().getSharedPreferences(globalParamSettingName, Context.MODE_PRIVATE);
	}
	/**
	 * Synchronized so that concurrent first calls cannot build two instances over the same files.
	 */
	public static synchronized  AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}
	/**
	 * A null argument leaves the stored value unchanged rather than erasing it. getLoginUserName
	 * and getLoginPassword read these keys back.
	 */
	public void saveLoginCredentials(String userName, String password) {
		final Editor editor = loginPrefs.edit();
		if (userName != null) {
			editor.putString("LOGINUSERNAME", userName);
		}
		if (password != null) {
			editor.putString("LOGINPASSWORD", password);
		}
		editor.commit();
	}
	/**
	 * Negative counts are stored as 0, so this setter never leaves the counter below zero.
	 */
	public void setNoticeNum(int num) {
		final Editor editor = loginPrefs.edit();
		if (num >= 0) {
			editor.putInt("SYSTEM_NOTICE_NUM", num);
		} else {
			editor.putInt("SYSTEM_NOTICE_NUM", 0);
		}
		editor.commit();
	}
	public int getNoticeNum() {
		return loginPrefs.getInt("SYSTEM_NOTICE_NUM", 0);
	}
	/**
	 * Reads the count and then writes it back. If a negative value is stored, nothing is written
	 * and the count stays as it is.
	 */
	public void incrementNoticeNum() {
		int num = getNoticeNum();
		final Editor editor = loginPrefs.edit();
		if (num >= 0) {
			editor.putInt("SYSTEM_NOTICE_NUM", num + 1);
		}
		editor.commit();
	}
	/**
	 * Floors at zero: a stored 3 becomes 2, while 0 or a negative value becomes 0.
	 */
	public void decrementNoticeNum() {
		int num = getNoticeNum();
		final Editor editor = loginPrefs.edit();
		if (num > 0) {
			editor.putInt("SYSTEM_NOTICE_NUM", num - 1);
		} else {
			editor.putInt("SYSTEM_NOTICE_NUM", 0);
		}
		editor.commit();
	}

	public void setLastUpdateTime(String time) {
		final Editor editor = loginPrefs.edit();
		if (time != null) {
			editor.putString("SYSTEM_LAST_UPDATE_TIME", time);
		}
		editor.commit();
	}
	public String getLastUpdateTime() {
		return loginPrefs.getString("SYSTEM_LAST_UPDATE_TIME", "");
	}

	public String getLoginUserId() {
		return loginPrefs.getString("LOGINUSERID", "10000");
	}
	public void setLoginUserId(String userId) {
		final Editor editor = loginPrefs.edit();
		if (userId != null) {
			editor.putString("LOGINUSERID", userId);
		}
		editor.commit();
	}
	public String getLoginUserName() {
		return loginPrefs.getString("LOGINUSERNAME", "MOVEBAND");
	}
	public String getLoginPassword() {
		return loginPrefs.getString("LOGINPASSWORD", "");
	}

	/**
	 * Source 1 writes the wristband address and source 3 writes the scale address. Any other
	 * source, or a null address, writes nothing.
	 */
	public void setBluetoothAddress(int pedometerSource, String address) {
		final Editor editor = loginPrefs.edit();
		if (address != null) {
			if (pedometerSource == 1) {
				editor.putString("BLUETOOTH_ADRESS", address);
			} else if (pedometerSource == 3) {
				editor.putString("bluetooth_scale_adress", address);
			}
		}
		editor.commit();
	}
	/**
	 * For source 3, returns "" while proxy 1 reports an OTA in progress, so callers see no scale
	 * address during that time. Sources other than 1 and 3 fall back to the wristband key, and
	 * that value is returned untrimmed.
	 */
	public String getBluetoothAddress(int pedometerSource) {
		if (pedometerSource == 1) {//手环的
			return loginPrefs.getString("BLUETOOTH_ADRESS", "").trim();
		} else if (pedometerSource == 3) {	// 体重秤蓝牙模块的
//			如果正在ota就返回一个空的地址
			if(BleConnectionManager.getProxy(1).isOtaInProgress()) {
				return "";
			}
			return loginPrefs.getString("bluetooth_scale_adress", "").trim();
		} else {
			return loginPrefs.getString("BLUETOOTH_ADRESS", "");
		}
	}
	
	public void setLoginType(final String type) {
		final Editor editor = loginPrefs.edit();
		if (type != null) {
			editor.putString("loginorthe", type);
		}
		editor.commit();
	}

	public void setConfigurationFlag(boolean configurationFlag) {
		final Editor editor = loginPrefs.edit();
		editor.putBoolean("SYSTEM_CONFIGURATION", configurationFlag);
		editor.commit();
	}
	public void setOldClock(final String oldClock) {
		final Editor editor = loginPrefs.edit();
		editor.putString("OLDCLOCK", oldClock);
		editor.commit();
	}
	public String getOldClock() {
		return loginPrefs.getString("OLDCLOCK", "");
	}
	public String getLoginType() {
		return loginPrefs.getString("loginorthe", "");
	}
	/**
	 * Removes every key in loginPrefs, including goals, addresses and upload flags, and leaves
	 * globalPrefs intact.
	 */
	public void clearLoginPrefs() {
		loginPrefs.edit().clear().commit();
	}
	public int getSportGoal() {
		return loginPrefs.getInt("SYSTEM_SPORT_GOAL", UserInfo.defaultSportGoal);
	}

	public boolean isSportGoalShow() {
		return loginPrefs.getBoolean("system_sport_goal_show", false);
	}
	public void setSportGoalShow(boolean show) {
		loginPrefs.edit().putBoolean("system_sport_goal_show", show).commit();
	}

	public int getSleepGoal() {
		return loginPrefs.getInt("SYSTEM_SLEEP_GOAL", UserInfo.defaultSleepGoal);
	}
	public int getGpsGoal() {
		return loginPrefs.getInt("system_gps_goal", 5000);
	}
	/**
	 * Non-positive goals are ignored, which leaves the previous goal or the default of 5000 in
	 * place.
	 */
	public void setGpsGoal(int gpsGoal) {
		if (gpsGoal > 0) {
			loginPrefs.edit().putInt("system_gps_goal", gpsGoal).commit();
		}
	}
	/**
	 * As in setSleepGoal, a non-positive value skips the put but still commits an empty edit, so
	 * the old goal stays.
	 */
	public void setSportGoal(int sportGoal) {
		final Editor editor = loginPrefs.edit();
		if (sportGoal > 0) {
			editor.putInt("SYSTEM_SPORT_GOAL", sportGoal);
		}
		editor.commit();
	}
	public void setSleepGoal(int sleepGoal) {
		final Editor editor = loginPrefs.edit();
		if (sleepGoal > 0) {
			editor.putInt("SYSTEM_SLEEP_GOAL", sleepGoal);
		}
		editor.commit();
	}

	
	/**
	 * Only positive counts are written, so this setter cannot reset the count back to 0.
	 */
	public void setSmsReceiveNum(int smsReceiveNum) {
		if (smsReceiveNum > 0) {
			final Editor editor = globalPrefs.edit();
			editor.putInt("SMS_RECEIVE_NUM", smsReceiveNum);
			editor.commit();
		}
	}
	public int getSmsReceiveNum() {
		return globalPrefs.getInt("SMS_RECEIVE_NUM", 0);
	}
	public void setLaughStr(final String str) {
		final Editor editor = globalPrefs.edit();
		editor.putString("LAUG_STR", str);
		editor.commit();
	}
	public String getLaughStr() {
		return globalPrefs.getString("LAUG_STR", "");
	}
	public void setVoiceSwitch(final boolean voiceSwitch) {
		final Editor editor = globalPrefs.edit();
		editor.putBoolean("SYSTEM_VOICE_SWITCH", voiceSwitch);
		editor.commit();
	}
	public boolean isVoiceSwitch() {
		return globalPrefs.getBoolean("SYSTEM_VOICE_SWITCH", true);
	}

	public boolean isLauchShow() {
		return globalPrefs.getBoolean("LAUCH_SHOW", true);
	}
	public void setLauchShow(final boolean lauchShow) {
		final Editor editor = globalPrefs.edit();
		editor.putBoolean("LAUCH_SHOW", lauchShow);
		editor.commit();
	}
	public void setRingSwitch(final boolean ringSwitch) {
		final Editor editor = globalPrefs.edit();
		editor.putBoolean(ringSwitchKey, ringSwitch);
		editor.commit();
	}
	public boolean isRingSwitch() {
		return globalPrefs.getBoolean(ringSwitchKey, true);
	}
	public void setVibratorSwitch(final boolean vibratorSwitch) {
		final Editor editor = globalPrefs.edit();
		editor.putBoolean(vibratorSwitchKey, vibratorSwitch);
		editor.commit();
	}

	public void setVersionCode(Context context, int versionCode) {
		final Editor editor = globalPrefs.edit();
		editor.putInt("VERSION_CODE", versionCode);
		editor.commit();
	}
	public int getVersionCode(Context context) {
		return globalPrefs.getInt("VERSION_CODE", 0);
	}


	/**
	 * Compares the local calendar days of the last finish time and of now. Returns false when they
	 * match, and true when they differ, when no finish is stored, or when any exception occurs.
	 */
	public boolean isGpsGoalNotFinishedToday() {
		boolean result = true;

		try {
			long lastTime = System.currentTimeMillis();
			long currentTime = lastTime;
			// Using the current time as the default also marks "never stored": an absent key
			// returns it unchanged, and the equality check below then returns true.
			lastTime = globalPrefs.getLong(lastGpsGoalFinishKey, lastTime);

			// 如果以前没有完成过运动目标时间，也返回还没有完成
			if (lastTime == currentTime) {
				return true;
			}
			// Adding the zone offset before integer division turns each instant into a whole day
			// count in local time. With an offset of +8 h, 23:30 local and 00:30 local on the next
			// day fall on the same UTC day, yet their counts are one apart.
			long lastDay = (lastTime + TimeZone.getDefault().getOffset(lastTime))/1000/60/60/24;
			long currDay = (currentTime + TimeZone.getDefault().getOffset(currentTime))/1000/60/60/24;
			if (lastDay == currDay) {
				return false;
			}
		} catch (Exception ignore) {}
		return result;
	}

	/**
	 * 只要调用这个方法，就认为当前设备GPS达到目标了
	 */
	public void markGpsGoalFinished() {
		// Any call counts as finishing today, so isGpsGoalNotFinishedToday returns false until the
		// local date changes.
		final Editor editor = globalPrefs.edit();
		editor.putLong(lastGpsGoalFinishKey, System.currentTimeMillis());
		editor.commit();
	}


	public int getGpsDevMainModeNum() {
		return loginPrefs.getInt("gps_dev_mainavtitiy_mode_num", 2);
	}
	public void setGpsDevMainModeNum(int gpsDevMainModeNum) {
		final Editor editor = loginPrefs.edit();
		editor.putInt("gps_dev_mainavtitiy_mode_num", gpsDevMainModeNum);
		editor.commit();
	}


	public void setFamilyMemberCur(int cur_type, int memberId) {
		loginPrefs.edit().putInt("family_member_cur_type", cur_type)
				.putInt("family_member_cur_memberId", memberId)
				.commit();
	}

	public int getFamilyMemberType() {
		return loginPrefs.getInt("family_member_cur_type", 1);
	}

	public int getFamilyMemberId() {
		// When no member has been chosen, falls back to App.getLoginUserId() converted with
		// Integer.valueOf.
		return loginPrefs.getInt("family_member_cur_memberId", Integer.valueOf(App.getLoginUserId()));
	}

	public boolean hasChengCode() {
		return loginPrefs.getBoolean("getHaveChengCode", false);
	}
	public void setHaveChengCode(boolean chengCode) {
		loginPrefs.edit().putBoolean("getHaveChengCode", chengCode).commit();
	}
	public int getUploadFlag() {
		return loginPrefs.getInt("UploadFlag", 0);
	}
	public void setUploadFlag(int uploadFlag) {
		loginPrefs.edit().putInt("UploadFlag", uploadFlag).commit();
	}
	/**
	 * UploadFlag is a bit set indexed by type. With a stored 5 (binary 101), type 2 tests 4 and
	 * returns true, while type 1 tests 2 and returns false.
	 */
	public boolean isUploadFlagSet(int type) {
		checkBitIndex(type);
		return (getUploadFlag() & (1 << type)) != 0;
	}
	/**
	 * Read-modify-write of one bit that keeps the other bits. Setting type 1 on 5 stores 7, and
	 * clearUploadFlagBit(0) on 5 stores 4.
	 */
	public void setUploadFlagBit(int type) {
		checkBitIndex(type);
		int uploadFlag = getUploadFlag();
		uploadFlag |= (1 << type);
		setUploadFlag(uploadFlag);
	}
	public void clearUploadFlagBit(int type) {
		checkBitIndex(type);
		int uploadFlag = getUploadFlag();
		uploadFlag &= ~(1 << type);
		setUploadFlag(uploadFlag);
	}
	/**
	 * Throws RuntimeException for any type below 0 or above 32 before any bit is read or written.
	 */
	private void checkBitIndex(int type) {
		if (type < 0 || type > 32) {
			throw new RuntimeException("type 要在0-32之间："+ type);
		}
	}

	public void setVisitorWeightModifyTime(long time){
		loginPrefs.edit().putLong("VisitorWeightModifyTime",time).commit();
	}

	/**
	 * The unit is stored by enum name, so a stored string that is not a WeightUnit constant name
	 * makes valueOf throw IllegalArgumentException. With nothing stored, UNIT_KG is returned.
	 */
	public WeightFormatter.WeightUnit getScalesUnit(){
		return WeightFormatter.WeightUnit.valueOf(
				globalPrefs.getString("ScalesUnit_NEW", WeightFormatter.WeightUnit.UNIT_KG.name()));
	}

	public void setScalesUnit(WeightFormatter.WeightUnit unit){
		globalPrefs.edit().putString("ScalesUnit_NEW",unit.name()).commit();
	}

	/**
	 * Written with apply, so getters see the value at once but the write reaches disk
	 * asynchronously.
	 */
	public void setQqHealthLoginInfo(String info){
		loginPrefs.edit().putString("QQHealthLoginInfo",info).apply();
	}

	public String getQqHealthLoginInfo(){
		return loginPrefs.getString("QQHealthLoginInfo","");
	}

	public void setWeChatUnionId(String id){
		loginPrefs.edit().putString("WeChatUnionId",id).apply();
	}

	public String getWeChatUnionId(){
		return loginPrefs.getString("WeChatUnionId","");
	}

	public void setNotificationType(int type){
		globalPrefs.edit().putInt("notificationType",type).apply();
	}

	public int getNotificationType(){
		return globalPrefs.getInt("notificationType",-1);
	}

	public void setNeedNotificationListener(boolean need){
		globalPrefs.edit().putBoolean("needNotificationListener",need).apply();
	}

	public boolean needNotificationListener(){
		return globalPrefs.getBoolean("needNotificationListener",false);
	}

	public long getSportUpdateTime(){
		return loginPrefs.getLong("SportUpdateTime",0L);
	}

	public void setSportUpdateTime(long time){
		Editor editor = loginPrefs.edit();
		editor.putLong("SportUpdateTime",time);
		editor.commit();
	}

	public void setDefaultLanguage(String language){
		globalPrefs.edit().putString("defaultLanguage",language).apply();
	}
	public String getDefaultLanguage(){
		return globalPrefs.getString("defaultLanguage","en");
	}

	public String getNotificationSetting(){
		return globalPrefs.getString("notification_setting","");
	}

	public void setNotificationSetting(String setting) {
		globalPrefs.edit().putString("notification_setting",setting).apply();
	}

	/**
	 * Commits synchronously, then logs the stored string at error level on every call.
	 */
	public void setNotificationShakeSetting(String setting) {
		globalPrefs.edit().putString("notification_shake_setting",setting).commit();
		Log.e("zwk"
				,"发送数据成功保持震动设置到sp:"+setting);
	}

	public String getNotificationShakeSetting(){
		// With nothing stored, returns the empty-packet JSON from LongBytePacket, while
		// getShakeSetting falls back to the BytePacket version.
		return globalPrefs.getString("notification_shake_setting",LongBytePacket.emptyPacketJson());
	}

	public void setShakeSetting(String setting){
		globalPrefs.edit().putString("shake_setting",setting).commit();
	}
	public String getShakeSetting(){
		return globalPrefs.getString("shake_setting",BytePacket.emptyPacketJson());
	}

}
