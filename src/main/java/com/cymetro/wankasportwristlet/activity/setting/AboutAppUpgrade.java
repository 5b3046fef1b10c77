/*
 * Shows the details of an available app update, which arrive as extras on the launching Intent,
 * and downloads the package through the bound VersionUtils service. onCreate reads the extras,
 * builds the views and a horizontal progress dialog, then starts and binds the service. Once the
 * service is bound, the connection callback labels the button from the service's downloading flag,
 * registers a progress listener and calls startDownload. That call either starts a worker thread
 * that runs the service's downloadApk or shows the progress of a download already running. The
 * worker thread and the listener post message 11 or 12 to the handler, which resets the button
 * text on the main thread.
 */
package com.cymetro.wankasportwristlet.activity.setting;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.UpdateEntity;
import com.cymetro.wankasportwristlet.util.NetworkUtils;
import com.cymetro.wankasportwristlet.util.ResourceUtils;
import com.cymetro.wankasportwristlet.util.ToastHelper;
import com.cymetro.wankasportwristlet.util.VersionUtils;

import java.util.IllegalFormatConversionException;

public class AboutAppUpgrade extends BaseActivity implements
		View.OnClickListener {
	private String nowVersion;
	private String updateInfo;
	private String updateTime;
	private String fileSize;
	private TextView updateInfoView;
	private LinearLayout downloadButton;

	private TextView appTypeView;// app类型
	private TextView publishTimeView;// 发布时间
	private TextView packageSizeView;// 客户端大小
	private TextView newVersionView;// 新版本
	private TextView descriptionView;
	private TextView oldVersionView;
	private TextView packageSizeHeadView;// 客户端大小
	private UpdateEntity appUpdateEntity;// 远端更新信息
	ProgressDialog progressDialog;
	TextView statusText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_app_promotion);
		// Any missing extra gives null; updateTime and fileSize are then concatenated into labels
		// as the text "null".
		nowVersion = getIntent().getStringExtra("nowVersion");
		updateInfo = getIntent().getStringExtra("app_updateinfo_forWeb");
		updateTime = getIntent().getStringExtra("app_updatatime_forWeb");
		fileSize = getIntent().getStringExtra("app_fileSize");
		initViews();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMax(100);
		progressDialog
				.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(ResourceUtils.getString(this,
				R.string.AboutAppUpgrade_zhengZaiXiaZai));
		// Starting the service as well as binding it keeps it alive after unbindService in
		// onDestroy, because a started service runs until it is stopped.
		startService(new Intent(this, VersionUtils.class));
		bindService(new Intent(this, VersionUtils.class),
				serviceConnection, BIND_AUTO_CREATE);
		// This runs before the service connects, since binding is asynchronous; it needs only the
		// views set up by initViews and the Intent extras.
		showUpdateInfo();
	}

	VersionUtils versionUtils;
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			versionUtils = ((VersionUtils.LocalBinder) service).getService();
			 // The flag is read from the service, so a screen reopened during a download shows the
			 // in-progress label.
			 if(versionUtils.downloading ){
				statusText.setText(getResources().getString(
						R.string.zhengzaihoutaigengxin));
			}else{
				statusText.setText(getResources()
						.getString(R.string.xiazai));
			}
			versionUtils
					.setProgressListener(new VersionUtils.ProgressListener() {
						
						@Override
						public void onProgress(long count) {
							progressDialog.setProgress((int) count);
							try {
								// Converts bytes to megabytes: totalBytes 5242880 and count
								// 2621440 give the text "2.50M/5.00M".
								float t = versionUtils.totalBytes
										* 1.0f / 1024 / 1024;
								float c = count * 1.0f / 1024 / 1024;
								progressDialog
										.setProgressNumberFormat(String
												.format("%.2fM/%.2fM",
														c,
														t));
							} catch (IllegalFormatConversionException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The last byte closes this screen's dialog too: a screen reopened
							// during the download is not the one whose thread dismisses it.
							if (count == versionUtils.totalBytes) {
								progressDialog.dismiss();
								handler.sendEmptyMessage(11);
							}
						}

						@Override
						public void onProgress(int total) {
							progressDialog.setMax(total);
						}
					});
			Log.d("ming", "start upgrade");
			// Runs on every connection, so opening this screen starts the download without a
			// button press.
			startDownload();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			versionUtils = null;
		}
	};


	// 下载线程结束后恢复按钮文字
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 12 comes only from a failed download thread and adds a network toast; both
			// 11 and 12 reset the label to the download text.
			if (msg.what == 12) {
				ToastHelper.showToast(R.string.AboutDeviceUpgrade_netbreak);
			}
			statusText.setText(R.string.xiazai);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener registered in onServiceConnected is cleared before unbinding, when the
		// service is connected.
		progressDialog.dismiss();
		if (versionUtils != null) {
			versionUtils.setProgressListener(null);
		}
		unbindService(serviceConnection);
	}

	public void initViews() {
		setTitle(getResources().getString(R.string.App_shengji));
		updateInfoView = (TextView) findViewById(R.id.about_app_updata_info);
		updateInfoView.setText(updateInfo);
		statusText = (TextView) findViewById(R.id.text_download_new_version);
		downloadButton = (LinearLayout) findViewById(R.id.btn_download_new_version);
		downloadButton.setOnClickListener(this);
		appTypeView = (TextView) findViewById(R.id.tv_app_type);
		publishTimeView = (TextView) findViewById(R.id.tv_app_publish_time);
		packageSizeView = (TextView) findViewById(R.id.tv_app_pakage_size);
		newVersionView = (TextView) findViewById(R.id.tv_app_new_version);
		descriptionView = (TextView) findViewById(R.id.tv_app_description);
		oldVersionView = (TextView) findViewById(R.id.tv_app_old_version);
		packageSizeHeadView = (TextView) findViewById(R.id.tv_app_pakage_size_head);
	}

	public void showUpdateInfo() {

		// The screen requires this extra: showUpdateInfo dereferences it at once, and
		// startDownload later reads its URL.
		appUpdateEntity = (UpdateEntity) getIntent()
				.getSerializableExtra("appUpdateEntity");

		appTypeView.setText(appUpdateEntity.getProductName());
		publishTimeView.setText(getResources().getString(R.string.fabushijian)
				+ appUpdateEntity.getPublishDate());
		newVersionView.setText(getResources().getString(R.string.zuixinbanben)
				+ appUpdateEntity.getVersion());
		oldVersionView.setText(getResources().getString(R.string.updatatime)
				+ updateTime);
		packageSizeHeadView.setText(getResources().getString(R.string.shengjibao)
				+ fileSize + "M");
		System.out.println("appUpdateEntity"
				+ appUpdateEntity.getProductName());

	}

	// 开始下载，或显示正在进行的下载进度
	public void startDownload(){
		if (NetworkUtils.isNetworkConnected()) {
			// Before the connection is made, or after the service disconnects, a button press does
			// nothing but log.
			if(versionUtils==null){
				Log.d("liu", "versionUtils=null");
				return;
			}
			// A second press during a download only shows the dialog again at the service's
			// current totalBytes and progress, instead of starting a new thread.
			if (!versionUtils.downloading) {
				downloadApk(appUpdateEntity.getUrl());
			} else {
				progressDialog.setMax(versionUtils.totalBytes);
				progressDialog.setProgress(versionUtils.progress);
				progressDialog.show();
			}
		} else {
			ToastHelper.showToast(R.string.AboutDeviceUpgrade_netbreak);
		}
	}
	@Override
	public void onClick(View view) {
		new Intent();
		switch (view.getId()) {
		case R.id.btn_download_new_version:
			startDownload();
			break;
		default:
		}
	}

	/**
	 * 应用更新
	 */
	private void downloadApk(final String apkUrl) {
		try {
			Log.i("ming", "updateApk" + apkUrl);
			statusText.setText(getResources().getString(
					R.string.zhengzaihoutaigengxin));
			progressDialog.show();

			// The download blocks, so it runs off the main thread; label changes go back through
			// the handler.
			new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						// If this throws, the thread sends message 12 and then message 11, so the
						// handler resets the label twice.
						versionUtils.downloadApk(apkUrl);
						progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
						progressDialog.dismiss();
						handler.sendEmptyMessage(12);
					}
					// Sent on both success and failure so the handler can reset the button text on
					// the main thread. A failure also sends its own message first.
					handler.sendEmptyMessage(11);
				}
			}).start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
