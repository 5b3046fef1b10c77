/*
 * Shows one finished GPS workout, passed in the intent as a SportSection under "data". Its
 * distance, time, calories, speed, goal and clock times fill text views, and the recorded track is
 * drawn on the map. Drawing needs both the loaded data and a loaded map, so drawRoute is called
 * from bindData and from onLoaded and runs once. Sharing takes three steps. The share button takes
 * a map snapshot, saves it to a file in the background and opens ShareDialog. The dialog's share
 * action uploads the image with workout data. The handler reply then shows a timeout toast or
 * shares the returned link with a summary text.
 */
package com.cymetro.wankasportwristlet.activity.history;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseFragmentActivity;
import com.cymetro.common.ui.WaitingDialog;
import com.cymetro.common.util.MyAsyncTask;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.PointsIQ;
import com.cymetro.wankasportwristlet.activity.analysis.DistanceFormatter;
import com.cymetro.wankasportwristlet.activity.gps.TrackPoint;
import com.cymetro.wankasportwristlet.activity.gps.map.MapFragment;
import com.cymetro.wankasportwristlet.activity.gps.map.MapPresenter;
import com.cymetro.wankasportwristlet.activity.gps.map.TrackRenderer;
import com.cymetro.wankasportwristlet.activity.share.ShareDialog;
import com.cymetro.wankasportwristlet.model.SportSection;
import com.cymetro.wankasportwristlet.sql.dao.GpsPointHelper;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.BitmapUtils;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.HtmlFormatter;
import com.cymetro.wankasportwristlet.util.ImageUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.ViewUtils;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * GPS运动历史详情
 * 
 */
public class HistoryGpsDetailActivity extends BaseFragmentActivity implements
		MapPresenter.OnMapLoadedListener {

	private ShareDialog shareDialog;
	private WaitingDialog uploadDialog;
	private WaitingDialog screenshotDialog;

	/**
	 * Written by the background snapshot task and read by onLeftBtnClick and the share handler.
	 */
	private String screenshotPath;

	private List<TrackPoint> points;
	private SportSection sportSection;

	private MapFragment mapFragment;
	private MapPresenter mapController;
	private TrackRenderer routeDrawer;
	/**
	 * Set before drawing so a second trigger (bindData or onLoaded) does nothing.
	 */
	private boolean routeDrawn = false;
	/**
	 * 地图
	 */
	private ViewGroup mapLayout;

	/**
	 * These three values are kept for the upload JSON and the share text built later.
	 */
	private int durationSeconds = 0;
	private double calorie = 0;
	private int distanceMeters = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_history_gps_detail);
		uploadDialog = new WaitingDialog(this, false,
				getString(R.string.wanka_138), null);
		screenshotDialog = new WaitingDialog(this, false,
				getString(R.string.wanka_286), null);
		sportSection = (SportSection) getIntent().getSerializableExtra("data");
		initViews();
		bindData();

		needShowLoading = false;
	};

	private void initViews() {
		setTitleText(getString(R.string.wanka_287));

		setRightImageBtnBg(R.drawable.ico_share);
		showRightImageButton();

		// 地图控制器
		mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
		// The presenter is used for drawing, for map-loaded checks and for snapshots.
		mapController = mapFragment.getPresenter();
		routeDrawer = new TrackRenderer(mapController);
		// The listener is set before bindData, so a map that finishes loading later still triggers
		// drawRoute through onLoaded.
		mapController.setMapLoadedListener(this);

		mapLayout = (ViewGroup) ViewUtils.findView(this, R.id.map_layout);
	}

	private void bindData() {
		// data1 is used as metres and data2 as seconds; calorie is divided by 1000, so 350000
		// becomes 350.0.
		int distance = sportSection.getData1();
		double calorie = ((double) sportSection.getCalorie()) / 1000;
		int time = sportSection.getData2();
		durationSeconds = time;
		this.calorie = calorie;
		this.distanceMeters = distance;

		int[] endDate = DateUtils.parseYmd(sportSection.getEndTime(),
				"yyyy-MM-dd HH:mm:ss");

		if (App.isImperialUnit()) {
			((TextView) findViewById(R.id.data_bar_distance)).setText(HtmlFormatter
					.formatHtml(R.string.distance_nocolor_mile, DistanceFormatter
							.toMiles(distance / 1000.0)));
		} else {
			((TextView) findViewById(R.id.data_bar_distance)).setText(HtmlFormatter
					.formatHtml(R.string.distance_nocolor_m, distance));
		}
		((TextView) findViewById(R.id.data_bar_calorie)).setText(HtmlFormatter
				.formatHtml(R.string.calorie_nocolor_kk, calorie));
		((TextView) findViewById(R.id.data_bar_time)).setText(HtmlFormatter
				.formatHtml(R.string.time_nocolor_m, HtmlFormatter
						.formatBigSmallText(time, 0, null, -2, null)));

		((TextView) findViewById(R.id.tv_time)).setText(HtmlFormatter
				.formatHtml(R.string.history_time, endDate[1] + 1, endDate[2]));
		((TextView) findViewById(R.id.tv_time_range))
				.setText(HtmlFormatter.formatHtml(
						R.string.history_time_range,
				DateUtils.convertFormat(sportSection.getStartTime(),
						"yyyy-MM-dd HH:mm:ss", "HH:mm"), DateUtils.convertFormat(
								sportSection.getEndTime(), "yyyy-MM-dd HH:mm:ss",
								"HH:mm")));

		String strGoal = sportSection.getData3();
		LogHelper.pp(strGoal, ">>>>>>>>>>>");
		// A null or empty goal defaults to 4000, shown as 4.0; Integer.valueOf throws on
		// non-numeric text, which is not caught here.
		int goal = strGoal != null && !"".equals(strGoal) ? Integer
				.valueOf(strGoal) : 4 * 1000;
		int[] time2 = DateUtils.splitHms(time);

		if (App.isImperialUnit()) {
			((TextView) findViewById(R.id.data_distance))
					.setText(HtmlFormatter
							.formatHtml(R.string.gps_detail_distance_mile,
					DistanceFormatter.toMiles(distance / 1000.0)));
		} else {
			((TextView) findViewById(R.id.data_distance)).setText(HtmlFormatter
					.formatHtml(R.string.gps_detail_distance,
							distance / 1000.0));
		}

		((TextView) findViewById(R.id.data_time)).setText(HtmlFormatter
				.formatHtml(R.string.gps_detail_time, time2[0], time2[1],
						time2[2]));
		((TextView) findViewById(R.id.data_calorie)).setText(HtmlFormatter
				.formatHtml(R.string.gps_detail_calorie, calorie));

		if (App.isImperialUnit()) {
			double v = DistanceFormatter.toMiles((double) distance) / time * 3.6;
			if (v >= 360) {
				v = 360;
			}
			((TextView) findViewById(R.id.data_speed)).setText(HtmlFormatter
					.formatHtml(R.string.gps_detail_speed_mile_h, v));
		} else {
			// Metres per second times 3.6 gives km/h, e.g. 5000 m in 1800 s is 10.0; time 0 gives
			// Infinity, which the cap turns into 360.
			double v = distance / (double) time * 3.6;
			if (v >= 360) {
				v = 360;
			}
			((TextView) findViewById(R.id.data_speed)).setText(HtmlFormatter
					.formatHtml(R.string.gps_detail_speed_km_h, v));
		}
		((TextView) findViewById(R.id.data_goal)).setText(HtmlFormatter
				.formatHtml(R.string.gps_detail_goal, goal / 1000.0));
		((TextView) findViewById(R.id.data_goal_complete))
				.setText(HtmlFormatter.formatHtml(R.string.gps_detail_goal_complete,
						distance * 100 / goal > 100 ? 100
								: distance * 100 / goal));
		//发送积分
		try {
			// Percentages use integer division, e.g. 3000*100/4000 = 75, and the display is capped
			// at 100. Points are sent only above 100, so exactly reaching the goal sends nothing.
			// The intent flag and the daily setting must also agree. Failures are only printed.
			if (distance *100 / goal> 100&&getIntent().getBooleanExtra("IsNeedToSendPointsRewardCmd", false)&&AppSettings.getInstance().isGpsGoalNotFinishedToday()) {
				XmppManager.getInstance().sendPacket(new PointsIQ("goalFinish"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Draws now if the map is already loaded; otherwise onLoaded does it.
		drawRoute();
	}

	/**
	 * 地图加载完成后绘制轨迹，只绘制一次
	 */
	private void drawRoute() {
		// Both conditions are needed because this runs from two places whose order is not fixed.
		if (mapController.isMapLoaded() && !routeDrawn) {
			routeDrawn = true;
			points = GpsPointHelper.loadTrack(sportSection.getSportId());
			routeDrawer.drawTrack(points, sportSection.getType());
			mapController.moveToPoints(points, true);
		}
	}

	@Override
	protected void onRightImageBtnClick() {
		/* 截屏 */
		final long start = System.currentTimeMillis();
		// Shown here and dismissed in onPostExecute once the file is written.
		screenshotDialog.show();
		/* 保存地图快照 */
		mapController.takeSnapshot(new MapPresenter.SnapshotCallback() {

			@Override
			public void onSnapshotReady(final Bitmap bitmap) {
				LogHelper
						.pp("百度地图截屏耗时：", DateUtils.formatElapsed(start));

				/* 截取图片并保存为文件，准备好上传数据 */
				new MyAsyncTask<Void, Void, Void>() {

					private long startTime;

					@Override
					protected void onPreExecute() {
						startTime = System.currentTimeMillis();
					}

					@Override
					protected Void doInBackground(Void... params) {
						/* 创建文件 */
						screenshotPath = ImageUtils.compressToPath(bitmap);
						// The bitmap is recycled right after compression, so only screenshotPath
						// refers to the image afterwards.
						bitmap.recycle();

						System.gc();
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// The dialog is created once and reused for later shares.
						if (shareDialog == null) {
							shareDialog = new ShareDialog(
									HistoryGpsDetailActivity.this);

							shareDialog
									.setShareListener(new ShareDialog.OnShareClickListener() {

										@Override
										public void onShare() {
											// Choosing share in the dialog starts the upload.
											onLeftBtnClick();
										}
									});
						}
						screenshotDialog.dismiss();
						shareDialog.show();

						LogHelper.pp("图片存成文件耗时：",
								DateUtils.formatElapsed(startTime));
					}
				}.executeLocal();
			}
		});
	}

	/**
	 * Uploads the saved snapshot with workout data through FragmentRequestTask under the command
	 * "uploadSharePhotoByte". The handler matches replies whose what equals that command's
	 * hashCode. Any exception in the try block dismisses the upload dialog and shows the timeout
	 * toast.
	 */
	public void onLeftBtnClick() {

		final JSONObject dataJson = new JSONObject();

		final int PIC_TYPE = 1;
		final String SUFFIX = ".jpg";

		uploadDialog.show();

		try {
			dataJson.put("type", PIC_TYPE);
			dataJson.put("suffix", SUFFIX);
			dataJson.put("nickname", App.getInstance().getUserInfo().getNick());
			dataJson.put("username", App.getLoginUserId());
			dataJson.put("date", 1);

			// At least 1 minute is sent, so a 45 s workout reports min 1.
			int min = durationSeconds / 60;
			dataJson.put("min", min >= 1 ? min : 1);
			// Locale.US keeps a dot decimal separator, e.g. 5234 m becomes "5.23".
			dataJson.put("distance", String.format(Locale.US, "%.2f", distanceMeters / 1000d));

			// decodeFile returns null if the file is missing or unreadable.
			Bitmap bitmap = BitmapFactory.decodeFile(screenshotPath);
			byte[] photoByte = BitmapUtils.toPngBytes(bitmap);
			new FragmentRequestTask().execute(dataJson.toString(), photoByte,
					"uploadSharePhotoByte");
			// Recycled after the PNG bytes have been taken from it.
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
			uploadDialog.dismiss();
			Toast.makeText(this, R.string.time_out, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Comparing the decimal strings of what and the command's hashCode amounts to
				// comparing the two ints.
				String CMD = msg.what + "";

				if (CMD.equals("uploadSharePhotoByte".hashCode()
						+ "")
						&& uploadDialog != null) {
					// A reply arriving after the upload dialog has closed is dropped.
					if (uploadDialog.isShowing()) {
						uploadDialog.dismiss();
					} else {
						return;
					}
					// Null or "500" shows the timeout toast, and "time_out" shows nothing. A reply
					// without "http" (an http: or https: link) also shows the timeout toast; otherwise the reply is shared
					// as a link.
					if (msg.obj != null && !msg.obj.toString().equals("500")) {

						if (msg.obj.toString().equals("time_out")) {
						} else if (msg.obj.toString().indexOf("http") == -1) {
							Toast.makeText(HistoryGpsDetailActivity.this,
									R.string.time_out, 0).show();
						} else {
							shareDialog.cancel();
							Log.i("shareUpload", msg.toString());
							// 跑步时间
							int time = durationSeconds;

							String time_s;
							// For example, 3725 s gives 1 hour 2 minutes, 125 s gives 2 minutes,
							// and anything under 60 s uses the one-minute string.
							if (time >= 3600) {
								int hour = time / 60 / 60;
								int minute = time / 60 % 60;
								time_s = "" + hour + getString(R.string.wanka_38) + minute
										+ getString(R.string.wanka_39);
							} else if (time >= 60) {
								int minute = time / 60;
								time_s = "" + minute + getString(R.string.wanka_39);
							} else {
								time_s = getString(R.string.wanka_261,1);
							}
							String way;
							// Types 1 and 3 have their own labels; type 2 and any other value
							// share one label.
							switch (sportSection.getType()) {
							case 1:
								way = getString(R.string.wanka_289);
								break;
							case 2:
								way = getString(R.string.wanka_288);
								break;
							case 3:
								way = getString(R.string.wanka_290);
								
								break;
							default:
								way = getString(R.string.wanka_288);
								break;
							}
							// The summary joins the activity label, distance in km to two
							// decimals, the formatted time and calories to one decimal.
							String str = getString(R.string.wanka_291,way,String.format("%.2f",distanceMeters / 1000d),time_s,String.format("%.1f",calorie));

							shareDialog.shareContent(str, msg.obj.toString(),
									screenshotPath);
						}
					} else {
						Toast.makeText(HistoryGpsDetailActivity.this,
								R.string.time_out, 0).show();
					}
				}
			}
		};
	}

	@Override
	public void onLoaded() {
		// Whichever of onLoaded and bindData comes last performs the drawing.
		drawRoute();
	}
}
