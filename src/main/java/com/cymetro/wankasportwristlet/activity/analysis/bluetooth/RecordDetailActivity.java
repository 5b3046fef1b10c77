/*
 * Shows one day of records for a chosen record type: a bar chart of the day's readings, a headline
 * that classifies the selected reading, and a grid with one cell per record type showing each
 * type's value at the selected bar. The date and starting type come from the launching intent.
 * LoadRecordsTask queries the day in the background and swaps a new ChartData into the chart, grid
 * and summary when it completes. Selecting a bar reaches onIndexChanged through the chart's
 * callback, tapping a grid cell switches the charted type, and a broadcast triggers a reload
 * through the handler. The share button snapshots chart and grid into an image that is either
 * shared directly or uploaded first so that a returned link can be shared.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.ui.WaitingDialog;
import com.cymetro.common.util.MyAsyncTask;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.analysis.ChartData;
import com.cymetro.wankasportwristlet.activity.analysis.bluetooth.RecordAnalysisActivity.RecordType;
import com.cymetro.wankasportwristlet.activity.share.ShareDialog;
import com.cymetro.wankasportwristlet.util.BitmapUtils;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.ImageUtils;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.util.WeightFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class RecordDetailActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, RecordDetailChartView.SelectionCallback {

    private List<RecordType> recordTypes;
    private Date recordDate;
    private ChartData recordData;
    private GridView gridView;
    private RecordAdapter gridAdapter;

    private RecordDetailChartView chartView;
    private String resultText;
    private String unitFormat;

    private TextView valueText;
    private TextView unitText;
    private TextView moreText;

    private ActionMenu moreMenu;
    private ShareDialog sharePanel;
    private RecordQuery dataLoader;

    private boolean firstLoad = true;
    private Resources resources;
    private String sharePhotoPath;

    private String titleSuffix;
    private RecordType recordType;
    private RefreshReceiver refreshReceiver;
    private WaitingDialog loadingDialog;
    
    /**
     * 正常值的标准
     */
    public static int[] standardLimits = { (int) (RangeClassifier.getRange0()[1] * 1000),
            (int) (RangeClassifier.getRange1()[1] * 1000), (int) (RangeClassifier.getRange2()[1] * 1000),
            (int) (RangeClassifier.getRange3()[1] * 1000), (int) (RangeClassifier.getRange4()[1] * 1000),
            (int) (RangeClassifier.getRange5()[1] * 1000), (int) (RangeClassifier.getBaseRangeLow()[1] * 1000),
            (int) (RangeClassifier.getBaseRangeHigh()[1] * 1000) };

    /**
     * Index of the bar last reported by the chart. The grid cells and the summary all read their
     * values at this index, so it must stay within the current ChartData's label count.
     */
    private int selectedIndex = 0;
    /**
     * Set at the end of LoadRecordsTask's background step. onStart only starts a load while this
     * is still false, so returning to the activity does not reload, while the refresh broadcast
     * reloads regardless of it.
     */
    private boolean dataLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_detail);
        needShowLoading = false;
        loadingDialog = new WaitingDialog(this, false, getString(R.string.wanka_138), null);
        // The order matters. readIntent supplies recordDate and recordType, which initData and the
        // views need. initData sets resources, which initUnit and updateTitle read.
        // initRecordTypes fills the list the grid adapter counts before initViews attaches that
        // adapter.
        readIntent();
        initData();
        initUnit();
        initRecordTypes();
        initViews();
    }

    @Override
    protected void onStart() {
        if (!dataLoaded) {
            new LoadRecordsTask().executeLocal();
        }
        super.onStart();
    }

    private void initUnit() {
        unitFormat = resources.getString(R.string.record_unit);
    }

    private void initViews() {
        updateTitle();
        showRightImageButton();
        setRightImageBtnBg(R.drawable.ico_share);
        ViewUtils.findView(this, R.id.record_title).setBackgroundColor(getResources().getColor(R.color.red_scale));
        moreMenu = new ActionMenu(this);

        valueText = ((TextView) ViewUtils.findView(this, R.id.record_N));
        unitText = ((TextView) ViewUtils.findView(this, R.id.record_unit));
        moreText = ((TextView) ViewUtils.findView(this, R.id.record_more));
        chartView = (RecordDetailChartView) ViewUtils.findView(this, R.id.record_bar_chart);
        chartView.setxLabelColorStateList(getResources().getColorStateList(R.color.record_xlable_selector));

        chartView.setDataCallback(this);
        moreText.setOnClickListener(this);

        gridView = (GridView) ViewUtils.findView(this, R.id.record_gv);
        gridAdapter = new RecordAdapter(recordData);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);

        bindRecords(recordData);
    }

    private void bindRecords(ChartData datas) {
        // setN runs before setDataAndBarWidth because it sets the type and its normal-range
        // bounds, which the chart uses when it lays out the norm band and the bars for the new
        // data.
        chartView.setN(recordType.ordinal());
        chartView.setDataAndBarWidth(datas, AnalysisTask.WIDTH_SMALL);
        updateSummary();
    }

    /**
     * Switches the charted type without reloading. The chart keeps its data, takes the new type's
     * bounds, redraws and reselects its last bar, and the title and summary are rebuilt for the
     * new type.
     */
    public void selectType(RecordType type) {
        recordType = type;
        updateTitle();
        chartView.setN(recordType.ordinal());
        chartView.refreshChart();
        updateSummary();
    }

    /**
     * Classifies the selected bar's value for the current type and fills the headline and unit
     * texts. Stored values are in thousandths, so a stored 65300 becomes 65.3 before
     * classification. With no records the class stays 0 and the lower text is shown. A class other
     * than 0, 1 or 2 keeps whatever resultText held before.
     */
    private void updateSummary() {

        final String unit = ChartUtils.unitLabel(recordType.decimals);

        int number = 0;
        if (recordData.getLabelCount() > 0) {
            double value = recordData.getValue(selectedIndex, recordType.ordinal()) / 1000d;

            number = RangeClassifier.classifyByFlag(recordType.ordinal(), value);
        }

        if (number == 0) {
            resultText = getResources().getString(R.string.record_lower);
        } else if (number == 1) {
            resultText = getResources().getString(R.string.record_normal);
        } else if (number == 2) {
            resultText = getResources().getString(R.string.record_high);
        }

        // resultText is a format pattern whose placeholder receives the current type's title;
        // unitFormat likewise receives the unit label chosen from the type's decimals.
        valueText.setText(String.format(resultText, getResources().getString(recordType.titleRes)));
        unitText.setText(String.format(unitFormat, unit));

    }

    private void updateTitle() {
        // The formatted date is put in front of titleSuffix and the whole string is used as a
        // format pattern, so the placeholder in the suffix receives the type title.
        String dateString = new SimpleDateFormat("yyyy-MM-dd", com.cymetro.common.util.DateUtils.LOCALE).format(recordDate);
        setTitle(String.format(dateString + titleSuffix, resources.getString(recordType.titleRes)));
    }

    private void initRecordTypes() {
        // The grid shows the types in the enum's declaration order, and onItemClick maps grid
        // positions back through this same list.
        recordTypes = new ArrayList<RecordType>();
        for (RecordType type : RecordType.values()) {
            recordTypes.add(type);
        }
    }

    private void initData() {
        // Starts with empty data tied to the standard limits, so the chart and grid can bind
        // before the first load finishes.
        recordData = new ChartData(standardLimits);
        dataLoader = new RecordQuery();
        long start = recordDate.getTime();
        // 86400000 ms is 24 hours, so the window runs from recordDate to the same moment on the
        // next day. LoadRecordsTask runs this same query and builds the chart from its result.
        dataLoader.queryByTime(start, start + 86400000L);
        resources = getResources();
        titleSuffix = resources.getString(R.string.record_detail);
        refreshReceiver = new RefreshReceiver(mHandler);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("reflsh_detail_data_action");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // Registered here and unregistered in onDestroy. Each broadcast with this action leads to
        // a fresh load of the day's records.
        registerReceiver(refreshReceiver, intentFilter);
    }

    private void readIntent() {
        recordDate = (Date) getIntent().getSerializableExtra("time");
        int index = getIntent().getIntExtra("recordType", 0);
        setRecordTypeByIndex(index);
    }

    /**
     * Maps the intent's index, which defaults to 0, onto a record type. Any index outside 0 to 7
     * leaves recordType as it was.
     */
    private void setRecordTypeByIndex(int i) {
        if (i == 0) {
            recordType = RecordType.TYPE_WEIGHT_RECORD;
        } else if (i == 1) {
            recordType = RecordType.TYPE_CALORIE_RECORD;
        } else if (i == 2) {
            recordType = RecordType.TYPE_SKELETON_RECORD;
        } else if (i == 3) {
            recordType = RecordType.TYPE_FAT_RECORD;
        } else if (i == 4) {
            recordType = RecordType.TYPE_WET_RECORD;
        } else if (i == 5) {
            recordType = RecordType.TYPE_MUSCLE_RECORD;
        } else if (i == 6) {
            recordType = RecordType.TYPE_ENTRAILS_FAT_RECORD;
        } else if (i == 7) {
            recordType = RecordType.TYPE_BMI_RECORD;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.record_more:
            moreMenu.show();
            break;
        }
    }

    @Override
    protected void onRightImageBtnClick() {
        // Without mounted external storage only a toast is shown and no snapshot is made.
        if (!ShareDialog.isExternalStorageMounted()) {
            Toast.makeText(this, R.string.not_sd_card, Toast.LENGTH_SHORT).show();
        } else {
            super.onRightImageBtnClick();
            if (null == sharePanel) {
                sharePanel = new ShareDialog(this);
            }
            ViewGroup recordChart = (ViewGroup) findViewById(R.id.my_rel);
            ViewGroup recordDesc = (ViewGroup) findViewById(R.id.record_gv);

            // Drawing caches are enabled so each view's current rendering can be read. The
            // composite has the chart's width and the summed heights, is filled white first, and
            // places the grid directly below the chart.
            recordChart.setDrawingCacheEnabled(true);
            recordDesc.setDrawingCacheEnabled(true);
            Bitmap chartBitmap = recordChart.getDrawingCache();
            Bitmap descBitmap = recordDesc.getDrawingCache();
            Bitmap bitmap = Bitmap.createBitmap(chartBitmap.getWidth(), chartBitmap.getHeight() + descBitmap.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();

            canvas.drawRGB(255, 255, 255);
            canvas.drawBitmap(chartBitmap, 0, 0, paint);
            canvas.drawBitmap(descBitmap, 0, chartBitmap.getHeight(), paint);

            // sharePhotoPath is read later by sharePhoto and by the upload reply in the handler,
            // so the snapshot is saved before the dialog opens.
            sharePhotoPath = ImageUtils.compressToPath(bitmap);

            // The caches are turned off only after the composite has been drawn and saved, because
            // chartBitmap and descBitmap come from those caches.
            recordChart.setDrawingCacheEnabled(false);
            recordDesc.setDrawingCacheEnabled(false);
            System.gc();
            sharePanel.setShareListener(new ShareDialog.OnShareClickListener() {

                @Override
                public void onShare() {

                    sharePhoto();
                }
            });
            sharePanel.show();
        }
    }

    @Override
    public void onIndexChanged(int index) {
        // Called by the chart about a second after the last selection. Every grid cell and the
        // summary then re-read their values at the new bar.
        selectedIndex = index;
        gridAdapter.notifyDataSetChanged();
        updateSummary();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each grid type maps to itself, and weight is the fallback if nothing matches. The chosen
        // type then drives selectType.
        RecordType selectedType = RecordType.TYPE_WEIGHT_RECORD;
        switch ((RecordType) gridAdapter.getItem(position)) {
        case TYPE_WEIGHT_RECORD:
            selectedType = RecordType.TYPE_WEIGHT_RECORD;
            break;
        case TYPE_FAT_RECORD:
            selectedType = RecordType.TYPE_FAT_RECORD;
            break;
        case TYPE_WET_RECORD:
            selectedType = RecordType.TYPE_WET_RECORD;
            break;
        case TYPE_MUSCLE_RECORD:
            selectedType = RecordType.TYPE_MUSCLE_RECORD;
            break;
        case TYPE_ENTRAILS_FAT_RECORD:
            selectedType = RecordType.TYPE_ENTRAILS_FAT_RECORD;
            break;
        case TYPE_SKELETON_RECORD:
            selectedType = RecordType.TYPE_SKELETON_RECORD;
            break;
        case TYPE_BMI_RECORD:
            selectedType = RecordType.TYPE_BMI_RECORD;
            break;
        case TYPE_CALORIE_RECORD:
            selectedType = RecordType.TYPE_CALORIE_RECORD;
            break;
        default:
            break;

        }
        selectType(selectedType);
    }

    /**
     * Builds one grid cell per entry of recordTypes, each showing that type's value at
     * selectedIndex with a classified circle. It keeps its own ChartData reference, which
     * onPostExecute replaces through setData before rebinding.
     */
    private class RecordAdapter extends BaseAdapter {

        private ChartData data;

        public RecordAdapter(ChartData data) {
            this.data = data;
        }

        public void setData(ChartData data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return recordTypes.size();
        }

        @Override
        public Object getItem(int arg0) {
            return recordTypes.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {

            ViewHolder holder;

            // Cells are recycled: a new view is inflated only when none is offered, and its
            // ViewHolder is kept as the view's tag.
            if (arg1 == null) {
                holder = new ViewHolder();
                arg1 = LayoutInflater.from(arg2.getContext()).inflate(R.layout.item_records, null);
                holder.nameView = (TextView) arg1.findViewById(R.id.record_name);
                holder.circle = (RecordCircle) arg1.findViewById(R.id.record_circle);
                holder.valueView = (TextView) arg1.findViewById(R.id.record_value);
                arg1.setTag(holder);

            } else {
                holder = (ViewHolder) arg1.getTag();
            }

            String title = getResources().getString(recordTypes.get(arg0).titleRes);

            int flag = recordTypes.get(arg0).ordinal();
            int unit = recordTypes.get(arg0).decimals;
            holder.nameView.setText(title);

            // Values are stored in thousandths. With no records the value stays 0 and is still
            // classified and drawn.
            double value = 0;
            if (data.getLabelCount() > 0) {
                value = data.getValue(selectedIndex, flag) / 1000d;
            }
            int evaluate = RangeClassifier.classifyByFlag(flag, value);

            // Types whose decimals value is 0 are converted with WeightFormatter.convertWeight
            // before formatting; all other types are shown as stored.
            holder.valueView.setText(ChartUtils.formatValue(unit == 0 ? WeightFormatter.convertWeight(value) : value, 1,  ChartUtils.unitLabel(unit)));
            holder.circle.setState(flag, value, evaluate);
            return arg1;
        }

        final class ViewHolder {
            public TextView nameView;
            public RecordCircle circle;
            public TextView valueView;
        }
    }

    @Override
    protected void onDestroy() {
        if (null != refreshReceiver)
            unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    private class RefreshReceiver extends BroadcastReceiver {
        private Handler handler;

        public RefreshReceiver(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Only the refresh action is acted on. It becomes a message with what 1, which the
            // handler built in createHandler answers by starting a new LoadRecordsTask.
            if (arg1.getAction().equals("reflsh_detail_data_action"))
            {
                Log.i("marklee", "刷新详情数据");

                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Rebuilds the day's chart data off the main thread into a fresh ChartData. It hands that data
     * to the views only in onPostExecute, so the chart and grid keep showing the old data until
     * the new set is complete.
     */
    private class LoadRecordsTask extends MyAsyncTask<Void, Void, Void> {
        private ChartData records;

        @Override
        protected void onPreExecute() {
            records = new ChartData(standardLimits);
            showLoading();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            long start = recordDate.getTime();
            final List<ChartRecord> dayRecords = dataLoader.queryByTime(start, start + 86400000L);
            for (ChartRecord item : dayRecords) {
                // Each record becomes one bar labelled with its HH:mm time, in the order the query
                // returns the records.
                final String timeLabel = DateUtils.formatDate(item.getTime(), "HH:mm");
                records.addSeries(timeLabel, item.getValues());
            }
            dataLoaded = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismisLoading();
            // recordData is replaced as well as the adapter's copy, because updateSummary reads
            // recordData directly.
            recordData = records;
            gridAdapter.setData(records);
            bindRecords(records);
        }
        

    }

    public void sharePhoto() {
        // In the China region the saved image is shared directly. Elsewhere it is uploaded first,
        // and the handler shares the link from the reply.
        if (App.isChinaRegion()) {
            sharePanel.shareContent(getString(R.string.wanka_350), "", sharePhotoPath);
            sharePanel.cancel();
        } else {
            JSONObject jsonObject = new JSONObject();
            loadingDialog.show();
            try {
                jsonObject.put("type", 6);
                jsonObject.put("suffix", ".jpg");
                jsonObject.put("nickname", App.getInstance().getUserInfo().getNick());
                jsonObject.put("username", App.getLoginUserId());
                // The saved image is decoded again and re-encoded as PNG bytes for the request.
                // The bitmap is recycled once those bytes exist.
                Bitmap b = BitmapFactory.decodeFile(sharePhotoPath);

                RequestTask task = new RequestTask();
                // The handler below recognises the upload reply by the hashCode of this same
                // method name.
                task.execute(jsonObject.toString(), BitmapUtils.toPngBytes(b), "uploadSharePhotoByte");

                b.recycle();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected Handler createHandler() {
        return new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // A message with what 1 comes from RefreshReceiver and reloads the day's
                    // records, whatever dataLoaded holds.
                    new LoadRecordsTask().executeLocal();
                }
                if (msg.what == "uploadSharePhotoByte".hashCode()) {
                    // A reply that arrives while the waiting dialog is not showing is dropped,
                    // with no toast and no share.
                    if (null == loadingDialog || !loadingDialog.isShowing()) {
                        return;
                    }
                    loadingDialog.dismiss();
                    // A null reply or "500" shows the time-out toast. "time_out" returns silently.
                    // Only a reply containing "http" (an http: or https: link) is shared as a link.
                    if (null == msg.obj || msg.obj.toString().equals("500")) {
                        Toast.makeText(RecordDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (msg.obj.toString().equals("time_out")) {
                        return;
                    } else {
                        if (msg.obj.toString().indexOf("http") == -1) {
                            Toast.makeText(RecordDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        
                        sharePanel.cancel();
                        Log.i("tomhill", msg.toString());
                        // The share dialog is reopened with the returned link and the same saved
                        // image path.
                        sharePanel.shareContent(getString(R.string.wanka_350), msg.obj.toString(), sharePhotoPath);
                    }
                }

                super.handleMessage(msg);
            }
        };
    }

}
