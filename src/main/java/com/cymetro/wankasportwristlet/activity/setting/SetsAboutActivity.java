/*
 * Settings screen that shows app and wristband upgrade badges, toggles voice and notification
 * flags kept in AppSettings, picks the weight unit, and routes taps to sub-screens, logout and
 * account deletion. onCreate builds the views and, when launched with UPGRADE_TYPE 43681, goes
 * straight to the device upgrade or the app-upgrade page. onResume re-reads the shared UpgradeInfo
 * from App each time the screen returns to the front. Upgrade navigation goes through a Handler:
 * onCreate and taps post empty messages whose what code is the hashCode of one of two action
 * strings, and handleMessage opens the matching screen, then dismisses any loading indicator.
 * Logout stores user id "10000" with an empty password, and openAccountDeletion treats that id as
 * not logged in.
 */
package com.cymetro.wankasportwristlet.activity.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.LoginAcitivty;
import com.cymetro.wankasportwristlet.activity.SetDeviceInformationActivity;
import com.cymetro.wankasportwristlet.activity.UserAgreementActivity;
import com.cymetro.wankasportwristlet.activity.scale.family.ScaleHelpActivity;
import com.cymetro.wankasportwristlet.model.UpdateEntity;
import com.cymetro.wankasportwristlet.model.UpgradeInfo;
import com.cymetro.wankasportwristlet.common.RegisterXmppServiceActivity;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.ToastHelper;
import com.cymetro.wankasportwristlet.util.WeightFormatter;
import com.cymetro.wankasportwristlet.util.NotificationHelper;
import com.cymetro.wankasportwristlet.util.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * 界面名称：设置界面<br>
 * 界面作用：设置界面<br>
 * 
 */
public class SetsAboutActivity extends RegisterXmppServiceActivity {
	/**
	 * 固件升级存储路径
	 */
	public String otaPath = "/celinkota/ota";
	/**
	 * App升级信息
	 */
	UpgradeInfo appUpgradeInfo = new UpgradeInfo();

	/**
	 * 升级类型，默认为0
	 */
	private int upgradeType;

	/** 声音开关 */
	Button voiceSwitchButton;
	/** 消息提示开关 */
	Button messageSwitchButton;

	/**
	 * This is the same RadioGroup as the local scalesUnitChoice in initViews, since both are
	 * looked up by ll_scales_unit_choice; this field is used only to hide the group when scales
	 * are unsupported.
	 */
	private RadioGroup scalesUnitGroup;
	private TextView scaleTitleText;
	private LinearLayout scalesHelpLayout;

	/**
	 * 当前APP版本
	 */
	private TextView appVersionText;
	/**
	 * 当前手环版本
	 */
	private TextView deviceVersionText;

	/**
	 * Shows the label for the stored main-mode number and is written only by updateModeText.
	 */
	private TextView modeText;

	/**
	 * app版本控制 new标识
	 */
	private ImageView appNewImage;

	/**
	 * 手环更新new标识
	 */
	private ImageView deviceNewImage;

	/** 当前绑定的设备 */
	private TextView bindingTitleText;
	private TextView bindingTypeText;

	/**
	 * 蓝牙绑定的设备
	 */
	private LinearLayout bindDeviceLayout;

	// 关于瓦卡控件
	private LinearLayout aboutWankaLayout;

	// 技术支持控件
	private TextView techSupportText;

	/**
	 * Neither string is used as an Intent action; only their hashCode values serve as Message.what
	 * codes. The two strings must keep different hash codes, or handleMessage would send both to
	 * the device branch.
	 */
	private final String deviceUpgradeAction = "START_DEVICE_UPGRADE";
	private final String appUpgradeAction = "START_APP_UPGRADE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sets_about);
		// Defaults to 0 when the launching Intent carries no UPGRADE_TYPE, which skips the
		// automatic upgrade below.
		upgradeType = getIntent().getIntExtra("UPGRADE_TYPE", 0);

		initViews();
		// Only launch type 43681 starts an automatic upgrade. Pending device entities take
		// priority, and the app-upgrade page opens only when there are none and the app itself
		// needs an upgrade.
		if (upgradeType == 43681) {
			if (App.getInstance().getUpgradeInfo().getDevEntities().size() > 0) {
				startDeviceUpgrade();
			} else {
				// Caches the shared UpgradeInfo in the field, so the app-upgrade branch of
				// handleMessage reads this same object when it builds the extras.
				appUpgradeInfo = App.getInstance().getUpgradeInfo();
				if (appUpgradeInfo.isAppNeedUpgrade()) {
					// The message is queued rather than handled inline; the appUpgradeAction
					// branch of handleMessage builds the page's extras and starts it.
					mHandler.sendEmptyMessage(appUpgradeAction.hashCode());
				}
			}
		}
	}

	/**
	 * 初始化所有控件
	 */
	public void initViews() {
		setTitle(getResources().getString(R.string.setting));
		// The voice, main-mode and feedback rows are hidden unconditionally, and nothing in this
		// class shows them again.
		findViewById(R.id.ll_voice_setting_layout).setVisibility(View.GONE);
		findViewById(R.id.choose_main_mode_llayout).setVisibility(View.GONE);
		// 意见反馈
		findViewById(R.id.ll_suggestion_layout).setVisibility(View.GONE);

		// APP升级
		appVersionText = (TextView) findViewById(R.id.sets_about_version_app);
		appNewImage = (ImageView) findViewById(R.id.sets_about_new);

		// 关于瓦卡
		aboutWankaLayout = (LinearLayout) findViewById(R.id.ll_about_wanka_layout);

		// 手环升级
		deviceVersionText = (TextView) findViewById(R.id.sets_about_version_shebei);
		techSupportText = (TextView) findViewById(R.id.tv_techno_support);
		deviceNewImage = (ImageView) findViewById(R.id.sets_about_new_shebei);
		modeText = (TextView) findViewById(R.id.main_activity_mode_text);
		findViewById(R.id.choose_main_mode_llayout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SetsAboutActivity.this,
								ChooseMainModeActivity.class);
						startActivity(intent);
					}
				});
		// onResume repeats this call, so a mode chosen in ChooseMainModeActivity shows up when the
		// user returns.
		updateModeText(AppSettings.getInstance().getGpsDevMainModeNum());

		bindingTitleText = (TextView) findViewById(R.id.shou_huan_bangding_title);
		bindingTypeText = (TextView) findViewById(R.id.shou_huan_bangding_type);
		// 退出登录
		ViewUtils.findView(this, R.id.user_logout_layout).setVisibility(
				App.supportsLogout() ? View.VISIBLE : View.GONE);
		// 语音开关
		voiceSwitchButton = (Button) findViewById(R.id.btn_voice_switch);
		// The selected state mirrors the stored flag. Each tap writes the negated value and
		// reselects the button to match, so the button and AppSettings stay in step.
		voiceSwitchButton.setSelected(AppSettings.getInstance()
				.isVoiceSwitch());
		voiceSwitchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isVoiceSwitch = AppSettings.getInstance()
						.isVoiceSwitch();
				if (isVoiceSwitch) {
					AppSettings.getInstance().setVoiceSwitch(
							!isVoiceSwitch);
					voiceSwitchButton.setSelected(!isVoiceSwitch);
				} else {
					AppSettings.getInstance().setVoiceSwitch(
							!isVoiceSwitch);
					voiceSwitchButton.setSelected(!isVoiceSwitch);
				}

			}
		});

		// 绑定的蓝牙设置信息
		AppSettings.getInstance().getBluetoothAddress(1);

		bindDeviceLayout = (LinearLayout) findViewById(R.id.ll_shouhuan_bang_layout);
		bindDeviceLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetsAboutActivity.this,
						BoundDeviceActivity.class);
				startActivity(intent);
			}
		});

		// 消息提示开关
		messageSwitchButton = (Button) findViewById(R.id.btn_message_inform_switch);
		// The selected state reflects only the ring flag, because the tap handler below derives
		// every setting from it.
		messageSwitchButton.setSelected(AppSettings.getInstance()
				.isRingSwitch());
		messageSwitchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ring, vibrate and both NotificationHelper settings all take the negation of the
				// ring flag. For example, with ring true, one tap sets all four to false and
				// unselects the button, whatever the vibrate flag was.
				boolean isRingSwitch = AppSettings.getInstance()
						.isRingSwitch();
				AppSettings.getInstance().setRingSwitch(!isRingSwitch);
				AppSettings.getInstance().setVibratorSwitch(!isRingSwitch);
				NotificationHelper.setSoundEnabled(
						!isRingSwitch);
				NotificationHelper.setVibrateEnabled(
						!isRingSwitch);
				messageSwitchButton.setSelected(!isRingSwitch);
			}
		});

		// 称重计单位选择设置
		RadioGroup scalesUnitChoice = (RadioGroup) findViewById(R.id.ll_scales_unit_choice);
		// Checks the radio button whose id equals the current unit's resource id, so each
		// WeightUnit's getResId must match a button id in the layout.
		scalesUnitChoice.check(WeightFormatter.getUnit().getResId());
		// The listener is attached after the initial check, so restoring the saved unit does not
		// write it back.
		scalesUnitChoice
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup arg0, int arg1) {
						// Maps the checked button id back to a unit by scanning all enum values;
						// if no value carries that id, the stored unit is left unchanged.
						WeightFormatter.WeightUnit[] values = WeightFormatter.WeightUnit
								.values();
						for (WeightFormatter.WeightUnit value : values) {
							if (value.getResId() == arg1) {
								WeightFormatter.setUnit(value);
							}
						}
					}
				});

		scaleTitleText = (TextView) findViewById(R.id.tv_scale_title);
		scalesHelpLayout = (LinearLayout) findViewById(R.id.ll_scales_help);
		scalesUnitGroup = (RadioGroup) findViewById(R.id.ll_scales_unit_choice);
		// The scale title, unit choice and help row are hidden together when scales are
		// unsupported.
		if (!App.supportsScale()) {
			scalesUnitGroup.setVisibility(View.GONE);
			scaleTitleText.setVisibility(View.GONE);
			scalesHelpLayout.setVisibility(View.GONE);
		}
		// Contact-us builds hide the about row and relabel the support entry; onClick checks the
		// same flag to open ContactUsActivity instead of TechniqueSupportActivity.
		if (App.isContactUsVersion()) {
			aboutWankaLayout.setVisibility(View.GONE);
			techSupportText.setText(getResources().getString(
					R.string.contact_us));
		}

		// The four account-deletion and policy rows are made visible only here; otherwise they
		// keep whatever visibility the layout gives them.
		if (App.supportsAccountDeletion()) {
			((TextView) findViewById(R.id.delete_account_divide_tv))
					.setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.ll_delete_account))
					.setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.ll_privacy_policy))
					.setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.ll_teams_of_use))
					.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen returns to the front, so the badges reflect any change to the
		// shared UpgradeInfo made while it was hidden.
		refreshAboutInfo();
		// 绑定的蓝牙设置信息
		AppSettings.getInstance().getBluetoothAddress(1);
		updateModeText(AppSettings.getInstance().getGpsDevMainModeNum());
	}

	// 检查更新
	private void refreshAboutInfo() {
		try {
			// Replaces the cached object, so the tap handlers and handleMessage read the info as
			// of the last refresh.
			appUpgradeInfo = App.getInstance().getUpgradeInfo();

		} catch (Exception e) {
			// On failure a fresh UpgradeInfo is used, so the visibility checks below never
			// dereference null.
			e.printStackTrace();
			appUpgradeInfo = null;
			appUpgradeInfo = new UpgradeInfo();
		}
		// app更新信息
		if (appUpgradeInfo.isAppNeedUpgrade()) {
			// The app row shows either the new badge or the current version text, never both.
			appNewImage.setVisibility(View.VISIBLE);
			this.appVersionText.setVisibility(View.GONE);
		} else {
			appNewImage.setVisibility(View.GONE);
			this.appVersionText.setVisibility(View.VISIBLE);
			this.appVersionText.setText(appUpgradeInfo.getNowAppVersion());
		}

		// 设备升级更新
		if (appUpgradeInfo.hasUpgradeAvailable()) {
			// The device row shows the new badge only when hasUpgradeAvailable reports true.
			deviceNewImage.setVisibility(View.VISIBLE);
			deviceVersionText.setVisibility(View.GONE);
		} else {
			deviceNewImage.setVisibility(View.GONE);
			deviceVersionText.setVisibility(View.GONE);
		}
	}

	// 启动设备升级
	public void startDeviceUpgrade() {
		// Passes the current upgradeType on, so DevListUpgradeActivity receives 43681 for the
		// automatic launch from onCreate and the stored value otherwise.
		Intent intent = new Intent(this, DevListUpgradeActivity.class);
		intent.putExtra("UPGRADE_TYPE", upgradeType);
		startActivity(intent);
		// After the first automatic start the type becomes 43682, so a later manual device-upgrade
		// tap on this screen forwards 43682 instead of 43681.
		if (upgradeType == 43681) {
			upgradeType = 43682;
		}
	}

	@Override
	protected Handler createHandler() {
		// Compares msg.what against the two action hash codes; a code that matches neither only
		// dismisses the loading indicator.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == deviceUpgradeAction.hashCode()) {
					startDeviceUpgrade();

				} else if (msg.what == appUpgradeAction.hashCode()) {
					Intent appUpdataIntent = new Intent(SetsAboutActivity.this,
							AboutAppUpgrade.class);
					Bundle bundle = new Bundle();
					String app_updateinfo_forWeb = appUpgradeInfo
							.getAppUpdateInfo();
					// app更新信息
					bundle.putString("app_updateinfo_forWeb",
							app_updateinfo_forWeb);
					// A null result from findUpgradeEntity is still stored under appUpdateEntity,
					// so the upgrade page receives no entity in that case.
					UpdateEntity entity = findUpgradeEntity(
							0,
							appUpgradeInfo.getUpdateEntities());
					// 当前app手机和版本信息
					bundle.putSerializable("appUpdateEntity", entity);
					// 当前app版本信息
					bundle.putString("nowVersion",
							appUpgradeInfo.getNowAppVersion());
					// app更新日期
					bundle.putString("app_updatatime_forWeb",
							appUpgradeInfo.getAppUpdateTime());
					// app文件大小
					bundle.putString("app_fileSize",
							appUpgradeInfo.getAppFileSize());
					appUpdataIntent.putExtras(bundle);
					startActivity(appUpdataIntent);
				}
				// Runs for every message, matched or not, so a loading indicator is dismissed
				// after every message.
				dismisLoading();
			}
		};
		return handler;
	}

	/**
	 * 点击事件
	 */
	public void onClick(View view) {
		// One Intent is shared by the cases that only need a target class and an optional type
		// extra; other cases build their own.
		Intent intent = new Intent();
		switch (view.getId()) {
		// 手环版本信息
			case R.id.ll_version_information:
				intent.setClass(this, SetDeviceInformationActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_device_upgrade:// 设备升级
				// Routed through the handler like the app case, so dismisLoading runs after the
				// upgrade screen is started.
				mHandler.sendEmptyMessage(deviceUpgradeAction.hashCode());
				break;
			case R.id.ll_APP_upgrade:
				// Uses the UpgradeInfo cached by the last refresh. When no upgrade is pending, it
				// only shows a toast, using the network-failure text when AboutDeviceUpgrade
				// reports no network.
				if (appUpgradeInfo.isAppNeedUpgrade()) {
					mHandler.sendEmptyMessage(appUpgradeAction.hashCode());
				} else {
					if (!AboutDeviceUpgrade.isNetworkAvailable(this)) {
						ToastHelper.showToast(R.string.AboutDeviceUpgrade_netbreak);
					} else {
						Toast.makeText(this, R.string.sets_about_updata_appToast,
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.ll_scales_help:
				startActivity(new Intent(this, ScaleHelpActivity.class));
				break;
			case R.id.ll_delete_account:
				openAccountDeletion();
				break;
			// UserAgreementActivity receives type 2 for this row and type 1 for the terms-of-use
			// row below.
			case R.id.ll_privacy_policy:
				// 隐私政策
				intent.putExtra("type", 2);
				intent.setClass(this, UserAgreementActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_teams_of_use:
				// 使用条款
				intent.putExtra("type", 1);
				intent.setClass(this, UserAgreementActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_technique_support: // 技术支持
				if (App.isContactUsVersion()) {
					intent.setClass(this, ContactUsActivity.class);
				} else {
					intent.setClass(this, TechniqueSupportActivity.class);
				}
				startActivity(intent);
				break;
			case R.id.ll_suggestion_layout:// 意见反馈
				startActivity(new Intent(this, FeedbackActivity.class));
				break;
			case R.id.ll_about_wanka_layout: // 关于瓦卡
				intent.setClass(this, AboutWankaActivity.class);
				startActivity(intent);
				break;
			case R.id.user_logout_layout:
				// Cancelling the dialog does nothing; confirming ends the session.
				new AlertDialog.Builder(this)
						.setMessage(
								App.getInstance().getResources()
										.getString(R.string.whether_log_out))
						.setPositiveButton(R.string.LOG_OUT,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Steps in order: end the XMPP session, clear the stored
										// login, then store user id 10000 with an empty password,
										// which openAccountDeletion treats as logged out. After
										// that, clear the in-memory state and notify other
										// components.
										xmppService.logout();
										AppSettings.getInstance().clearLoginPrefs();
										//刷新状态
										AppSettings.getInstance()
												.saveLoginCredentials(
														"10000", "");
										AppSettings.getInstance().setLoginUserId(
												"10000");
										App.getInstance().clearLoginState();
										App.getInstance().clearUserData();
										// 广播清空数据
										Intent intent = new Intent("LOG_OUT_CLEAR_DATA");
										// An ordered broadcast with no permission delivers
										// LOG_OUT_CLEAR_DATA to receivers one at a time in
										// priority order; the screen finishes right after sending
										// it, without waiting for them.
										sendOrderedBroadcast(intent, null);
										finish();
									}
								})
						.setNegativeButton(R.string.wanka_70,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create().show();
				break;
			default:
				break;
		}
	}

	/**
	 * An empty id or password, or id 10000 as written by logout, goes to login; any other stored
	 * account opens DeleteAccountActivity.
	 */
	private void openAccountDeletion() {
		// 游客账号或未登录时跳转到登录界面
		String userId = AppSettings.getInstance().getLoginUserId();
		String password = AppSettings.getInstance().getLoginPassword();
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(password)) {
			startActivity(new Intent(this, LoginAcitivty.class));
		} else {
			if (userId.equals("10000")) {
				startActivity(new Intent(this, LoginAcitivty.class));
			} else {
				startActivity(new Intent(this, DeleteAccountActivity.class));
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here keeps a loading indicator from outliving this screen's time in the
		// foreground.
		dismisLoading();
	}

	/**
	 * 返回列表中平台类型为1的升级信息
	 *
	 * @return UpdateEntity
	 */
	public UpdateEntity findUpgradeEntity(int platform,
			ArrayList<UpdateEntity> arrayList) {
		// A null list throws inside the loop and is caught, so a null list and a list with no
		// match both return null; if several entities have platform 1, the first one in the list
		// is returned.
		try {
			for (UpdateEntity mEntity : arrayList) {
				if (mEntity.getPlatform() == 1) {
					return mEntity;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Values other than 1, 2 or 3 leave the previous text in place.
	 */
	private void updateModeText(int modeNum) {
		if (modeNum == 1) {
			modeText.setText(getString(R.string.wanka_17));
		} else if (modeNum == 2) {
			modeText.setText(getString(R.string.wanka_18));
		} else if (modeNum == 3) {
			modeText.setText(getString(R.string.tizhichengmoshi));
		}
	}

}
