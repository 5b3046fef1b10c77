/*
 * Shows one body measurement (weight, fat, bones and so on) as a bar chart on a day page and a
 * month page. A grid below shows every measurement's value and level at the selected bar. A
 * connectivity receiver posts message 1 or 0 to the handler. On 1, a non-visitor requests all
 * health records from the server, and the parsed reply, or only local data, goes to
 * LoadRecordsTask. That task stores new records, rebuilds the day and month sources and redraws
 * through switchPage. Chart callbacks move the selection. The share button renders the screen to
 * an image and, outside the China region, uploads it to get a link.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.base.CallResult;
import com.cymetro.common.ui.WaitingDialog;
import com.cymetro.common.util.MyAsyncTask;
import com.cymetro.wankasportwristlet.util.NetworkUtils;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.analysis.AnalysisPage;
import com.cymetro.wankasportwristlet.activity.analysis.bluetooth.RecordBarChartView.DataCallback;
import com.cymetro.wankasportwristlet.activity.share.ShareDialog;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;
import com.cymetro.wankasportwristlet.model.FamilyMember;
import com.cymetro.wankasportwristlet.sql.dao.MemberStore;
import com.cymetro.wankasportwristlet.sql.dao.WeightDao;
import com.cymetro.wankasportwristlet.util.BitmapUtils;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.ImageUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.util.WeightFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类显示每一项的分析，比如体重，体脂，骨骼......
 */
public class RecordAnalysisActivity extends BaseActivity implements OnClickListener, OnItemClickListener, DataCallback {
    private GridView gridView;
    private RecordBarChartView barChart;
    private RecordListAdapter adapter;
    private RecordType recordType;
    private ActionMenu moreDialog;
    private TextView countText;/*显示偏低，正常...*/
    private TextView unitText;/*显示单位*/
    private TextView moreText;/*更多...*/
    private AnalysisPage currentPage;
    private AnalysisPage primaryPage;// 按天的数据
    private AnalysisPage secondaryPage;// 按月的数据
    private ImageButton leftButton;
    private ImageButton rightButton;
    private ImageView showTypeIcon;
    private String levelDesc;//选择体重为："体重偏轻"
    private ShareDialog shareDialog;//分享的对话框
    //分享图片的路径
    private String sharePhotoPath;
    /**
     * Each constant's ordinal also serves as its grid position, its chart series for setN and its
     * flag for RangeClassifier. Callers pass the ordinal as the "RecordType" extra, so reordering
     * the constants changes all of these.
     */
    public enum RecordType {
        TYPE_WEIGHT_RECORD(R.string.weight, 0), 
		TYPE_CALORIE_RECORD(R.string.kcal, 2), 
		TYPE_SKELETON_RECORD(R.string.skeleton, 0),
        TYPE_FAT_RECORD(R.string.fat, 1), 
		TYPE_WET_RECORD(R.string.wet, 1), 
		TYPE_MUSCLE_RECORD(R.string.muscle, 1),
        TYPE_ENTRAILS_FAT_RECORD(R.string.entrails_fat, 1), 
		TYPE_BMI_RECORD(R.string.bmi, 3);
        public int titleRes;// 标题对应的资源ID
        /**
         * decimals picks the unit label through ChartUtils.unitLabel; a value of 0 also makes the
         * grid show the value through WeightFormatter.convertWeight.
         */
        public int decimals;// 单位类型

        RecordType(int titleRes, int decimals) {
            this.titleRes = titleRes;
            this.decimals = decimals;
        }
    }
	/** 获取每天的数据 */
	private DayCountDao healthDataSource = new DayCountDao();
	/**
	 * Day and month aggregations: LoadRecordsTask recalculates both on a background thread and
	 * hands their filled lists to primaryPage and secondaryPage.
	 */
	private MonthCountDao extraDataSource = new MonthCountDao();
	private boolean firstLoad = true;
	private WaitingDialog loadingDialog;
	private ConnectivityReceiver connectivityReceiver;
	/**
	 * Each parsed server reply appends its records here. LoadRecordsTask offers every element to
	 * WeightDao.insertIfAbsent.
	 */
	ArrayList<BodyFatRecord> healthRecords = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_analysis);
		needShowLoading = false;
		loadingDialog = new WaitingDialog(this, false, getString(R.string.wanka_138), null);
		primaryPage = new DailyAnalysisTask();
		secondaryPage = new PeriodAnalysisTask();
		// The extra is a RecordType ordinal and must lie in 0 to 7; otherwise values()[...]
		// throws.
		int typeOrdinal = getIntent().getIntExtra("RecordType", RecordType.TYPE_WEIGHT_RECORD.ordinal());//根据传过来的类型的ID，获取对应的项被称为体重，脂肪，等一些值
		int showType = getIntent().getIntExtra("ShowType", 0);
		recordType = RecordType.values()[typeOrdinal];
		// ShowType 0 opens the daily page; any other value opens the month page.
		if (showType == 0) {
			currentPage = primaryPage;
		} else {
			currentPage = secondaryPage;
		}
		initViews();
	}
	//注册广播监听网络是否连接
	private void registerConnectivityReceiver() {
		// In this class, records are loaded only from handler messages, and those start with what
		// this receiver posts.
		connectivityReceiver = new ConnectivityReceiver(mHandler);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter);
    }
	//更改主界面的各种信息
	private void initViews() {
		registerConnectivityReceiver();
		updateTitle();
		showRightImageButton();//显示分享的按钮
		setRightImageBtnBg(R.drawable.ico_share);//设置分享按钮的背景
		ViewUtils.findView(this, R.id.record_title).setBackgroundColor(getResources().getColor(R.color.red_scale));
		showTypeIcon = (ImageView) ViewUtils.findView(this, R.id.record_show_type);
		gridView = (GridView) ViewUtils.findView(this, R.id.record_gv);
		moreDialog = new ActionMenu(this);
		countText = (TextView) ViewUtils.findView(this, R.id.record_N);
		unitText = (TextView) ViewUtils.findView(this, R.id.record_unit);
		barChart = (RecordBarChartView) ViewUtils.findView(this, R.id.record_bar_chart);
		moreText = (TextView) ViewUtils.findView(this, R.id.record_more);
		leftButton = (ImageButton) ViewUtils.findView(this, R.id.record_left_ico);
		rightButton = (ImageButton) ViewUtils.findView(this, R.id.record_right_ico);
		barChart.setxLabelColorStateList(getResources().getColorStateList(R.color.record_xlable_selector));
		barChart.setDataCallback(this);
		adapter = new RecordListAdapter();
		gridView.setAdapter(adapter);
        // Runs after the adapter and the chart are set up, because it draws the chart from
        // currentPage.
        switchPage(currentPage);
		gridView.setOnItemClickListener(this);
		moreText.setOnClickListener(this);
    }

	//更该界面标题
	private void updateTitle() {
		setTitle(getResources().getString(recordType.titleRes));
	}

	//更新根据条目显示的轻度。偏低，正常.....
	private void updateLevelText() {
		String unit = ChartUtils.unitLabel(recordType.decimals);
        // Chart values are stored in thousandths, so 65500 becomes 65.5 before it is classified.
        double value = currentPage.getChartData().getValue(currentPage.clampIndex(), recordType.ordinal()) / 1e3;
		int level = RangeClassifier.classifyByFlag(recordType.ordinal(), value);
		// Levels 0, 1 and 2 map to the low, normal and high strings. Any other level keeps the
		// previous levelDesc, a format string that takes the title.
		if (level == 0) {
			levelDesc = getResources().getString(R.string.record_lower);
		} else if (level == 1) {
			levelDesc = getResources().getString(R.string.record_normal);
		} else if (level == 2) {
			levelDesc = getResources().getString(R.string.record_high);
		}
		countText.setText(String.format(levelDesc, getResources().getString(recordType.titleRes)));
		unitText.setText(String.format(getResources().getString(R.string.record_unit), unit));
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.record_left_ico:
            // The left button only moves from the day page to the month page, and the right button
            // only moves back. On the other page, each press does nothing.
            if (currentPage.getDateHelper() instanceof DayAxisFormatter) {
                switchPage(secondaryPage);
            }
            break;
        case R.id.record_right_ico:
            if (currentPage.getDateHelper() instanceof MonthAxisFormatter) {
                switchPage(primaryPage);
            }
            break;
		case R.id.record_more:
			moreDialog.show();
			break;
		}
	}
	//点击顶部的分享按钮
	@Override
	protected void onRightImageBtnClick() {
        // The image is written to external storage, so sharing stops with a toast when no storage
        // is mounted.
        if (!ShareDialog.isExternalStorageMounted()) {
            Toast.makeText(this, R.string.not_sd_card, Toast.LENGTH_SHORT).show();
        } else {
            super.onRightImageBtnClick();
            if (shareDialog == null) {
                shareDialog = new ShareDialog(this);
            }
            ViewGroup shareView = (ViewGroup) findViewById(R.id.my_rel);
            ViewGroup gridView = (ViewGroup) findViewById(R.id.record_gv);
            shareView.setDrawingCacheEnabled(true);
            gridView.setDrawingCacheEnabled(true);
            Bitmap b1 = shareView.getDrawingCache();
            Bitmap b2 = gridView.getDrawingCache();
            // The top area and the grid are stacked: the image takes the top view's width and the
            // sum of both heights, and they are drawn over a white fill. RGB_565 keeps no alpha.
            Bitmap photo = Bitmap.createBitmap(b1.getWidth(), b1.getHeight() + b2.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(photo);
            Paint paint = new Paint();
            canvas.drawRGB(0xff, 0xff, 0xff);
            canvas.drawBitmap(b1, 0, 0, paint);
            canvas.drawBitmap(b2, 0, b1.getHeight(), paint);
            sharePhotoPath = ImageUtils.compressToPath(photo);
            // Turning the caches off after the image has been compressed to a file releases the
            // bitmaps they held.
            shareView.setDrawingCacheEnabled(false);
            gridView.setDrawingCacheEnabled(false);
            System.gc();
            shareDialog.setShareListener(new ShareDialog.OnShareClickListener() {

                @Override
                public void onShare() {
                    uploadSharePhoto();//上传图片
                }
            });
            shareDialog.show();
        }
	}


    private void openDetail() {
        Intent intent = new Intent(this, RecordDetailActivity.class);
        intent.putExtra("recordType", recordType.ordinal());
        // Only the start of the current date range is passed, under "time", together with the
        // record type ordinal.
        intent.putExtra("time", currentPage.getDateRange()[0]);
        startActivity(intent);
    }

    private void switchPage(AnalysisPage newPage) {
        // Read before currentPage is replaced, so the new page can find the bar covering the
        // period the old page showed.
        Date[] oldDateRange = currentPage.getDateRange();
        int showType;
        // showType is 0 for a day-axis page and 1 otherwise; it sets both the icon level and the
        // chart mode.
        if (newPage.getDateHelper() instanceof DayAxisFormatter) {
            showType = 0;
        } else {
            showType = 1;
		}
        currentPage = newPage;
        showTypeIcon.getBackground().setLevel(showType);
        leftButton.getBackground().setLevel(newPage.getType());
        rightButton.getBackground().setLevel(newPage.getTitleRes());
        barChart.setN(recordType.ordinal());
        int sticker = newPage.findIndex(oldDateRange[0], oldDateRange[1]);
        barChart.updateChart(newPage.getChartData(), newPage.getIconRes(), sticker, showType);
    }

    /**
     * 对不同的条目进行操作，更改主界面的数据并刷新图表
     */
	public void onTypeSelected(RecordType index) {
		// Grid order equals RecordType order, so onItemClick passes the tapped position straight
		// in. The chart then switches series and the level text is recomputed for the current
		// selection.
		this.recordType = index;
		updateTitle();
		barChart.setN(recordType.ordinal());
		barChart.refresh();
		updateLevelText();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		onTypeSelected(RecordType.values()[position]);
	}

	@Override
	public void onSettled(int index) {
		LogHelper.pp("选中：" + index);
        // The chart's settled index becomes the page selection. The grid and the level text then
        // read their values again at clampIndex().
        currentPage.setSelectedIndex(index);
		adapter.notifyDataSetChanged();
		updateLevelText();
	}

	@Override
	public void onClicked(int index) {
		LogHelper.pp("点击：" + index);
		// onSettled runs first, so the page's selection is already the clicked bar before
		// switchPage reads getDateRange.
		onSettled(index);
		if (currentPage.getDateHelper() instanceof MonthAxisFormatter) {
            switchPage(primaryPage);
		} else if (currentPage.getDateHelper() instanceof DayAxisFormatter) {
            // On the day page, only the last three bars open the detail screen: with 30 labels,
            // those are indexes 27 to 29.
            if (index >= currentPage.getChartData().getLabelCount() - 3) {
                openDetail();
			}
		}
	}

    @SuppressLint("HandlerLeak")
    @Override
    @SuppressWarnings("unchecked")
    protected Handler createHandler() {
        return new Handler() {

            // Counts retries of the health detail request for this handler; at most two retries
            // follow a "time_out" reply.
            int tryTime = 0;

            @SuppressLint("ShowToast")
            @Override
            public void handleMessage(Message msg) {
                // Message codes are the hash codes of the request names passed as the last
                // argument to RequestTask.execute.
                if (msg.what == "uploadSharePhotoByte".hashCode()) {
                    // A reply that arrives after the loading dialog is gone is ignored, so a
                    // dismissed upload does not open the share sheet.
                    if (loadingDialog == null || !loadingDialog.isShowing()) {
                        return;
                    }
                    loadingDialog.dismiss();
                    // null or "500" shows a time-out toast, and "time_out" is silent. Any reply
                    // without "http" (an http: or https: link) also counts as a failure; otherwise the reply is shared as
                    // the photo link.
                    if (msg.obj == null || msg.obj.toString().equals("500")) {
                        Toast.makeText(RecordAnalysisActivity.this, R.string.time_out, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (msg.obj.toString().equals("time_out")) {
                        return;
                    }
                    if (msg.obj.toString().indexOf("http") == -1) {
                        Toast.makeText(RecordAnalysisActivity.this, R.string.time_out, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    shareDialog.cancel();
                    shareDialog.shareContent(getString(R.string.wanka_350), msg.obj.toString(), sharePhotoPath);
                }
                // A reply that is not a JSON array, including "time_out", lands in the catch
                // block.
                if (msg.what == "getHealthDayDetail".hashCode()) {
                    try {
                        healthRecords.addAll(parseRecords(new JSONArray(msg.obj.toString())));
                        // Argument 1 makes LoadRecordsTask insert healthRecords before rebuilding;
                        // argument 0 only rebuilds from local data.
                        new LoadRecordsTask().executeLocal(1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        //如果请求健康数据超时，进行再次请求2次
                        if (msg.obj.toString().equals("time_out") && tryTime < 2) {
                            requestDetailData();
                            tryTime++;
                        } else {
                            // After two retries, or on any other bad reply, only local data is
                            // loaded.
                            new LoadRecordsTask().executeLocal(0);
                        }
                    }
				} else if (msg.what == 1) {
                    if (MemberStore.getCurrentMember().isVisitor()) {
                        new LoadRecordsTask().executeLocal(0);
                    } else {
                        requestDetailData();
                    }
				} else if (msg.what == 0) {
                    new LoadRecordsTask().executeLocal(0);
                }
				super.handleMessage(msg);
			}
		};
	}
    //请求详细数据
	@SuppressWarnings("unchecked")
    private MyAsyncTask<Object, Integer, CallResult> requestDetailData() {
		FamilyMember member = MemberStore.getCurrentMember();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("username", App.getLoginUserId());
			jsonObject.put("user_type", member.getUserType());
			jsonObject.put("user_id", member.getUserId());
			jsonObject.put("start_day", "1970-01-01");
			// end_day is the date 24 hours from now in yyyy-MM-dd. With start_day fixed at
			// 1970-01-01, the request covers the whole history.
			jsonObject.put("end_day", new SimpleDateFormat("yyyy-MM-dd", com.cymetro.common.util.DateUtils.LOCALE).format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L)));
		} catch (JSONException e) {
			// A failed put is only logged; the request is still sent with the fields set so far.
			e.printStackTrace();
		}
		// The reply comes back to the handler under the "getHealthDayDetail" code.
		return (MyAsyncTask<Object, Integer, CallResult>) new RequestTask().execute(jsonObject.toString(), "getHealthDayDetail");
    }

    /**
     * An element that is not a JSON object throws JSONException to the caller, which the handler
     * catches.
     */
    public static List<BodyFatRecord> parseRecords(JSONArray detailJsonArray) throws JSONException {
        List<BodyFatRecord> records = new ArrayList<>();
        for (int i = 0; i < detailJsonArray.length(); i++) {
            JSONObject detail = detailJsonArray.getJSONObject(i);
            BodyFatRecord record = parseRecord(detail);
            records.add(record);
        }
        return records;
    }

    public static BodyFatRecord parseRecord(JSONObject detail) {
        BodyFatRecord bodyFatRecord = new BodyFatRecord();
        // Fields are read in this order. The first missing or invalid key stops the filling, later
        // fields keep their defaults, and the partly filled record is still returned.
        try {
            bodyFatRecord.bmi = detail.getDouble("bmi");
            bodyFatRecord.calorie = detail.getDouble("calorie");
            bodyFatRecord.fat = detail.getDouble("fat");
            // Every parsed record gets flag 0 and uploaded 1.
            bodyFatRecord.flag = 0;
            bodyFatRecord.time = DateUtils.parseMillis(detail.getString("gen_timestamp"), "yyyy-MM-dd HH:mm:ss.SSS");
            bodyFatRecord.uploaded = 1;
            bodyFatRecord.muscle = detail.getDouble("muscle");
            bodyFatRecord.bones = detail.getDouble("bones");
            bodyFatRecord.weight = detail.getDouble("weight");
            bodyFatRecord.wet = detail.getDouble("wet");
            bodyFatRecord.entrailsFat = detail.getDouble("visceral_fat");
            bodyFatRecord.owner = detail.getInt("owner");
            bodyFatRecord.ownerType = detail.getInt("owner_type");
        } catch (JSONException e) {
            e.printStackTrace();
		}
		return bodyFatRecord;
	}

	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy() stops broadcasts from reaching the handler of a
		// destroyed activity.
		if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
		}
		super.onDestroy();
	}

    public void uploadSharePhoto() {
        // In the China region nothing is uploaded; the local image is shared with an empty link.
        if (App.isChinaRegion()) {
            shareDialog.cancel();
            shareDialog.shareContent(getString(R.string.wanka_350), "", sharePhotoPath);
        } else {
            JSONObject o = new JSONObject();
            // Shown before the request, because the handler acts on the reply only while this
            // dialog is showing.
            loadingDialog.show();
            try {
                o.put("type", 6);// 图片类型
                o.put("suffix", ".jpg");// 后缀
                o.put("nickname", App.getInstance().getUserInfo().getNick());
                o.put("username", App.getLoginUserId());
                Bitmap bitmap = BitmapFactory.decodeFile(sharePhotoPath);
                // The PNG bytes are produced before execute is called, so the bitmap can be
                // recycled right afterwards.
                new RequestTask().execute(o.toString(), BitmapUtils.toPngBytes(bitmap), "uploadSharePhotoByte");
                bitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception here closes the dialog, so the handler will ignore a later reply.
                loadingDialog.dismiss();
            }
        }
	}


    private static class ConnectivityReceiver extends BroadcastReceiver {

        private Handler handler;
        /**
         * Each flag lets its message go out once per receiver. The first connected broadcast posts
         * 1 and the first disconnected one posts 0; later changes post nothing.
         */
        private boolean wasConnected = false;
        private boolean wasDisconnected = false;

        public ConnectivityReceiver(Handler handler) {
            this.handler = handler;
        }

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            if (NetworkUtils.isNetworkConnected()) {
                if (!wasConnected) {
                    handler.obtainMessage(1).sendToTarget();
                    wasConnected = true;
                }
            } else {
                if (!wasDisconnected) {
                    handler.obtainMessage(0).sendToTarget();
                    wasDisconnected = true;
                }
			}
			}
		}
	}
	/**
	 * 此类用来显示顶部的类型
	 */
	private class RecordListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One cell per RecordType, in ordinal order.
			return RecordType.values().length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				// Inflated without a parent; the holder stores itself as the view's tag for reuse.
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_records, null);
				vh = new ViewHolder(convertView);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			String recordName = getResources().getString(RecordType.values()[position].titleRes);
            int flag = RecordType.values()[position].ordinal();
            int decimals = RecordType.values()[position].decimals;
			vh.nameText.setText(recordName);
            // Every cell reads the same selected bar, scaled from thousandths, so 65500 shows as
            // 65.5.
            double value = currentPage.getChartData().getValue(currentPage.clampIndex(), flag) / 1000.0;
            int level = RangeClassifier.classifyByFlag(flag, value);
			double shownValue = value;
			if (decimals == 0) {
				// Only types with decimals 0 are shown through WeightFormatter.convertWeight; the
				// circle still receives the unconverted value and the level.
				shownValue = WeightFormatter.convertWeight(value);
			}
			String unit = ChartUtils.unitLabel(decimals);
			vh.valueText.setText(ChartUtils.formatValue(shownValue, 1, unit));
			vh.circle.setState(flag, value, level);
			return convertView;
		}
		final class ViewHolder {
			public TextView nameText;
			public RecordCircle circle;
			public TextView valueText;

			ViewHolder(View convertView) {
				nameText = (TextView) convertView.findViewById(R.id.record_name);
				circle = (RecordCircle) convertView.findViewById(R.id.record_circle);
				valueText = (TextView) convertView.findViewById(R.id.record_value);
				convertView.setTag(this);
			}

		}
    }

	private class LoadRecordsTask extends MyAsyncTask<Integer, Integer, Void> {
		private List<AnalysisRecord> pageRecords;
		private List<MonthCount> extraRecords;

		@Override
		protected void onPreExecute() {
			showLoading();
			super.onPreExecute();
		}

        @Override
        protected Void doInBackground(Integer... args) {
            // Type 1 stores healthRecords first, type 0 only rebuilds, and any other value leaves
            // both lists null.
            int type = args[0];
            if (type == 1) {
                boolean insert = false;
                for (BodyFatRecord bodyFatRecord : healthRecords) {
                    // insert records whether any record was newly stored; the broadcast is sent
                    // only in that case.
                    if (WeightDao.insertIfAbsent(bodyFatRecord)) {
                        insert = true;
                    }
                }
                refreshSources();
                if (insert) {
                    // Tells receivers of this action that stored detail data changed; their filter
                    // must use the same action string and the default category.
                    sendBroadcast(new Intent().setAction("reflsh_detail_data_action").addCategory(Intent.CATEGORY_DEFAULT));
                }
            } else if (type == 0) {
                refreshSources();
            }
            return null;
        }

		@Override
		protected void onPostExecute(Void result) {
            // Runs on the UI thread: the pages get the new lists, and switchPage(currentPage)
            // redraws the same page at the matching period.
            primaryPage.setItems(pageRecords);
            secondaryPage.setItems(extraRecords);
            switchPage(currentPage);
            dismisLoading();
        }

        private void refreshSources() {
            // Both sources are recalculated before either list is read, all on the background
            // thread.
            RecordAnalysisActivity.this.healthDataSource.recalculateAll();
            RecordAnalysisActivity.this.extraDataSource.recalculateAll();
            pageRecords = RecordAnalysisActivity.this.healthDataSource.getFilled();
            extraRecords = RecordAnalysisActivity.this.extraDataSource.getFilled();
        }
    }

}
